/*
 * Receives the result of a metadata fetch for one item: on success it passes the item and stream
 * metadata to the owner's showTrackInfo, and on error it may record the failing url on the owner.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackResultListener implements MetadataFetchTask.ResultListener
{
  final Audio239894 owner;
  final AudioItem item;

  TrackResultListener(Audio239894 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onSuccess(StreamMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int status)
  {
    // Only these two codes record the url as lastInvalidPage; other failures are ignored.
    if ((status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE))
      this.owner.lastInvalidPage = url;
  }
}
