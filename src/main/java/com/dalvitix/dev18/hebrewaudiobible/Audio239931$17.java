package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239931$17
  implements MetadataCallback
{
  final Audio239931 activity;
  final AudioItem item;

  /**
   * Removes dialog 3 before showing dialog 2. Null metadata gives empty strings, so the info
   * fields are never null.
   */
  Audio239931$17(Audio239931 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataRetrieved(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    Audio239931.finishTrackInfoLoading(this.activity);
    this.activity.infoTitle = this.item.title;
    if(metadata != null) {
    	activity.infoArtist = metadata.artist;
    	activity.infoAlbum = metadata.album;
    	activity.infoYear = metadata.year;	
    }
    else {
    	activity.infoArtist = "";
    	activity.infoAlbum = "";
    	activity.infoYear = "";    
    }
    activity.infoDetails = "";
    activity.infoPath = this.item.path;
    Audio239931.updateTrackInfo(activity);
    // trackInfoReady is set only after every info field and the track info view are updated.
    activity.trackInfoReady = true;
    Audio239931.resetTrackInfoDialog(activity);
    activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
