package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * A Runnable that shows an error message saying that it was not
 * possible to get the track info.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio239952 activity;

    TrackInfoErrorTask(Audio239952 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dialog 3: fetching track info
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
