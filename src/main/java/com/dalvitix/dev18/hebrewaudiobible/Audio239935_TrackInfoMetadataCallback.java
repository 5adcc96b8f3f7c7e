/*
 * Fills the track-info fields once metadata for an item arrives through onMetadata. Title and
 * description come from the item, and artist, album and year from the metadata. It updates the
 * views, sets the showing flag and refreshes the dialog before showing dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239935_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio239935 activity;
  final AudioItem item;
  
  Audio239935_TrackInfoMetadataCallback(Audio239935 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata blanks these three fields instead of failing.
    if (metadata != null) {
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
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.refreshTrackInfoDialog();
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
