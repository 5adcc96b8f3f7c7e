/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, or saves a playlist, one request per intent whose action is LOAD, EXPAND
 * or SAVE. onHandleIntent runs these one at a time on the worker thread, while onStartCommand acts
 * on CANCEL at once by flagging the running loader or expander. Each step records its status in a
 * volatile field and in SharedPreferences, so other components can read it through the static
 * getStatus helpers. Results go out as local broadcasts and AudioService callbacks, and the static
 * currentPlaylist is both the input to EXPAND and SAVE and the result of each successful load or
 * expand.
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

public class Audio239890_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read and flag these objects while the worker
	 * thread in onHandleIntent replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Holds the last value given to setStatus, and is sent as the STATUS extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so it outlives this service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded also assign it, and EXPAND and SAVE read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Set by CANCEL and not reset anywhere in this class, so any later LOAD or EXPAND handled by
	 * the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio239890_PlaylistManager()
	{
		super("Audio239890_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so that it exists before any onHandleIntent call, since every broadcast
		// method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * When status is SAVING the loader's state is left as it is, so a write in progress is not
	 * flagged as cancelled.
	 */
	@Override
	public void onDestroy()
	{		
		// If in the midst of loading or expanding, set to cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		// If in the midst of expanding, cancel
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}
	

	/**
	 * CANCEL is handled here because onHandleIntent is busy with the current request; the flags
	 * set here are checked by the worker after its load or build returns.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
	        final String action = intent.getAction();
	        if (Actions.CANCEL.equals(action))
	        {
	        	// Set cancelled
	        	cancelled = true;
	
	        	if (loader != null)
				{
	        		// Cancel loader
	        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
	        	{
					// Cancel expander
					expander.cancel();
	        	}
	
				// Kill service
				stopSelf();
	        }
        }

		// The intent is still queued for CANCEL as well, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
	        String action = intent.getAction();
			if (Actions.LOAD.equals(action))
	        {
				setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(Extras.FILENAME);
	        	// With no extra the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
	        	// passes 0, which turns the age check in loadPlaylist off.
	        	long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);    // default: one day
	        	// A null or empty filename gives ERROR_LOADING, and the error broadcast then
	        	// carries no FILENAME extra when the filename is null.
	        	if (filename != null && !"".equals(filename))
	        	{
		        	// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, and a
		        	// null result is broadcast below with that status.
		        	Playlist playlist = loadPlaylist(filename, maxAge);
		        	
		        	// If cancelled
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			        {
						// Set status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
			        	// Broadcast to notify error
			        	broadcastError(filename, null);
			        }
			        else if (playlist != null)
			        {
						// Let AudioService know
						AudioService.onPlaylistLoaded(playlist);

			        	// Broadcast to notify loaded
			        	broadcastPlaylistLoaded(playlist, filename);
			        }
			        else
			        {
			        	// Broadcast to notify error
			        	broadcastPlaylistNotLoaded(filename);
			        }
	        	}
	        	else
	        	{
	        		// Set status
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		
	        		// Broadcast to notify error
	        		broadcastError(filename, null);
	        	}
	        }
			else if (Actions.EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Extract info from message
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				// Without a current playlist there is nothing to expand from, so the error
				// broadcast has neither a filename nor an id.
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
				
					int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extras.FILENAME);
					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
	
					// If cancelled
					if (cancelled)
					{
						// Set status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast to notify error
			        	broadcastError(null, sourcePlaylist.id);
			        	// Returns early so neither an expander nor a status check below runs.
			        	return;
					}
					else
					{
						// Expand
						if (sourcePlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								
								// Create expander
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.timestamp);
								if (expander != null)
								{
									// Get arrays
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									
									// Use this to expand
									expander.filesPerForwardButtonPress = sourcePlaylist.filesPerForwardButtonPress;
									expander.author = sourcePlaylist.author;
									expander.userDirectoryForTracks = sourcePlaylist.userDirectoryForTracks;
									expander.language = sourcePlaylist.language;
									expander.ownerClass = sourcePlaylist.ownerClass;
				
									// Build
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
	
					}
					
					// Checked after the build, because expander.cancel() from onStartCommand can
					// arrive while the tracks are being added.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						// Set status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast to notify error
			        	broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// Set status
						setStatus(PlaylistStatus.EXPANDED);
			
						// Let AudioService know
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast to notify expanded
						broadcastPlaylistExpanded(playlist);
						
						// Save it
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					}
					else
					{
						// Set status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast to notify error
			        	broadcastError(null, playlistId);
					}
				}
				else
				{
					// Set status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast to notify error
		        	broadcastError(null, null);
				}
			}
			else if (Actions.SAVE.equals(action))
			{
				// Set status
				setStatus(PlaylistStatus.SAVING);
				
				// Extract info from message
				Playlist playlist = currentPlaylist;
				// A null currentPlaylist or filename leads savePlaylist to set ERROR_SAVING and
				// broadcast an error.
				String filename = intent.getStringExtra(Extras.FILENAME);
				
				// Save it
				savePlaylist(playlist, filename);
			}
			else if (Actions.CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
        }
	}
	
	
	
	
	/**
	 * The new loader is stored in the field so that CANCEL and onDestroy can flag it while read
	 * runs; a cancelled or failed read is reported through its state rather than by throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before read, so age is measured from when loading began.
				long timeStarted = System.currentTimeMillis();
				loader.read(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed())
		        {
			        // If the file's timestamp is two days old, age is 172,800,000 ms, over the
			        // default 86,400,000, so status becomes STALE and null is returned; a negative
			        // age, from a timestamp later than the start, is treated as stale too.
			        long ageInMilliseconds = timeStarted - loader.timestamp;

		        	// If too old, don't use it
		        	if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds))
		        	{
		        		// Set status
		        		setStatus(PlaylistStatus.STALE);
		        	}
		        	else
		        	{
		        		// Build
		        		playlist = loader.createPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
		        }
		        else if (!loader.isCancelled())
		        {
		        	// Set status
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			}
			catch (FileNotFoundException e)
			{
				// Set status
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// give NOT_FOUND instead of ERROR_LOADING.
				e.printStackTrace();
				
				// Set status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Only a successful write returns early; null or empty arguments and an IOException both fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save it
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set status
			setStatus(PlaylistStatus.SAVING);
			
			// Save
			loader = new Playlist.PlaylistLoader(playlist);	
			if (loader == null) return;
			try
			{
				loader.write(this, filename);

				// Set status
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast to notify saved
	        	broadcastPlaylistSaved(filename);
	        	return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Set status
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast to notify error
    	broadcastError(filename, null);
	}


	/**
	 * The preferences file is named after the action prefix without its trailing dot, and
	 * getStatus must use the same name; commit writes synchronously, so the status is stored
	 * before this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("STATUS", playlistStatus.name());
				e.commit();
			}
		}
	}

	// Reads the last saved status
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		// Stays UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * These helpers read the last stored status, not whether the service is running, so a process
	 * killed mid-load leaves LOADING stored.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	// Helper for creating intent for LOAD
	static Intent createLoadIntent(Context context, String filename)
	{
    	// Create intent to load playlist
    	Intent i = new Intent(Actions.LOAD, null, context, Audio239890_PlaylistManager.class);
	    // The explicit component class makes this intent start this service, and the 0 max age set
	    // below lets a file of any age load.
	    i.putExtra(Extras.FILENAME, filename);
	    
	    // No age limit
	    i.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
	    
	    return i;
	}
	
	
	
	
	// Broadcast messages
	
	private void broadcastError(String filename, String id)
	{
		// The status name lets receivers tell a cancellation from an error; filename and id are
		// added only when non-null.
		Intent i = new Intent();
        i.setAction(Broadcasts.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extras.STATUS, status.name());
        if (filename != null) i.putExtra(Extras.FILENAME, filename);
        if (id != null) i.putExtra(Extras.PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Besides broadcasting, this makes the loaded playlist the current one for later EXPAND and
	 * SAVE requests; nothing is sent for null.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
	        i.setAction(Broadcasts.PLAYLIST_LOADED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Save playlist for later reference
	        currentPlaylist = playlist;
	        i.putExtra(Extras.FILENAME, filename);
	        i.putExtra(Extras.PLAYLIST_ID, playlist.id);
	        
	        broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
    	Intent i = new Intent();
    	i.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
    	// tell why nothing loaded.
    	i.putExtra(Extras.STATUS, status.name());
    	i.putExtra(Extras.FILENAME, filename);
    	broadcastManager.sendBroadcast(i);
	}

	/**
	 * Like broadcastPlaylistLoaded, this replaces currentPlaylist, here with the expanded
	 * playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
	        i.setAction(Broadcasts.PLAYLIST_EXPANDED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Save playlist for later reference
	        currentPlaylist = playlist;
	        i.putExtra(Extras.PLAYLIST_ID, playlist.id);
	        
	        broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
        i.setAction(Broadcasts.PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(i);
	}




	/**
	 * Used both for the action and broadcast names and, without its trailing dot, as the status
	 * preferences file name.
	 */
	public static String getActionPrefix()	{ return "com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager."; }
	
	// Constants
	private interface StringConstants
	{
		// Actions
		public final static String ACTION_PREFIX = getActionPrefix();
		/**
		 * Action and broadcast names use ACTION_PREFIX, while extras below use a separate prefix;
		 * senders and receivers must use these constants.
		 */
		public static final String
	    	LOAD = ACTION_PREFIX + "action.LOAD",
	    	EXPAND = ACTION_PREFIX + "action.EXPAND",
	    	SAVE = ACTION_PREFIX + "action.SAVE",
	    	CANCEL = ACTION_PREFIX + "action.CANCEL",
	    
	    	PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
	    	PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	    	PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			ERROR = ACTION_PREFIX + "broadcast.ERROR";
	    
	    // Extras
		public final static String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";
	    public static final String
	    	STATUS = EXTRA_PREFIX + "extra.STATUS",
	    	FILENAME = EXTRA_PREFIX + "extra.FILENAME",
	    	PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
	    	MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",	
	    	FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
	    	TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
	    	DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	    	TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}
	/**
	 * All three classes inherit the same constants; the class names only show how each constant is
	 * meant to be used.
	 */
	private static class Actions implements StringConstants {};
	private static class Broadcasts implements StringConstants {};
	private static class Extras implements StringConstants {};
}
