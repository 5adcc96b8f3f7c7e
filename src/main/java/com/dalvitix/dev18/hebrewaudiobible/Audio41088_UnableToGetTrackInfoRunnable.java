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
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
