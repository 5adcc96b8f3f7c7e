/*
 * Runnable that removes dialog 3 and opens dialog 2 for one item, showing only the item's title
 * and description, then logs an analytics event labelled as the fallback path.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239934_TrackInfoFallbackRunnable implements Runnable {
   final Audio239934 activity;
   final AudioItem item;

   Audio239934_TrackInfoFallbackRunnable(Audio239934 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.refreshTrackInfoViews();
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked so that values from a previously shown track
      // do not remain in the dialog.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.applyTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
