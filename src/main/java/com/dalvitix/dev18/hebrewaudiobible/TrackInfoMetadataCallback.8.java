/*
 * Fills the activity's track-info fields once a metadata load completes. Title and description
 * come from the AudioItem, artist, album and year come from the TrackMetadata when present, and
 * shoutcast is always blank; it then closes the loading dialogs, rebuilds the UI, opens dialog 2
 * and logs an Analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239932 activity;
    final AudioItem audioItem;

    TrackInfoMetadataCallback(Audio239932 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // dialog 3: loading track info
        activity.removeDialog(3);

        activity.stopLoadingDialog();

        activity.trackInfoTitle = audioItem.title;

        // Null metadata gives empty strings, as the fallback runnable does, yet the event is still
        // logged as MediaMetadata.
        if(metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        activity.setupTrackInfoUi();
        activity.showingTrackInfo = true;
        activity.showingLabelTab();

        // dialog 2: track info
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
