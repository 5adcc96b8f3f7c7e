/*
 * Dismisses dialog 3 on the given activity and shows a long toast with the
 * unable_to_get_track_info message when track metadata cannot be obtained.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class MetadataUnavailableNotifier implements Runnable {

    final Audio239938 activity;

    MetadataUnavailableNotifier(Audio239938 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
