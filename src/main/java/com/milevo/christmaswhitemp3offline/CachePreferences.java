/*
 * Holds two cache flags as package-visible static fields with public getters; caching starts on
 * and auto-queue starts off.
 */
package com.milevo.christmaswhitemp3offline;

// The two cache settings the screens read.
public final class CachePreferences {
    static boolean enabled = true;
    static boolean autoQueue = false;

    private CachePreferences() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isAutoQueue() {
        return autoQueue;
    }
}
