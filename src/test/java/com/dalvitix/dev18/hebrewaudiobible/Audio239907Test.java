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

/** Audio239907, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class Audio239907Test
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
	 * The section lists its tracks (its remote playlist expanded by its manager, then loaded from
	 * the saved file when opened anew); a click plays the first track.
	 */
	@Test
	public void opensListsAndPlaysTheSection()
	{
		support.openFromDrawer(Audio239907.class).finish();
		Activity activity = support.openFromDrawer(Audio239907.class);
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		assertEquals(Arrays.asList("Exodus 1", "Psalm 23", "Ruth 1", "Esther 1"), titles);

		AudioTestSupport.clickRow(activity, 0);
		support.run();
		AudioService service = support.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Exodus 1", service.getCurrentItem().title);
	}
}
