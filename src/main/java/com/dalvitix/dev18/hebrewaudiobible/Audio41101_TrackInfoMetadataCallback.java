/*
 * Handles loaded track metadata for one item: dismisses the progress dialog, fills the track
 * fields from the item and the metadata, applies them, marks track info as showing and opens the
 * track info dialog, logging the event as a MediaMetadata result.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41101_TrackInfoMetadataCallback implements MetadataCallback
{
    final AudioItem item;
    final Audio41101 audio;

    Audio41101_TrackInfoMetadataCallback(final Audio41101 audio, final AudioItem item)
    {
        this.item = item;
        this.audio = audio;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        audio.removeDialog(Audio41101.DLG_PROGRESS);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;

        // With null metadata the dialog still opens, showing empty artist, album and year.
        if(metadata != null)
        {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.shoutcastInfo = "";
        audio.trackDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(Audio41101.DLG_TRACK_INFO);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
