package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoCallback implements MetadataCallback {
   final Audio41108 this$0;
   final AudioItem val$item;

   TrackInfoCallback(Audio41108 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      Audio41108.access$4500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still shows the dialog, with artist, album and year blank.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio41108.access$4300(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio41108.access$4700(this.this$0);
      // Shown only after every track field and showingTrackInfo have been set.
      this.this$0.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
