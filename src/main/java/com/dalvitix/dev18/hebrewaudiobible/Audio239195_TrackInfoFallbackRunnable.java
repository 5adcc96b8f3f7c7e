/*
 * Shows track info when no metadata could be read: dialog 3 is removed and the fields are reset,
 * and only the item's title and description are filled before dialog 2 opens.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239195_TrackInfoFallbackRunnable
	implements Runnable
{

	final Audio239195 activity;
	final AudioItem item;

	Audio239195_TrackInfoFallbackRunnable(Audio239195 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
        activity.clearTrackInfo();
		// The refresh runs before any field is set, unlike the metadata callback, which refreshes
		// after applying.
		activity.refreshTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
