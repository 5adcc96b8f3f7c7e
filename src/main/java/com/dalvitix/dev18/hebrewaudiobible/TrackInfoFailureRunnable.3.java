/*
 * Closes the track-info loading dialog and shows a long toast saying the track info could not be
 * obtained, with no retry or fallback.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio239932 activity;

    TrackInfoFailureRunnable(Audio239932 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
