package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the same fields as ShowTrackInfoCallback with no metadata, but refreshes before filling
 * them.
 */
final class TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio239894 owner;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audio239894 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.refreshTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.applyTrackInfoLayout();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    // The label tells this path apart from the MediaMetadata one in analytics.
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
