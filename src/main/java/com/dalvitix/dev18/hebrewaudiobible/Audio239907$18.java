package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239907$18 implements Runnable {
    final Audio239907 activity;
    final AudioItem audioItem;

    Audio239907$18(Audio239907 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * This follows the same sequence as onMetadata but has no metadata, and it calls access$4700
     * before the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio239907.access$4500(this.activity);
        Audio239907.access$4700(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio239907.access$4300(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
