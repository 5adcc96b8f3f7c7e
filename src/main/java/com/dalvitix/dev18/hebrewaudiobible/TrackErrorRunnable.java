package com.dalvitix.dev18.hebrewaudiobible;

final class TrackErrorRunnable implements Runnable
{
	final Audio239192 activity;
	final AudioItem item;

	TrackErrorRunnable(Audio239192 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as the metadata path with empty metadata, so dialog 2 still
		// opens with the title and description.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.refreshTrackInfoViews();
		// There was an error loading the file descriptor, but we can still try to proceed from here
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
        // A separate label tells this path apart from the metadata one in analytics.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
