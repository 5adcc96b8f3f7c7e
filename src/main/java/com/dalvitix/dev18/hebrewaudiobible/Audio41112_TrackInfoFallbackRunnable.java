package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fallback when track details cannot be read: only title and description are filled, and the rest
 * are blank.
 */
final class Audio41112_TrackInfoFallbackRunnable implements Runnable {
    final Audio41112 this$0;
    final AudioItem val$a;

    Audio41112_TrackInfoFallbackRunnable(Audio41112 audioItem, AudioItem audioitem) {
        this$0 = audioItem;
        val$a = audioitem;
    }

    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label separates this fallback from the metadata path in analytics.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
