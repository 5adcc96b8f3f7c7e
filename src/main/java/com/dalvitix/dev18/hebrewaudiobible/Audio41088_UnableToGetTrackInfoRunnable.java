/*
 * Handles failure to get track info by closing dialog 3 and showing a long toast; no track info
 * field changes.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41088_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio41088 owner;

  Audio41088_UnableToGetTrackInfoRunnable(Audio41088  audio)
  { owner = audio;
  }

  @Override
  public final void run()
  { 
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
