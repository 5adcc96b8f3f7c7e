/*
 * Callback that fills the track info fields with the item's title and path plus the artist, album
 * and comment from the metadata, then swaps dialog 3 for dialog 2 and logs the event.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class TrackInfoMetadataCallback
	implements MetadataCallback
{
	final Audio41114 outer;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Audio41114 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// With null metadata these three fields become empty strings, so the dialog still opens
		// with the title and path.
		if ( metadata != null )
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoComment = metadata.comment;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoComment = "";
		}
		outer.trackInfoNotes = "";
		outer.trackInfoPath = item.path;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoViews();
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
