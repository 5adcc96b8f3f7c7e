package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
	{
	final Audio239194 audio;

	TrackInfoErrorRunnable(Audio239194 a)
		{
		audio = a;
		}

	// Runnable
	@Override
	public final void run()
		{
		// Removes dialog 3, as the other track-info paths do, but shows only a toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
