package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	static final String TRACK = "http://localhost:8089/audio/psalm_23.mp3";
	static final String FROM_URI = "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI";

	private MediaServer server;
	private Application app;

	@Before
	public void start() throws Exception
	{
		server = MediaServer.start(new File("stubs/media"));
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop()
	{
		server.stop();
		AudioTestSupport.resetBroadcasts();
	}

	/** Collects the local broadcasts of the given actions. */
	static List<Intent> listen(Context context, String... actions)
	{
		List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Runs the next service that the app started, as the system would, and delivers its broadcasts. */
	static <T extends IntentService> T runNext(Class<T> type)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T service = Robolectric.buildIntentService(type, intent).create().handleIntent().get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Work off the main thread (FileDeleter, a download) reports back through the main looper. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent download(String uri, File file)
	{
		return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
				.putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath());
	}

	@Test
	public void cacheMapRules()
	{
		List<String> changes = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = (fileOrUri, status) -> changes.add(fileOrUri + " " + status);
		// A track known to the map is in the cache only once its file is saved.
		map.setStatus(TRACK, CacheItem.CacheState.QUEUED);
		assertTrue(map.isLoaded(TRACK));
		assertFalse(map.isInCache(TRACK));
		map.setSaved(TRACK, true);
		assertTrue(map.isInCache(TRACK));
		assertEquals(Arrays.asList(TRACK + " QUEUED"), changes);

		// Two sources with the same file name get two files in the cache folder.
		String other = "http://localhost:8089/other/psalm_23.mp3";
		assertNotEquals(map.createPath(TRACK), map.createPath(other));

		// Merging takes the working cache's entries over the stored ones and keeps the rest.
		AudioCacheMap working = new AudioCacheMap(null);
		working.setStatus(other, CacheItem.CacheState.DOWNLOADING);
		map.setStatus(other, CacheItem.CacheState.ERROR);
		map.mergeFrom(working);
		assertEquals(CacheItem.CacheState.DOWNLOADING, map.getStatus(other));
		assertTrue(map.isInCache(TRACK));
	}

	/** The service is in the foreground while it downloads; a track already in the cache is neither fetched nor shown downloading. */
	@Test
	public void aTrackInTheCacheIsNotFetchedAgain()
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		assertTrue(service.enqueueDownload(TRACK, false, false, null));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(TRACK).state);
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		runNext(FileDownloader.class);
		assertTrue(service.isInCache(TRACK));
		assertTrue(shadowOf(service).isForegroundStopped());

		assertTrue(service.enqueueDownload(TRACK, false, false, null));
		assertEquals(null, shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloaderReportsServerErrorsAndCancels() throws Exception
	{
		List<Intent> events = listen(app, FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED,
				FileDownloader.ACTION_COMPLETED);
		File missing = new File(app.getCacheDir(), "missing.mp3");
		Robolectric.buildIntentService(FileDownloader.class, download("http://localhost:8089/audio/missing.mp3", missing))
				.create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.size());
		assertEquals(FileDownloader.ACTION_ERROR, events.get(0).getAction());
		assertEquals("http://localhost:8089/audio/missing.mp3", events.get(0).getStringExtra(FROM_URI));
		assertFalse(missing.exists());

		// The live stream never ends: a cancel for it stops the download and drops the part fetched.
		String stream = "http://localhost:8089/stream";
		File part = new File(app.getCacheDir(), "stream.mp3");
		Intent request = download(stream, part);
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		waitFor(() -> part.length() > 0);
		Intent cancel = new Intent("com.dalvitix.dev18.hebrewaudiobible.FileDownloader.action.CANCEL", null, app,
				FileDownloader.class).putExtra(FROM_URI, stream);
		downloader.onStartCommand(cancel, 0, 2);
		worker.join(10000);
		assertFalse(worker.isAlive());
		// The cancel request, when the queue reaches it, is no download of its own.
		downloader.onHandleIntent(cancel);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(part.exists());
		assertTrue(events.size() > 1);
		for (Intent event : events.subList(1, events.size()))
		{
			assertEquals(FileDownloader.ACTION_CANCELLED, event.getAction());
		}
	}
}
