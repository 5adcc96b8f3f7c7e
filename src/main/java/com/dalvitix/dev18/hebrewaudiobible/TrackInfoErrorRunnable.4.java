package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio239191 activity;
    final AudioItem item;
    TrackInfoErrorRunnable(final Audio239191 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    /**
     * Same display as a metadata result but with blank artist, album and year. Here the buttons
     * update before showingTrackInfo is set.
     */
    @Override public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.updateTrackInfoButtons();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
