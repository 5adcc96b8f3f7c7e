package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Audio batch 6: each section opened from the drawer lists its tracks and plays the first. */
@RunWith(RobolectricTestRunner.class)
public class AudioBatch6Test
{
	private static final List<Class<? extends Activity>> SECTIONS = Arrays.<Class<? extends Activity>>asList(
		Audio239892.class, Audio239894.class, Audio239895.class, Audio239897.class, Audio239900.class, Audio239902.class, Audio239904.class, Audio239906.class, Audio239908.class, Audio239910.class);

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

	private static PlaylistAdapter adapter(Activity activity)
	{
		return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	private static String title(Activity activity, int position)
	{
		return ((AudioItem) adapter(activity).getItem(position)).title;
	}

	/** The list is the section's arrays, with a remote playlist expanded into its entries. */
	@Test
	public void eachSectionListsItsTracksAndPlaysTheFirst()
	{
		Resources res = support.service(AudioService.class).getResources();
		for (Class<? extends Activity> section : SECTIONS)
		{
			String name = section.getSimpleName();
			Activity activity = support.openFromDrawer(section);
			String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", activity.getPackageName()));
			String[] types = res.getStringArray(res.getIdentifier(name + "_track_types", "array", activity.getPackageName()));
			// writings.m3u names two tracks, which take the playlist entry's place.
			int expected = titles.length + (Arrays.asList(types).contains("playlist") ? 1 : 0);
			assertEquals(name, expected, adapter(activity).getItemCount());
			assertEquals(name, titles[0], title(activity, 0));

			AudioTestSupport.clickRow(activity, 0);
			support.run();
			AudioService service = support.service(AudioService.class);
			assertTrue(name, service.isPlaying());
			assertEquals(name, titles[0], service.getCurrentItem().title);
			assertEquals(name, titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
			activity.finish();
		}
	}
}
