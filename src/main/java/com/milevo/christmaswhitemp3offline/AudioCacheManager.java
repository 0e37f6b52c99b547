package com.milevo.christmaswhitemp3offline;

// Only the type of a screen field that is always null; it has no members.
public class AudioCacheManager {
}
