/*
 * Runnable that shows the track info dialog using only the item's own title and description, with
 * artist, album, year and shoutcast blank, and then logs an analytics event for the
 * AssetFileDescriptor error case.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallback implements Runnable {
    final Audio41113 owner;
    final AudioItem selectedAudioItem;

    TrackInfoFallback(Audio41113 owner, AudioItem selectedAudioItem) {
        this.owner = owner;
        this.selectedAudioItem = selectedAudioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the fields are reset before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = selectedAudioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = selectedAudioItem.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
