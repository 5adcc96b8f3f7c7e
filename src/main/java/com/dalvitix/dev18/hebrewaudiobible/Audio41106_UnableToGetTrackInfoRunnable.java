package com.dalvitix.dev18.hebrewaudiobible;

final class Audio41106_UnableToGetTrackInfoRunnable implements Runnable {
final com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0;

Audio41106_UnableToGetTrackInfoRunnable(com.dalvitix.dev18.hebrewaudiobible.Audio41106 this$0) {
this.this$0 = this$0;
}

@Override
public final void run() {
// dialog 3: refreshing track info
this$0.removeDialog(3);
// Shown instead of the track info dialog when no track info could be got.
android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
}
}
