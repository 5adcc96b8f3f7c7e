/*
 * Shows track info for the item without loaded metadata, using its title and description and blank
 * values elsewhere, then opens dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio239197_TrackInfoFallbackRunnable
  implements Runnable
{
	final Audio239197 owner;
	final AudioItem item;
	
	Audio239197_TrackInfoFallbackRunnable(Audio239197 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
	  this.owner.removeDialog(3);

	  this.owner.clearTrackInfo();
	  // The refresh comes before the fields are assigned.
	  this.owner.refreshTrackInfoViews();

	  this.owner.trackInfoTitle = item.title;
	  this.owner.trackInfoArtist = "";
	  this.owner.trackInfoAlbum = "";
	  this.owner.trackInfoYear = "";

	  this.owner.trackInfoShoutcast = "";
	  this.owner.trackInfoDescription = item.description;

	  this.owner.applyTrackInfo();
	  this.owner.showingTrackInfo = true;

	  this.owner.showDialog(2);

	  Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
