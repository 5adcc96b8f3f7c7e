package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Shows track info from the item alone, with artist, album and year left blank.
 */
final class Audio41106_TrackInfoFallbackRunnable implements Runnable {
final com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0;
final com.dalvitix.dev18.hebrewaudiobible.AudioItem val$item;

Audio41106_TrackInfoFallbackRunnable(com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0,
        com.dalvitix.dev18.hebrewaudiobible.AudioItem item) {
this.this$0 = this$0;
val$item = item;
}

@Override
public final void run() {
// dialog 3: refreshing track info
this$0.removeDialog(3);
this$0.clearTrackInfo();
this$0.refreshTrackInfoViews();
this$0.trackInfoTitle = val$item.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = val$item.description;
this$0.applyTrackInfo();
this$0.showingTrackInfo = true;
// dialog 2: track info
this$0.showDialog(2);
com.dalvitix.dev18.hebrewaudiobible.Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
