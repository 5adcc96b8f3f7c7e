package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio239192 activity;

	UnableToGetTrackInfoRunnable(Audio239192 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. The trackInfo fields and showingTrackInfo are left unchanged.
		activity.removeDialog(3);
		// Display a toast to notify the user the track info could not be loaded
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
