/*
 * Fills the activity's track-info fields from the item's title and description, with artist,
 * album, year and stream status blank, then shows dialog 2 and logs the AssetFileDescriptor error
 * label. The item supplies all the text that is not blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41095_TrackInfoFallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike Audio41095_TrackInfoMetadataCallback, the panel is shown before the fields are
        // filled. applyTrackInfo below applies them.
        activity.refreshTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        // Set before showDialog(2), so the flag is already true when that call runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41095 activity;
    final AudioItem item;

    Audio41095_TrackInfoFallbackRunnable(Audio41095 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
