package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio239894 owner;

  TrackInfoErrorRunnable(Audio239894 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
