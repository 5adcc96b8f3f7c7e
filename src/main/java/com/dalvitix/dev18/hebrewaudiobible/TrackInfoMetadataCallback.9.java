package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the owner's track-info fields from the item and the metadata, then removes dialog 3 and
 * shows dialog 2.
 */
final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio239937 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio239937 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		Audio239937.access$4500(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata resets artist, album and year to empty strings instead of leaving earlier
		// values in place.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio239937.access$4300(owner);
		// Display updatable dialog of audio metadata
		owner.showingTrackInfo = true;
		Audio239937.access$4700(owner);
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
