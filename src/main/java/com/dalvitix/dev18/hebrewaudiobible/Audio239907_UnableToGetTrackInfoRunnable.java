/*
 * Failure path for track info: closes dialog 3 and shows the unable-to-get-track-info message as a
 * long toast, with the activity as Context.
 */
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
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
