/*
 * Shows the tags read for one item on Audio239943. Dialog 3 goes and resetTrackInfoViews runs.
 * Title and description come from the item, artist, album and year from the metadata, and the
 * stream text is blank. After populateTrackInfoViews and showingTrackInfo, refreshTrackInfoState
 * runs before dialog 2 opens, logged as MediaMetadata.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239943_TrackInfoMetadataCallback implements MetadataCallback {

    Audio239943_TrackInfoMetadataCallback(Audio239943 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the three tag fields empty.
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
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoState();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio239943 activity;
    final AudioItem item;
}
