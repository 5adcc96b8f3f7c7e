package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Only dismisses the dialog and shows a toast. No track info fields are changed.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Audio41100 audio;

    TrackInfoFailureRunnable(Audio41100 a) {
        audio = a;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
