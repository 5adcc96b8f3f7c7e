/*
 * Removes dialog 3 from the Audio41097 activity, then shows a long toast with the
 * unable_to_get_track_info string; the activity is its only state.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41097_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41097 audio;
    Audio41097_UnableToGetTrackInfoRunnable(Audio41097 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
