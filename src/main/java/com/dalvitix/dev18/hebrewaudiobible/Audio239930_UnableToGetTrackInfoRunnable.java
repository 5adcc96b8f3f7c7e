/*
 * Removes dialog 3 on the Audio239930 activity and shows a long toast with the
 * unable-to-get-track-info message. Unlike the fallback runnable, it sets no track-info fields.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239930_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239930 owner;

    Audio239930_UnableToGetTrackInfoRunnable(final Audio239930 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed without opening the info dialog.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
