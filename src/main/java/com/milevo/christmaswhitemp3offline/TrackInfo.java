package com.milevo.christmaswhitemp3offline;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist, album, year;
}
