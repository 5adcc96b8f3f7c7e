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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on its worker thread, while CANCEL is
 * handled on the main thread in onStartCommand. The loaded playlist is held in a static field, so
 * it outlives this service instance.
 */
public class Audio239936_PlaylistManager extends IntentService
{
	// Broadcast on completion of loading/saving/expanding
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	/**
	 * All of these go out through LocalBroadcastManager, so receivers must register with it and
	 * not with a Context.
	 */
	static final String
			BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			// Intent action when any of the above fail (with status set to the appropriate status)
			BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";

	// Intent extras
	static final String
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_STATUS      = EXTRA_PREFIX + "STATUS",
			EXTRA_FILENAME    = EXTRA_PREFIX + "FILENAME";
	private static final String
			EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Shared preferences holding the last known status
	private static final String
			PREFS       = "com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager",
			PREF_STATUS = "STATUS";

	// Currently loaded/expanded playlist
	private static Playlist playlist = null;
	// Current status, also persisted in shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// For local broadcasts (broadcast events to activities but not other apps)
	private LocalBroadcastManager broadcaster;
	// In case onDestroy is called while loading/saving/expanding a playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// Set when a cancel request has been received
	private volatile boolean cancelled;

	/**
	 * This is static, so it is shared across the process and survives onDestroy. It is not
	 * persisted anywhere.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return playlist;
	}

	public Audio239936_PlaylistManager()
	{
		super("Audio239936_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The SAVING test leaves a save in progress alone, because savePlaylist keeps its writer in
	 * the same loader field.
	 */
	@Override
	public void onDestroy()
	{
		// If we're still loading a playlist, stop the loading loop
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// If we're still expanding a playlist, cancel it
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL has to be caught here and not in onHandleIntent. The worker thread takes intents
		// in order, so it would reach CANCEL only after the running job had ended.
		if (intent != null && Audio239936_PlaylistManager.action.CANCEL.equals(intent.getAction()))
		{
			// This class never clears cancelled, so any later LOAD or EXPAND in this instance
			// reports cancellation.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() with no ID stops the service even if intents are still queued, and that
			// leads to onDestroy.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (Audio239936_PlaylistManager.action.LOAD.equals(action))
			{
				// Save state in case we get shut down
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					// No filename specified - nothing to do
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Make sure the saved playlist is recent enough to be acceptable
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);

				// Enable canceling this action
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Cancellation wins over any result, even a playlist that was already read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						// Notify playlist loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Share new playlist and ID
						setCurrentPlaylist(newPlaylist);
						AudioService.onPlaylistLoaded(newPlaylist);

						// Share filename and playlist ID
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						// setCurrentPlaylist runs before sendBroadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else // new playlist equals null
				{
					// Notify playlist not loaded
					Intent errorIntent = new Intent();
					// EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(errorIntent);
				}
			}
			else if (Audio239936_PlaylistManager.action.EXPAND.equals(action))
			{
				// Save state in case we get shut down
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = Audio239936_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist == null)
				{
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The ID is read up front so that error broadcasts can still name the playlist
				// when no new one is built.
				String playlistId = oldPlaylist.id;
				Playlist newPlaylist = null;
				// Each resource ID defaults to 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an ID that doesn't exist, so callers must supply
				// all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE_AFTER_EXPANDING defaults to false, and an empty filename turns saving off
				// here.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Enable canceling this action
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// This is stored in the field so that onDestroy and a CANCEL request can
						// stop the expansion.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);
						if (expander != null)
						{
							// Read in the files/titles/descriptions/types arrays
							// NOTE: If any of these resource IDs are equal, this may just read the same array twice
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackTypesResId);
							
							// Copy the playlist's properties and expand it with the arrays
							expander.description = oldPlaylist.description;
							expander.title = oldPlaylist.title;
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.ownerClass = oldPlaylist.ownerClass;
							newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Enable canceling this action
				if (cancelled || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The AudioService hook receives the expanded playlist, before the static
					// reference is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						// Notify playlist expanded
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Share new playlist and ID
						Audio239936_PlaylistManager.setCurrentPlaylist(newPlaylist);

						// Share playlist ID
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// Saving goes through savePlaylist, so the final status becomes SAVED or
					// ERROR_SAVING instead of EXPANDED, and a second broadcast follows.
					if (save)
						savePlaylist(newPlaylist, filename);
				}
				else // new playlist equals null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (Audio239936_PlaylistManager.action.SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist oldPlaylist = Audio239936_PlaylistManager.getCurrentPlaylist();
				// If no playlist is loaded or the filename is missing, savePlaylist reports
				// ERROR_SAVING itself.
				savePlaylist(oldPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (Audio239936_PlaylistManager.action.CANCEL.equals(action))
			{
				// Do nothing (can't cancel while already doing nothing)
			}
		}
	}

	/**
	 * Load a playlist from disk to memory (serially)
	 * 
	 * @param filename filename to load playlist from
	 * @param maxAgeMillis after how many milliseconds old the playlist should be considered stale
	 * @return the playlist object that was loaded from disk, or <code>null</code> if none was found/loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// This is kept in the field so that onDestroy and onStartCommand can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try
		{
			// The time is taken before read(), so the time spent reading does not count toward the
			// playlist's age.
			long milliCurrent = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) // loading was cancelled or failed
			{
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// A timestamp in the future (diff < 0) also counts as stale. For example, with
			// maxAgeMillis at 86,400,000 and a playlist saved 90,000,000 ms ago, diff is
			// 90,000,000, so the status is STALE.
			long diff = milliCurrent - loader.timestamp;
			// Skip playlists older than the maximum age (if one is given)
			if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
			{
				// Do not load obsolete playlist
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				// Load playlist
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so this handler must stay ahead
			// of the general one.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Save the specified playlist to disk
	 * 
	 * @param p the playlist to save
	 * @param filename the name of the file to save the playlist into
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
		// plus an error broadcast.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			PlaylistStatus statusSaving = PlaylistStatus.SAVED;
			try
			{
				// Save playlist
				loader.write(this, filename);
				setStatus(statusSaving);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update <code>status</code> and store it in the shared preferences
	 * @param newStatus status to update <code>status</code> to
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The status is persisted so that getStatus can report it to other components. A process
		// killed mid-job leaves LOADING, EXPANDING or SAVING recorded.
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit(); 
			if (edit != null)
			{
				edit.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously on the worker thread, so the stored status is
				// current before the next step runs.
				edit.commit();
			}
		}
	}

	/**
	 * Get the latest status of this app's PlaylistManagers
	 * 
	 * @return the latest status
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = wrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS))
			s = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	/**
	 * Report true iff last known status was EXPANDING
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Report true iff last known status was LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus s = getStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Report true iff last known status was SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus s = getStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create an Intent that will tell the PlaylistManager to load the playlist in filename
	 * 
	 * @param ctx to associate with the new Intent
	 * @param filename name of file to load playlist from
	 * @return the new Intent
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent i = new Intent(Audio239936_PlaylistManager.action.LOAD, null, ctx, Audio239936_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 disables the max-age check in loadPlaylist, so any saved playlist loads
		// regardless of its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Broadcast an error message to broadcast receivers
	 * 
	 * @param filename the filename in use
	 * @param playlistId the ID of the playlist in use
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must set it before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Every action and broadcast string is built from this prefix, so changing it changes the
	 * intents that receivers match.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.";
	};

	public static final class action
	{
		static final String
				LOAD = getActionPrefix() + "action.LOAD",
				EXPAND = getActionPrefix() + "action.EXPAND",
				SAVE = getActionPrefix() + "action.SAVE",
				CANCEL = getActionPrefix() + "action.CANCEL";
	};
}
