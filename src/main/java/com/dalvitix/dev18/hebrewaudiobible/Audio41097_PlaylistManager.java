/*
 * Background service that loads, expands and saves playlists one intent at a time and reports each
 * outcome only inside the app through local broadcasts. onHandleIntent dispatches on the action:
 * LOAD reads a stored playlist with a PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from four string-array resources with a PlaylistExpander, and SAVE writes the current
 * playlist. The loaded or expanded playlist is kept in a static field shared with other classes,
 * and every status change is written to shared preferences so getStatus can read it from any
 * context. CANCEL is handled in onStartCommand, on the main thread, so it can stop a job the
 * worker thread is still running.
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

public class Audio41097_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives the service instance; it is set only after a successful load or
	 * expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Its name goes into the not-loaded and error broadcasts, so it must be set before they are
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread and read on the worker thread, hence volatile; nothing resets it,
	 * so once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel the worker's
	 * current job.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	
	public Audio41097_PlaylistManager()
	{
		super ("Audio41097_PlaylistManager");
	}
	
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Every result broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy ()
	{
		// stop loading if it's still going on
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isReading() || playlistStore.isWriting()))
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// onHandleIntent only runs after the current job finishes, so cancellation must be flagged
		// here to reach a running job.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals (action))
			{
				cancelled = true;
				
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals (action))
			{
				setStatus (PlaylistStatus.LOADING);
				
				// get extras
				String fileName = intent.getStringExtra (EXTRA_FILENAME);
				// Default is one day (24 × 60 × 60 × 1000 = 86400000 ms); createLoadIntent passes
				// 0, which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName != null && !"".equals (fileName))// check filename
				{
					Playlist playlist = loadPlaylist (fileName, maxAgeMillisecs);
					
					// Checked after loading because a cancel can arrive during the read; && binds
					// tighter than ||, so each store is checked only when it is non-null.
					if (cancelled || playlistStore != null && playlistStore.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled())
					{// cancelled?
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (fileName, null);
					}
					else if (playlist != null)
					{
						AudioService.onPlaylistLoaded (playlist);
						Intent loadedIntent = new Intent();
						loadedIntent.setAction (ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast, so a receiver calling
						// getCurrentPlaylist sees it; status stays FRESH as loadPlaylist set it.
						setCurrentPlaylist (playlist);
						loadedIntent.putExtra (EXTRA_FILENAME, fileName);
						loadedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast (loadedIntent);
					}
					else
					{
						Intent loadNotIntent = new Intent();
						loadNotIntent.setAction (ACTION_PLAYLIST_NOT_LOADED);
						loadNotIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, telling receivers why
						// no playlist came back.
						loadNotIntent.putExtra (EXTRA_STATUS, this.status.name());
						loadNotIntent.putExtra (EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast (loadNotIntent);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap it
				// mid-expansion.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// All four array IDs must be supplied; 0 is not a valid resource ID and
					// getStringArray throws for it.
					int filesArrayId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra (EXTRA_FILENAME);
					boolean storeAfterExpanding = false;
					// A null fileName passes this test, so saving may still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals (fileName))
						storeAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{// cancelled?
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander (playlist.id, playlist.timestamp);
							
							if (playlistExpander != null)
							{
								files = resources.getStringArray (filesArrayId);
								titles = resources.getStringArray (titlesArrayId);
								descriptions = resources.getStringArray (descriptionsArrayId);
								trackTypes = resources.getStringArray (trackTypesArrayId);
								// The expanded playlist is built from scratch, so these settings
								// are copied over to keep them.
								playlistExpander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
								playlistExpander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
								playlistExpander.userDirectoryForTracks = playlist.userDirectoryForTracks;
								playlistExpander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
								playlistExpander.ownerClass = playlist.ownerClass;
								expandedPlaylist = playlistExpander.addTracks (files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Rechecked because a cancel can arrive while addTracks and build run.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded (expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction (ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist (expandedPlaylist);
							expandedIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast (expandedIntent);
						}
						
						// Saving happens only after a successful expansion has been broadcast;
						// savePlaylist sets SAVING, then SAVED or ERROR_SAVING.
						if (storeAfterExpanding)
							savePlaylist (expandedPlaylist, fileName);
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else// playlist NULL
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{
				setStatus (PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra (EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist (currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals (action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and the stored
	 * timestamp is within maxAgeMillisecs; otherwise null with the reason left in status. Example:
	 * with the one-day limit and a timestamp 25 hours old, age is 90000000 ms > 86400000, so
	 * status becomes STALE. A cancelled read leaves status at LOADING.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillisecs)
	{
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistStore != null)
		{
			try
			{
				// Taken before the read so reading time does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.read (this, fileName);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long playlistAge = now - playlistStore.timestamp;
					
					// A negative age (timestamp in the future) also counts as stale; a limit of 0
					// or less accepts any age.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
						setStatus (PlaylistStatus.STALE);
					else
					{
						playlist = playlistStore.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed())
					setStatus (PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a successful write returns early; a null playlist, a null or empty file name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals (fileName))
		{
			setStatus (PlaylistStatus.SAVING);
			// Replaces the field, so a cancel or onDestroy now targets this writer.
			playlistStore = new Playlist.PlaylistLoader (playlist);
			
			if (playlistStore == null)
				return;
			
			try
			{
				playlistStore.write (this, fileName);
				setStatus (PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction (ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra (EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast (savedIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (fileName, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns; the preference file name must match getStatus.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences ("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString (STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; stored values are always enum names, so
	 * valueOf can parse them.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences ("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains (Audio41097_PlaylistManager.STATUS))
			status = PlaylistStatus.valueOf (prefs.getString (Audio41097_PlaylistManager.STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus (context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 disables the staleness check, so any stored playlist that reads cleanly is
	 * accepted.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent result = new Intent (Audio41097_PlaylistManager.ACTION_LOAD, null, context,
				Audio41097_PlaylistManager.class);
		result.putExtra (Audio41097_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra (Audio41097_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed; file name and
	 * playlist id are added only when known.
	 */
	private void broadcastError (String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction (ACTION_ERROR);
		errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra (EXTRA_STATUS, this.status.name());
		
		if (fileName != null)
			errorIntent.putExtra (EXTRA_FILENAME, fileName);
		
		if (playlistId != null)
			errorIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast (errorIntent);
	}
	
	public static String getActionPrefix ()
	{
		// Matches the start of every ACTION_ constant below, but not the EXTRA_ keys.
		return "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.";
	}
	
	/**
	 * ACTION_PLAYLIST_* and ACTION_ERROR are broadcasts sent out; ACTION_LOAD, SAVE, EXPAND and
	 * CANCEL are commands sent to this service.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.action.CANCEL";
	public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Key under which setStatus stores the status name in shared preferences.
	 */
	public static final String STATUS = "STATUS";
}
