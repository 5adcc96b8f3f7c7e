package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Error path. It shows only the item's title and description, with every other field blank.
 */
final class Audio239193_TrackInfoFallbackRunnable implements Runnable {
	final AudioItem ItemName;
    final /* synthetic */ Audio239193 activity;

    Audio239193_TrackInfoFallbackRunnable(Audio239193 item239193, AudioItem ItemParam) {
        super();
		activity = item239193;
		ItemName = ItemParam;
	}

    @Override
    public final void run() {
        // Dialog 3 goes away before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.refreshTrackInfoViews();
        activity.trackInfoTitle = ItemName.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = ItemName.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
