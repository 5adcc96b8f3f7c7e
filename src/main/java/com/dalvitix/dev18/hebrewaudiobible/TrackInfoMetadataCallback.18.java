package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills in the track info from fetched metadata and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio41113 this$0;
    final AudioItem val$item;

    TrackInfoMetadataCallback(Audio41113 audio41113, AudioItem audioItem) {
        this.this$0 = audio41113;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        Audio41113 audio41113 = this.this$0;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata still shows the dialog, with empty artist, album and year.
        if (trackMetadata != null) {
            audio41113.trackInfoArtist = trackMetadata.artist;
            audio41113.trackInfoAlbum = trackMetadata.album;
            audio41113.trackInfoYear = trackMetadata.year;
        } else {
            audio41113.trackInfoArtist = "";
            audio41113.trackInfoAlbum = "";
            audio41113.trackInfoYear = "";
        }
        // This path never has a Shoutcast value, so the field is always cleared.
        audio41113.trackInfoShoutcast = "";
        audio41113.trackInfoDescription = this.val$item.description;
        this.this$0.bindTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
