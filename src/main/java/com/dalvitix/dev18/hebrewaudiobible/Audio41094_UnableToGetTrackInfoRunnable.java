/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track-info
 * field is changed.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41094_UnableToGetTrackInfoRunnable implements Runnable {

    final Audio41094 owner;

    Audio41094_UnableToGetTrackInfoRunnable(Audio41094 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
