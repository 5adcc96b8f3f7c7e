package com.dalvitix.dev18.hebrewaudiobible;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio239950 audio; 
	UnableToGetTrackInfoRunnable(Audio239950 houseStudy){
		this.audio = houseStudy;
	}
	@Override
	public final void run() {
		// Only the dialog is dismissed; the track info fields are not touched.
		audio.removeDialog(3);
		android.widget.Toast.makeText(
				audio, 
				R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
	}
}
