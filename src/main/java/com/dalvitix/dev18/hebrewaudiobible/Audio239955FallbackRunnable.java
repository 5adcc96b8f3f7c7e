/*
 * Shows track info from the item alone: dismisses dialog 3, blanks artist, album, year and
 * shoutcast, fills title and description from the item, shows dialog 2 and logs an analytics
 * event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

// implements Runnable
final class Audio239955FallbackRunnable
        implements Runnable
{
    final Audio239955 owner;
    final AudioItem item;

    Audio239955FallbackRunnable(Audio239955 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
