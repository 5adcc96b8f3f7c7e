/*
 * Failure path for track info on Audio239908: removes dialog 3, then shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239908_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239908 audio;

    Audio239908_UnableToGetTrackInfoRunnable(Audio239908 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Shows only a toast; dialog 2 is not opened.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
