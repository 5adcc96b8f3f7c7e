package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio239948 audio;

	UnableToGetInfoRunnable(final Audio239948 audio) {
		this.audio = audio;
	}

	/**
	 * Must run on a thread with a Looper, as Toast requires. It leaves showingTrackInfo unchanged.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
