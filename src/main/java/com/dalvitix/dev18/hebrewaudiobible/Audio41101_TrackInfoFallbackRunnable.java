/*
 * Opens the track info dialog for an item when its metadata could not be read, using only the
 * item's title and description and empty strings for artist, album, year and shoutcast info, then
 * logs the event with an error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41101_TrackInfoFallbackRunnable implements Runnable
{
    final AudioItem item;
    final Audio41101 audio;

    Audio41101_TrackInfoFallbackRunnable(final Audio41101 audio, final AudioItem item)
    {
        this.item = item;
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio41101.DLG_PROGRESS);
        audio.clearTrackInfo();
        audio.refreshTrackInfoViews();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.shoutcastInfo = "";
        audio.trackDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio41101.DLG_TRACK_INFO);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
