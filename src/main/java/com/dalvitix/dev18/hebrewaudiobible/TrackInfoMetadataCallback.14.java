/*
 * Fills the activity's track-info fields from a metadata result and the captured AudioItem, then
 * swaps the GETTING_TRACK_INFO dialog for the TRACK_INFO dialog.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/**
 * A Media Metadata Callback that shows the track info.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239952 activity;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio239952 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        this.activity.removeDialog(Audio239952.DialogId.GETTING_TRACK_INFO);

        // Clearing first keeps no field from an earlier track.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // This path always leaves the Shoutcast field empty.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // Views are refreshed before the TRACK_INFO dialog is shown.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;

        this.activity.prepareTrackInfoView();
        this.activity.showDialog(Audio239952.DialogId.TRACK_INFO);

        // track this event
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
