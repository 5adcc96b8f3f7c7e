package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41112_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41112 this$0;

    Audio41112_UnableToGetTrackInfoRunnable(Audio41112 audio) {
        this$0 = audio;
    }

    public final void run() {
        this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first so it does not stay over the
        // toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
