package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41112_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41112 owner;

    Audio41112_UnableToGetTrackInfoRunnable(Audio41112 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first so it does not stay over the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
