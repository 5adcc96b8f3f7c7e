/*
 * Shows the track-info dialog with only the item's own title and description. It closes dialog 3,
 * blanks the owner's fields and refreshes its views, sets title and description with empty tags,
 * applies them, marks the info as showing and opens dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41106_TrackInfoFallbackRunnable implements Runnable {
final Audio41106 owner;
final AudioItem item;

Audio41106_TrackInfoFallbackRunnable(Audio41106 owner,
        AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void run() {
// dialog 3: refreshing track info
owner.removeDialog(3);
owner.clearTrackInfo();
owner.refreshTrackInfoViews();
owner.trackInfoTitle = item.title;
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.applyTrackInfo();
owner.showingTrackInfo = true;
// dialog 2: track info
owner.showDialog(2);
Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
