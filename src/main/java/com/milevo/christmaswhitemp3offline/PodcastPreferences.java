/*
 * Reports the playback mode; getPlayerMode ignores its context and returns STREAM every time.
 */
package com.milevo.christmaswhitemp3offline;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
