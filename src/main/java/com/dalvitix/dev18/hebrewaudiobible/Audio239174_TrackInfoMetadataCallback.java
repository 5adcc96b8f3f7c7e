package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239174_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio239174 activity;
    final AudioItem item;

  Audio239174_TrackInfoMetadataCallback(Audio239174 activity, AudioItem item)
  {
      this.activity = activity;
      this.item = item;
    }

    
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
      activity.removeDialog(3);
      activity.clearTrackInfo();
      activity.trackInfoTitle = item.title;

      // If no metadata is available, artist, album and year become empty strings, never null.
      if (metadata != null)
      {
          activity.trackInfoArtist = metadata.artist;
          activity.trackInfoAlbum = metadata.album;
          activity.trackInfoYear = metadata.year;
        }
    else
      {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }

      // The Shoutcast field is always cleared on this path.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.applyTrackInfo();
      // showingTrackInfo is set before dialog 2 is shown.
      activity.showingTrackInfo = true;
      activity.refreshTrackInfoViews();
      activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
