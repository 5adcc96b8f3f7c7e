package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a section, the current position in them and the play modes. Lists come from the
 * section's resource arrays through PlaylistExpander, which also expands remote playlist files,
 * and are kept between starts by PlaylistLoader.
 */
public class Playlist
{
	public enum LoadMode
	{
		AUTOMATIC
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the list moves on: the listener asked for it, or the track finished. */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	private static final Random random = new Random();

	public String id;
	/** Asset paths of the tracks are relative to this folder when it is set. */
	public String folder;
	/** When the list was built, in milliseconds. */
	public long timestamp;
	public String ownerClass;
	public String title;
	public String description;
	public String author;
	public String category;
	public String language;
	public String version;
	public String artwork;
	public int filesPerForwardButtonPress = 1;
	public String systemDirectoriesForTracks;
	public String userDirectoryForTracks;
	public String externalStorageDirectoryName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** The random order of the positions that next() and previous() walk, drawn when needed. */
	private List<Integer> shuffledOrder;

	/**
	 * True when the section's list names a remote playlist file, so the playlist manager has to
	 * load and expand it.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	/** Comparisons keep no state between calls, so there is nothing to prepare for them. */
	public static void validate()
	{
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getSource(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.source : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameItem(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfSource(String source)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).source.equals(source))
			{
				return i;
			}
		}
		return -1;
	}

	/** The same section's list, whatever its order and contents now. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks, in any order. */
	public boolean hasSameItems(Playlist other)
	{
		if (other == null || other.size() != size())
		{
			return false;
		}
		for (AudioItem item : items)
		{
			if (other.indexOf(item) == -1)
			{
				return false;
			}
		}
		return true;
	}

	/** The same list, the same tracks in the same order, the same current track. */
	public boolean isIdenticalTo(Playlist other)
	{
		if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex)
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameItem(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/** Draws a new random order to walk the tracks in; the current track stays current. */
	public void shuffle()
	{
		shuffledOrder = null;
	}

	/** The positions in walking order: the list's, or when shuffling a random one from the current track. */
	private List<Integer> walkOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder != null)
		{
			return shuffledOrder;
		}
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
		{
			positions.add(i);
		}
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return positions;
		}
		Collections.shuffle(positions, random);
		if (currentIndex != -1)
		{
			positions.remove(Integer.valueOf(currentIndex));
			positions.add(0, currentIndex);
		}
		shuffledOrder = positions;
		return positions;
	}

	/**
	 * Moves to the next track and returns false when there is none. A finished track is played
	 * again when repeating one track; past the last track the walk starts over when repeating all
	 * of it, in a new random order when shuffling.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
		{
			return true;
		}
		List<Integer> order = walkOrder();
		int next = order.indexOf(currentIndex) + Math.max(1, filesPerForwardButtonPress);
		if (next >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Drawn with no track current, the new order does not start at the last one.
				currentIndex = -1;
				shuffle();
				order = walkOrder();
			}
			next = 0;
		}
		currentIndex = order.get(next);
		return true;
	}

	/** Moves to the previous track; before the first, to the last when repeating all. */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		List<Integer> order = walkOrder();
		int previous = order.indexOf(currentIndex) - 1;
		if (previous < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				currentIndex = order.get(0);
				return false;
			}
			previous = items.size() - 1;
		}
		currentIndex = order.get(previous);
		return true;
	}

	/**
	 * Builds a list from the section's four resource arrays. A track of type "playlist" is
	 * fetched and replaced by its entries (.m3u or .pls); that takes the network, so the playlist
	 * manager runs it on its worker thread. cancel() stops it between tracks.
	 */
	public static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String folder;
		public String ownerClass;
		public String title;
		public String description;
		public String author;
		public String category;
		public String language;
		public String version;
		public String artwork;
		public int filesPerForwardButtonPress = 1;
		public String systemDirectoriesForTracks;
		public String userDirectoryForTracks;
		public String externalStorageDirectoryName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private long timestamp;
		private final List<String[]> tracks = new ArrayList<String[]>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context)
		{
			this(null, System.currentTimeMillis());
		}

		/** Expands the list with this id again, keeping its timestamp. */
		public PlaylistExpander(String id, long timestamp)
		{
			this.id = id;
			this.timestamp = timestamp;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/** Each track takes its file, title, description and type from the same position. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			for (int i = 0; i < files.length; i++)
			{
				tracks.add(new String[] { files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : "" });
			}
			return this;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		/** The list, or null when it was cancelled or a remote playlist could not be read. */
		public Playlist build()
		{
			if (state == State.CANCELLED)
			{
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = folder;
			playlist.timestamp = timestamp;
			playlist.ownerClass = ownerClass;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.language = language;
			playlist.version = version;
			playlist.artwork = artwork;
			playlist.filesPerForwardButtonPress = filesPerForwardButtonPress;
			playlist.systemDirectoriesForTracks = systemDirectoriesForTracks;
			playlist.userDirectoryForTracks = userDirectoryForTracks;
			playlist.externalStorageDirectoryName = externalStorageDirectoryName;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (String[] track : tracks)
			{
				if (state == State.CANCELLED)
				{
					return null;
				}
				AudioItem.Type type = AudioItem.Type.fromName(track[3]);
				if (type == AudioItem.Type.PLAYLIST)
				{
					try
					{
						playlist.items.addAll(readRemotePlaylist(track[0]));
					}
					catch (IOException e)
					{
						state = State.DONE;
						return null;
					}
				}
				else
				{
					playlist.items.add(new AudioItem(track[1], track[2], track[0], type));
				}
			}
			if (state == State.CANCELLED)
			{
				return null;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			state = State.DONE;
			return playlist;
		}

		/**
		 * The entries of an .m3u or .pls file. An entry of unknown length (-1) is a live stream,
		 * any other a remote file; entries without a title take their file name.
		 */
		static List<AudioItem> readRemotePlaylist(String url) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				List<String[]> entries = new ArrayList<String[]>(); // source, title, length
				String line;
				String title = null;
				String length = null;
				boolean pls = false;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					int equals = line.indexOf('=');
					pls = pls || line.startsWith("[");
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						length = comma < 0 ? line.substring(8) : line.substring(8, comma);
						title = comma < 0 ? null : line.substring(comma + 1);
					}
					else if (line.length() > 0 && !line.startsWith("#") && !pls)
					{
						entries.add(new String[] { new URL(new URL(url), line).toString(), title, length });
						title = null;
						length = null;
					}
					else if (equals > 0 && line.matches("(?i)(File|Title|Length)\\d+=.*"))
					{
						int number = Integer.parseInt(line.substring(0, equals).replaceAll("\\D", ""));
						while (entries.size() < number)
						{
							entries.add(new String[3]);
						}
						String[] entry = entries.get(number - 1);
						String value = line.substring(equals + 1).trim();
						String key = line.substring(0, 1).toUpperCase();
						entry["FTL".indexOf(key)] = key.equals("F") ? new URL(new URL(url), value).toString() : value;
					}
				}
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (String[] entry : entries)
				{
					if (entry[0] == null)
					{
						continue;
					}
					String name = entry[1] != null && entry[1].trim().length() > 0 ? entry[1].trim()
							: entry[0].substring(entry[0].lastIndexOf('/') + 1);
					boolean live = entry[2] != null && entry[2].trim().startsWith("-");
					items.add(new AudioItem(name, "", entry[0], live ? AudioItem.Type.STREAM : AudioItem.Type.URL));
				}
				return items;
			}
			finally
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a list as a JSON file in the app's files folder. Setting state to
	 * CANCELLED from another thread drops the result of a read.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.IDLE;
		/** When the file that was read had been written, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isReading()
		{
			return state == LoadState.READING;
		}

		public boolean isWriting()
		{
			return state == LoadState.WRITING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		/** Throws FileNotFoundException when the file was never written. */
		public void read(Context context, String filename) throws IOException
		{
			state = LoadState.READING;
			InputStream in;
			try
			{
				in = context.openFileInput(filename);
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					bytes.write(buffer, 0, n);
				}
				JSONObject read = new JSONObject(bytes.toString("UTF-8"));
				timestamp = read.getLong("timestamp");
				if (state == LoadState.READING)
				{
					json = read;
					state = LoadState.DONE;
				}
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
			}
			finally
			{
				in.close();
			}
		}

		/** The list that read found. */
		public Playlist createPlaylist(Context context)
		{
			if (json == null || isCancelled())
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.timestamp = timestamp;
			playlist.id = json.optString("id", null);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClass = json.optString("ownerClass", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.category = json.optString("category", null);
			playlist.language = json.optString("language", null);
			playlist.version = json.optString("version", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.filesPerForwardButtonPress = json.optInt("filesPerForwardButtonPress", 1);
			playlist.systemDirectoriesForTracks = json.optString("systemDirectoriesForTracks", null);
			playlist.userDirectoryForTracks = json.optString("userDirectoryForTracks", null);
			playlist.externalStorageDirectoryName = json.optString("externalStorageDirectoryName", null);
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++)
			{
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
						track.optString("source"), AudioItem.Type.valueOf(track.optString("type")));
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}

		/** Writes the list given to the constructor, stamped with the time of writing. */
		public void write(Context context, String filename) throws IOException
		{
			state = LoadState.WRITING;
			try
			{
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("folder", playlist.folder);
				out.put("ownerClass", playlist.ownerClass);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("category", playlist.category);
				out.put("language", playlist.language);
				out.put("version", playlist.version);
				out.put("artwork", playlist.artwork);
				out.put("filesPerForwardButtonPress", playlist.filesPerForwardButtonPress);
				out.put("systemDirectoriesForTracks", playlist.systemDirectoriesForTracks);
				out.put("userDirectoryForTracks", playlist.userDirectoryForTracks);
				out.put("externalStorageDirectoryName", playlist.externalStorageDirectoryName);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("source", item.source);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("tracks", tracks);
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					stream.write(out.toString().getBytes("UTF-8"));
				}
				finally
				{
					stream.close();
				}
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
