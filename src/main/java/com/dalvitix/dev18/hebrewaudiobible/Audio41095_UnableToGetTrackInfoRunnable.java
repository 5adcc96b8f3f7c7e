/*
 * Closes dialog 3 on the Audio41095 activity and shows a long unable_to_get_track_info toast,
 * leaving every track info field and showingTrackInfo as they were.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41095_UnableToGetTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio41095 activity;

    Audio41095_UnableToGetTrackInfoRunnable(Audio41095 activity)
    {
        this.activity = activity;
    }
}
