/*
 * Removes dialog 3 from the given Audio239902, then shows the unable_to_get_track_info string as a
 * long toast. No other activity state is touched.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239902_UnableToGetTrackInfoRunnable
   implements Runnable
{

   final Audio239902 audio;

   Audio239902_UnableToGetTrackInfoRunnable(Audio239902 audio)
   {
       this.audio = audio;
   }

   @Override
   public final void run()
   {
       audio.removeDialog(3);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
