package com.dalvitix.dev18.hebrewaudiobible;

final class StreamInfoListener implements MetadataFetchTask.ResultListener {
   final Audio41108 this$0;
   final AudioItem val$item;

   StreamInfoListener(Audio41108 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onSuccess(StreamMetadata result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String url, int status) {
      // Only statuses -3 and -1 keep the stream's URL in lastInvalidHtml; every other error is
      // ignored.
      if(status == -3 || status == -1) {
         this.this$0.lastInvalidHtml = url;
      }

   }
}
