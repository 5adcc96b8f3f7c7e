package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoFailureTask
	implements Runnable
{

	TrackInfoFailureTask(Audio239892 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG. This path shows no track info dialog, only the message.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio239892 outer;
}
