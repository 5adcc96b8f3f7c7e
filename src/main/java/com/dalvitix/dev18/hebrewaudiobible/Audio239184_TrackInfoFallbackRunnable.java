/*
 * Shows track info for one item from its title and description alone: it removes dialog 3, calls
 * resetTrackInfoView and updateTrackInfoView, sets the fields, then shows dialog 2 and logs the
 * AssetFileDescriptor error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239184_TrackInfoFallbackRunnable implements Runnable {
   Audio239184_TrackInfoFallbackRunnable(Audio239184 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   final Audio239184 activity;
   final AudioItem item;

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfoView();
      // updateTrackInfoView runs here before any new value is assigned.
      this.activity.updateTrackInfoView();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.setTrackInfoViewState();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
