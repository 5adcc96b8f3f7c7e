/*
 * Runs when an item's metadata cannot be read. Title and description come from the item, while
 * artist, album, year and shoutcast are blanked. The fields are then applied, the showing flag is
 * set and dialog 2 opens.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239935_TrackInfoFallbackRunnable implements Runnable {
  final Audio239935 activity;
  final AudioItem item;
  
  Audio239935_TrackInfoFallbackRunnable(Audio239935 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.refreshTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.applyTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // The event label marks this as the error path, unlike the MediaMetadata label the metadata
    // callback logs.
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
