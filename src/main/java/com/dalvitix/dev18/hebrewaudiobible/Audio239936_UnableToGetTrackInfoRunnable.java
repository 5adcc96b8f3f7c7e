/*
 * Posted to Audio239936 when track info cannot be had. It removes dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239936_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239936 audio;
    
    Audio239936_UnableToGetTrackInfoRunnable(final Audio239936 audio) {
        super();
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
