/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41106_UnableToGetTrackInfoRunnable implements Runnable {
final Audio41106 owner;

Audio41106_UnableToGetTrackInfoRunnable(Audio41106 owner) {
this.owner = owner;
}

@Override
public final void run() {
// dialog 3: refreshing track info
owner.removeDialog(3);
android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
}
}
