package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41097_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41097 audio;
    final AudioItem item;

    Audio41097_TrackInfoMetadataCallback(Audio41097 audio41097, AudioItem audioitem) {
        super();
        audio = audio41097;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title and description always come from the item, never from the metadata.
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are cleared to empty strings so values from a
        // track shown earlier do not remain.
        if (trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
