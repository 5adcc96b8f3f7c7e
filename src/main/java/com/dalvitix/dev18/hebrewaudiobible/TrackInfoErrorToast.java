package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio239187 owner;

    TrackInfoErrorToast(final Audio239187 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
