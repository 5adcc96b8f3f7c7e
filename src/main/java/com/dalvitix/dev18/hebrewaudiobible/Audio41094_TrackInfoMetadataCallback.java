package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the track info fields for the captured item and shows dialog 2 after removing dialog 3.
 */
final class Audio41094_TrackInfoMetadataCallback implements MetadataCallback {

    final Audio41094 this$0;
    final AudioItem val$item;

    Audio41094_TrackInfoMetadataCallback(Audio41094 audio41094, AudioItem audioitem) {
        this.this$0 = audio41094;

        this.val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();

        this.this$0.trackInfoTitle = this.val$item.title;
        // Without metadata the fields are blanked so values from a previously shown track do not
        // linger. Title and description always come from the item.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
