/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age. An expand builds a new
 * playlist from the current one plus four string-array resources, and can then save it. The static
 * currentPlaylist carries the result of one request to the next, and it is replaced before each
 * success broadcast is sent. Each stage is written both to the status field and to shared
 * preferences, so the static helpers can report progress without an instance. Cancel is handled in
 * onStartCommand on the main thread, so it can reach work already running.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239193_PlaylistManager extends IntentService
{
/**
 * Current stage of the running request; setStatus mirrors it into preferences, onDestroy reads it
 * to decide whether to let a save finish, and error broadcasts carry its name.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private LocalBroadcastManager broadcaster;
/**
 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
 */
private volatile boolean cancelled;
/**
 * Replaced by every load and save; onDestroy and a cancel request stop it by setting its state to
 * CANCELLED.
 */
private volatile Playlist.PlaylistLoader playlistStore;
private volatile Playlist.PlaylistExpander playlistExpander;

// currentPlaylist is static so that it outlives a single instance of the service.
// Each task leaves its resulting playlist in the static field so subsequent tasks
// have a playlist object to work with.
private static Playlist currentPlaylist;

/**
 * Lets other code supply the playlist that a later EXPAND or SAVE request will work on.
 */
static void setPlaylist(Playlist playlist)
{
	currentPlaylist = playlist;
}

static Playlist getPlaylist()
{
	return(currentPlaylist);
}

public Audio239193_PlaylistManager()
{
	// The name is used for the worker thread that runs onHandleIntent.
	super("Audio239193_PlaylistManager");
}

@Override
public void onCreate()
{
	super.onCreate();
	// Every broadcast in this class goes through this instance, so it must exist before any intent
	// is handled.
	broadcaster = LocalBroadcastManager.getInstance(this);
}

/**
 * While status is SAVING, the loader is left alone so the file write can finish; otherwise a
 * loader that is reading or writing is marked cancelled. A pending or running expander is
 * cancelled in every case.
 */
@Override
public void onDestroy()
{
	// If playlist is in process of being saved to non-volatile memory,
	// let the thread complete, otherwise cancel it
	if (status != PlaylistStatus.SAVING)
	{
		if (playlistStore != null)
			if (playlistStore.isReading() || playlistStore.isWriting())
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	}
	if (playlistExpander != null)
		if (playlistExpander.isPending() || playlistExpander.isRunning())
			playlistExpander.cancel();

	super.onDestroy();
}

/**
 * Runs on the main thread before the intent is queued, so a cancel takes effect while an earlier
 * request is still inside onHandleIntent. The cancel intent is still passed to super, so it is
 * also queued and later reaches onHandleIntent, where it does nothing.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		if (Audio239193_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
	}
	return(super.onStartCommand(intent, flags, startId));
}

/**
 * Dispatches on the intent action; each branch sets a status first and ends with a success or
 * error broadcast.
 */
@Override
protected void onHandleIntent(Intent intent)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		if (Audio239193_PlaylistManager.ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the limit is 86,400,000 ms, which is 24 hours;
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty name fails at once with ERROR_LOADING, and no read is attempted.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist oldPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the read because a cancel can arrive while it runs; the expander field
			// may still hold an instance from an earlier EXPAND request.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result means STALE, NOT_FOUND or ERROR_LOADING, and the status extra tells
			// receivers which one.
			if (oldPlaylist == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					Audio239193_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else
			{
				if (oldPlaylist != null)
				{
					// AudioService gets the playlist first, and currentPlaylist is replaced before
					// the broadcast, so receivers calling getPlaylist see the loaded playlist.
					AudioService.onPlaylistLoaded(oldPlaylist);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						Audio239193_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = oldPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (Audio239193_PlaylistManager.ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// NOTE: currentPlaylist is the "old" or unexpanded playlist
			Playlist oldPlaylist = currentPlaylist;
			// The id is kept separately for the error broadcasts sent further down.
			final String oldPlaylistId = (oldPlaylist == null ? null : oldPlaylist.id);
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The four resource IDs default to 0, so callers must supply all of them;
			// getStringArray throws Resources.NotFoundException for an ID it cannot find.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty name; a null name passes this test, but
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveExpanded = (!"".equals(newFilename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// NOTE: newPlaylist is the "new" or expanded playlist
			Playlist newPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else
			// The following code expands the playlist, using oldPlaylist
			// as a starting point for expansion
			if (oldPlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander starts from the old playlist's id and timestamp; the fields
					// copied below carry over its remaining settings.
					playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);
					if (playlistExpander != null)
					{
						String[] oldFiles = res.getStringArray(filesResId);
						String[] oldTitles = res.getStringArray(titlesResId);
						String[] oldDescriptions = res.getStringArray(descriptionsResId);
						String[] oldTrackTypes = res.getStringArray(trackTypesResId);

						// The expanded playlist keeps the old playlist's category, version, files
						// per forward press and artwork.
						playlistExpander.category = oldPlaylist.category;
						playlistExpander.version = oldPlaylist.version;
						playlistExpander.filesPerForwardButtonPress = oldPlaylist.filesPerForwardButtonPress;
						playlistExpander.artwork = oldPlaylist.artwork;
						playlistExpander.ownerClass = oldPlaylist.ownerClass;

						// The four arrays are passed together, and build() produces the expanded
						// playlist.
						Playlist expandedPlaylist = playlistExpander.addTracks(
							oldFiles, oldTitles, oldDescriptions, oldTrackTypes).build();
						newPlaylist = expandedPlaylist;
					}
				}
			}

			// If expansion was cancelled, stop everything
			if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				// Checked after building because a cancel can arrive while addTracks runs.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			else
			if (newPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			else
			{
				// The status becomes EXPANDED before AudioService is told and before the
				// broadcast.
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is given the expanded playlist.
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						Audio239193_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing currentPlaylist here means a later SAVE request writes the
					// expanded playlist.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// The save happens after the EXPANDED broadcast, so receivers get that first and
				// then either SAVED or an error.
				if (saveExpanded)
					savePlaylist(newPlaylist, newFilename);
			}
		}
		else if (Audio239193_PlaylistManager.ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (Audio239193_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			// This block does nothing; the action is handled in onStartCommand()
		}
	}
}

/**
 * Returns null when the file is stale, missing, unreadable or the read was cancelled, setting the
 * matching status in every case except a cancel, which leaves LOADING in place.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
{
	Playlist playlist = null;
	playlistStore = new Playlist.PlaylistLoader();
	if (playlistStore != null)
	{
		try
		{
			// The time is taken before the read, so time spent reading does not count toward the
			// file's age.
			final long now = System.currentTimeMillis();

			playlistStore.read(this, filename);

			// Only use the loaded data if loading was neither cancelled nor failed
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
			{
				final long age = now - playlistStore.timestamp;
				// With a limit of 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
				// which is over the limit, so the result is STALE. A negative age, meaning a
				// timestamp in the future, is also STALE. A limit of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return(null);
				}
				playlist = playlistStore.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else if (playlistStore.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return(playlist);
}

/**
 * On success, broadcasts SAVED with the filename; a null playlist, a null or empty filename, or an
 * IOException all fall through to ERROR_SAVING.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	if (playlist != null && filename != null && !"".equals(filename))
	{
		setStatus(PlaylistStatus.SAVING);
		// The loader wrapping this playlist replaces playlistStore, so a cancel request can reach
		// the write that is in progress.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		try
		{
			playlistStore.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
				Audio239193_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	// If writing to file fails or the playlist is null, broadcast error message
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}

/**
 * commit() writes synchronously, so a getStatus call from another component made right after this
 * returns sees the new value.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;
	SharedPreferences prefs = getSharedPreferences(
		Audio239193_PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString(Audio239193_PlaylistManager.PREFERENCES_STATUS, status.name());
			editor.commit();
		}
	}
}

/**
 * Reads from preferences rather than the field, so it works without a running instance and returns
 * UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if the stored text
 * is not a constant name.
 */
static PlaylistStatus getStatus(ContextWrapper context)
{
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(
		Audio239193_PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains(Audio239193_PlaylistManager.PREFERENCES_STATUS))
	{
		status = PlaylistStatus.valueOf(prefs.getString(
			Audio239193_PlaylistManager.PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return(status);
}

static boolean isExpanding(ContextWrapper context)
{
	return(getStatus(context) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper context)
{
	PlaylistStatus status = getStatus(context);
	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context)
{
	PlaylistStatus status = getStatus(context);
	return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

/**
 * The maximum age is set to 0, so a load started from this intent accepts the file however old it
 * is.
 */
static Intent createLoadIntent(Context context, String filename)
{
	Intent intent = new Intent(
		Audio239193_PlaylistManager.ACTION_LOAD, null, context, Audio239193_PlaylistManager.class);
	intent.putExtra(Audio239193_PlaylistManager.EXTRA_FILENAME, filename);
	intent.putExtra(Audio239193_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	return(intent);
}

/**
 * The status name is always included so receivers can tell failures and cancels apart; the
 * filename and id are added only when they are non-null.
 */
private void broadcastError(String filename, String playlistId)
{
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(Audio239193_PlaylistManager.BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcaster.sendBroadcast(broadcastIntent);
}

public static String getActionPrefix()
{
	return(Audio239193_PlaylistManager.ACTION_PREFIX);
}

/**
 * Every action and broadcast string starts with this prefix, and getActionPrefix exposes it.
 */
private final static String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239193.PlaylistManager.";
public final static String ACTION_LOAD			= Audio239193_PlaylistManager.ACTION_PREFIX + "action.LOAD";
public final static String ACTION_EXPAND		= Audio239193_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
public final static String ACTION_SAVE			= Audio239193_PlaylistManager.ACTION_PREFIX + "action.SAVE";
public final static String ACTION_CANCEL		= Audio239193_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

public final static String BROADCAST_PLAYLIST_LOADED = Audio239193_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
public final static String BROADCAST_PLAYLIST_NOT_LOADED = Audio239193_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
public final static String BROADCAST_PLAYLIST_EXPANDED = Audio239193_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
public final static String BROADCAST_PLAYLIST_SAVED = Audio239193_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
public final static String BROADCAST_ERROR		= Audio239193_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

public final static String EXTRA_FILENAME		= "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
public final static String EXTRA_FILES_RES_ID	= "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
public final static String EXTRA_TITLES_RES_ID	= "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
public final static String EXTRA_PLAYLIST_ID	= "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
public final static String EXTRA_STATUS			= "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

/**
 * The preference file and key that setStatus writes and getStatus reads.
 */
public final static String PREFERENCES_FILENAME	= "com.dalvitix.dev18.hebrewaudiobible.Audio239193." + "PlaylistManager";
public final static String PREFERENCES_STATUS	= "STATUS";
}
