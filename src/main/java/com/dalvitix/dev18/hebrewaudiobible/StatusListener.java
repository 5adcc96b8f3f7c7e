package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Told each time an entry of an AudioCacheMap changes its status.
 */
public interface StatusListener {
    void onStatusChanged(String fileOrUri, CacheItem.CacheState status);
}
