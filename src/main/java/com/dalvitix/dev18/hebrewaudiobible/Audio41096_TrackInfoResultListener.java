/*
 * Forwards a metadata fetch outcome for one captured item to the Audio41096 activity: success
 * calls showTrackInfo with that item and the metadata, and errors go through a status switch.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41096_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
   final AudioItem item;
   final Audio41096 audio;

   Audio41096_TrackInfoResultListener(Audio41096 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onSuccess(StreamMetadata metadata) {
      audio.showTrackInfo(this.item, metadata);
   }

   /**
    * Only codes -1 and -3 keep the source string in lastInfoUrl; all other codes are ignored.
    */
   @Override
   public final void onError(String url, int status) {
      switch(status) {
         // The first case falls through to the second, so both store the URL.
         case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
         case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
            this.audio.lastInfoUrl = url;
            break;
      }
   }
}
