package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239934$17 implements MetadataCallback {
   final Audio239934 activity;
   final AudioItem item;

   Audio239934$17(Audio239934 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataReceived(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      Audio239934.resetTrackInfo(this.activity);
      this.activity.trackInfoTitle = this.item.title;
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
      Audio239934.bindTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      Audio239934.prepareTrackInfo(this.activity);
      this.activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
