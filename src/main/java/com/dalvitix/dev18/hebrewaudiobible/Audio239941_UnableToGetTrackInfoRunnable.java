/*
 * Posted to Audio239941 when track info cannot be had. It removes dialog 3 and shows
 * unable_to_get_track_info in a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239941_UnableToGetTrackInfoRunnable implements Runnable {
    @Override
    public final void run() {
        audio.removeDialog(3);  // downloading dialog

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    Audio239941_UnableToGetTrackInfoRunnable(Audio239941 audio) {
        this.audio = audio;
    }

    private final Audio239941 audio;
}
