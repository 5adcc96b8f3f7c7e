/*
 * Closes the activity's dialog 3, then shows the unable_to_get_track_info message as a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41107_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41107 audio;

    Audio41107_UnableToGetTrackInfoRunnable(Audio41107 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
