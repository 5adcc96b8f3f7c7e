/*
 * Copies the loaded tags for one item, with its title and description, into its Audio239184's
 * track-info fields, then shows dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239184_TrackInfoMetadataCallback implements MetadataCallback {
   Audio239184_TrackInfoMetadataCallback(Audio239184 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   final Audio239184 activity;
   final AudioItem item;

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfoView();
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year, and the same path still reaches
      // showDialog(2).
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.setTrackInfoViewState();
      this.activity.showingTrackInfo = true;
      // Unlike the fallback runnable, updateTrackInfoView runs only after every field is set.
      this.activity.updateTrackInfoView();
      this.activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
