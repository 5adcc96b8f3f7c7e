package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fallback when metadata cannot be read. It shows the track info dialog with only the item's title
 * and description.
 */
final class TrackInfoErrorTask implements Runnable
{
	final Audio41098 audio;
	final AudioItem item;
	
	TrackInfoErrorTask (Audio41098 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog (3);// track info progress dialog
		audio.clearTrackInfo();
		audio.resetPlayerState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog (2);// track info dialog
		Analytics.logEvent ("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
