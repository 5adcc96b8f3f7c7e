/*
 * Shows track info when metadata can't be read: it closes dialog 3, fills the activity's
 * track-info fields from the item alone with the other fields blank, shows dialog 2 and logs an
 * error-labelled event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41116_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio41116 activity;
  final AudioItem item;

  Audio41116_TrackInfoFallbackRunnable(Audio41116 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // Here the views are refreshed before the fields are assigned.
    this.activity.refreshTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.applyTrackInfo();
    // The flag is set before showDialog(2), so it is already true when that call runs.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
