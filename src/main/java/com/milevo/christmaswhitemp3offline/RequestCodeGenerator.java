package com.milevo.christmaswhitemp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so ones that differ only in extras stay distinct. */
public final class RequestCodeGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
