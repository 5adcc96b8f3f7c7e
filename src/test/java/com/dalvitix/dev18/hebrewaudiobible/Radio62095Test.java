package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The radio's jobs, through Radio62095 as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class Radio62095Test
{
	private static final String STREAM = "http://localhost:8089/stream";

	private AudioTestSupport support;
	private Radio62095 activity;
	private AudioService service;

	@Before
	public void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
		activity = support.openFromDrawer(Radio62095.class);
		service = support.service(AudioService.class);
	}

	@After
	public void close()
	{
		support.stop();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		support.run();
	}

	/** The row's context menu, as a long press builds it. */
	private ContextMenu contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.populateContextMenu(menu, position);
		return menu;
	}

	/** Picks the context menu's entry and waits for the track-info dialog it opens. */
	private String trackInfo(MenuItem entry) throws InterruptedException
	{
		// Robolectric prepares a managed dialog only when it creates it, Android each time it shows.
		activity.removeDialog(2);
		activity.showingTrackInfo = false;
		activity.onContextItemSelected(entry);
		for (int i = 0; i < 1000 && !activity.showingTrackInfo; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		View shoutcast = dialog.findViewById(R.id.shoutcast_text);
		return ((TextView) dialog.findViewById(R.id.title_text)).getText()
			+ (shoutcast.getVisibility() == View.VISIBLE ? "|" + ((TextView) shoutcast).getText() : "");
	}

	private String shared()
	{
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The live stream and the station that the manager reads from the .pls file; refresh reads it again; there is no current track to go to. */
	@Test
	public void listsItsStations()
	{
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("The Prophets Live", ((AudioItem) adapter.getItem(0)).title);
		AudioItem station = (AudioItem) adapter.getItem(1);
		assertEquals("Hebrew Bible Radio", station.title);
		assertEquals(STREAM, station.source);
		assertTrue(station.type.isLiveStream());
		assertEquals(PlaylistStatus.SAVED, Radio62095_PlaylistManager.getStatus(activity));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(Radio62095_PlaylistManager.getActionPrefix() + "action.EXPAND",
			shadowOf(activity.getApplication()).peekNextStartedService().getAction());
		support.run();
		assertEquals(PlaylistStatus.SAVED, Radio62095_PlaylistManager.getStatus(activity));
		assertEquals(2, adapter.getItemCount());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** A saved list younger than a day opens without asking the server again. */
	@Test
	public void opensTheSavedListWithoutTheServer()
	{
		support.stop();
		Radio62095 again = Robolectric.buildActivity(Radio62095.class).setup().get();
		support.run();
		assertEquals(2, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/** Play, pause and stop a stream with the radio's controls, and stop from the menu. */
	@Test
	public void playsPausesAndStopsAStream()
	{
		AudioTestSupport.clickRow(activity, 1);
		support.run();
		assertTrue(service.isPlaying());
		assertEquals("Hebrew Bible Radio", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());

		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		AudioTestSupport.clickRow(activity, 0);
		support.run();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		support.run();
		assertTrue(service.isStopped());
	}

	/** The stream's status: the song on the air, online, listeners and bitrate. */
	@Test
	public void showsTheStreamsStatus() throws Exception
	{
		String info = trackInfo(contextMenu(0).getItem(0));
		assertTrue(info, info.startsWith("The Prophets Live\n\n02 Jonah 1|"));
		assertTrue(info, info.contains(activity.getString(R.string.metadata_status_online)));
		assertTrue(info, info.contains(activity.getString(R.string.metadata_bitrate, 128)));
		assertTrue(info, info.contains(activity.getString(R.string.metadata_max_listeners, 100)));
	}

	/** A stream whose server has no status page shows the station alone, and the page isn't asked for again. */
	@Test
	public void showsAStreamWithoutStatus() throws Exception
	{
		support.stop();
		HttpServer noStatus = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		final List<String> asked = new ArrayList<String>();
		noStatus.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		noStatus.start();
		try
		{
			assertEquals("The Prophets Live", trackInfo(contextMenu(0).getItem(0)));
			assertEquals("Hebrew Bible Radio", trackInfo(contextMenu(1).getItem(0)));
			assertEquals(List.of("/7.html"), asked);
		}
		finally
		{
			noStatus.stop(0);
		}
	}

	/** Share: the row names its station and link; the menu shares what plays, else the app. */
	@Test
	public void sharesTheStation()
	{
		ContextMenu menu = contextMenu(0);
		assertEquals(2, menu.size());
		activity.onContextItemSelected(menu.getItem(1));
		assertEquals("Listening to The Prophets Live " + STREAM, shared());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared());

		AudioTestSupport.clickRow(activity, 1);
		support.run();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Hebrew Bible Radio " + STREAM, shared());
	}

	/** A live stream can't become a sound: the notification entry (off in this section, so switched on here) refuses it. */
	@Test
	public void refusesAStreamAsNotificationSound() throws Exception
	{
		Field enabled = Radio62095.class.getDeclaredField("notificationEnabled");
		enabled.setAccessible(true);
		enabled.set(activity, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		MenuItem entry = contextMenu(1).getItem(1);
		assertEquals(activity.getString(R.string.audio_context_menu_notification_sound), entry.getTitle());
		activity.onContextItemSelected(entry);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
			ShadowToast.getTextOfLatestToast());
	}
}
