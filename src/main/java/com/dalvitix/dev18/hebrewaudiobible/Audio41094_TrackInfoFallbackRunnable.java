package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fallback used when no metadata is available: track info is shown from the item alone.
 */
final class Audio41094_TrackInfoFallbackRunnable implements Runnable {

    final Audio41094 this$0;
    final AudioItem val$item;

    Audio41094_TrackInfoFallbackRunnable(Audio41094 audio41094, AudioItem audioitem) {
        this.this$0 = audio41094;

        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.refreshTrackInfoViews();

        this.this$0.trackInfoTitle = this.val$item.title;
        // These are cleared rather than left as they were, so an earlier track's artist, album and
        // year are not shown. The analytics label sets this path apart from the metadata one.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
