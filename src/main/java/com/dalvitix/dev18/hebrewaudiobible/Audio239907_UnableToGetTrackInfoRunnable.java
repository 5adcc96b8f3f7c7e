package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239907_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239907 activity;

    Audio239907_UnableToGetTrackInfoRunnable(Audio239907 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The 1 here is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
