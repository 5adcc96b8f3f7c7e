package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41089_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio41089 this$0;

  Audio41089_UnableToGetTrackInfoRunnable(Audio41089 paramAudioStreamer) {
    this$0 = paramAudioStreamer;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
