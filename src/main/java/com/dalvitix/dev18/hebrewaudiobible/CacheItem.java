package com.dalvitix.dev18.hebrewaudiobible;

/**
 * One track's entry in an AudioCacheMap: the cached file, whether it is saved there and what is
 * happening to the track.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Path of the cached file, "" until one is chosen. */
    public String fileName = "";
    /** True while the cached file holds the whole track. */
    public boolean saved;
    public CacheState state = CacheState.READY;
    public int progress;
    /** Where playback of the file last stood, in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
