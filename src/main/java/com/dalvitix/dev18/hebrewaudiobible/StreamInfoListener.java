package com.dalvitix.dev18.hebrewaudiobible;

final class StreamInfoListener implements MetadataFetchTask.ResultListener {
   final Audio41108 owner;
   final AudioItem item;

   StreamInfoListener(Audio41108 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onSuccess(StreamMetadata result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int status) {
      // Only statuses -3 and -1 keep the stream's URL in lastInvalidHtml; every other error is
      // ignored.
      if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
         this.owner.lastInvalidHtml = url;
      }

   }
}
