/*
 * Runnable that removes the track info progress dialog and shows a long toast saying track info
 * could not be obtained.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable
{
	final Audio41098 audio;
	
	TrackInfoUnavailableTask (Audio41098 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog (3);// track info progress dialog
		Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
