/*
 * Fills the activity's track-info fields once TrackMetadata has been retrieved, then refreshes the
 * views, marks info as showing, hides the loading state, removes dialog 3, shows dialog 2 and logs
 * a MediaMetadata analytics event. The title and description always come from the AudioItem, and
 * the shoutcast field is always blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackMetadataCallback implements MetadataCallback {
    final Audio239182 activity;
    final AudioItem item;
    TrackMetadataCallback(Audio239182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio239182.resetTrackInfoFields(activity);
        activity.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with empty artist, album and year instead of
        // failing.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed only after every field has been assigned, so they never show a mix
        // of old and new values.
        Audio239182.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio239182.hideTrackInfoLoading(activity);
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
