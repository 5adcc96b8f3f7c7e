package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Task that reports that the track info couldn't be retrieved.
 *
 */
final class TrackInfoFailureTask
  implements Runnable {
    private final Audio41102 audio;

    /**
     * Constructor with outer reference.
     *
     * @param audio the audio activity
     */
    TrackInfoFailureTask(final Audio41102 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the same dialog the track info paths close, then shows a long toast in place of
        // any track info.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
}
