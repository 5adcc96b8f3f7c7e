package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Fills the outer object's track info fields from the fetched metadata and then shows dialog 2.
 */
final class TrackInfoCallback
	implements MetadataCallback
{

	TrackInfoCallback(Audio239892 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		outer.removeDialog(3);
		Audio239892.access$4500(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata blanks the fields, so values from an earlier track never carry over.
		if(trackmetadata != null)
		{
			outer.trackInfoMetadataTitle = trackmetadata.title;
			outer.trackInfoArtist = trackmetadata.artist;
			outer.trackInfoAlbum = trackmetadata.album;
		} else
		{
			outer.trackInfoMetadataTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Audio239892.access$4300(outer);
		// The ready flag is set only after every field is filled.
		outer.trackInfoReady = true;
		Audio239892.access$4700(outer);
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio239892 outer;
	final AudioItem item;
}
