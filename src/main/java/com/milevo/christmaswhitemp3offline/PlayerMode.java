/*
 * Playback mode, which has one value: STREAM.
 */
package com.milevo.christmaswhitemp3offline;

public enum PlayerMode {
    STREAM
}
