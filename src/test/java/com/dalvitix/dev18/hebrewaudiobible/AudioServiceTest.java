/*
 * Runs AudioService under Robolectric through its start commands and checks its states,
 * broadcasts, notification and audio-focus handling while it plays a three-track playlist. Before
 * each test, bind gives ShadowMediaPlayer a fixed length for each track, registers a receiver that
 * collects the service's local broadcasts, and creates and binds the service. Tests hand the
 * service a playlist, then call send, which delivers a start command and advances the main
 * looper's clock by a given number of milliseconds so that preparations and track ends happen
 * within that time. received reads the collected broadcasts of one action and clears the whole
 * list, so each check sees only what arrived since the previous call.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The only remote track of the playlist; the stubbed length and, in one test, the stubbed
	 * exception are keyed by this exact URL.
	 */
	private static final String PSALM = "http://localhost:8089/audio/psalm_23.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast of the four registered actions, in arrival order, until received empties it.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bind() throws IOException
	{
		// Clears LocalBroadcastManager's JVM-wide instance so that receivers left by earlier tests
		// miss this test's broadcasts and the receiver below registers on a fresh manager.
		AudioTestSupport.resetBroadcasts();
		// As a device's decoder would: genesis lasts 3 s, exodus 2 s, the psalm 1 s; each prepares in 0.1 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("audio/genesis_1.mp3")),
			new ShadowMediaPlayer.MediaInfo(3000, 100));
		// The asset lengths apply only when the service sets a data source equal to the one built
		// here from the asset's file descriptor.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("audio/exodus_1.mp3")),
			new ShadowMediaPlayer.MediaInfo(2000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PSALM), new ShadowMediaPlayer.MediaInfo(1000, 100));

		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// An IntentFilter rejects an intent naming a category the filter lacks, so the default
		// category is added to let such broadcasts through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);

		// The controller is kept so that send can deliver further start commands to this same
		// service.
		controller = Robolectric.buildService(AudioService.class).create();
		// Binding with ACTION_START returns a ServiceBinder; the tests then call the service
		// through its reference, as a bound client would.
		ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(AudioService.ACTION_START));
		service = (AudioService) binder.serviceReference.get();
		// This id matters: the play intent in playOfAnotherListWaitsForItsManagerToLoadIt names
		// it, while lists made with other ids are ones the service did not ask for.
		playlist = makePlaylist("Audio239171");
	}

	private static Playlist makePlaylist(String id)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, 0);
		expander.folder = "audio";
		expander.ownerClass = Audio239171.class.getName();
		// The four arrays are parallel, one entry per track: source, title, a third field left
		// empty, and type; the psalm's empty title is what makes the service show its file name.
		expander.addTracks(new String[] { "genesis_1.mp3", "exodus_1.mp3", PSALM }, new String[] { "Genesis 1", "Exodus 1", "" },
			new String[] { "", "", "" }, new String[] { "asset", "asset", "url" });
		return expander.build();
	}

	private void send(Intent intent, long millis)
	{
		// Flags 0 and start id 1 on every call; the shadowed looper then runs everything due
		// within millis, e.g. 150 ms covers the 100 ms preparation, while 0 runs only what is due
		// now.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void send(String action, int index, long millis)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves EXTRA_TRACK_INDEX out, as NEXT and PREVIOUS need none.
		if (index >= 0)
		{
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		send(intent, millis);
	}

	/** The extras that the broadcasts of an action carried, in order; and forgets them. */
	private List<String> received(String action, String extra)
	{
		List<String> values = new ArrayList<String>();
		for (Intent intent : broadcasts)
		{
			if (action.equals(intent.getAction()))
			{
				// String.valueOf turns an int or string extra into text, so a position compares as
				// "1500"; a missing extra becomes "null".
				values.add(String.valueOf(intent.getExtras().get(extra)));
			}
		}
		// Clears broadcasts of every action, not only the one asked for.
		broadcasts.clear();
		return values;
	}

	@Test
	public void playsPausesResumesSeeksAndStopsFromTheNotification()
	{
		service.setPlaylist(playlist);
		// 150 ms passes the 100 ms preparation of track 1, exodus, so the state goes from
		// Preparing to Playing.
		send(AudioService.ACTION_PLAY, 1, 150);
		assertEquals(Arrays.asList("Preparing", "Playing"), received(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
		assertTrue(service.isPlaying());
		assertEquals("Exodus 1", service.getNowPlayingText());
		assertEquals(2000, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());

		// The foreground notification's controls reach the service's own actions.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Exodus 1", shadowOf(notification).getContentTitle());
		List<String> actions = new ArrayList<String>();
		for (Notification.Action action : notification.actions)
		{
			// Each action's PendingIntent holds the intent it will start; its action shows which
			// service command the button sends.
			actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
		}
		assertEquals(Arrays.asList(AudioService.ACTION_PREVIOUS, AudioService.ACTION_PAUSE, AudioService.ACTION_NEXT,
			AudioService.ACTION_STOP), actions);

		// actions[1] is pause; the 500 ms let playback run before pausing, so the later check
		// shows that play resumes from that point instead of restarting.
		send(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 500);
		assertTrue(service.isPaused());
		int pausedAt = service.getCurrentPosition();
		send(AudioService.ACTION_PLAY, 1, 0);
		assertEquals(Arrays.asList("Paused", "Playing"), received(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
		assertEquals(pausedAt, service.getCurrentPosition());

		// idle delivers the seek's completion, which broadcasts the new position.
		service.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, service.getCurrentPosition());
		assertEquals(Arrays.asList("1500"), received(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));

		// actions[3] is stop, which drops the track, reports a duration of -1 and leaves the
		// foreground.
		send(shadowOf(notification.actions[3].actionIntent).getSavedIntent(), 0);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getDuration());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void pausesForOtherAudioAndUnpluggedHeadphones()
	{
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0, 150);
		// The listener is the one the service passed in its last audio-focus request, made when it
		// started playing.
		AudioManager.OnAudioFocusChangeListener focus =
			shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// The noisy-audio intent goes through the system broadcast, not the local manager; idle
		// delivers it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPaused());
	}

	@Test
	public void movesThroughTheListByHandAndAtTheEndOfEachTrack()
	{
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0, 150);
		// NEXT from index 0 moves to exodus and PREVIOUS back to genesis, playing each.
		send(AudioService.ACTION_NEXT, -1, 150);
		assertEquals("Exodus 1", service.getCurrentItem().title);
		send(AudioService.ACTION_PREVIOUS, -1, 150);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Genesis ends and exodus follows; repeating one track, exodus plays again.
		send(AudioService.ACTION_PLAY, 0, 3000 + 250);
		// In 3250 ms genesis is prepared at 100 ms, ends at 3100 ms, and exodus is prepared by
		// 3200 ms, so the list stands at index 1.
		assertEquals(1, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		broadcasts.clear();
		// Exodus started near 3200 ms of the previous 3250, so about 1950 ms remain; its end plus
		// a new 100 ms preparation fit within 2150 ms, and ONE_TRACK keeps index 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000 + 150));
		assertEquals(Arrays.asList("Preparing", "Playing"), received(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
		assertEquals(1, playlist.getCurrentIndex());

		// A track without a title shows its file name; a remote file is streamed.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// After the psalm's 150 ms start, 1000 more ms pass its end at 1100 ms, and ALL_TRACKS
		// wraps to index 0.
		send(AudioService.ACTION_PLAY, 2, 150);
		assertEquals("psalm_23.mp3", service.getNowPlayingText());
		assertTrue(service.isStreaming());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, playlist.getCurrentIndex());

		// Without repeat the list stops after its last track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// 1150 ms cover the psalm's preparation and its whole 1000 ms; with OFF the list ends, so
		// the last text broadcast is no_track.
		send(AudioService.ACTION_PLAY, 2, 150 + 1000);
		assertTrue(service.isStopped());
		List<String> texts = received(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT);
		assertEquals(app.getString(R.string.no_track), texts.get(texts.size() - 1));
	}

	@Test
	public void aTrackThatCannotBeReadBroadcastsAnError()
	{
		// Makes setting the psalm as a data source throw, so playing index 2 must stop and
		// broadcast one error naming the file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(PSALM), new IOException("not found"));
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 2, 150);
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList(app.getString(R.string.audio_service_unable_to_play, "psalm_23.mp3")),
			received(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
	}

	/** A play for a list the service doesn't hold (a download's autoplay) waits for its manager to load it. */
	@Test
	public void playOfAnotherListWaitsForItsManagerToLoadIt()
	{
		// The service holds a list with another id, so a play that names Audio239171 cannot start
		// at once.
		service.setPlaylist(makePlaylist("Audio239999"));
		Intent load = new Intent("load", null, app, AudioService.class);
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio239171")
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		send(play, 150);
		// The service sends the play's load PendingIntent, which shows up here as a started
		// service with the action "load".
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertFalse(service.hasTrack());

		// Only the list whose id matches the play's should end up held and playing at track 1,
		// exodus.
		AudioService.onPlaylistLoaded(makePlaylist("Audio239998"));
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertTrue(service.getPlaylist() == playlist);
		assertTrue(service.isPlaying());
		assertEquals("Exodus 1", service.getNowPlayingText());
	}

	/** Tapping the notification brings back the section that plays, with its list and the playing track. */
	@Test
	public void theNotificationOpensThePlayingSection() throws Exception
	{
		AudioTestSupport support = new AudioTestSupport().withMediaServer();
		// Runs the real sections with the media server up: open Audio239200 from the drawer, tap
		// its first row, then let the started services run.
		Audio239200 section = support.openFromDrawer(Audio239200.class);
		AudioTestSupport.clickRow(section, 0);
		support.run();
		// Sending the notification's content intent records the activity start, whose target and
		// extras are checked below.
		shadowOf(support.service(AudioService.class)).getLastForegroundNotification().contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		support.stop();
		assertEquals(Audio239200.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		// Reopening the section with that intent and running the services restores its list and
		// the playing track's title.
		Audio239200 reopened = Robolectric.buildActivity(Audio239200.class, tap).setup().get();
		support.run();
		assertEquals(Arrays.asList("Genesis 1", "Psalm 23", "Hebrew Bible Radio"), AudioTestSupport.titles(reopened));
		assertEquals("Genesis 1", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
	}
}
