package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio239181 activity;

	UnableToGetTrackInfoRunnable(Audio239181 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// dialog 3: preparing track info
		activity.removeDialog(3);
		// Only dismisses the preparing dialog and shows a toast; no track info dialog opens.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
