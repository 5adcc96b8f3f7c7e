/*
 * Removes dialog 3 from the Audio239904, then shows the unable_to_get_track_info string as a long
 * toast. Because removeDialog discards the dialog, a later showDialog(3) builds it again.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239904_UnableToGetTrackInfoRunnable
    implements Runnable {

    final Audio239904 owner;

    Audio239904_UnableToGetTrackInfoRunnable(Audio239904 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
