/*
 * Removes dialog 3 of its activity and shows a long toast with the unable_to_get_track_info
 * message in place of any track info.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239929_UnableToGetTrackInfoRunnable implements Runnable {

    final Audio239929 owner;

    Audio239929_UnableToGetTrackInfoRunnable(Audio239929 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
