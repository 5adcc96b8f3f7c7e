/*
 * Runnable that fills the track info fields from the item alone, leaving artist, album, comment
 * and notes empty, then swaps dialog 3 for dialog 2 and logs the error-path event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackTask
	implements Runnable
{
	final Audio41114 outer;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio41114 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackInfoViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoComment = "";
		outer.trackInfoNotes = "";
		outer.trackInfoPath = item.path;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
