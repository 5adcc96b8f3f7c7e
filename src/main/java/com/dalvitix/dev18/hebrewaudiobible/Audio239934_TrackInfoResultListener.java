package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239934_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
   final Audio239934 activity;
   final AudioItem item;

   Audio239934_TrackInfoResultListener(Audio239934 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onSuccess(StreamMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   /**
    * Only error codes -3 and -1 record the URL. Any other code leaves lastInvalidTrackInfoUrl
    * unchanged.
    */
   @Override
   public final void onError(String url, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastInvalidTrackInfoUrl = url;
      }

   }
}
