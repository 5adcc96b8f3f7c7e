/*
 * Turns a metadata read for one item into the owner's track-info fields and shows dialog 2.
 * Artist, album and year come from the metadata when it is non-null and are blank otherwise; title
 * and description always come from the item.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41088_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio41088 owner;
  final AudioItem item;

  Audio41088_TrackInfoMetadataCallback(Audio41088  audio, AudioItem  item)
  { owner = audio;
    this.item = item;
  }


  @Override
  public final void onMetadataLoaded(TrackMetadata  metadata)
  { 
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    if(metadata != null)
    { 
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else
    { 
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.applyTrackInfo();
    owner.showingTrackInfo = true;
    // Runs after the fields are set, unlike in the fallback runnable.
    owner.refreshTrackInfoViews();
    owner.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
