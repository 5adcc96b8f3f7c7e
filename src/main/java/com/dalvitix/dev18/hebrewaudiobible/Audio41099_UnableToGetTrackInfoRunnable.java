package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41099_UnableToGetTrackInfoRunnable implements Runnable {

	Audio41099_UnableToGetTrackInfoRunnable(Audio41099 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes the progress dialog and reports the failure in a long toast. No info dialog opens.
		audio.removeDialog(Audio41099.DIALOG_GETTING_TRACK_INFO_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio41099 audio;
}
