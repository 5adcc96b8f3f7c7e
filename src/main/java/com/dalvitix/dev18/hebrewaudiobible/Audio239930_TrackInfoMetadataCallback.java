package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239930_TrackInfoMetadataCallback implements MetadataCallback {
    final /* synthetic */ Audio239930 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio239930_TrackInfoMetadataCallback(final Audio239930 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        // Dialog 3 is closed before dialog 2 opens. Null metadata leaves artist, album and year as
        // empty strings rather than null.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
