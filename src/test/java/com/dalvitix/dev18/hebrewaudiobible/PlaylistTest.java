/*
 * Checks Playlist and its manager service against files served by a local media server from
 * stubs/media, which every test starts and stops. tracks builds a PlaylistExpander whose sources
 * are also their titles, typing .m3u and .pls files as playlists and everything else as URLs;
 * build expands the playlist files and returns null when a file is missing or the expansion was
 * cancelled. The manager tests run Audio239171_PlaylistManager once per intent through manager,
 * then read its static playlist, its status, and the local broadcasts collected by listen, whose
 * order is checked against a fixed list.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the audio sections rest on: advancing, expanding, saving and loading a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The media server started in start answers on this address.
	 */
	private static final String BASE = "http://localhost:8089/";
	private final Context context = RuntimeEnvironment.getApplication();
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

	private static Playlist.PlaylistExpander tracks(String... files)
	{
		// A file ending in .m3u or .pls is expanded as a playlist; anything else is a single URL
		// track.
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			types[i] = files[i].endsWith(".m3u") || files[i].endsWith(".pls") ? "playlist" : "url";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/list", 1L);
		// Each source is also its title; an empty third array.
		return expander.addTracks(files, files, new String[0], types);
	}

	@Test
	public void advancesByTheRepeatMode()
	{
		Playlist playlist = tracks(BASE + "a.mp3", BASE + "b.mp3").build();
		playlist.setCurrentIndex(1);
		// At the last of two tracks, a manual next with the list's starting repeat mode reports no
		// move.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats a track only when it completes; a manual next still moves from 0 to 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With two tracks, shuffle plus ALL_TRACKS goes from 1 to 0 on completion and previous
		// goes back to 1, without changing the list's size.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(2, playlist.size());
	}

	@Test
	public void expandsM3uAndPlsFilesFromTheServer()
	{
		// The two list files expand into three tracks: Ruth 1, an Esther URL and the live stream
		// from the .pls file, in file order.
		Playlist playlist = tracks(BASE + "playlists/writings.m3u", BASE + "playlists/radio.pls").build();
		assertEquals(3, playlist.size());
		assertEquals("Ruth 1", playlist.getItem(0).title);
		assertEquals(BASE + "audio/esther_1.mp3", playlist.getSource(1));
		assertEquals(AudioItem.Type.URL, playlist.getItem(1).type);
		assertEquals("Hebrew Bible Radio", playlist.getItem(2).title);
		assertTrue(playlist.getItem(2).type.isLiveStream());

		// A list file missing from the server makes build return null, as does a cancel before
		// build.
		assertNull(tracks(BASE + "playlists/missing.m3u").build());
		Playlist.PlaylistExpander cancelled = tracks(BASE + "playlists/writings.m3u");
		cancelled.cancel();
		assertNull(cancelled.build());
	}

	@Test
	public void keepsM3uEntriesWithAnEqualsSign()
	{
		// An entry whose URL holds an equals sign is kept as a track.
		Playlist playlist = tracks(BASE + "playlists/queries.m3u").build();
		assertEquals(2, playlist.size());
		assertEquals(BASE + "playlists/a.mp3?x=1", playlist.getSource(0));
		assertEquals(BASE + "playlists/b.mp3", playlist.getSource(1));
	}

	private List<Intent> listen()
	{
		List<Intent> broadcasts = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
		{
			// The manager's broadcast actions are its action prefix, then "broadcast.", then the
			// name.
			filter.addAction(Audio239171_PlaylistManager.getActionPrefix() + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	@Test
	public void savesAndLoadsWithTheManagerAndReportsErrors()
	{
		List<Intent> broadcasts = listen();
		// Loading a file that was never saved broadcasts PLAYLIST_NOT_LOADED and sets NOT_FOUND.
		manager(Audio239171_PlaylistManager.createLoadIntent(context, "list.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio239171_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

		Playlist playlist = tracks(BASE + "playlists/writings.m3u").build();
		playlist.setCurrentIndex(1);
		Audio239171_PlaylistManager.setPlaylist(playlist);
		// Save, clear the static playlist, then load: the loaded list must equal the saved one and
		// keep its current index of 1.
		manager(new Intent(Audio239171_PlaylistManager.ACTION_SAVE).putExtra(Audio239171_PlaylistManager.EXTRA_FILENAME, "list.json"));
		Audio239171_PlaylistManager.setPlaylist(null);
		manager(new Intent(Audio239171_PlaylistManager.ACTION_LOAD).putExtra(Audio239171_PlaylistManager.EXTRA_FILENAME, "list.json"));
		Playlist loaded = Audio239171_PlaylistManager.getPlaylist();
		assertTrue(loaded.isIdenticalTo(playlist));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(PlaylistStatus.FRESH, Audio239171_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

		Audio239171_PlaylistManager.setPlaylist(null);
		// With no playlist held, an expand fails with ERROR_EXPANDING and a save without a file
		// name fails with ERROR_SAVING, each broadcasting ERROR.
		manager(new Intent(Audio239171_PlaylistManager.ACTION_EXPAND));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio239171_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
		manager(new Intent(Audio239171_PlaylistManager.ACTION_SAVE));
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.get(broadcasts.size() - 1).getStringExtra(Audio239171_PlaylistManager.EXTRA_STATUS));

		String[] expected = { "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR", "ERROR" };
		assertEquals(expected.length, broadcasts.size());
		for (int i = 0; i < expected.length; i++)
		{
			// Matching by suffix leaves the action prefix out; the count check above makes sure no
			// extra broadcast slipped in.
			assertTrue(broadcasts.get(i).getAction().endsWith(expected[i]));
		}
	}

	/** A file that isn't a list ends the load in ERROR_LOADING; an expand after a cancel ends cancelled, with one error. */
	@Test
	public void endsAFailedReadAndACancelledExpandWithTheirStatus() throws Exception
	{
		List<Intent> broadcasts = listen();
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			// A lone "{" is not valid JSON, so the load ends in ERROR_LOADING.
			out.write("{".getBytes("UTF-8"));
		}
		manager(Audio239171_PlaylistManager.createLoadIntent(context, "bad.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio239171_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.get(0).getStringExtra(Audio239171_PlaylistManager.EXTRA_STATUS));

		Audio239171_PlaylistManager.setPlaylist(tracks(BASE + "playlists/writings.m3u").build());
		Intent expand = new Intent(Audio239171_PlaylistManager.ACTION_EXPAND).setClass(context, Audio239171_PlaylistManager.class);
		IntentServiceController<Audio239171_PlaylistManager> service = Robolectric.buildIntentService(Audio239171_PlaylistManager.class, expand).create();
		// The cancel arrives through onStartCommand before the queued expand is handled, as it
		// would while the expand waits its turn.
		service.get().onStartCommand(new Intent(Audio239171_PlaylistManager.ACTION_CANCEL), 0, 1);
		service.handleIntent().destroy();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio239171_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
		// Two broadcasts: the load error and the single report of the cancelled expand.
		assertEquals(2, broadcasts.size());
	}

	private void manager(Intent intent)
	{
		// An explicit class makes the intent a valid start for this service; each call creates,
		// handles and destroys a fresh instance, then idles the main looper so broadcasts posted
		// to it are delivered.
		intent.setClass(context, Audio239171_PlaylistManager.class);
		Robolectric.buildIntentService(Audio239171_PlaylistManager.class, intent).create().handleIntent().destroy();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
