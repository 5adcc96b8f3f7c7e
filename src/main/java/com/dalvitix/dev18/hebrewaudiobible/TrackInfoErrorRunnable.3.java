/*
 * Shows track info built only from the item's title and description after closing dialog 3 and
 * stopping the resource-loading task; it logs an AssetFileDescriptor error event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio239188 activity;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio239188 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopLoadResourcesTask();
		activity.sendProgress();
		activity.trackInfoTitle = item.title;
		// Fields this path has no data for are set to empty strings rather than keeping whatever
		// the activity last held.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.requestLyrics();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
