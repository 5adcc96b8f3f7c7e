/*
 * Failure handler for Audio239895 track info. It removes dialog 3 and leaves showingTrackInfo and
 * every trackInfo field unchanged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239895_UnableToGetTrackInfoRunnable
        implements Runnable {
    final Audio239895 owner;

    Audio239895_UnableToGetTrackInfoRunnable(Audio239895 owner) {
        // The owner is also the toast's Context, so it must be a Context subclass.
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Only a toast is shown; dialog 2 is not opened.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
