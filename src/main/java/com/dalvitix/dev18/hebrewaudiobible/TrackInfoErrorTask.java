/*
 * When run, shows the track-info dialog with only the item's title and description and every
 * metadata field empty; the views are refreshed right after clearing, before the new values are
 * set.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoErrorTask
	implements Runnable
{

	TrackInfoErrorTask(Audio239892 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackInfoViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoMetadataTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio239892 outer;
	final AudioItem item;
}
