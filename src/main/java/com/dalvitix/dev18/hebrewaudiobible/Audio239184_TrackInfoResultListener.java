/*
 * Listens to a stream metadata fetch: a success hands the item and result to showTrackInfoDialog
 * on its Audio239184, and an error may record the failed URL in lastBadHtml.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239184_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
   Audio239184_TrackInfoResultListener(Audio239184 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   final Audio239184 activity;
   final AudioItem item;

   @Override
   public final void onSuccess(StreamMetadata result) {
      this.activity.showTrackInfoDialog(this.item, result);
   }

   @Override
   public final void onError(String url, int status) {
      // Only these two statuses keep the URL; no dialog is shown on any error.
      if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
         this.activity.lastBadHtml = url;
      }

   }
}
