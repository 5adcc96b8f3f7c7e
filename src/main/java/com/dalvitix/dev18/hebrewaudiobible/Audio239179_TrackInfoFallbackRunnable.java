package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239179_TrackInfoFallbackRunnable implements Runnable
{
    final /* synthetic */ Audio239179 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio239179_TrackInfoFallbackRunnable(final Audio239179 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same display as the metadata callback, but artist, album and year are always blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.refreshTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label marks this as the error path.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
