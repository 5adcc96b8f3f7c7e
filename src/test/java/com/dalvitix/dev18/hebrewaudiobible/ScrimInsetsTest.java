/*
 * Checks, under Robolectric's native graphics, that the drawer container in Html69299's layout
 * paints its scrim only across a top system-window inset. It lays the container out at 100 by 100,
 * draws it to a bitmap, applies a 20-pixel top inset, draws it again, and compares pixels inside
 * and below that band.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest
{
	/** The drawer's container draws its scrim over the status bar's inset, and only there. */
	@Test
	public void drawerContainerDrawsScrimOverInsets()
	{
		Html69299 activity = Robolectric.buildActivity(Html69299.class).setup().get();
		View container = activity.findViewById(R.id.drawer_container);
		container.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// The size is set by hand so that the drawing matches the 100 by 100 bitmap that draw
		// creates.
		container.layout(0, 0, 100, 100);
		Bitmap before = draw(container);

		container.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 20, 0, 0)).build());
		Bitmap after = draw(container);
		// Row 10 lies inside the 20-pixel top inset, so its pixel must change; rows 30 and 90 lie
		// below it and must stay the same.
		assertNotEquals(before.getPixel(95, 10), after.getPixel(95, 10));
		assertEquals(before.getPixel(95, 30), after.getPixel(95, 30));
		assertEquals(before.getPixel(95, 90), after.getPixel(95, 90));
	}

	private static Bitmap draw(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
