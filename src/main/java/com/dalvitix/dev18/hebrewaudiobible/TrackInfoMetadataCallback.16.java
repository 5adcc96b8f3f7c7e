/*
 * Fills the activity's track-info fields from an audio item and its metadata when the metadata
 * arrives, refreshes the views, then prepares and shows the info dialog and logs an analytics
 * event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/**
 * A listener for TrackMetadata
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41103 activity;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio41103 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void onMetadata(TrackMetadata md) {

        // dismiss the latent progress dialog
        activity.removeDialog(3);

        activity.clearTrackInfo();

        // Audio items already have titles and descriptions
        activity.trackInfoTitle = item.title;

        // fill the info dialog from the metadata
        if (md != null) {
            activity.trackInfoArtist = md.artist;
            activity.trackInfoAlbum = md.album;
            activity.trackInfoYear = md.year;
        } else {
            // A null metadata still opens the dialog; the chained assignment sets artist, album
            // and year to empty strings.
            activity.trackInfoArtist =     activity.trackInfoAlbum =    activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // All fields and views are filled before the dialog is prepared and shown, so it opens
        // with this item's values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
