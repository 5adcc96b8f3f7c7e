package com.dalvitix.dev18.hebrewaudiobible;

/**
 * What an Audio section holds of the audio cache it is bound to (AudioCacheService).
 */
public interface TrackInfoLoader {
}
