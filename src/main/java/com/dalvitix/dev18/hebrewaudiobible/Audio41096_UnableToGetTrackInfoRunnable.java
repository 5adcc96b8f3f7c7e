/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; it changes no
 * other state.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41096_UnableToGetTrackInfoRunnable implements Runnable {
   final Audio41096 audio;

   Audio41096_UnableToGetTrackInfoRunnable(Audio41096 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
