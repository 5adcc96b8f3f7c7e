/*
 * Reports a failed track info lookup without touching showingTrackInfo or any trackInfo field, so
 * earlier values stay as they were.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio239197_UnableToGetTrackInfoRunnable
  implements Runnable
{
	final Audio239197 owner;
	
	Audio239197_UnableToGetTrackInfoRunnable(Audio239197 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
	  this.owner.removeDialog(3);
	  // The owner doubles as the toast's Context, so Audio239197 must be a Context.
	  Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
