package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Handles the stream metadata lookup for the one track captured at construction.
 */
final class Audio239935_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  final Audio239935 activity;
  final AudioItem item;
  
  Audio239935_TrackInfoResultListener(Audio239935 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onSuccess(StreamMetadata metadata) {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int status) {
    // Only these two codes keep the url in lastBadHtml. Any other error is ignored.
    if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
      this.activity.lastBadHtml = url;
    }
  }
}
