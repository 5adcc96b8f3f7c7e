/*
 * Fills the activity's track-info fields from an item and its fetched metadata, then shows dialog
 * 2. When the metadata is null, artist, album and year are set to empty strings. Dialog 3 is
 * removed first, and the list cursor is released while the fields are prepared and managed again
 * before the dialog opens.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackMetadataCallback implements MetadataCallback
{
	private final Audio239192 activity;
	private final AudioItem item;

	TrackMetadataCallback(Audio239192 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		activity.stopManagingListCursor();

		// Prepare the information about the current track
		activity.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.startManagingListCursor();
		// Show the track info dialog
		activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
