package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239890_UnableToGetTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio239890_UnableToGetTrackInfoRunnable(Audio239890 audio)
	{
		owner = audio;
	}

	final Audio239890 owner;
}
