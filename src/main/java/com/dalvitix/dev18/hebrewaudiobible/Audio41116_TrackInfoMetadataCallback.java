/*
 * Fills the activity's track-info fields once metadata arrives and shows them: it closes dialog 3,
 * takes title and description from the item and artist, album and year from the metadata, leaves
 * the shoutcast field blank, then binds the views, prepares dialog 2 and shows it.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41116_TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio41116 activity;
  final AudioItem item;

  Audio41116_TrackInfoMetadataCallback(Audio41116 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.hideTrackInfoLoading();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty strings rather than null for artist, album
    // and year.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.bindTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
