/*
 * Closes dialog 3 on the owner and shows a long toast reporting that track info could not be
 * retrieved.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239196_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239196 owner;

    Audio239196_UnableToGetTrackInfoRunnable (final Audio239196 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
