/*
 * Receives loaded track metadata and fills the activity's track-info fields from it, with empty
 * artist, album and year when the metadata is null; the title and description always come from the
 * audio item.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41110$TrackInfoMetadataCallback implements MetadataCallback {

	Audio41110$TrackInfoMetadataCallback(Audio41110 playerActivity, AudioItem audioItem) 
	{
		this.audio = playerActivity;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Dialog 3 is removed and the pending task cleared before the fields are filled and dialog
		// 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();

		audio.trackInfoTitle = item.title;

		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	final AudioItem item;
	final Audio41110 audio;

}
