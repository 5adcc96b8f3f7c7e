/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and stream
 * status blank, then shows dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/* Show the track info without metadata. */
final class Audio239953_TrackInfoFallbackRunnable implements Runnable {

final Audio239953 owner;
final AudioItem item;

Audio239953_TrackInfoFallbackRunnable(Audio239953 activity, AudioItem audioItem)
    {
        owner = activity;
        this.item = audioItem;
    }


@Override
public final void run()
    {
        // Hide the loading dialog.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // prepareTrackInfoDialog is called here before the fields are assigned, whereas the
        // metadata callback calls it after them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
