package com.milevo.christmaswhitemp3offline;

// One row of the AudioCacheService table, keyed there by url.
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    public String fileName;
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int position;
}
