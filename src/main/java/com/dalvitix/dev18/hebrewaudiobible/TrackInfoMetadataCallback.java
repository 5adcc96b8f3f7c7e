/*
 * Fills the owner's track-info fields from the metadata it receives, or with blanks when that
 * metadata is null. The file name and description come from the AudioItem. It then removes dialog
 * 3, shows dialog 2 and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	TrackInfoMetadataCallback(Audio239178 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	final Audio239178 owner;
	final AudioItem item;
	
	@Override public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.infoFileName = item.fileName;
		if (metadata != null)
		{
			owner.infoTitle = metadata.title;
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
		}
		else
		{
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.infoUpdated = true;
		owner.stopShutdownIfNeeded();
		
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
