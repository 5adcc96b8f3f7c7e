package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    TrackInfoFailureRunnable(Audio239199 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; no track info dialog is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio239199 owner;
}
