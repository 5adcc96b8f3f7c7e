/*
 * Removes dialog 3 from its Audio239190 and shows a long toast saying the track info could not be
 * got.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239190_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio239190 owner;
	
	Audio239190_UnableToGetTrackInfoRunnable(Audio239190 audio) {
		this.owner = audio;		
	}	

	@Override
	public final void run() {
		owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
