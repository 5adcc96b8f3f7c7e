/*
 * Closes dialog 3 and shows a long toast that track info could not be obtained.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239200_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio239200 activity;
	
	Audio239200_UnableToGetTrackInfoRunnable(Audio239200 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
