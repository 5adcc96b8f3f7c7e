/*
 * Handles finished metadata loading for a track by filling the activity's track-info fields from
 * the item (title, description) and the metadata (artist, album, year), then marking track info as
 * showing, refreshing the views, opening dialog 2 and logging an analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239193_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239193 activity;
    final AudioItem item;

    Audio239193_TrackInfoMetadataCallback(Audio239193 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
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
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        // This refresh runs after the fields are applied and showingTrackInfo is set, whereas the
        // fallback runnables refresh right after clearing.
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
