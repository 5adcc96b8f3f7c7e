package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239174$17 implements MetadataCallback {
    final Audio239174 activity;
    final AudioItem item;

  Audio239174$17(Audio239174 paramAudio239174, AudioItem paramAudioItem)
  {
      activity = paramAudio239174;
      item = paramAudioItem;
    }

    
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
      activity.removeDialog(3);
      Audio239174.access$4500(activity);
      activity.trackInfoTitle = item.title;

      // If no metadata is available, artist, album and year become empty strings, never null.
      if (paramTrackMetadata != null)
      {
          activity.trackInfoArtist = paramTrackMetadata.artist;
          activity.trackInfoAlbum = paramTrackMetadata.album;
          activity.trackInfoYear = paramTrackMetadata.year;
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
      Audio239174.access$4300(activity);
      // showingTrackInfo is set before dialog 2 is shown.
      activity.showingTrackInfo = true;
      Audio239174.access$4700(activity);
      activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
