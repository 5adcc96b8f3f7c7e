/*
 * Runnable that closes the activity's dialog with id 3 and shows a long toast saying that track
 * info could not be obtained.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41110$TrackInfoFailureToast implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio41110$TrackInfoFailureToast(Audio41110 playerActivity) 
	{
		this.audio = playerActivity;
	}
	
	final Audio41110 audio;

}
