/*
 * Metadata callback that closes dialog 3, stops the fetch, fills the activity's track info fields
 * and opens dialog 2. The title and description always come from the item. Artist, album and year
 * come from the metadata, or are empty when it is null, and shoutcast is always empty.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio239939 owner;
	final AudioItem item;
	TrackInfoMetadataCallback(Audio239939 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
	    // Closes the progress dialog
        owner.removeDialog(3);
        owner.cancelMetadataFetch();
        // Fills in the fields and displays the "Track Info" dialog
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = (metadata != null) ? metadata.artist : "";
        owner.trackInfoAlbum = (metadata != null) ? metadata.album : "";
        owner.trackInfoYear = (metadata != null) ? metadata.year : "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoFields();
        owner.showDialog(2);
        // Analytics logging:
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
