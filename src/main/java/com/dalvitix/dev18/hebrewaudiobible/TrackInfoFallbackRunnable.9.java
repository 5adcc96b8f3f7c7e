/*
 * Fallback for when track metadata cannot be read: shows track info from the AudioItem's title and
 * description only, with artist, album, year and the Shoutcast field blank. Dialog 3 is replaced
 * with dialog 2, and the analytics event records the AssetFileDescriptor error case.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
   final Audio41108 owner;
   final AudioItem item;

   TrackInfoFallbackRunnable(Audio41108 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfo();
      // Views are refreshed right after clearing and before the new fields are set, unlike
      // TrackInfoCallback.
      this.owner.refreshTrackInfoViews();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.applyTrackInfo();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
