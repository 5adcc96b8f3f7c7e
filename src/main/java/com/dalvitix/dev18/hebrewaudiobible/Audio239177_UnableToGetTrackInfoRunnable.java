/*
 * Removes dialog 3 from its Audio239177 and shows a long toast saying the track info could not be
 * got.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239177_UnableToGetTrackInfoRunnable
implements Runnable {

    final Audio239177 audio;

    Audio239177_UnableToGetTrackInfoRunnable (Audio239177 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
