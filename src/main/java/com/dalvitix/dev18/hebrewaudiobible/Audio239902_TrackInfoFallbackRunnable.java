/*
 * Fills the owner's track-info fields from the item's title and description alone, with the other
 * fields blank, then removes dialog 3, opens dialog 2 and logs an error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239902_TrackInfoFallbackRunnable
   implements Runnable
{

   final Audio239902 audio;
   final AudioItem item;

   Audio239902_TrackInfoFallbackRunnable(Audio239902 audio, AudioItem item)
   {
       this.audio = audio;
       this.item = item;
   }

   @Override
   public final void run()
   {
       audio.removeDialog(3);
       audio.clearTrackInfo();
       // The views are refreshed here before the fields are assigned; the metadata callback does
       // it after.
       audio.refreshTrackInfoViews();
       audio.trackInfoTitle = item.title;
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
       audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       audio.applyTrackInfo();
       audio.showingTrackInfo = true;
       audio.showDialog(2);
       Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

}
