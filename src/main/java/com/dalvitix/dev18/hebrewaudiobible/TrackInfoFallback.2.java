package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Used when the track details cannot be read. Shows the same dialog with only title and
 * description, logged under its own analytics label.
 */
final class TrackInfoFallback implements Runnable {
    final Audio41113 this$0;
    final AudioItem val$selectedAudioItem;

    TrackInfoFallback(Audio41113 audio41113, AudioItem audioItem) {
        this.this$0 = audio41113;
        this.val$selectedAudioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The dialog is prepared here before the fields are filled, the reverse of the order in
        // TrackInfoMetadataCallback.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$selectedAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$selectedAudioItem.description;
        this.this$0.bindTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
