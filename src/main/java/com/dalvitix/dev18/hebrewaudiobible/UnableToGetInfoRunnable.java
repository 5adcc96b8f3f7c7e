package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

final Audio239176 audio;

UnableToGetInfoRunnable(Audio239176 $audio) {
    audio = $audio;
}

@Override
public final void run() {
    // Closes dialog 3 and reports the failure with a toast instead of showing track info.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
