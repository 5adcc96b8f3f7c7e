package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41089_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio41089 this$0;
  final AudioItem val$currentAudioItem;

  Audio41089_TrackInfoMetadataCallback(Audio41089 paramAudioStreamer, AudioItem paramAudioItem) {
    this$0 = paramAudioStreamer;
    val$currentAudioItem = paramAudioItem;
  }
  
  /**
   * Title and description always come from the audio item, never from the fetched metadata.
   */
  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
    // Null metadata blanks artist, album and year so values from a previous track are not shown.
    if (paramTrackMetadata != null) {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
    this.this$0.applyTrackInfo();
    // Set before showDialog(2) so the flag is already true when the dialog appears.
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
