package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239895_TrackInfoFallbackRunnable
        implements Runnable {
    final Audio239895 this0;
    final AudioItem val$item;

    Audio239895_TrackInfoFallbackRunnable(Audio239895 audio239895, AudioItem audioitem) {
        this0 = audio239895;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Artist, album and year stay
        // blank.
        this0.removeDialog(3);
        this0.resetTrackInfo();
        this0.refreshTrackInfoViews();
        this0.trackInfoTitle = val$item.title;
        this0.trackInfoArtist = "";
        this0.trackInfoAlbum = "";
        this0.trackInfoYear = "";
        this0.trackInfoShoutcast = "";
        this0.trackInfoDescription = val$item.description;
        this0.bindTrackInfoFields();
        this0.showingTrackInfo = true;
        this0.showDialog(2);
        // This label keeps this path apart from the MediaMetadata one in analytics.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
