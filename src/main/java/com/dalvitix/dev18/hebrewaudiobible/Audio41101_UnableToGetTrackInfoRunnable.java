package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Used when track info cannot be obtained: dismisses the progress dialog and shows a toast.
 */
final class Audio41101_UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio41101 audio;

    Audio41101_UnableToGetTrackInfoRunnable(final Audio41101 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio41101.DLG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
