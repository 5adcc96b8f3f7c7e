/*
 * Fills an Audio239181 activity's track-info fields from an item's title and description alone,
 * then shows the track-info dialog and logs the error case.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class ErrorTrackInfoRunnable implements Runnable
{
	final Audio239181 activity;
	final AudioItem item;

	ErrorTrackInfoRunnable(Audio239181 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// dialog 3: preparing track info
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.refreshTrackInfoViews();

		activity.trackInfoTitle = item.title;

		// Artist, album, year and the Shoutcast field have no source here, so they are set to
		// empty strings.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";	
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;

		// dialog 2: track info
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
