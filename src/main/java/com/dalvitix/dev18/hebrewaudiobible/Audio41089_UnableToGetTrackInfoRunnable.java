package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio41089_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio41089 owner;

  Audio41089_UnableToGetTrackInfoRunnable(Audio41089 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
