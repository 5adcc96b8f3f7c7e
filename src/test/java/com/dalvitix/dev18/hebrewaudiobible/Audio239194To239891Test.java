package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio239194 .. Audio239891: each section, opened from the drawer, lists its
 * tracks and plays the first; then the track-info helpers that these sections hold nested, and a
 * section's own context menu for the audio cache.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio239194To239891Test
{
	/** Expandable sections: an asset, a remote file and the Writings playlist that their manager expands. */
	private static final String[] EXPANDED = { "Exodus 1", "Psalm 23", "Ruth 1", "Esther 1" };
	/** The other sections: an asset, a remote file and the live stream. */
	private static final String[] PLAIN = { "Genesis 1", "Psalm 23", "Hebrew Bible Radio" };

	private AudioTestSupport support;
	private Activity activity;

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
	public void eachSectionListsItsTracksAndPlaysTheFirst()
	{
		Class<?>[] expandable = { Audio239194.class, Audio239196.class, Audio239199.class, Audio239887.class, Audio239890.class };
		Class<?>[] plain = { Audio239195.class, Audio239197.class, Audio239200.class, Audio239888.class, Audio239891.class };
		AudioService service = support.service(AudioService.class);
		for (Class<?>[] sections : new Class<?>[][] { expandable, plain })
		{
			for (Class<?> section : sections)
			{
				activity = support.openFromDrawer(section.asSubclass(Activity.class));
				String[] expected = sections == expandable ? EXPANDED : PLAIN;
				assertEquals(section.getSimpleName(), String.join(", ", expected), String.join(", ", AudioTestSupport.titles(activity)));

				AudioTestSupport.clickRow(activity, 0);
				support.run();
				assertTrue(section.getSimpleName(), service.isPlaying());
				assertEquals(section.getSimpleName(), expected[0], service.getCurrentItem().title);
				assertEquals(expected[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
			}
		}
	}

	/** Audio239891's nested result listener shows the live stream's status line and song. */
	@Test
	public void nestedListenerShowsTheLiveStream() throws Exception
	{
		activity = support.openFromDrawer(Audio239891.class);
		support.choose(activity, 2, 6);
		String n = System.getProperty("line.separator");
		assertEquals("Hebrew Bible Radio" + n + n + "02 Jonah 1", AudioTestSupport.info(R.id.title_text));
		assertEquals("A live reading of the Prophets", AudioTestSupport.info(R.id.description_text));
	}

	/** Audio239194's nested metadata callback shows an asset's info; Audio239199's tells when there is no item. */
	@Test
	public void nestedCallbacksShowAnAssetAndTheMissingItem() throws Exception
	{
		activity = support.openFromDrawer(Audio239194.class);
		support.choose(activity, 0, 6);
		assertEquals("Exodus 1", AudioTestSupport.info(R.id.title_text));
		assertNull(AudioTestSupport.info(R.id.shoutcast_text));
		assertEquals("Shemot, chapter one", AudioTestSupport.info(R.id.description_text));

		activity = support.openFromDrawer(Audio239199.class);
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Audio239890's own menu downloads a remote file to the cache and deletes it again. */
	@Test
	public void downloadsAndDeletesThroughASectionsMenu() throws Exception
	{
		activity = support.openFromDrawer(Audio239890.class);
		AudioCacheService cache = support.service(AudioCacheService.class);
		String psalm = "http://localhost:8089/audio/psalm_23.mp3";
		support.choose(activity, 1, 12);
		assertTrue(cache.isInCache(psalm));
		assertTrue(new java.io.File(cache.getPath(psalm)).exists());
		support.choose(activity, 1, 19);
		AudioCacheTest.waitFor(() -> !cache.isInCache(psalm));
	}

	/** Audio239195 opened again to play the track that it already plays, paused, leaves it where it was. */
	@Test
	public void doesNotRestartTheTrackThatALaunchAsksForWhenItAlreadyPlays()
	{
		activity = support.openFromDrawer(Audio239195.class);
		AudioTestSupport.clickRow(activity, 1);
		support.run();
		activity.findViewById(R.id.pause).performClick();
		support.run();
		AudioService service = support.service(AudioService.class);
		service.seekTo(2000);
		Robolectric.buildActivity(Audio239195.class, new Intent(activity, Audio239195.class).putExtra("AutoPlayTrack", 1)).setup();
		support.run();
		assertTrue(service.isPaused());
		assertEquals(2000, service.getCurrentPosition());
	}
}
