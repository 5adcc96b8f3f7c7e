package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. No track-info fields change.
 */
final class TrackInfoFailureRunnable implements Runnable
{
	final Audio239188 activity;

	TrackInfoFailureRunnable(Audio239188 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
