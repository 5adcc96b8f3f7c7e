package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239895_TrackInfoMetadataCallback
        implements MetadataCallback {
    final Audio239895 this0;
    final AudioItem val$item;

    Audio239895_TrackInfoMetadataCallback(Audio239895 audio239895, AudioItem audioitem) {
        this0 = audio239895;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed, then the fields are reset and refilled before dialog 2 is shown, so
        // it binds the new values.
        this0.removeDialog(3);
        this0.resetTrackInfo();
        this0.trackInfoTitle = val$item.title;
        // Null metadata still shows the dialog with artist, album and year blank. Title and
        // description always come from the item.
        if (trackMetadata != null) {
            this0.trackInfoArtist = trackMetadata.artist;
            this0.trackInfoAlbum = trackMetadata.album;
            this0.trackInfoYear = trackMetadata.year;
        } else {
            this0.trackInfoArtist = "";
            this0.trackInfoAlbum = "";
            this0.trackInfoYear = "";
        }
        this0.trackInfoShoutcast = "";
        this0.trackInfoDescription = val$item.description;
        this0.bindTrackInfoFields();
        this0.showingTrackInfo = true;
        this0.refreshTrackInfoViews();
        this0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
