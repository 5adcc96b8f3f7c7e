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
   public final void onError(String url, int errorCode)
   {
       // Only error codes -3 and -1 record the URL as lastBadHtml; all other codes are
       // ignored.
       if (errorCode == -3 || errorCode == -1)
           audio.lastBadHtml = url;
       return;
   }

}
