/*
 * Fills the activity's track-info fields when a metadata read for the item finishes, then shows
 * dialog 2. Artist, album and year come from the metadata if it is non-null and are blank
 * otherwise; title and description always come from the item, and stream status is always blank.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41095_TrackInfoMetadataCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (metadata != null)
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
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        // Called after all fields are assigned, unlike in the fallback runnable.
        activity.refreshTrackInfoViews();
        activity.showDialog(2);
        // The "MediaMetadata" label separates this path from the fallback in
        // Audio41095_TrackInfoFallbackRunnable.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41095 activity;
    final AudioItem item;

    Audio41095_TrackInfoMetadataCallback(Audio41095 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
