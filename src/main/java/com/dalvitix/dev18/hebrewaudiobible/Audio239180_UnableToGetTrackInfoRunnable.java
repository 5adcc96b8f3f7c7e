/*
 * Removes dialog 3 from its Audio239180 and shows a long toast saying the track info could not be
 * got.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239180_UnableToGetTrackInfoRunnable implements Runnable{
	final Audio239180 outer;
	Audio239180_UnableToGetTrackInfoRunnable(Audio239180 outer) {
		
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
