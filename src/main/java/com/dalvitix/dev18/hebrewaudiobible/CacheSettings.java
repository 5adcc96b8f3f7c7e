package com.dalvitix.dev18.hebrewaudiobible;

/**
 * The audio cache's settings, fixed for the app.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    // tracks can be downloaded to the cache and played from it
    public static boolean isEnabled() {
        return true;
    }

    // tracks left queued are not downloaded again on their own
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
