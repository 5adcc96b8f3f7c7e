package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239895_UnableToGetTrackInfoRunnable
        implements Runnable {
    final Audio239895 this0;

    Audio239895_UnableToGetTrackInfoRunnable(Audio239895 audio239895) {
        this0 = audio239895;
    }

    @Override
    public final void run() {
        this0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Only a toast is shown; dialog 2 is not opened.
        Toast.makeText(this0, R.string.unable_to_get_track_info, 1).show();
    }
}
