package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41089_TrackInfoFallbackRunnable implements Runnable {
  final Audio41089 this$0;
  final AudioItem val$currentAudioItem;

  Audio41089_TrackInfoFallbackRunnable(Audio41089 paramAudioStreamer, AudioItem paramAudioItem) {
    this$0 = paramAudioStreamer;
    val$currentAudioItem = paramAudioItem;
  }
  
  /**
   * Fallback that shows the same dialog with only the item's title and description. The analytics
   * label separates this path from the metadata one.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.refreshTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
    this.this$0.applyTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
