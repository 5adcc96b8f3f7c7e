package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239174_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio239174 activity;
    final AudioItem item;

      Audio239174_TrackInfoResultListener(Audio239174 paramAudio239174, AudioItem paramAudioItem)
  {
      activity = paramAudio239174;
      item = paramAudioItem;
    }

    
  @Override
  public final void onSuccess(StreamMetadata paramStreamMetadata)
  {
      // The result is handed to the activity together with the item it was requested for.
      activity.showTrackInfo(item, paramStreamMetadata);
    }

    
  @Override
  public final void onError(String paramString, int paramInt)
  {
      // Only error codes -3 and -1 record the page. Any other code is ignored.
      if ((paramInt == -3) || (paramInt == -1))
          activity.lastInvalidPage = paramString;
    }
}
