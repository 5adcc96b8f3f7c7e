package com.dalvitix.dev18.hebrewaudiobible;

/**
 * An object to prompt for track information without metadata when encountering an error retrieving
 * and processing it.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio239938 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio239938 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog, dialog 2 the track info dialog
        activity.removeDialog(3);
        activity.hideWebView();
        activity.collapsePane();
        // Artist, album, year and Shoutcast fields are blanked so no values from an earlier track
        // appear. Only the title and description come from the item.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateDescriptionView();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
