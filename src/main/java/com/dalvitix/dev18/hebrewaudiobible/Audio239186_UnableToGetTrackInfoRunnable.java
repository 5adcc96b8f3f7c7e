/*
 * Drops dialog 3 and shows the unable_to_get_track_info string as a long toast instead of the
 * track info dialog.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239186_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio239186 outer;

	Audio239186_UnableToGetTrackInfoRunnable(Audio239186 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
