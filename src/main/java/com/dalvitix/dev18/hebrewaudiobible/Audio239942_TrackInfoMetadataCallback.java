/*
 * Shows the tags read for one item on Audio239942. Dialog 3 is removed and clearTrackInfoDialog
 * runs. Title and description come from the item, artist, album and year from the metadata, and
 * the stream text stays blank. Views update, showingTrackInfo is set, and hideTrackInfoProgress
 * runs before dialog 2 opens; MediaMetadata is logged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239942_TrackInfoMetadataCallback
    implements MetadataCallback
{
    final Audio239942 activity;
    final AudioItem item;

    Audio239942_TrackInfoMetadataCallback(Audio239942 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // With null metadata the dialog still opens, with its tag fields empty.
        if(metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.hideTrackInfoProgress();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
