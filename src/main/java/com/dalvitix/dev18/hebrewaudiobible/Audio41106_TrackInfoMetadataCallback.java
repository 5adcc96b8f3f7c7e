package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the track info fields from fetched metadata and shows the track info dialog.
 */
final class Audio41106_TrackInfoMetadataCallback implements MetadataCallback {
final com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0;
final com.dalvitix.dev18.hebrewaudiobible.AudioItem val$item;

Audio41106_TrackInfoMetadataCallback(com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0,
        com.dalvitix.dev18.hebrewaudiobible.AudioItem item) {
this.this$0 = this$0;
val$item = item;
}

@Override
public final void onMetadataLoaded(TrackMetadata metadata) {
// dialog 3: refreshing track info
this$0.removeDialog(3);
this$0.clearTrackInfo();
// Title and description always come from the item, never from the metadata.
this$0.trackInfoTitle = val$item.title;
// Null metadata leaves artist, album and year blank instead of null.
if (metadata != null) {
    this$0.trackInfoArtist = metadata.artist;
    this$0.trackInfoAlbum = metadata.album;
    this$0.trackInfoYear = metadata.year;
} else {
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
}
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = val$item.description;
this$0.applyTrackInfo();
this$0.showingTrackInfo = true;
this$0.refreshTrackInfoViews();
// dialog 2: track info
this$0.showDialog(2);
com.dalvitix.dev18.hebrewaudiobible.Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
