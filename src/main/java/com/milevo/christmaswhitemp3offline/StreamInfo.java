package com.milevo.christmaswhitemp3offline;

/**
 * The status of a live stream, as a SHOUTcast server reports it on its 7.html page.
 */
public class StreamInfo extends TrackInfo {
    private static final StreamInfo EMPTY = new StreamInfo(false);

    public int streamStatus, currentListeners, listenerLimit, peakListeners, maxListeners, bitrate;
    // The current song title; the metadata fetch task fills it
    String songTitle;
    private final boolean live;

    public StreamInfo(boolean live) {
        this.live = live;
    }

    public boolean isLive() {
        return live;
    }

    public String getDescription() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * The shared "no stream data" instance; callers compare it by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
