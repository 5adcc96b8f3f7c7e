package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/* Notify user that track info could not be loaded. */
final class Audio239953_UnableToGetTrackInfoRunnable implements Runnable {

final Audio239953 owner;

Audio239953_UnableToGetTrackInfoRunnable(Audio239953 activity)
    {
        owner = activity;
    }


/**
 * This only closes the loading dialog and tells the user; no track info fields change.
 */
@Override
public final void run()
    {
        // Hide the loading dialog.
        owner.removeDialog(3);
        // Tell the user that the track info could not be loaded.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
