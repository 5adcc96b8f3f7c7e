package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio41108 this$0;

   TrackInfoErrorRunnable(Audio41108 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dialog 3 is removed and no track-info dialog follows; 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
