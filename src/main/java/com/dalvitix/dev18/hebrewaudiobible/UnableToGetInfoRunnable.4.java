package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Unlike TrackInfoErrorRunnable, no info dialog is shown; only the progress dialog is removed and
 * a toast appears.
 */
final class UnableToGetInfoRunnable implements Runnable {
    final Audio41103 activity;

    UnableToGetInfoRunnable(Audio41103 activity) { this.activity = activity; }

    // dismiss the latency progress dialog and display a toast
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
