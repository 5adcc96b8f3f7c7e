/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast; no
 * field is changed and nothing is logged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239888_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239888 audio;
    Audio239888_UnableToGetTrackInfoRunnable(Audio239888 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);        
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
