/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome to local receivers by broadcast. The static currentPlaylist links the steps. A
 * successful load or expansion replaces it, expansion builds from it, and saving writes it out, so
 * expand and save need a playlist to be loaded or set first. Every step records its PlaylistStatus
 * in a volatile field and in shared preferences, where the static helpers read it from other
 * components. Cancel requests arrive through onStartCommand on the main thread; they set flags
 * that onHandleIntent checks after each long step, and they stop the service.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/* Service to load, expand, and save Playlists */
public class Audio239177_PlaylistManager extends IntentService
{

/**
 * The name passed to super labels the worker thread that IntentService uses to run onHandleIntent.
 */
public Audio239177_PlaylistManager()
{
	super("Audio239177_PlaylistManager");
}

// Deliver onLoad and onSave callbacks to a separate (main UI) thread via a broadcast
private LocalBroadcastManager broadcastManager;
/**
 * Holds the last value passed to setStatus, so broadcasts can attach it and onDestroy can tell
 * that a save is running.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Set by ACTION_CANCEL on the main thread and read on the worker thread, hence volatile. Nothing
 * resets it, so it lasts for the life of this service instance.
 */
private volatile boolean cancelled;

// This is the current playlist. Used for expansion and saving
private static Playlist currentPlaylist;
/**
 * Lets other components seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
 */
static void setCurrentPlaylist(Playlist playlist)
{
	Audio239177_PlaylistManager.currentPlaylist = playlist;
}
static Playlist getCurrentPlaylist()
{
	return currentPlaylist;
}

/**
 * Holds the loader for the latest read or write. Each load and save replaces it, and it is kept in
 * a field so the cancel paths can mark its state CANCELLED.
 */
private volatile Playlist.PlaylistLoader playlistStore;
private volatile Playlist.PlaylistExpander playlistExpander;

/**
 * True from the service's creation until its destruction, while it has intents to handle.
 */
private static volatile boolean active;

@Override public void onCreate()
{
	super.onCreate();
	active = true;
	
	// Instantiate broadcast manager
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

/**
 * True while the manager runs; its list then reaches the activity by broadcast.
 */
static boolean isActive(Context context)
{
	// The context argument is unused; the answer comes from the static flag alone.
	return active;
}

@Override public void onDestroy()
{
	// Don't cancel saving
	if (status != PlaylistStatus.SAVING)
	{
		// Cancel loading
		if (playlistStore != null)
		{
			// Only a loader that is still reading or writing is marked cancelled; a finished one
			// keeps its state.
			if (playlistStore.isReading() || playlistStore.isWriting())
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
	}
	
	// Cancel expanding
	if (playlistExpander != null)
	{
		if (playlistExpander.isPending() || playlistExpander.isRunning())
			playlistExpander.cancel();
	}
	
	active = false;
	super.onDestroy();
}

/**
 * Runs on the main thread before the intent is queued, so a cancel takes effect while
 * onHandleIntent is still busy with an earlier request.
 */
@Override public int onStartCommand(Intent intent, int flags, int startId)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		
		// Cancel
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if (playlistStore != null)
			{
				// Cancel loading
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			// Cancel expanding
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// Turn off the service
			stopSelf();
		}
	}
	
	// The cancel intent is still passed on and queued. onHandleIntent matches none of its actions
	// and ignores it.
	return super.onStartCommand(intent, flags, startId);
}

@Override protected void onHandleIntent(Intent intent)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 hours. A value of 0 or less turns off the age check
			// in loadPlaylist.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist result = null;
			
			// A null or empty filename skips loading and is reported as ERROR_LOADING.
			if (filename != null && !"".equals(filename))
			{
				result = loadPlaylist(filename, maxAge);
				
				// Checked after loadPlaylist returns because a cancel can arrive while it runs. A
				// cancel wins even over a successful result, which is then discarded.
				if (
						cancelled
					||	(playlistStore != null && playlistStore.isCancelled())
					||	(playlistExpander != null && playlistExpander.isCancelled())
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (result != null)
				{
					if (result != null)
					{
						// AudioService hears of the load before currentPlaylist changes and before
						// any receiver is told.
						AudioService.onPlaylistLoaded(result);
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the result as the current playlist
						currentPlaylist = result;
						
						// Broadcast the loaded Playlist
						broadcast.putExtra(EXTRA_FILENAME, filename);
						// The broadcast carries only the id; the Playlist object itself stays in
						// currentPlaylist, readable through getCurrentPlaylist.
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					
					return;
				}
				
				// Broadcast that the playlist wasn't loaded
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// loadPlaylist leaves STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
				// why nothing loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			
			// Expand the current playlist
			Playlist currentPlay = currentPlaylist;
			if (currentPlay == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlay.id;
			
			// Resource ids of string arrays, read below and handed to addTracks.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving afterwards needs the extra set to true, and an empty filename turns it off. A
			// null filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding =   
					!"".equals(filename)
				&&	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlay.id);
				return;
			}
			else if (currentPlay != null)
			{
				final Resources res = getResources();
				if (res != null)
				{
					// Stored in the field so that a cancel from onStartCommand or onDestroy can
					// reach it while addTracks and build run. It starts from the current
					// playlist's id and timestamp, and the lines below copy the playlist's other
					// descriptive fields.
					playlistExpander = new Playlist.PlaylistExpander(
							currentPlay.id, 
							currentPlay.timestamp);
					
					if (playlistExpander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.description = currentPlay.description;
						playlistExpander.artwork = currentPlay.artwork;
						playlistExpander.author = currentPlay.author;
						playlistExpander.category = currentPlay.category;
						playlistExpander.ownerClass = currentPlay.ownerClass;
						result = playlistExpander.
							addTracks(files, titles, descriptions, trackTypes).
							build();
					}
				}
			}
			
			// Checked again because a cancel may arrive during addTracks or build. Any result is
			// then dropped, and currentPlaylist is left unchanged.
			if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (result != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// Called before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(result);
				
				if (result != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set the result as the current playlist
					currentPlaylist = result;
					
					// Broadcast the expanded Playlist
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// Save
				if (saveAfterExpanding)
					savePlaylist(result, filename);
				
				return;
			}
			else
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
			// Reached only when result is null, which includes the case where getResources
			// returned null.
			if (result == null)
				broadcastError(null, playlistId);
		}
		
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds. If nothing was loaded, expanded or set,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}
}

// Returns the loaded playlist, or null if it wasn't loaded
private Playlist loadPlaylist(String filename, long maxAge)
{
	Playlist result = null;
	
	playlistStore = new Playlist.PlaylistLoader();
	if (playlistStore == null)
		return result;
	
	try
	{
		// The time is taken before the read, so age is measured from the start of loading.
		long currentTime = System.currentTimeMillis();
		playlistStore.read(this, filename);
		
	    // Stop if loading was cancelled or failed
	    if (playlistStore.isCancelled() || playlistStore.hasFailed())
	    {
	    	// A cancelled read returns null without changing the status, which stays LOADING.
	    	// onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING.
	    	if (!playlistStore.isCancelled())
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	return result;
	    }
	    	
		// If loading was successful but it wasn't recent enough
		long age = currentTime - playlistStore.timestamp;
		if (maxAge > 0 && (age < 0 || age > maxAge))
		{
			setStatus(PlaylistStatus.STALE);
			return result;
		}
		
		// Create the playlist
		result = playlistStore.createPlaylist(this);
		setStatus(PlaylistStatus.FRESH);
	}
	// If the file doesn't exist yet, that's okay
	catch (FileNotFoundException e)
	{
		setStatus(PlaylistStatus.NOT_FOUND);
	}
	catch (IOException e)
	{
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	}
	
	return result;
}

/**
 * On success it broadcasts ACTION_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
 * IOException leaves ERROR_SAVING and sends ACTION_ERROR with the filename.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	if (playlist == null || filename == null || "".equals(filename))
		setStatus(PlaylistStatus.ERROR_SAVING);
	else
	{
		// Set again here because the expand path arrives with status EXPANDED. The status must
		// read SAVING, or onDestroy would cancel the write.
		setStatus(PlaylistStatus.SAVING);
		// Save the Playlist to a file
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null)
		{
			try
			{
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saving has been completed
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Broadcast the filename saved to
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
	}
	
	broadcastError(filename, null);
}

/**
 * commit writes synchronously, so the getStatus helpers in other components see the new value once
 * this returns.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;
	
	final SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE, MODE_PRIVATE);
	if (pref == null)
		return;
	
	SharedPreferences.Editor ed = pref.edit();
	if (ed == null)
		return;
	
	ed.putString("STATUS", status.name());
	ed.commit();
}

/**
 * Returns UNKNOWN until a status has been stored. The stored name must match a PlaylistStatus
 * constant, because valueOf throws otherwise.
 */
static PlaylistStatus getStatus(ContextWrapper ctx)
{
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	final SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCE_FILE, MODE_PRIVATE);
	
	if (pref != null && pref.contains("STATUS"))
		result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	
	return result;
}

static boolean isExpanding(ContextWrapper ctx)
{
	return getStatus(ctx) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper ctx)
{
	final PlaylistStatus status = getStatus(ctx);
	return 
		status == PlaylistStatus.LOADING
	||	status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper ctx)
{
	final PlaylistStatus status = getStatus(ctx);
	return 
		status == PlaylistStatus.SAVING
	||	status == PlaylistStatus.EXPANDING;
}

/**
 * A maxAge of 0 turns off the staleness check, so a stored playlist loads whatever its age.
 */
static Intent createLoadIntent(Context context, String playlist)
{
	Intent intent = new Intent(
		ACTION_LOAD,
		null,
		context,
		Audio239177_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, playlist);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
	return intent;
}

/**
 * The status name tells receivers which step failed or was cancelled. The filename and the
 * playlist id are added only when they are non-null.
 */
private void broadcastError(String filename, String playlistId)
{
	// Broadcast error
	Intent broadcast = new Intent();
	broadcast.setAction(ACTION_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
		broadcast.putExtra(EXTRA_FILENAME, filename);
	
	if (playlistId != null)
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	
	broadcastManager.sendBroadcast(broadcast);
}

// Broadcast actions
static public String getActionPrefix()
{
	return "com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.";
}
/**
 * Built in static initialisers through getActionPrefix, so every action shares one prefix. The
 * extras below use a separate fixed prefix.
 */
static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

static public final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
static public final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
static public final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
static public final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

static public final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

// Action parameters
static public final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
static public final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
static public final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
static public final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
static public final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

// Broadcast parameters
static public final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
static public final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

/**
 * The preferences file that setStatus writes and getStatus reads.
 */
static final public String SHARED_PREFERENCE_FILE = "com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager";
}
