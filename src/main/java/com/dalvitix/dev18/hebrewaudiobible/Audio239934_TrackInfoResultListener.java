/*
 * Listener that hands a successful stream metadata result to the activity's showTrackInfo,
 * together with the item captured at construction; errors only record a URL.
 */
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
    * Only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE record the URL. Any other code leaves
    * lastInvalidTrackInfoUrl unchanged.
    */
   @Override
   public final void onError(String url, int status) {
      if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
         // A later matching error overwrites the URL stored by an earlier one.
         this.activity.lastInvalidTrackInfoUrl = url;
      }

   }
}
