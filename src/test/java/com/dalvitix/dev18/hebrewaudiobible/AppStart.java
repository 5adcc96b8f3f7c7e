/*
 * Runs as a single Robolectric test that opens one activity, reports its screen as text and saves
 * it as an image. The activity class comes from the section system property or, when that is
 * empty, from the package's launch intent, and AudioTestSupport opens it from the drawer. The
 * content frame's view tree is then printed depth first, and the decor view is drawn into a
 * bitmap. The support object is created before the activity opens and is stopped only after the
 * image is written.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start (README): opens the launcher activity, or the section named by -Dsection as the
 * drawer opens it, with the app's services and the stand-in media server running, prints what its screen shows and saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		String section = System.getProperty("section", "");
		AudioTestSupport support = new AudioTestSupport().withMediaServer();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// A section is a simple class name in this test's package: -Dsection=Audio239171 gives
		// com.dalvitix.dev18.hebrewaudiobible.Audio239171, which Class.forName then loads.
		String name = section.isEmpty() ? launch.getComponent().getClassName() : AppStart.class.getPackage().getName() + "." + section;
		Activity activity = support.openFromDrawer((Class<? extends Activity>) Class.forName(name));
		// Runs the main looper's queued tasks so that the views printed and drawn below show
		// posted updates.
		ShadowLooper.idleMainLooper();

		System.out.println("== " + activity.getTitle());
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getCount(); i++)
		{
			System.out.println("drawer: " + drawer.getItemAtPosition(i));
		}
		print(activity.findViewById(R.id.content_frame));

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the w360dp-h640dp qualifier;
		// NATIVE graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/start.png");
		support.stop();
	}

	/**
	 * Prints a view before its children; a view that is not VISIBLE returns at once, so its whole
	 * subtree is skipped.
	 */
	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// The checks are not chained with else, because a WebView is also a ViewGroup and its
		// children are walked after its URL is printed.
		if (view instanceof WebView)
		{
			System.out.println("page: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
