/*
 * Fills the activity's track-info fields once metadata loads, then opens dialog 2 and logs the
 * event. The item supplies the title and path; the metadata supplies only artist, album and year,
 * and infoDetails is always blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239931_TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio239931 activity;
  final AudioItem item;

  Audio239931_TrackInfoMetadataCallback(Audio239931 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.finishTrackInfoLoading();
    this.activity.infoTitle = this.item.title;
    // A null result is not an error: the dialog still opens, with these three fields set to empty
    // strings.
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
    activity.infoPath = this.item.description;
    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    activity.resetTrackInfoDialog();
    activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
