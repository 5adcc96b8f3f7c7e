/*
 * Failure path for track info: removes dialog 3, then shows the unable_to_get_track_info message
 * as a long toast, touching no fields.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41089_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio41089 owner;

  Audio41089_UnableToGetTrackInfoRunnable(Audio41089 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
