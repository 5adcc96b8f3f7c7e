package com.dalvitix.dev18.hebrewaudiobible;

final class StreamInfoListener implements StreamInfoRequest.ResultListener {
   final Audio41108 this$0;
   final AudioItem val$item;

   StreamInfoListener(Audio41108 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      Audio41108.access$2900(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message in lastInvalidHtml; every other error is ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastInvalidHtml = message;
      }

   }
}
