/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239945_UnableToGetTrackInfoRunnable implements Runnable {

	final Audio239945 outer;

	Audio239945_UnableToGetTrackInfoRunnable(Audio239945 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
