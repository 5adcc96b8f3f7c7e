package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;

/**
 * The name of a track when nothing but its position is known: "Track 3", or the app's name when
 * no track is selected.
 */
public class NowPlayingFormatter
{
	public static String getTitle(Context context, int trackIndex)
	{
		if (trackIndex < 0)
		{
			return context.getString(R.string.app_name);
		}
		return context.getString(R.string.track_number, trackIndex + 1);
	}
}
