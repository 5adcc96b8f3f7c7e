/*
 * Used when no track info can be fetched: dialog 3 is removed and a long toast reports the
 * failure, and no track-info field or dialog 2 is touched.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41111_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41111 activity;

    Audio41111_UnableToGetTrackInfoRunnable(Audio41111 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
