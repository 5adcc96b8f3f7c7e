/*
 * Shows track info for an item once its metadata has loaded, taking title and description from the
 * item and artist, album and year from the metadata. Unlike the fallback runnable, it refreshes
 * the views after the fields are applied rather than before.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239933_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239933 outer;
    final AudioItem item;

    Audio239933_TrackInfoMetadataCallback(Audio239933 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackInfo) {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

        // Null metadata counts as empty metadata, not as an error.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.applyTrackInfo();

        outer.showingTrackInfo = true;

        outer.refreshTrackInfoViews();
        outer.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
