package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

// Referenced classes of package com.dalvitix.dev18.hebrewaudiobible:
//            Audio239904

final class Audio239904_UnableToGetTrackInfoRunnable
    implements Runnable {

    final Audio239904 this_0;

    Audio239904_UnableToGetTrackInfoRunnable(Audio239904 audio239904) {
        super();
        this_0 = audio239904;
    }

    @Override
    public final void run() {
        this_0.removeDialog(3);
        Toast.makeText(this_0, R.string.unable_to_get_track_info, 1).show();
    }
}
