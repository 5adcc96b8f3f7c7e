/*
 * Used by Audio239942 when a track's tags cannot be read. After removing dialog 3 and calling
 * clearTrackInfoDialog and hideTrackInfoProgress, it takes title and description from the item and
 * blanks the rest. It then updates the views, sets showingTrackInfo, shows dialog 2 and logs the
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239942_TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio239942 activity;
    final AudioItem item;

    Audio239942_TrackInfoFallbackRunnable(Audio239942 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        activity.hideTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
