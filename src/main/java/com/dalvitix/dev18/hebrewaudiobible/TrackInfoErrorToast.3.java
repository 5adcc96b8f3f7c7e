package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of any track info.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio41113 this$0;

    TrackInfoErrorToast(Audio41113 audio41113) {
        this.this$0 = audio41113;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
