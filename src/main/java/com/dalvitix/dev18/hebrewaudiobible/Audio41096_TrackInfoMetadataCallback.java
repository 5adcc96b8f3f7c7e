/*
 * Fills the audio activity's track-info fields from a finished metadata read and shows dialog 2,
 * logging the MediaMetadata label. The item gives title and description; the metadata gives
 * artist, album and year, which become blank when no metadata object arrives. Stream status is
 * always blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41096_TrackInfoMetadataCallback implements MetadataCallback {
   final AudioItem item;
   final Audio41096 audio;

   Audio41096_TrackInfoMetadataCallback(Audio41096 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.applyTrackInfo();
      this.audio.showingTrackInfo = true;
      // Runs after every field is set.
      this.audio.refreshTrackInfoViews();
      this.audio.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }

}
