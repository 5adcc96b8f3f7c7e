/*
 * Runs two checks against each of ten section activities: the parameterized runner builds one
 * instance per row of sections() and passes it the activity class and the titles its list should
 * show. Before each test a fresh AudioTestSupport with a media server is made. After each test the
 * support is stopped and a null cache map is put under "audio_cache.dat", so a file cached by one
 * run is not carried into the next. The list test reads titles straight from the RecyclerView's
 * PlaylistAdapter, and the cache test picks context menu entries by group number through
 * support.choose.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import java.util.Arrays;
import java.util.Collection;

/**
 * Audio239941 .. Audio239955: each section opened from the drawer lists its tracks and plays the first; its
 * own track-info helpers show an asset's info, and its cache code downloads and deletes a remote file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio239941To239955Test
{
	/** The expandable sections' manager expands writings.m3u into Ruth 1 and Esther 1. */
	private static final String[] EXPANDED = { "Genesis 1", "Psalm 23", "Ruth 1", "Esther 1" };
	/**
	 * Three titles with no expanded entries; the last entry is "Hebrew Bible Radio".
	 */
	private static final String[] FIXED = { "Exodus 1", "Ruth 1", "Hebrew Bible Radio" };

	/**
	 * The name pattern "{0}" labels each run with its section class, so a failure names the
	 * section.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> sections()
	{
		// Ten rows that alternate between EXPANDED and FIXED; each row is {activity class,
		// expected titles}.
		return Arrays.asList(new Object[][] {
			{ Audio239941.class, EXPANDED }, { Audio239942.class, FIXED }, { Audio239943.class, EXPANDED },
			{ Audio239947.class, FIXED }, { Audio239948.class, EXPANDED }, { Audio239949.class, FIXED },
			{ Audio239950.class, EXPANDED }, { Audio239951.class, FIXED }, { Audio239952.class, EXPANDED },
			{ Audio239955.class, FIXED } });
	}

	private final Class<? extends Activity> section;
	private final String[] titles;
	private AudioTestSupport support;

	/**
	 * The runner calls this once per row, passing the row's two elements in order.
	 */
	public Audio239941To239955Test(Class<? extends Activity> section, String[] titles)
	{
		this.section = section;
		this.titles = titles;
	}

	@Before
	public void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
	}

	@After
	public void close()
	{
		support.stop();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@Test
	public void listsItsTracksAndPlaysTheFirst()
	{
		Activity activity = support.openFromDrawer(section);
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		// Checking the count first catches extra rows, which the per-index loop below would not
		// notice.
		assertEquals(titles.length, adapter.getItemCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
		}

		AudioTestSupport.clickRow(activity, 0);
		support.run();
		AudioService service = support.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(titles[0], service.getCurrentItem().title);
		// Besides the service, the title shown in the activity's own track_title view must match.
		assertEquals(titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	/** Track info of the asset (group 6); download and play (11), then delete (19), of the remote file. */
	@Test
	public void showsTrackInfoAndCachesTheRemoteFile() throws Exception
	{
		Activity activity = support.openFromDrawer(section);
		support.choose(activity, 0, 6);
		// Waits up to 1000 rounds of 10 ms (about 10 s) for an AlertDialog, idling the main looper
		// each round so posted work can show it.
		for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(titles[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

		// Row 1 is the remote entry (either "Psalm 23" or "Ruth 1"); group 11 downloads it and
		// plays it.
		support.choose(activity, 1, 11);
		AudioService service = support.service(AudioService.class);
		assertEquals(titles[1], service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		// Not streaming means playback comes from the downloaded copy, whose path the cache
		// service derives from the item's source.
		assertFalse(service.isStreaming());
		File file = new File(support.service(AudioCacheService.class).getPath(service.getCurrentItem().source));
		assertTrue(file.exists());
		support.choose(activity, 1, 19);
		// Deletion may finish later, so the test polls until the file is gone instead of asserting
		// at once.
		AudioCacheTest.waitFor(() -> !file.exists());
	}
}
