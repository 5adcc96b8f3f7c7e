package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the track info fields, blank when no metadata arrived. It then swaps the progress dialog
 * for the track info dialog.
 */
final class TrackMetadataCallback implements MetadataCallback
{
	final Audio41098 audio;
	final AudioItem item;
	
	TrackMetadataCallback (Audio41098 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded (TrackMetadata data)
	{
		audio.removeDialog (3);// track info progress dialog
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		
		if (data != null)
		{
			audio.trackInfoArtist = data.artist;
			audio.trackInfoAlbum = data.album;
			audio.trackInfoYear = data.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Updated before the dialog opens so it shows the new values.
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.resetPlayerState();
		audio.showDialog (2);// track info dialog
		Analytics.logEvent ("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
