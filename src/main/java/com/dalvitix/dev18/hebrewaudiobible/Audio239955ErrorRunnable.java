/*
 * Dismisses the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

// implements Runnable
final class Audio239955ErrorRunnable
        implements Runnable
{
    final Audio239955 owner;

    Audio239955ErrorRunnable(Audio239955 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
