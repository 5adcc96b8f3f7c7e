package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio239939 owner;
	TrackInfoErrorRunnable(Audio239939 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
