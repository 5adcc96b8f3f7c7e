package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239930_UnableToGetTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio239930 this$0;

    Audio239930_UnableToGetTrackInfoRunnable(final Audio239930 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed without opening the info
        // dialog.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
