/*
 * Formats milliseconds as minutes and zero-padded seconds, with no hour field.
 */
package com.milevo.christmaswhitemp3offline;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Leftover milliseconds are dropped, so 125999 gives 2:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
