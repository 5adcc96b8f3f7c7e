/*
 * Removes dialog 3 from the owner screen and shows a long toast using the unable_to_get_track_info
 * string.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
	final Audio239937 owner;

	TrackInfoUnavailableRunnable(Audio239937 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
