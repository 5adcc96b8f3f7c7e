package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239174_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio239174 activity;

  Audio239174_UnableToGetTrackInfoRunnable(Audio239174 paramAudio239174)
  {
      activity = paramAudio239174;
    }

    
  @Override
  public final void run()
  {
      activity.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
