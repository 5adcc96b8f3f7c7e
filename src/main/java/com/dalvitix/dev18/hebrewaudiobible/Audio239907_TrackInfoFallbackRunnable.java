package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239907_TrackInfoFallbackRunnable implements Runnable {
    final Audio239907 activity;
    final AudioItem audioItem;

    Audio239907_TrackInfoFallbackRunnable(Audio239907 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * This follows the same sequence as onMetadataLoaded but has no metadata, and it calls
     * refreshTrackInfoViews before the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.refreshTrackInfoViews();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
