package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239887_UnableToGetTrackInfoRunnable
        implements Runnable {
    final Audio239887 audio;

    Audio239887_UnableToGetTrackInfoRunnable(Audio239887 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Only the pending dialog is removed and no track info is shown.
        Toast.makeText(
                audio
                , R.string.unable_to_get_track_info
                , Toast.LENGTH_LONG).show();
    }
}
