package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class Audio239179_UnableToGetTrackInfoRunnable implements Runnable
{
    final /* synthetic */ Audio239179 this$0;
    
    Audio239179_UnableToGetTrackInfoRunnable(final Audio239179 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. No trackInfo fields are changed here.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
