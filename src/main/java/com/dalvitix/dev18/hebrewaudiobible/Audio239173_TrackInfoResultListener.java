package com.dalvitix.dev18.hebrewaudiobible;

/** calls showTrackInfo() */
final class Audio239173_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  final Audio239173 owner;
  final AudioItem item;
  Audio239173_TrackInfoResultListener(Audio239173 owner, AudioItem item) {this.owner=owner; this.item=item; }
  @Override public final void onSuccess(StreamMetadata result) { owner.showTrackInfo(item,result); }
  /**
   * Only statuses -3 and -1 record the url. Other errors are ignored.
   */
  @Override public final void onError(String url, int status) {
    if(status==MetadataFetchTask.ERROR_NOT_SHOUTCAST||
      status==MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
      owner.lastInvalidHtml=url;
    }
  }
}
