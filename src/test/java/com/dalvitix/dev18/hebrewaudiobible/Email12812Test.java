/*
 * Opens the Html69299 section, clicks the drawer row that its class list names Email12812, and
 * checks the activity start this causes: a SENDTO intent whose mailto data, address array, subject
 * and text all come from the Email12812 string resources.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Email12812Test
{
	/** The drawer's Email entry opens the mail app with the section's address, subject and text. */
	@Test
	public void drawerEntrySendsTheMail()
	{
		Html69299 activity = Robolectric.buildActivity(Html69299.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		// The drawer row's position equals the name's index in the activity's class list.
		int position = java.util.Arrays.asList(activity.getActivityClasses()).indexOf("Email12812");
		drawer.performItemClick(null, position, position);

		// No mail app runs; the shadow records the intent the activity tried to start.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + activity.getString(R.string.Email12812_address), mail.getDataString());
		assertArrayEquals(new String[] { activity.getString(R.string.Email12812_address) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.Email12812_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.Email12812_text), mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
