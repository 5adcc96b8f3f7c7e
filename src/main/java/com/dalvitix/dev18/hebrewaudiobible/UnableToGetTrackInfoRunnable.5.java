package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239951 outer;

    UnableToGetTrackInfoRunnable(Audio239951 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
