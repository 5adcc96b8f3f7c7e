/*
 * Negative times show as "0:00", partial seconds are dropped (1999 ms is "0:01"), and the hour
 * field appears only from 3600000 ms.
 */
package com.dalvitix.dev18.hebrewaudiobible;

/**
 * Formats playback times: 75000 ms is "1:15", 3675000 ms is "1:01:15".
 */
public class TimeFormatter
{
	public static String format(int milliseconds)
	{
		int seconds = Math.max(0, milliseconds) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
		{
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
