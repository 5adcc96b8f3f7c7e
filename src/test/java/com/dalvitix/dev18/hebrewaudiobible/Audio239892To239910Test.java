package com.dalvitix.dev18.hebrewaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Audio239892 .. Audio239910, each section as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio239892To239910Test
{
	private static final List<Class<? extends Activity>> SECTIONS = Arrays.<Class<? extends Activity>>asList(
		Audio239892.class, Audio239894.class, Audio239895.class, Audio239897.class, Audio239900.class,
		Audio239902.class, Audio239904.class, Audio239906.class, Audio239908.class, Audio239910.class);

	private AudioTestSupport support;

	@Before
	public void open() throws Exception
	{
		support = new AudioTestSupport().withMediaServer();
	}

	@After
	public void close()
	{
		support.stop();
	}

	/** Picks a row's context menu entry: group 6 track info, 4 share. */
	private void select(Activity activity, int group, int position)
	{
		RoboMenuItem entry = new RoboMenuItem(position);
		entry.setGroupId(group);
		activity.onContextItemSelected(entry);
		support.run();
	}

	private static int firstAsset(Activity activity)
	{
		int position = 0;
		while (AudioTestSupport.item(activity, position).type != AudioItem.Type.ASSET)
		{
			position++;
		}
		return position;
	}

	/** The list is the section's arrays, with a remote playlist expanded into its entries. */
	@Test
	public void eachSectionListsItsTracksAndPlaysTheFirst()
	{
		Resources res = support.service(AudioService.class).getResources();
		for (Class<? extends Activity> section : SECTIONS)
		{
			String name = section.getSimpleName();
			Activity activity = support.openFromDrawer(section);
			String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", activity.getPackageName()));
			String[] types = res.getStringArray(res.getIdentifier(name + "_track_types", "array", activity.getPackageName()));
			// writings.m3u names two tracks, which take the playlist entry's place.
			int expected = titles.length + (Arrays.asList(types).contains("playlist") ? 1 : 0);
			assertEquals(name, expected, AudioTestSupport.titles(activity).size());
			assertEquals(name, titles[0], AudioTestSupport.item(activity, 0).title);

			AudioTestSupport.clickRow(activity, 0);
			support.run();
			AudioService service = support.service(AudioService.class);
			assertTrue(name, service.isPlaying());
			assertEquals(name, titles[0], service.getCurrentItem().title);
			assertEquals(name, titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
			activity.finish();
		}
	}

	/**
	 * Unlike Audio239171, whose share text names album, year and stream, these sections name the
	 * artist that the track info found in the file's tags; Audio239906 keeps its own file-info
	 * callback, which titles the info with the file's title tag and keeps the tags to itself.
	 */
	@Test
	public void trackInfoOfAnAssetAndTheArtistInTheShareText() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (Class<? extends Activity> section : SECTIONS)
		{
			Activity activity = support.openFromDrawer(section);
			for (String asset : new String[] { "audio/genesis_1.mp3", "audio/exodus_1.mp3" })
			{
				try (AssetFileDescriptor fd = activity.getAssets().openFd(asset))
				{
					ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Moses");
					ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Torah");
				}
			}
			int position = firstAsset(activity);

			select(activity, 6, position);
			// The tags are read off the main thread; the info dialog opens once they are in.
			for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++)
			{
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			String name = section.getSimpleName();
			boolean ownCallback = section == Audio239906.class;
			String title = AudioTestSupport.item(activity, position).title;
			assertEquals(name, ownCallback ? "Torah" : title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
			assertEquals(name, "Moses", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
			ShadowDialog.getLatestDialog().dismiss();

			select(activity, 4, position);
			assertEquals(name, activity.getString(R.string.listening_to, ownCallback ? title : title + " (Moses)"),
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			activity.finish();
		}
	}

	/**
	 * Where Audio239171 shows an unreadable asset's own info, Audio239897 and Audio239908 keep
	 * their own answer: a toast.
	 */
	@Test
	public void anAssetThatCannotBeOpenedGivesAToast()
	{
		for (Class<? extends Activity> section : Arrays.<Class<? extends Activity>>asList(Audio239897.class, Audio239908.class))
		{
			Activity activity = support.openFromDrawer(section);
			int position = firstAsset(activity);
			AudioTestSupport.item(activity, position).source = "audio/missing.mp3";
			select(activity, 6, position);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(activity.getString(section == Audio239897.class ? R.string.unable_to_read_file_metadata : R.string.unable_to_load_track_html),
				ShadowToast.getTextOfLatestToast());
			activity.finish();
		}
	}
}
