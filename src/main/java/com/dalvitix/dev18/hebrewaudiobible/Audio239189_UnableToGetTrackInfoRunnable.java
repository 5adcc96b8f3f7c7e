/*
 * Removes dialog 3 from its Audio239189 and shows a long toast saying the track info could not be
 * got.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239189_UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio239189 activity;

    Audio239189_UnableToGetTrackInfoRunnable(final Audio239189 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
