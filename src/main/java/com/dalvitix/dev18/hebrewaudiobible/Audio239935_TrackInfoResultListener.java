package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Handles the stream metadata lookup for the one track captured at construction.
 */
final class Audio239935_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  final Audio239935 activity;
  final AudioItem val$track;
  
  Audio239935_TrackInfoResultListener(Audio239935 this$0, AudioItem paramTrack) {
    this.activity = this$0;
    this.val$track = paramTrack;
  }
  
  @Override
  public final void onSuccess(StreamMetadata metadata_arg) {
  	this.activity.showTrackInfo(this.val$track, metadata_arg);
  }
  
  @Override
  public final void onError(String bodyHtml_arg, int httpStatusCode_arg) {
    // Only these two codes keep the response body in lastBadHtml. Any other error is ignored.
    if (httpStatusCode_arg == -3 || httpStatusCode_arg == -1) {
      this.activity.lastBadHtml = bodyHtml_arg;
    }
  }
}
