package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Same dialog as the metadata path but with only title and description; the analytics label marks
 * it as the error case.
 */
final class TrackInfoFallbackRunnable implements Runnable {
   final Audio41108 this$0;
   final AudioItem val$item;

   TrackInfoFallbackRunnable(Audio41108 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio41108.access$4500(this.this$0);
      Audio41108.access$4700(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio41108.access$4300(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
