package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows track info from the item alone when its metadata could not be read.
 */
final class Audio239173_TrackInfoFallbackRunnable implements Runnable {
  final Audio239173 owner;
  final AudioItem item;
  Audio239173_TrackInfoFallbackRunnable(Audio239173 owner, AudioItem item) {this.owner=owner; this.item=item;}
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.refreshTrackInfoViews();
    // Only the title and description come from the item. The other fields stay empty.
    owner.trackInfoTitle=item.title;
    owner.trackInfoArtist="";
    owner.trackInfoAlbum="";
    owner.trackInfoYear="";
    owner.trackInfoShoutcast="";
    owner.trackInfoDescription=item.description;
    owner.applyTrackInfo();
    owner.showingTrackInfo=true;
    owner.showDialog(2);
    /* track */
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
