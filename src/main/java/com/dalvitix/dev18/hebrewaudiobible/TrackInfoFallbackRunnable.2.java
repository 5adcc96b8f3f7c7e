/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast text set to empty strings, then refreshes the views and logs an analytics
 * event recording an AssetFileDescriptor error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable
	{
	final Audio239194 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio239194 audio, AudioItem item)
		{
		this.audio = audio;
		this.item = item;
		}

	// Runnable
	@Override
	public final void run()
		{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshNowPlayingViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
