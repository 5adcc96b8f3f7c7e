/*
 * Removes dialog 3 from its Audio239184 and shows a long toast saying the track info could not be
 * got.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239184_UnableToGetTrackInfoRunnable implements Runnable {
   Audio239184_UnableToGetTrackInfoRunnable(Audio239184 activity) {
      this.activity = activity;
   }

   final Audio239184 activity;

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
