/*
 * Checks that the app's launch intent opens the activity named first in activity_000_classes, and
 * that this activity's drawer has one row per entry of that array. For each later entry it
 * compares the row's text with the string resource named after the class plus "_activity_title",
 * clicks the row, and checks what starts; entries that are activities are also built and must
 * carry that same title.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/** The launcher is the first drawer entry; its drawer lists every section by title and opens each. */
	@Test
	public void launcherListsAndOpensEverySection() throws Exception
	{
		new AudioTestSupport();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String[] classes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
		// The array holds simple class names, so each is prefixed with AndromoActivity's package
		// to give the full name.
		assertEquals(AndromoActivity.class.getPackage().getName() + "." + classes[0], launch.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		assertEquals(classes.length, drawer.getCount());
		// Starts at 1 because entry 0 is the launcher itself, already checked against the launch
		// intent above.
		for (int i = 1; i < classes.length; i++)
		{
			int titleId = activity.getResources().getIdentifier(classes[i] + "_activity_title", "string", activity.getPackageName());
			assertEquals(activity.getString(titleId), drawer.getItemAtPosition(i));
			drawer.performItemClick(null, i, i);
			Intent next = shadowOf(activity).getNextStartedActivity();
			Class<?> section = Class.forName(AndromoActivity.class.getPackage().getName() + "." + classes[i]);
			// An entry whose class is not an Activity only has to start some activity; the target
			// of its intent is not checked.
			if (Activity.class.isAssignableFrom(section))
			{
				assertEquals(section.getName(), next.getComponent().getClassName());
				Activity opened = Robolectric.buildActivity((Class<? extends Activity>) section, next).setup().get();
				assertEquals(activity.getString(titleId), opened.getTitle());
			}
			else
			{
				assertTrue(classes[i], next != null);
			}
		}
	}
}
