/*
 * Fills its Audio239179's track-info fields from the item's title and description alone, with the
 * tag and Shoutcast fields empty, then shows dialog 2 and logs the AssetFileDescriptor error
 * event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239179_TrackInfoFallbackRunnable implements Runnable
{
    final Audio239179 owner;
    final AudioItem item;
    
    Audio239179_TrackInfoFallbackRunnable(Audio239179 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // refreshTrackInfoViews runs here before the fields are set; the metadata callback calls
        // it after them.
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
