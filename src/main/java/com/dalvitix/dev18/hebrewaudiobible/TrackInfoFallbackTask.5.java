package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoFallbackTask
	implements Runnable
{
	final Audio41114 outer;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio41114 _outer, AudioItem _item)
	{
		this.outer = _outer;
		this.item = _item;
	}

	@Override
	public final void run()
	{
		// Shows the same track info dialog as the metadata path, with every metadata field empty.
		// The analytics label tells the two cases apart.
		outer.removeDialog(3);
		Audio41114.access$4500(outer);
		Audio41114.access$4700(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoComment = "";
		outer.trackInfoNotes = "";
		outer.trackInfoPath = item.path;
		Audio41114.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
