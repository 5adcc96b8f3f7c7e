/*
 * Completes a metadata load by clearing the owner's track info, setting the item's title and
 * description plus any loaded artist, album and year, applying and refreshing it, then opening
 * dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239197_TrackInfoMetadataCallback
  implements MetadataCallback
{
	final Audio239197 owner;
	final AudioItem item;
	
	Audio239197_TrackInfoMetadataCallback(Audio239197 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
	  this.owner.removeDialog(3);

	  this.owner.clearTrackInfo();

	  this.owner.trackInfoTitle = item.title;
	  // Without metadata those three fields become empty strings.
	  if (metadata != null) {
	    this.owner.trackInfoArtist = metadata.artist;
	    this.owner.trackInfoAlbum = metadata.album;
	    this.owner.trackInfoYear = metadata.year;
	} else {
	    this.owner.trackInfoArtist = "";
	    this.owner.trackInfoAlbum = "";
	    this.owner.trackInfoYear = "";
	}
	  this.owner.trackInfoShoutcast = "";
	  this.owner.trackInfoDescription = item.description;

	  this.owner.applyTrackInfo();
	  this.owner.showingTrackInfo = true;

	  this.owner.refreshTrackInfoViews();
	  this.owner.showDialog(2);

	  Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
