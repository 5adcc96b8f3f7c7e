/*
 * Turns a metadata result into the owner's track-info fields: title and description from the item,
 * and artist, album and year from the metadata, or blank when it is null. Dialog 3 then gives way
 * to dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239890_TrackInfoMetadataCallback
	implements MetadataCallback
{

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (metadata != null){
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		// The views are refreshed only once every field is set and showingTrackInfo is true.
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	Audio239890_TrackInfoMetadataCallback(Audio239890 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	final Audio239890 owner;
	final AudioItem item;
}
