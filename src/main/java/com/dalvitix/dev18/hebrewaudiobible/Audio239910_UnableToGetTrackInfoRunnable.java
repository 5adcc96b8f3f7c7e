/*
 * Removes dialog 3 on the Audio239910 activity, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239910_UnableToGetTrackInfoRunnable implements Runnable {
	Audio239910_UnableToGetTrackInfoRunnable(final Audio239910 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Audio239910 audio;
}
