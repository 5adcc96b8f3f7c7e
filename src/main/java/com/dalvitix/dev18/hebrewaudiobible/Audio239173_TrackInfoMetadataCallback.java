package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Copies the loaded metadata and the item's text into the owner's track-info fields, then opens
 * dialog 2.
 */
final class Audio239173_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio239173 owner;
  final AudioItem item;
  Audio239173_TrackInfoMetadataCallback(Audio239173 owner, AudioItem item) {this.owner=owner; this.item=item;}
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle=item.title;
    // Null metadata still opens the dialog, with artist, album and year blank.
    if(metadata!=null) {
      owner.trackInfoArtist=metadata.artist;
      owner.trackInfoAlbum=metadata.album;
      owner.trackInfoYear=metadata.year;
    } else {
      owner.trackInfoArtist=owner.trackInfoAlbum=owner.trackInfoYear="";
    }
    owner.trackInfoShoutcast="";
    owner.trackInfoDescription=item.description;
    owner.applyTrackInfo();
    // All fields and the flag are set before the views are refreshed and the dialog is shown.
    owner.showingTrackInfo=true;
    owner.refreshTrackInfoViews();
    owner.showDialog(2);
    /* track */
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
