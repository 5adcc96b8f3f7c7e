package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and shows a long toast instead of any track info.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41115 audio;

    UnableToGetTrackInfoRunnable(final Audio41115 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
