package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Class wraps outer object.
 */
final class Audio239900_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239900 outer;

    /**
     * Constructor.
     *
     * @param outer Reference to outer object.
     */
    Audio239900_UnableToGetTrackInfoRunnable(final Audio239900 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay on screen behind the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
