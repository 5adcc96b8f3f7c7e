/*
 * Relays a stream status fetch for one item: success goes to the owner's showTrackInfo, and an
 * ERROR_NOT_SHOUTCAST or ERROR_NO_STATUS_PAGE failure records the URL in lastBadHtml. Other error
 * codes are dropped with no effect.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41089_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  final Audio41089 owner;
  final AudioItem item;

  Audio41089_TrackInfoResultListener(Audio41089 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onSuccess(StreamMetadata metadata) {
    this.owner.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int status) {
    if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
      this.owner.lastBadHtml = url;
  }
}
