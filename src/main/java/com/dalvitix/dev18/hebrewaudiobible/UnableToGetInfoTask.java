/*
 * Removes dialog 3 from Audio239897 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable { 
	final Audio239897 audio;
	
	UnableToGetInfoTask(Audio239897 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
	
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();		
	}
}
