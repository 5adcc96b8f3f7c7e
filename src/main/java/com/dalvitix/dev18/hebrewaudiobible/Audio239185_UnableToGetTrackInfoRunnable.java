/*
 * Removes dialog 3 from its Audio239185 and shows a long toast saying the track info could not be
 * got.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239185_UnableToGetTrackInfoRunnable
implements Runnable {
    final Audio239185 audio;

    Audio239185_UnableToGetTrackInfoRunnable(Audio239185 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
