package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;

/**
 * The audio sections' shared settings.
 */
public class PodcastPreferences
{
	private static final String PREFERENCES = "com.dalvitix.dev18.hebrewaudiobible.PodcastPreferences";

	/** The player the sections use, STREAM unless the settings say otherwise. */
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
