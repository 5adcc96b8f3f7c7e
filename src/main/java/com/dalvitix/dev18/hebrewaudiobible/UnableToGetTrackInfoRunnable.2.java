package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a toast; no track info fields or dialog 2 are touched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239182 activity;
    UnableToGetTrackInfoRunnable(Audio239182 a) {
        activity = a;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
