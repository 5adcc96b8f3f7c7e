package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239195_UnableToGetTrackInfoRunnable
	implements Runnable
{

	final Audio239195 activity;
	
	Audio239195_UnableToGetTrackInfoRunnable(Audio239195 audio239195)
	{
		activity = audio239195;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
	
}
