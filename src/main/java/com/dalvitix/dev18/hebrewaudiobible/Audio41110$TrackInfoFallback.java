/*
 * Runnable that shows the track-info dialog using only the item's own title and description,
 * blanking artist, album, year and the Shoutcast field, then logs an analytics event marking an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41110$TrackInfoFallback implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.prepareTrackInfoDialog();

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

	Audio41110$TrackInfoFallback(Audio41110 playerActivity, AudioItem audioItem) 
	{
		this.audio = playerActivity;
		this.item = audioItem;
	}
	
	final AudioItem item;
	final Audio41110 audio;
}
