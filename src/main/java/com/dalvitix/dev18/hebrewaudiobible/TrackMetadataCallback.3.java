/*
 * Receives the metadata read for one track and fills the activity's track-info fields from it,
 * falling back to empty strings for artist, album and year when none arrived. Title and
 * description always come from the item rather than the metadata, and the Shoutcast field is
 * cleared. It then refreshes the description view, collapses the pane, shows dialog 2 and logs an
 * analytics event marking MediaMetadata as the source.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/**
 * An object for being notified on reading track metadata, to then display the results.
 */
final class TrackMetadataCallback implements MetadataCallback {

    final Audio239938 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio239938 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is the loading dialog, dialog 2 the track info dialog
        activity.removeDialog(3);
        activity.hideWebView();
        activity.trackInfoTitle = item.title;

        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateDescriptionView();

        activity.showingTrackInfo = true;
        activity.collapsePane();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
