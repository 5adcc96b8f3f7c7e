/*
 * Checks two sections opened from the drawer. Each is opened, finished, and opened again, and the
 * second activity's adapter titles must match the row's list exactly. A click on row 0 must then
 * leave AudioService playing that first title. Assertions name the section they concern so a
 * failing run points at it.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio41106 and Audio239191, each opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class Audio41106And239191Test
{
	private AudioTestSupport support;

	@Before
	public void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
	}

	@After
	public void close()
	{
		support.stop();
	}

	/**
	 * Each section lists its tracks (a remote playlist expanded by its manager, then loaded from the
	 * saved file when opened anew); a click plays the first track.
	 */
	@Test
	public void opensListsAndPlaysEachSection()
	{
		// Each row lists an activity class and then its titles in the order the list should show
		// them.
		Object[][] sections = {
			{ Audio41106.class, "Exodus 1", "Psalm 23", "Ruth 1", "Esther 1" },
			{ Audio239191.class, "Genesis 1", "Ruth 1", "Hebrew Bible Radio" },
		};
		for (Object[] section : sections)
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) section[0];
			// This first activity is discarded at once; the checks use the one opened next.
			support.openFromDrawer(type).finish();
			Activity activity = support.openFromDrawer(type);
			PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
			List<Object> titles = new ArrayList<Object>();
			for (int i = 0; i < adapter.getItemCount(); i++)
			{
				titles.add(((AudioItem) adapter.getItem(i)).title);
			}
			// The row minus its class is compared with the collected titles, so order and length
			// both count.
			assertEquals(type.getSimpleName(), Arrays.asList(section).subList(1, section.length), titles);

			AudioTestSupport.clickRow(activity, 0);
			support.run();
			AudioService service = support.service(AudioService.class);
			assertTrue(type.getSimpleName(), service.isPlaying());
			// Expected to play section[1], the title on the row that was clicked.
			assertEquals(type.getSimpleName(), section[1], service.getCurrentItem().title);
			activity.finish();
		}
	}
}
