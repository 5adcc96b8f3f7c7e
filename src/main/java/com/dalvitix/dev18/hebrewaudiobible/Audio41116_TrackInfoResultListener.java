/*
 * Handles a stream metadata fetch for one item: success passes the item and result to
 * showTrackInfo.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41116_TrackInfoResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio41116 activity;
  final AudioItem item;

  Audio41116_TrackInfoResultListener(Audio41116 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only these two codes record the url; other errors change nothing.
    if ((errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)) {
      this.activity.lastInvalidInfoUrl = url;
    }
  }

  @Override
  public final void onSuccess(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
