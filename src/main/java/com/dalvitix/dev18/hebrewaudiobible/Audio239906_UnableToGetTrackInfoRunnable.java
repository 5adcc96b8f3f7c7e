/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast,
 * with no field changed.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class

Audio239906_UnableToGetTrackInfoRunnable implements Runnable
{

    final Audio239906 audio;

    Audio239906_UnableToGetTrackInfoRunnable(Audio239906 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
