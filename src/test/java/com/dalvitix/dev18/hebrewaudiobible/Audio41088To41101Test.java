package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio41088 .. Audio41101, each opened as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio41088To41101Test
{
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

	/**
	 * Each section lists its tracks, the expandable ones as their manager expanded the remote
	 * playlist, and plays the first.
	 */
	@Test
	public void eachSectionListsItsTracksAndPlaysTheFirst()
	{
		Class<?>[] expandable = { Audio41088.class, Audio41093.class, Audio41095.class, Audio41097.class, Audio41100.class };
		Class<?>[] fixed = { Audio41089.class, Audio41094.class, Audio41096.class, Audio41099.class, Audio41101.class };
		for (Class<?>[] group : new Class<?>[][] { expandable, fixed })
		{
			for (Class<?> type : group)
			{
				Activity activity = support.openFromDrawer(type.asSubclass(Activity.class));
				RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
				boolean expanded = group == expandable;
				assertEquals(type.getSimpleName(), expanded ? 4 : 3, list.getAdapter().getItemCount());
				assertEquals(type.getSimpleName(), expanded ? "Esther 1" : "Hebrew Bible Radio", AudioTestSupport.item(activity, expanded ? 3 : 2).title);

				AudioTestSupport.clickRow(activity, 0);
				support.run();
				AudioService service = support.service(AudioService.class);
				assertTrue(type.getSimpleName(), service.isPlaying());
				assertEquals(type.getSimpleName(), AudioTestSupport.item(activity, 0).title, service.getCurrentItem().title);
				activity.finish();
			}
		}
	}

	/** Asks for the info of the first track, a bundled asset, after its folder is made one that does not exist. */
	private Activity assetInfoFails(Class<? extends Activity> type) throws ReflectiveOperationException
	{
		Activity activity = support.openFromDrawer(type);
		java.lang.reflect.Field field = type.getDeclaredField("playlist");
		field.setAccessible(true);
		((Playlist) field.get(activity)).folder = "missing";
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		support.run();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Where an asset cannot be opened, Audio41089 and Audio41100 say so in their own toast and
	 * Audio41094 in a message dialog, where the core shows the item's own text as its info.
	 */
	@Test
	public void anAssetThatCannotBeOpenedGetsTheSectionsOwnMessage() throws Exception
	{
		Activity activity = assetInfoFails(Audio41089.class);
		assertEquals(activity.getString(R.string.asset_error, "Exodus 1"), ShadowToast.getTextOfLatestToast());

		activity = assetInfoFails(Audio41100.class);
		assertEquals(activity.getString(R.string.error_getting_track_info, "Genesis 1"), ShadowToast.getTextOfLatestToast());

		activity = assetInfoFails(Audio41094.class);
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.startsWith("Could not open the file of") && message.contains("Exodus 1"));
	}
}
