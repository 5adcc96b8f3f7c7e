/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained, without
 * opening dialog 2.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239179_UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio239179 owner;
    
    Audio239179_UnableToGetTrackInfoRunnable(Audio239179 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // No trackInfo fields are changed here.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
