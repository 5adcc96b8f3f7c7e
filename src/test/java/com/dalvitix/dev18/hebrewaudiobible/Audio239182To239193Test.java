package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

/** Audio239182 .. Audio239193, each opened from the drawer as the app does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio239182To239193Test
{
	/** The section, its rows (a remote playlist expands into Ruth 1 and Esther 1), and whether its own rule lets a row's Pause act on any track of the playing list rather than the current one only. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> sections()
	{
		return Arrays.asList(new Object[][] {
			{ Audio239182.class, 5, false }, { Audio239183.class, 4, true }, { Audio239184.class, 5, false },
			{ Audio239185.class, 4, false }, { Audio239186.class, 5, false }, { Audio239187.class, 4, false },
			{ Audio239188.class, 5, false }, { Audio239189.class, 4, false }, { Audio239190.class, 5, false },
			{ Audio239192.class, 4, false }, { Audio239193.class, 5, false } });
	}

	private final Class<? extends Activity> section;
	private final int rows;
	private final boolean pausesAnyTrack;
	private AudioTestSupport support;
	private Activity activity;
	private AudioService service;

	public Audio239182To239193Test(Class<? extends Activity> section, int rows, boolean pausesAnyTrack)
	{
		this.section = section;
		this.rows = rows;
		this.pausesAnyTrack = pausesAnyTrack;
	}

	@Before
	public void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
		activity = support.openFromDrawer(section);
		service = support.service(AudioService.class);
	}

	@After
	public void close()
	{
		support.stop();
	}

	@Test
	public void listsItsTracksAndPlaysTheFirst()
	{
		assertEquals(rows, AudioTestSupport.titles(activity).size());
		assertEquals("Genesis 1", AudioTestSupport.item(activity, 0).title);
		assertEquals(rows == 5 ? "Esther 1" : "Hebrew Bible Radio", AudioTestSupport.item(activity, rows - 1).title);

		AudioTestSupport.clickRow(activity, 0);
		support.run();
		assertTrue(service.isPlaying());
		assertEquals("Genesis 1", service.getCurrentItem().title);
	}

	/** Pause (group 16) from the menu of a row that is not playing. */
	@Test
	public void pausesFromAnotherRowOnlyWhereItsRuleSaysSo()
	{
		AudioTestSupport.clickRow(activity, 0);
		support.run();
		RoboMenuItem pause = new RoboMenuItem(1);
		pause.setGroupId(16);
		activity.onContextItemSelected(pause);
		support.run();
		assertEquals(pausesAnyTrack, service.isPaused());
	}
}
