package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239174_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239174 activity;
    final AudioItem item;

      Audio239174_TrackInfoResultListener(Audio239174 activity, AudioItem item)
  {
      this.activity = activity;
      this.item = item;
    }

    
  @Override
  public final void onSuccess(StreamMetadata metadata)
  {
      // The result is handed to the activity together with the item it was requested for.
      activity.showTrackInfo(item, metadata);
    }

    
  @Override
  public final void onError(String url, int status)
  {
      // Only error codes -3 and -1 record the page. Any other code is ignored.
      if ((status == MetadataFetchTask.ERROR_NOT_SHOUTCAST) || (status == MetadataFetchTask.ERROR_NO_STATUS_PAGE))
          activity.lastInvalidPage = url;
    }
}
