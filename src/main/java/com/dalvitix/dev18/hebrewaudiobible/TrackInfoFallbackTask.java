package com.dalvitix.dev18.hebrewaudiobible;

// Fallback in case we get an error when trying to get file descriptor
final class TrackInfoFallbackTask implements Runnable
{
	// Constructor
	TrackInfoFallbackTask(Audio239891 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Remove loading dialog
		audio.removeDialog(3);
		audio.dismissTrackInfoLoading();

		// Clear track info
		audio.clearTrackInfoState();

		// Set track info
		audio.trackInfoTitle = item.title;
		// With no metadata available, artist, album, year and shoutcast are always empty.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Update views
		audio.updateTrackInfoViews();
		
		// Show dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
		// Log
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio239891 audio;
	AudioItem item;
}
