/*
 * Shows track info built from the item's title and description alone, with artist, album, year and
 * stream status blank, then opens dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41088_TrackInfoFallbackRunnable implements Runnable {
  final Audio41088 owner;
  final AudioItem item;

  Audio41088_TrackInfoFallbackRunnable(Audio41088  audio, AudioItem  item)
  { owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  { 
    owner.removeDialog(3);
    owner.clearTrackInfo();
    // Runs before the fields are assigned, while the metadata callback calls it after them.
    owner.refreshTrackInfoViews();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.applyTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
