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

/** The sections of Audio batch 1, each opened as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class AudioBatch1Test
{
	private AudioTestSupport support;

	@Before
	public void start() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
	}

	@After
	public void stop()
	{
		support.stop();
	}

	private static String title(Activity activity, int position)
	{
		return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position)).title;
	}

	/**
	 * Each section lists its tracks, the expandable ones as their manager expanded the remote
	 * playlist, and plays the first.
	 */
	@Test
	public void eachSectionListsItsTracksAndPlaysTheFirst()
	{
		Class<?>[] expandable = { Audio41088.class, Audio41093.class, Audio41095.class, Audio41097.class, Audio41100.class };
		Class<?>[] fixed = { Audio41089.class, Audio41094.class, Audio41096.class, Audio41099.class, Audio41101.class };
		for (Class<?>[] group : new Class<?>[][] { expandable, fixed })
		{
			for (Class<?> type : group)
			{
				Activity activity = support.openFromDrawer(type.asSubclass(Activity.class));
				RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
				boolean expanded = group == expandable;
				assertEquals(type.getSimpleName(), expanded ? 4 : 3, list.getAdapter().getItemCount());
				assertEquals(type.getSimpleName(), expanded ? "Esther 1" : "Hebrew Bible Radio", title(activity, expanded ? 3 : 2));

				AudioTestSupport.clickRow(activity, 0);
				support.run();
				AudioService service = support.service(AudioService.class);
				assertTrue(type.getSimpleName(), service.isPlaying());
				assertEquals(type.getSimpleName(), title(activity, 0), service.getCurrentItem().title);
				activity.finish();
			}
		}
	}
}
