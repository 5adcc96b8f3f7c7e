package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239930_TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Audio239930 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio239930_TrackInfoFallbackRunnable(final Audio239930 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; artist, album, year and
        // shoutcast are set to empty strings.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.refreshTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
