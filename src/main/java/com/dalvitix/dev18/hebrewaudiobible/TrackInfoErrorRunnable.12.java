package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Error path for track info: the dialog shows only the item's title and description, with the
 * other fields blank.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio41103 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio41103 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void run() {
        // dismiss the latent progress dialog
        activity.removeDialog(3);

        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();

        // Audio items already have titles and descriptions
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
