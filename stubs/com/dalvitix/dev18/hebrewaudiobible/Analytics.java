package com.dalvitix.dev18.hebrewaudiobible;

import android.util.Log;

/**
 * Stand-in for the app's analytics service: it only logs the events and views it is given.
 */
public class Analytics
{
	private static final String TAG = "Analytics";

	public static void logEvent(String category, String action, String label)
	{
		Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
	}

	public static void logView(String name)
	{
		Log.i(TAG, "View " + name);
	}
}
