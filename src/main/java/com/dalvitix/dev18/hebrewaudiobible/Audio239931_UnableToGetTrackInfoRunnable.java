/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving every
 * track-info field untouched.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239931_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio239931 activity;

  Audio239931_UnableToGetTrackInfoRunnable(Audio239931 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
