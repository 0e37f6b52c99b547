package com.milevo.christmaswhitemp3offline;

/**
 * Receives the tags of a file on the main thread; null means none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
