package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41095_UnableToGetTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio41095 activity;

    Audio41095_UnableToGetTrackInfoRunnable(Audio41095 activity)
    {
        this.activity = activity;
    }
}
