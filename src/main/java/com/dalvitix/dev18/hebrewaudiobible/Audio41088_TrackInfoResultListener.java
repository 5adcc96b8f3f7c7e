/*
 * Forwards a finished stream status fetch for one item to the owner's showTrackInfo. On error,
 * only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE store the failing URL in lastInvalidInfoUrl;
 * any other code leaves every field untouched.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41088_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  final Audio41088 owner;
  final AudioItem item;

  Audio41088_TrackInfoResultListener(Audio41088  audio, AudioItem  item)
  { owner = audio;
    this.item = item;
  }

  @Override
  public final void onSuccess(StreamMetadata streamMetadata)
  { 
    owner.showTrackInfo(item, streamMetadata);
  }

  @Override
  public final void onError(String url, int status)
  { 
    if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
      owner.lastInvalidInfoUrl = url;
    }
  }
}
