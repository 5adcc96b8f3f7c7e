/*
 * Fills the activity's track-info fields from a media item and its metadata once the metadata
 * arrives, refreshes the track-info views and buttons, replaces dialog 3 with dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239191 activity;
    final AudioItem item;
    TrackInfoMetadataCallback(final Audio239191 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override public final void onMetadata(final TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings rather than leaving earlier
        // values.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoButtons();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
