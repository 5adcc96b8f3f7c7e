/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239940_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239940 activity;

    Audio239940_UnableToGetTrackInfoRunnable(Audio239940 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
