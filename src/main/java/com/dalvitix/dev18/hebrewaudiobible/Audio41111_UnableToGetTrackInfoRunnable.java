package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41111_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41111 activity;

    Audio41111_UnableToGetTrackInfoRunnable(Audio41111 audio41111) {
        activity = audio41111;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
