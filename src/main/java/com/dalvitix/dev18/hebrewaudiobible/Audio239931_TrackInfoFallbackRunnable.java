package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239931_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio239931 activity;
  final AudioItem item;

  /**
   * Runs when metadata cannot be read. Dialog 2 shows only the item's title and description, with
   * every other field blank.
   */
  Audio239931_TrackInfoFallbackRunnable(Audio239931 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.finishTrackInfoLoading();
    this.activity.resetTrackInfoDialog();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoDetails = "";
    this.activity.infoPath = this.item.description;
    this.activity.updateTrackInfo();
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
