package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colors of the app's theme: the toolbar theme (R.attr.toolbar_theme) gives the
 * background and the text color of the bars and controls.
 */
public class ThemeUtils
{
	/** The resource that a theme attribute points at, or 0. */
	public static int getThemeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/** A toolbar style's background (colorPrimary) and text (android:textColorPrimary) colors. */
	public static int[] getToolbarColors(Context context, int styleId)
	{
		// obtainStyledAttributes wants the attributes in ascending order of their ids.
		TypedArray a = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.textColorPrimary, R.attr.colorPrimary });
		try
		{
			return new int[] { a.getColor(1, 0xff000000), a.getColor(0, 0xffffffff) };
		}
		finally
		{
			a.recycle();
		}
	}

	/** Controls that are on take the toolbar's text color. */
	public static int getActiveColor(int[] toolbarColors)
	{
		return toolbarColors[1];
	}

	/** Controls that are off: the active color at half its opacity. */
	public static int getInactiveColor(int[] toolbarColors, int activeColor)
	{
		return (activeColor & 0x00ffffff) | ((activeColor >>> 25) << 24);
	}

	public static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}
}
