/*
 * Turns a metadata result into the owner's track-info fields, taking title and description from
 * the item and artist, album and year from the metadata. It then applies them, marks the info as
 * showing, refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239902_TrackInfoMetadataCallback
   implements MetadataCallback
{

   final Audio239902 audio;
   final AudioItem item;

   Audio239902_TrackInfoMetadataCallback(Audio239902 audio, AudioItem item)
   {
       this.audio = audio;
       this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata)
   {
       audio.removeDialog(3);
       audio.clearTrackInfo();
       audio.trackInfoTitle = item.title;
       // Null metadata still leads to the dialog, with blank artist, album and year.
       if(metadata != null)
       {
           audio.trackInfoArtist = metadata.artist;
           audio.trackInfoAlbum = metadata.album;
           audio.trackInfoYear = metadata.year;
       } else
       {
           audio.trackInfoArtist = "";
           audio.trackInfoAlbum = "";
           audio.trackInfoYear = "";
       }
       audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       audio.applyTrackInfo();
       audio.showingTrackInfo = true;
       // The refresh runs after the flag is set and the fields applied, so it shows this track's
       // values.
       audio.refreshTrackInfoViews();
       audio.showDialog(2);
       Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
       return;
   }

}
