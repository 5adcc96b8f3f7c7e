package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

// Unable to get track info
final class UnableToGetTrackInfoTask implements Runnable
{
	// Constructor
	UnableToGetTrackInfoTask(Audio239891 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Remove loading dialog
		audio.removeDialog(3);

		// Notify
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio239891 audio;
}
