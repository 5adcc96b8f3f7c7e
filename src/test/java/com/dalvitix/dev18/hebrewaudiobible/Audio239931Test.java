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

/** Audio239931, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class Audio239931Test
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
		support.openFromDrawer(Audio239931.class).finish();
		Activity activity = support.openFromDrawer(Audio239931.class);
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		assertEquals(Arrays.asList("Genesis 1", "Hebrew Bible Radio", "Ruth 1", "Esther 1"), titles);

		AudioTestSupport.clickRow(activity, 0);
		support.run();
		AudioService service = support.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Genesis 1", service.getCurrentItem().title);
	}

	/** An asset's track info shows the item's description, not its file. */
	@Test
	public void trackInfoOfAnAssetShowsItsDescription() throws Exception
	{
		Activity activity = support.openFromDrawer(Audio239931.class);
		support.choose(activity, 0, 6);
		assertEquals("Genesis 1", AudioTestSupport.info(R.id.title_text));
		assertEquals("Bereshit, chapter one", AudioTestSupport.info(R.id.description_text));
	}
}
