package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239942_UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio239942 activity;

    Audio239942_UnableToGetTrackInfoRunnable(Audio239942 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
