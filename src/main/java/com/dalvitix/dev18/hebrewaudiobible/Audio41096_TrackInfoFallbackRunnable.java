package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41096_TrackInfoFallbackRunnable implements Runnable {
   final AudioItem item;
   final Audio41096 audio;

   Audio41096_TrackInfoFallbackRunnable(Audio41096 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This fills the same fields as the metadata callback does with no metadata, but the views
      // are refreshed before the fields are set. Title and description still come from the item.
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.refreshTrackInfoViews();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.applyTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

}
