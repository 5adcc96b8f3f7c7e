/*
 * Fills the owner's track-info fields from the AudioItem alone when no metadata could be read,
 * leaving title, artist, album and comment blank. It then replaces dialog 3 with dialog 2 and logs
 * the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable
{
	TrackInfoFallbackRunnable(Audio239178 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	final Audio239178 owner;
	final AudioItem item;
	
	@Override public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.stopShutdownIfNeeded();
			
		owner.infoFileName = item.fileName;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.infoUpdated = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
