/*
 * Posted to Audio239935 when track info cannot be had. It removes managed dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239935_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio239935 activity;
  
  Audio239935_UnableToGetTrackInfoRunnable(Audio239935 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
