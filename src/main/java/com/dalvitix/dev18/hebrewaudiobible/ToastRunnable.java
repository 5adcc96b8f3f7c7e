/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Audio239183 owner;
    ToastRunnable(Audio239183 owner) { this.owner = owner; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
