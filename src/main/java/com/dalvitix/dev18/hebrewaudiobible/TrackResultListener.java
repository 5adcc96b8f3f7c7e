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
  public final void onError(String page, int code)
  {
    // Only codes -3 and -1 record the page as lastInvalidPage; other failures are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastInvalidPage = page;
  }
}
