package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Sends the result of a MetadataFetchTask for one item back to the activity. On success the stream
 * metadata goes to handleStreamMetadata; an error may record the url in streamErrorMessage.
 */
final class Audio239931_TrackInfoResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio239931 activity;
  final AudioItem item;

  Audio239931_TrackInfoResultListener(Audio239931 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onSuccess(StreamMetadata metadata)
  {
    this.activity.handleStreamMetadata(this.item, metadata);
  }

  /**
   * Any other status code leaves streamErrorMessage unchanged.
   */
  @Override
  public final void onError(String url, int status)
  {
    // only these error codes are kept for later display
    if ((status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE))
      this.activity.streamErrorMessage = url;
  }
}
