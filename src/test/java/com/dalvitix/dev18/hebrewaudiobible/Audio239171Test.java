/*
 * Drives Audio239171 through its views and menu calls and checks the outcome on AudioService, the
 * playback service that the support helper returns. Each test gets a new AudioTestSupport with the
 * media server and opens the screen from the drawer in open(); close() stops the support. Between
 * a UI action and an assertion, support.run() lets the queued work reach the service and the
 * views. Some tests set up a second Audio239171 to check that modes, the playlist or the playing
 * position outlive a new screen.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist screen's jobs, through Audio239171 as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio239171Test
{
	private AudioTestSupport support;
	private Audio239171 activity;
	/**
	 * Fetched once after the screen opens; the tests read playback state from it rather than from
	 * the views.
	 */
	private AudioService service;

	@Before
	public void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
		activity = support.openFromDrawer(Audio239171.class);
		service = support.service(AudioService.class);
	}

	@After
	public void close()
	{
		support.stop();
	}

	/**
	 * Runs queued work after the click so that the next assertion sees the service's new state.
	 */
	private void click(int id)
	{
		activity.findViewById(id).performClick();
		support.run();
	}

	/** The manager expands the remote playlist into its entries; refresh expands it again. */
	@Test
	public void listsTheTracksThatTheManagerExpands()
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Six rows; Ruth 1 and Esther 1 at rows 3 and 4 are the entries that the remote playlist
		// expands into.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Genesis 1", AudioTestSupport.item(activity, 0).title);
		assertEquals("Psalm 23", AudioTestSupport.item(activity, 2).title);
		assertEquals("Ruth 1", AudioTestSupport.item(activity, 3).title);
		assertEquals("Esther 1", AudioTestSupport.item(activity, 4).title);
		assertEquals("Hebrew Bible Radio", AudioTestSupport.item(activity, 5).title);
		assertEquals(PlaylistStatus.SAVED, Audio239171_PlaylistManager.getStatus(activity));

		// The refresh must end with the same six rows and SAVED again, so expanding a second time
		// must not add duplicate entries.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		support.run();
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio239171_PlaylistManager.getStatus(activity));
	}

	/** Play, pause, play, next, previous, seek and stop, and what the controls show. */
	@Test
	public void playsAndControlsTracks()
	{
		AudioTestSupport.clickRow(activity, 0);
		support.run();
		assertTrue(service.isPlaying());
		assertEquals("Genesis 1", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// The total time is shown in m:ss form.
		assertEquals("0:03", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());

		// Shuffle is off here, so Next follows the list order from Genesis 1 to Exodus 1, and Prev
		// goes back.
		click(R.id.next);
		assertEquals("Exodus 1", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Genesis 1", service.getCurrentItem().title);

		// Pausing first keeps the position still, so the seek to 2000 ms reads back exactly and
		// shows as 0:02.
		click(R.id.pause);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The seek bar listener is called directly with fromUser true, the way a user's drag
		// reports it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		support.run();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		click(R.id.play);
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	/** The repeat and shuffle buttons cycle the modes, and a new screen finds them again. */
	@Test
	public void keepsShuffleAndRepeatModes()
	{
		// The first click selects repeat of the current song and the second selects repeat of all
		// songs; each toast names the new mode.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		// The modes are read from the service after a new screen is set up, so setting up a screen
		// must not reset them.
		Audio239171 again = Robolectric.buildActivity(Audio239171.class).setup().get();
		support.run();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// No track has played in this test, so going to the current track gives the
		// no-current-track toast.
		again.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(again.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** With shuffle on and off, a tapped row plays the track that it shows; Next walks every track. */
	@Test
	public void playsTheTappedRowWhateverTheShuffleMode()
	{
		// The titles are taken before shuffle is turned on, so they are in the plain list order.
		List<String> rows = AudioTestSupport.titles(activity);
		click(R.id.indicator_shuffle);
		for (int i = 0; i < rows.size(); i++)
		{
			AudioTestSupport.clickRow(activity, i);
			support.run();
			assertEquals(rows.get(i), service.getCurrentItem().title);
		}
		// Under shuffle the order of Next is not fixed, so the test collects the titles over
		// rows.size() steps; a set equal to all rows means each track came up exactly once.
		Set<String> played = new HashSet<String>();
		for (int i = 0; i < rows.size(); i++)
		{
			played.add(service.getCurrentItem().title);
			click(R.id.next);
		}
		assertEquals(new HashSet<String>(rows), played);

		// With shuffle off again, Next from row 1 must reach row 2, so the tapped row sets the
		// place in the plain order.
		click(R.id.indicator_shuffle);
		AudioTestSupport.clickRow(activity, 1);
		support.run();
		click(R.id.next);
		assertEquals(rows.get(2), service.getCurrentItem().title);
	}

	/** After a refresh, Next goes on from the track that plays. */
	@Test
	public void goesOnFromThePlayingTrackAfterARefresh()
	{
		// Row 1 plays, and the refresh then rebuilds the list; Next must still land on row 2 of
		// the new list.
		AudioTestSupport.clickRow(activity, 1);
		support.run();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		support.run();
		click(R.id.next);
		assertEquals(AudioTestSupport.item(activity, 2).title, service.getCurrentItem().title);
	}

	/** Opened again while the manager is at work, the screen lists the manager's playlist. */
	@Test
	public void listsTheManagersPlaylistWhileTheManagerWorks()
	{
		List<String> rows = AudioTestSupport.titles(activity);
		// The manager is created but destroyed only after the second screen is set up, so that
		// screen opens while the manager is alive; its rows are compared after the queued work
		// runs.
		IntentServiceController<Audio239171_PlaylistManager> manager = Robolectric.buildIntentService(Audio239171_PlaylistManager.class, new Intent()).create();
		Audio239171 again = Robolectric.buildActivity(Audio239171.class).setup().get();
		manager.destroy();
		support.run();
		assertEquals(rows, AudioTestSupport.titles(again));
	}
}
