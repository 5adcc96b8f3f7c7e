package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio239191 activity;
    UnableToGetInfoRunnable(final Audio239191 activity) { this.activity = activity; }
    /**
     * Dismisses dialog 3 and shows a long toast; no track info dialog opens.
     */
    @Override public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
