package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Bound to the one audio item captured when the listener was created.
 */
final class Audio41089_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  final Audio41089 this$0;
  final AudioItem val$currentAudioItem;

  Audio41089_TrackInfoResultListener(Audio41089 paramAudioStreamer, AudioItem paramAudioItem) {
    this$0 = paramAudioStreamer;
    val$currentAudioItem = paramAudioItem;
  }
  
  @Override
  public final void onSuccess(StreamMetadata paramStreamMetadata) {
    this.this$0.showTrackInfo(this.val$currentAudioItem, paramStreamMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only failure codes -3 and -1 keep the returned text in lastBadHtml; all other failures are
    // ignored.
    if (paramInt == -3 || paramInt == -1)
      this.this$0.lastBadHtml = paramString;
  }
}
