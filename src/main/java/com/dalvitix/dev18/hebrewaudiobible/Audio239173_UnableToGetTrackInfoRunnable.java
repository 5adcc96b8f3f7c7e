package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info is shown.
 */
final class Audio239173_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio239173 owner;
  Audio239173_UnableToGetTrackInfoRunnable(Audio239173 owner) {this.owner=owner;}
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
