/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * track-info fields unchanged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239933_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239933 outer;

    Audio239933_UnableToGetTrackInfoRunnable(Audio239933 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
