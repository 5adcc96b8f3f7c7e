/*
 * Dismisses dialog 3 on the owning activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239193_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239193 activity;

    Audio239193_UnableToGetTrackInfoRunnable(Audio239193 activity) {
		this.activity = activity;
	}

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
