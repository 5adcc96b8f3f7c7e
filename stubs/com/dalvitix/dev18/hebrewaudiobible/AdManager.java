package com.dalvitix.dev18.hebrewaudiobible;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * layout empty.
 */
public class AdManager
{
	/** Would load an ad of the placement into the layout; the stand-in shows none. */
	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement)
	{
	}

	/** Would refresh the ads when a section comes back to the front. */
	public static void refresh()
	{
	}
}
