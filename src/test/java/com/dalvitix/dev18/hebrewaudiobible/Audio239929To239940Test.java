package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/** Audio239929 .. Audio239940: every section as the drawer opens it, then the rules where a section differs from Audio239171. */
@RunWith(Enclosed.class)
public class Audio239929To239940Test
{
	/** Opens a section from the drawer, with the services and the stand-in media server running. */
	abstract static class Section
	{
		AudioTestSupport support;
		Activity activity;

		<T extends Activity> T open(Class<T> section) throws Exception
		{
			ShadowDialog.reset();
			ShadowToast.reset();
			support = new AudioTestSupport().withMediaServer();
			T opened = support.openFromDrawer(section);
			activity = opened;
			return opened;
		}

		@After
		public void close()
		{
			if (support != null)
			{
				support.stop();
			}
		}

		/** Picks the row's track info entry (group 6) and waits for the fetch to end in a dialog or a toast. */
		void trackInfo(int position) throws InterruptedException
		{
			RoboMenuItem item = new RoboMenuItem(position);
			item.setGroupId(6);
			activity.onContextItemSelected(item);
			support.run();
			for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowToast.getLatestToast() == null; i++)
			{
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		static String info(int id)
		{
			TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
			return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
		}
	}

	/** Each section lists its tracks (a remote playlist expanded into its entries) and plays the first. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Sections extends Section
	{
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> sections()
		{
			return Arrays.asList(new Object[][] {
				{ Audio239929.class, "Genesis 1, Psalm 23, Ruth 1, Esther 1" },
				{ Audio239930.class, "Exodus 1, Ruth 1, Hebrew Bible Radio" },
				{ Audio239932.class, "Psalm 23, Genesis 1, Ruth 1, Esther 1, Hebrew Bible Radio" },
				{ Audio239933.class, "Ruth 1, Exodus 1" },
				{ Audio239934.class, "Genesis 1, Ruth 1, Esther 1" },
				{ Audio239935.class, "Genesis 1, Exodus 1, Psalm 23" },
				{ Audio239936.class, "Exodus 1, Psalm 23, Ruth 1, Esther 1" },
				{ Audio239937.class, "Hebrew Bible Radio, Genesis 1, Ruth 1" },
				{ Audio239938.class, "Genesis 1, Psalm 23, Ruth 1, Esther 1, Hebrew Bible Radio" },
				{ Audio239939.class, "Psalm 23, Ruth 1, Exodus 1" },
				{ Audio239940.class, "Exodus 1, Ruth 1, Esther 1, Hebrew Bible Radio" },
			});
		}

		private final Class<? extends Activity> section;
		private final String tracks;

		public Sections(Class<? extends Activity> section, String tracks)
		{
			this.section = section;
			this.tracks = tracks;
		}

		@Test
		public void listsItsTracksAndPlaysTheFirst() throws Exception
		{
			open(section);
			assertEquals(tracks, String.join(", ", AudioTestSupport.titles(activity)));

			AudioTestSupport.clickRow(activity, 0);
			support.run();
			AudioService service = support.service(AudioService.class);
			assertTrue(service.isPlaying());
			assertEquals(AudioTestSupport.titles(activity).get(0), service.getCurrentItem().title);
			assertEquals(AudioTestSupport.titles(activity).get(0), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		}
	}

	/** Track info where these sections keep their own callbacks in place of the core's helpers. */
	@RunWith(RobolectricTestRunner.class)
	public static class OwnRules extends Section
	{
		/** Audio239935, Audio239937 and Audio239939 title an asset's or file's info with its own title tag. */
		@Test
		public void fileInfoTakesTheTitleTag() throws Exception
		{
			Object[][] sections = { { Audio239935.class, 0 }, { Audio239937.class, 1 }, { Audio239939.class, 2 } };
			for (Object[] section : sections)
			{
				open((Class<? extends Activity>) section[0]);
				DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
				for (String asset : new String[] { "audio/genesis_1.mp3", "audio/exodus_1.mp3" })
				{
					try (AssetFileDescriptor fd = activity.getAssets().openFd(asset))
					{
						ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged " + asset);
					}
				}
				trackInfo((Integer) section[1]);
				assertTrue(info(R.id.title_text).startsWith("Tagged audio/"));
				close();
			}
		}

		/** Audio239932 and Audio239937 answer a request without a track with "could not get the selected item". */
		@Test
		public void trackInfoWithoutATrack() throws Exception
		{
			for (Class<? extends Activity> section : Arrays.asList(Audio239932.class, Audio239937.class))
			{
				open(section);
				activity.showDialog(3);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
				close();
			}
		}

		/** Audio239932 remembers a stream whose status could not be read at all and doesn't ask it again. */
		@Test
		public void streamWithoutStatusIsNotAskedAgain() throws Exception
		{
			open(Audio239932.class);
			support.stop();
			trackInfo(4);
			assertNull(info(R.id.shoutcast_text));

			// Robolectric prepares a managed dialog only when it creates it, so the shown one goes.
			activity.removeDialog(2);
			ShadowDialog.reset();
			support.withMediaServer();
			trackInfo(4);
			assertEquals("Hebrew Bible Radio", info(R.id.title_text));
			assertNull(info(R.id.shoutcast_text));
		}
	}
}
