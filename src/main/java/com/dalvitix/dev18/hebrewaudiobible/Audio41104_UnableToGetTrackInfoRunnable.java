package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * No track info is shown; this only dismisses the loading dialog and shows a toast.
 */
final class Audio41104_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio41104 audio;
	Audio41104_UnableToGetTrackInfoRunnable(Audio41104 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		//Dismiss the loading... dialog
		audio.removeDialog(3);
		//Inform the user that trackinfo cannot be loaded
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
