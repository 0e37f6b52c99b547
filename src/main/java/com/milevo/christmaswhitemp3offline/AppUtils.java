package com.milevo.christmaswhitemp3offline;

import android.content.Context;

import java.util.Random;

/** Values for the share text. */
public final class AppUtils {

    private static final Random RANDOM = new Random();

    private AppUtils() {
    }

    /** A random non-negative index (never -1, the screens' "not picked yet"). */
    public static int getRandomIconIndex(Context context) {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    /** The app's name; the icon index does not change it. */
    public static String getShareName(Context context, int iconIndex) {
        return context.getString(R.string.app_name);
    }
}
