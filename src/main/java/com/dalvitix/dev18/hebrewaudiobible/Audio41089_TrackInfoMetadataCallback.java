/*
 * Fills the owner's track-info fields once a metadata read for the item ends, then shows dialog 2
 * and logs the MediaMetadata label. Artist, album and year are copied from the metadata, or
 * blanked when it is null; title and description always come from the item.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41089_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio41089 owner;
  final AudioItem item;

  Audio41089_TrackInfoMetadataCallback(Audio41089 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.applyTrackInfo();
    this.owner.showingTrackInfo = true;
    // Called only after all fields are set.
    this.owner.refreshTrackInfoViews();
    this.owner.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
