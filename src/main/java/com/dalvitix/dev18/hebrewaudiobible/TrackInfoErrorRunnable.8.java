/*
 * Shows the track-info dialog for an item whose metadata could not be read. Only the item's own
 * title and description are used, and every other field is blanked.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio239937 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio239937 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The old values are cleared and the views refreshed before the new fields are assigned
		// and applied.
		owner.clearTrackInfo();
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		// Display updatable dialog of audio metadata
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
