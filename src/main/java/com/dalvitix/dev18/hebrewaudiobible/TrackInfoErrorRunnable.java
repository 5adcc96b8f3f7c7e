/*
 * Shows track info for an item when its metadata could not be read: it closes dialog 3 and the
 * overlay, fills only title and description with the other fields blank, then shows dialog 2 and
 * logs the error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable {

final Audio239176 audio;
final AudioItem item;

TrackInfoErrorRunnable(Audio239176 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void run() {
    audio.removeDialog(3);
    audio.removeOverlay();
    audio.updateTrackInfoState();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.prepareTrackInfoIntent();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
