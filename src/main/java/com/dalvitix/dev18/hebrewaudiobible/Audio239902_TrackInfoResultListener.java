/*
 * Sends the result of a MetadataFetchTask for one audio item back to the Audio239902 that started
 * the fetch. On success, the item fixed at construction and the fetched metadata go to
 * showStreamTrackInfo. On error, only lastBadHtml may change.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239902_TrackInfoResultListener
   implements MetadataFetchTask.ResultListener
{

   final Audio239902 audio;
   final AudioItem item;

   Audio239902_TrackInfoResultListener(Audio239902 audio, AudioItem item)
   {
       this.audio = audio;
       this.item = item;
   }

   @Override
   public final void onSuccess(StreamMetadata metadata)
   {
       audio.showStreamTrackInfo(item, metadata);
       return;
   }

   @Override
   public final void onError(String url, int status)
   {
       // Only these two codes record the URL as lastBadHtml; all other codes are ignored.
       if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
           audio.lastBadHtml = url;
       return;
   }

}
