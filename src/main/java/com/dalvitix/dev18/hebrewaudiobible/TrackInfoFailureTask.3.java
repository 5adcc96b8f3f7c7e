package com.dalvitix.dev18.hebrewaudiobible;

import android.widget.Toast;

final class TrackInfoFailureTask
	implements Runnable
{
	final Audio41114 outer;

	TrackInfoFailureTask(Audio41114 _outer)
	{
		this.outer = _outer;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed and only a toast is shown. No track info dialog opens.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
