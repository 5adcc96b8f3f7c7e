package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239174_TrackInfoFallbackRunnable implements Runnable {
    final Audio239174 activity;
    final AudioItem item;

  Audio239174_TrackInfoFallbackRunnable(Audio239174 activity, AudioItem item)
  {
      this.activity = activity;
      this.item = item;
    }

    
  @Override
  public final void run()
  {
      activity.removeDialog(3);
      activity.clearTrackInfo();
      activity.refreshTrackInfoViews();
      // This is the fallback without metadata, so every field except title and description is
      // cleared. The views are refreshed here before the fields are set.
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.applyTrackInfo();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
