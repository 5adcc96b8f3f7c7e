/*
 * Runs when a track's metadata can't be read. It fills the owner's track-info fields with the
 * item's title and description, blanks the artist, album, year and stream fields, refreshes the
 * panel and shows the info dialog.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable
{
    final AudioItem item;
    final Audio239199 owner;

    TrackInfoErrorRunnable(Audio239199 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // The fields are filled first so the refreshed panel shows this item's values.
        owner.updateTrackInfoPanel();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
