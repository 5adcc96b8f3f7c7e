/*
 * Posted to Audio239943 when track info cannot be had. It removes dialog 3, then shows
 * unable_to_get_track_info in a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239943_UnableToGetTrackInfoRunnable implements Runnable {

    Audio239943_UnableToGetTrackInfoRunnable(Audio239943 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio239943 activity;
}
