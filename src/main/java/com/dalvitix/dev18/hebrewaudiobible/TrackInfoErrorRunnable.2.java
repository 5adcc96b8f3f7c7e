package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio239178 owner)
	{
		this.owner = owner;
	}
	final Audio239178 owner;
	
	/**
	 * Closes dialog 3 and shows a toast, leaving the track info fields unchanged.
	 */
	@Override public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
