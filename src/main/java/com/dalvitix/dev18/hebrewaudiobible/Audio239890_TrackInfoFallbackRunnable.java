/*
 * Fills the owner's track-info fields from the item's title and description alone, with artist,
 * album, year and shoutcast blank, then removes dialog 3, shows dialog 2 and logs an error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239890_TrackInfoFallbackRunnable
	implements Runnable
{

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}

	Audio239890_TrackInfoFallbackRunnable(Audio239890 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	final Audio239890 owner;
	final AudioItem item;
}
