package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info is shown.
 */
final class Audio239171_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio239171 owner;
  Audio239171_UnableToGetTrackInfoRunnable(Audio239171 owner) {this.owner=owner;}
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
