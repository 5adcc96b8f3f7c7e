package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the track info fields from metadata and shows the dialog.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41100 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio41100 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The listener is removed before the fields change and added back afterwards.
        audio.removeDialog(3);
        // Remove any currently playing track listener
        audio.removeCurTrackListener();
        // And update track info
        audio.trackInfoTitle = item.title;
        // Null metadata yields empty strings rather than nulls for artist, album and year.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateStreamURL();

        audio.showingTrackInfo = true;
        audio.addCurTrackListener();

        audio.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
