/*
 * Once track metadata arrives, it fills the owner's track-info fields from the item and the
 * metadata, applies the layout and refreshes the display, then shows the dialog and logs an
 * analytics event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class ShowTrackInfoCallback
  implements MetadataCallback
{
  final Audio239894 owner;
  final AudioItem item;

  ShowTrackInfoCallback(Audio239894 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // A null metadata still shows the dialog: artist, album and year are set to empty strings
    // instead of being left unset.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.applyTrackInfoLayout();
    this.owner.showingTrackInfo = true;
    this.owner.refreshTrackInfo();
    this.owner.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
