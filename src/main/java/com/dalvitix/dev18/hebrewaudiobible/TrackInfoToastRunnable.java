/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string over the
 * activity.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audio41109 audio;

    TrackInfoToastRunnable(final Audio41109 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
