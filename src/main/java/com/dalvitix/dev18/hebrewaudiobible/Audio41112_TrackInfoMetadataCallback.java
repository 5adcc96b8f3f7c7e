package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41112_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41112 this$0;
    final AudioItem val$a;

    Audio41112_TrackInfoMetadataCallback(Audio41112 audioItem, AudioItem audioitem) {
        this$0 = audioItem;
        val$a = audioitem;
    }

    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        // Null metadata clears artist, album and year instead of keeping the previous track's
        // values.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared because this path has no stream metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.applyTrackInfo();
        // Set before showDialog(2) along with all track fields.
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
