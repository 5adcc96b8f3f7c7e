/*
 * Fallback runnable that closes dialog 3, stops the metadata fetch and opens the track info dialog
 * (2) using only the item's title and description, blanking artist, album, year and shoutcast. The
 * event is logged as an error.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio239939 owner;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio239939 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelMetadataFetch();
        // The fields are cleared before they are assigned, so nothing from a previous track
        // remains.
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Analytics logging:
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
