/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched; the track-info fields are left unchanged.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239934_UnableToGetTrackInfoRunnable implements Runnable {
   final Audio239934 activity;

   Audio239934_UnableToGetTrackInfoRunnable(Audio239934 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
