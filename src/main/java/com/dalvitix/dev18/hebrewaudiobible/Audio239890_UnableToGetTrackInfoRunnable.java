/*
 * Reports failure to get track info for an Audio239890 owner by removing dialog 3 and showing a
 * long toast, with no trackInfo field changed.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239890_UnableToGetTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio239890_UnableToGetTrackInfoRunnable(Audio239890 audio)
	{
		owner = audio;
	}

	final Audio239890 owner;
}
