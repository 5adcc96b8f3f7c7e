/*
 * A Runnable holding its Audio41105 activity; run removes dialog 3, then reports the failure with
 * the unable_to_get_track_info string in a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41105_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41105 audio;

    Audio41105_UnableToGetTrackInfoRunnable(Audio41105 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed without showing track info.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
