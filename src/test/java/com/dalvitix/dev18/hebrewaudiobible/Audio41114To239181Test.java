package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Audio41114 .. Audio239181, each opened from the drawer, and where their own rules differ from Audio239171's. */
@RunWith(RobolectricTestRunner.class)
public class Audio41114To239181Test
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
	 * Each section lists its tracks, a remote playlist expanded by its manager, and lists them again
	 * when opened anew (the expanded list then comes from the manager's saved file); a click plays
	 * the first track.
	 */
	@Test
	public void opensListsAndPlaysEachSection()
	{
		Object[][] sections = {
			{ Audio41114.class, "Genesis 1", "Psalm 23", "Ruth 1", "Esther 1" },
			{ Audio41116.class, "Exodus 1", "Ruth 1", "Hebrew Bible Radio" },
			{ Audio41117.class, "Genesis 1", "Ruth 1", "Esther 1", "Hebrew Bible Radio" },
			{ Audio239173.class, "Exodus 1", "Ruth 1" },
			{ Audio239174.class, "Genesis 1", "Psalm 23", "Ruth 1", "Esther 1" },
			{ Audio239176.class, "Genesis 1", "Exodus 1", "Hebrew Bible Radio" },
			{ Audio239178.class, "Exodus 1", "Ruth 1", "Esther 1", "Hebrew Bible Radio" },
			{ Audio239179.class, "Genesis 1", "Psalm 23", "Ruth 1" },
			{ Audio239180.class, "Exodus 1", "Psalm 23", "Ruth 1", "Esther 1" },
			{ Audio239181.class, "Genesis 1", "Exodus 1", "Psalm 23", "Hebrew Bible Radio" },
		};
		for (Object[] section : sections)
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) section[0];
			List<Object> expected = Arrays.asList(section).subList(1, section.length);
			support.openFromDrawer(type).finish();
			Activity activity = support.openFromDrawer(type);
			assertEquals(type.getSimpleName(), expected, AudioTestSupport.titles(activity));

			AudioTestSupport.clickRow(activity, 0);
			support.run();
			AudioService service = support.service(AudioService.class);
			assertTrue(type.getSimpleName(), service.isPlaying());
			assertEquals(type.getSimpleName(), expected.get(0), service.getCurrentItem().title);
			activity.finish();
		}
	}

	/** The title of the track-info dialog for the section's first track, an asset. */
	private String infoTitle(Class<? extends Activity> type) throws InterruptedException
	{
		Activity activity = support.openFromDrawer(type);
		ShadowDialog.reset();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		support.run();
		for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
		activity.finish();
		return title;
	}

	/**
	 * Four sections title an asset's info with its title tag, not the item's: Audio41117 and
	 * Audio239176 keep the item's title when the tag is missing, Audio41116 and Audio239178 then
	 * show none.
	 */
	@Test
	public void trackInfoTakesTheTitleTag() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor genesis = support.openFromDrawer(Audio41117.class).getAssets().openFd("audio/genesis_1.mp3"))
		{
			ShadowMediaMetadataRetriever.addMetadata("asset@" + genesis.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bereshit");
		}
		assertEquals("Bereshit", infoTitle(Audio41117.class));
		assertEquals("Bereshit", infoTitle(Audio239176.class));

		String none = support.openFromDrawer(Audio41116.class).getString(R.string.track_has_no_title);
		assertEquals(none, infoTitle(Audio41116.class));
		assertEquals(none, infoTitle(Audio239178.class));
	}

	/** What the current time's visibility is over the next second, tick by tick of the blink. */
	private static Set<Integer> timeShown(Activity activity)
	{
		Set<Integer> shown = new HashSet<Integer>();
		for (int i = 0; i < 2; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			shown.add(activity.findViewById(R.id.time_current).getVisibility());
		}
		return shown;
	}

	/** Audio239178 keeps the time steady while a track plays and blinks it while paused. */
	@Test
	public void blinksTheTimeOnlyWhilePaused()
	{
		Activity activity = support.openFromDrawer(Audio239178.class);
		AudioTestSupport.clickRow(activity, 0);
		support.run();
		assertEquals(Set.of(View.VISIBLE), timeShown(activity));
		activity.findViewById(R.id.pause).performClick();
		support.run();
		assertEquals(2, timeShown(activity).size());
	}
}
