/*
 * Fills the track-info fields of the given Audio239892 once metadata arrives, then swaps dialog 3
 * for dialog 2 and logs the event; the item supplies the title and description, the metadata the
 * title, artist and album.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoCallback
	implements MetadataCallback
{

	TrackInfoCallback(Audio239892 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with those three fields left empty.
		if(metadata != null)
		{
			outer.trackInfoMetadataTitle = metadata.title;
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
		} else
		{
			outer.trackInfoMetadataTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoReady = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio239892 outer;
	final AudioItem item;
}
