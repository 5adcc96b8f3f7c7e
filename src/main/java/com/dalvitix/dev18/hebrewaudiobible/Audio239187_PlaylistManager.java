package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one intent
 * at a time. Each outcome is reported by a local broadcast, and the status is kept in shared
 * preferences so other components can query it.
 */
public class Audio239187_PlaylistManager extends IntentService
{
	/**
	 * Prefix shared by all action and broadcast names, e.g. ACTION_LOAD is
	 * "com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix()
	{
		String namespace = "com.dalvitix.dev18.hebrewaudiobible";
		String project   = "Audio239187";
		String service   = "PlaylistManager";
		return namespace + "." + project + "." + service + ".";
	}

	public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions. Senders and receivers must use these
	 * constants rather than rebuild the strings.
	 */
	public static final String EXTRA_FILENAME                    = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID                = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID               = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID          = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID                 = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                      = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS           = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ERROR            = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED   = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String SHARED_PREFS_FILE         = "com.dalvitix.dev18.hebrewaudiobible.Audio239187.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS   = "STATUS";
	/**
	 * 24 * 3,600,000 = 86,400,000 ms. Used when a LOAD intent carries no max-age extra.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000L; // 24 hours


	/** Current playlist (last one loaded or expanded) */
	private static Playlist currentPlaylist;

	/** Playlist loader used to load and save playlist files */
	private volatile Playlist.PlaylistLoader  loader;

	/** Playlist expander that merges the current playlist with the
	 * resource arrays to produce the expanded playlist */
	private volatile Playlist.PlaylistExpander  expander;

	/** Broadcast manager used to notify others when we're done with this work */
	private LocalBroadcastManager  broadcastManager;

	/**
	 * Always change this through setStatus so getStatus in other components sees the same value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Whether the work we're doing should be cancelled */
	private volatile boolean  cancelled;



	// Creates an intent that loads the playlist regardless of its age
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio239187_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,          filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
		// read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}



	public Audio239187_PlaylistManager()
	{
		super("Audio239187_PlaylistManager");
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context)
	{
		return active;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		active = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left to finish so the file write is not cut off. A pending
		// or running expander is always cancelled.
		if (status!=PlaylistStatus.SAVING)
		{
			// Ask loader to stop
			if (loader!=null && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander!=null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		active = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent!=null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while onHandleIntent is still busy with an earlier intent. The flag
			// stays set for the rest of this instance, so later LOAD and EXPAND intents it handles
			// report cancellation.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader!=null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set status to LOADING
				setStatus(PlaylistStatus.LOADING);

				// Retrieve filename extra
				final String  filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the 24-hour default. 0 or less means load regardless of
				// age.
				final long    maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// If no filename specified, error
				if (filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Handle load action
				Playlist playlist = loadPlaylist(filename, maxAge);

				// If cancelled, report it
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist!=null)
				{
					if (playlist!=null)
					{
						AudioService.onPlaylistLoaded(playlist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful load that was not
						// cancelled.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}

				// Playlist not loaded (e.g. not found in filesystem or error loading)
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				return;
			}
			if (ACTION_EXPAND.equals(action))
			{
				// Set status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				// Retrieve playlist data
				Playlist playlist = currentPlaylist;
				// Expanding needs a playlist from an earlier load or from setPlaylist.
				if (playlist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				// Retrieve expander resource IDs
				final int     filesResId               = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int     titlesResId              = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int     descriptionsResId        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int     trackTypesResId          = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String  filename                 = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding       = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Handle expand action
				Playlist  expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist!=null)
				{
					Resources res = getResources();
					if (res!=null)
					{
						// Construct a new playlist expander
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
						if (expander!=null)
						{
							// Load expander resources
							final String[] files        = res.getStringArray(filesResId);
							final String[] titles       = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes   = res.getStringArray(trackTypesResId);

							// Build the expanded playlist
							expander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
							expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
							expander.userDirectoryForTracks = playlist.userDirectoryForTracks;
							expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
							expander.ownerClass = playlist.ownerClass;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
							  .build();
						}
					}
				}

				// If expanding cancelled, broadcast cancelled message
				if (cancelled || (expander!=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// If expanding succeeded
				if (expandedPlaylist!=null)
				{
					// Set status to EXPANDED
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}
				else
				{
					// Error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Save the playlist
				if (expandedPlaylist!=null)
				{
					// Broadcast notification of playlist expanded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers that call getPlaylist already
					// get the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);

					if (saveAfterExpanding)
					{
						// Runs in the same intent, so the status moves on from EXPANDED to SAVED
						// or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				return;
			}
			if (ACTION_SAVE.equals(action))
			{
				// Set status to SAVING
				setStatus(PlaylistStatus.SAVING);

				// Retrieve filename extra
				final String  filename = intent.getStringExtra(EXTRA_FILENAME);

				// Handle save action
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		} // If intent
	} // onHandleIntent

	/**
	 * Load a playlist if the copy is not older than a certain age.
	 *
	 * @param filename     filename of the playlist
	 * @param maxAge       maximum age in milliseconds after which the copy is considered stale
	 * @return   Playlist if loaded or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader==null) return null;
		// Load the playlist file and check its age
		try
		{
			long now = System.currentTimeMillis();
			Playlist  playlist = null;
			loader.read(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long  then = loader.timestamp;
				// With maxAge above 0, the copy is fresh only if 0 <= now - then <= maxAge, so a
				// timestamp in the future counts as stale. Example: maxAge 86,400,000 and a file
				// saved 25 hours ago gives 90,000,000, so STALE and null.
				if (maxAge<=0L || ((now-then)<=maxAge && (now-then)>=0L))
				{
					// Fresh copy
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					// Stale copy
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		catch (final FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (final IOException ioe)
		{
			ioe.printStackTrace();
		}
		// Reached only after an IOException.
		setStatus(PlaylistStatus.ERROR_LOADING);
		return null;
	}


	/**
	 * Save a playlist to a file, broadcasting an error if that fails
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING.
		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			// Create a PlaylistLoader for saving
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. Because status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) return;

			// Serialize the in-memory playlist to a file
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus right after sees the new value. Blocking is
	 * acceptable because this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs!=null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null)
			{
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs!=null)
		{
			if (prefs.contains(SHARED_PREFS_KEY_STATUS))
			{
				final String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Sends the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)    broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy loading as well.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy saving because an expand can end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

} // PlaylistManager
