package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast, leaving the track info fields and showingTrackInfo untouched.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Audio41117 owner;

    TrackInfoFailureRunnable(Audio41117 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
