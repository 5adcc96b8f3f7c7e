package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache's jobs through Audio239171: download a remote track, play it from the cache, delete it, find it after a restart. */
@RunWith(RobolectricTestRunner.class)
public class Audio239171CacheTest
{
	/** The row of Psalm 23, a remote file on the stand-in media server. */
	private static final int PSALM = 2;

	private AudioTestSupport support;
	private Audio239171 activity;

	@Before
	public void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
		activity = support.openFromDrawer(Audio239171.class);
	}

	@After
	public void close()
	{
		support.stop();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** The row's cache state line, "" when hidden. */
	private String state(int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		TextView state = (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cache_state);
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	@Test
	public void downloadsARemoteTrackAndItsRowSaysSo() throws Exception
	{
		assertEquals("", state(PSALM));
		support.choose(activity, PSALM, 12);
		assertEquals(activity.getString(R.string.cache_state_downloaded), state(PSALM));
		File file = new File(support.service(AudioCacheService.class).getPath(AudioCacheTest.TRACK));
		assertEquals(new File(activity.getCacheDir(), "audio"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/audio/psalm_23.mp3").toPath()), Files.readAllBytes(file.toPath()));
	}

	/** "Download and play" plays the track once it is in the cache, from its file. */
	@Test
	public void playsADownloadedTrackFromTheCache()
	{
		support.choose(activity, PSALM, 11);
		AudioService service = support.service(AudioService.class);
		assertEquals("Psalm 23", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}

	@Test
	public void deletesADownloadedTrack() throws Exception
	{
		support.choose(activity, PSALM, 12);
		File file = new File(support.service(AudioCacheService.class).getPath(AudioCacheTest.TRACK));
		support.choose(activity, PSALM, 19);
		AudioCacheTest.waitFor(() -> state(PSALM).isEmpty());
		assertFalse(file.exists());
		support.choose(activity, PSALM, 12);
		assertTrue(file.exists());
	}

	/** The cache map saved after the download is loaded again by a new process. */
	@Test
	public void findsTheCacheAgainAfterARestart()
	{
		support.choose(activity, PSALM, 12);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioTestSupport restarted = new AudioTestSupport();
		activity = restarted.openFromDrawer(Audio239171.class);
		assertEquals(activity.getString(R.string.cache_state_downloaded), state(PSALM));
	}
}
