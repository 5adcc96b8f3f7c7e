/*
 * Handles track metadata for an AudioItem by rebuilding the owner's track-info fields from the
 * item's title and description plus the metadata's artist, album and year, which are blanked when
 * metadata is null. It then refreshes the views, swaps dialog 3 for dialog 2 and logs an analytics
 * event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoCallback implements MetadataCallback {
   final Audio41108 owner;
   final AudioItem item;

   TrackInfoCallback(Audio41108 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The fields must be set before applyTrackInfo and the view refresh, or the dialog would
      // show values left from the previous track.
      this.owner.applyTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.refreshTrackInfoViews();
      this.owner.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
