/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so other components can poll it through getStatus and
 * the is* helpers. A load reads a file through Playlist.PlaylistLoader, checks its age, and hands
 * the result to AudioService and the static current playlist. An expand builds a new playlist from
 * that current playlist plus four string-array resources through Playlist.PlaylistExpander, and
 * can then save it. EXPAND and SAVE therefore need a prior successful LOAD or setPlaylist; CANCEL
 * is handled in onStartCommand so it can reach work already running.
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
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving of
 * Playlists in a service on a separate handler thread.
 */
public class Audio239895_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share ACTION_BASE, but extras use the separate EXTRA_BASE prefix, so
     * senders and receivers must use these constants rather than build the strings.
     */
    private static final String ACTION_BASE 							= "com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager.";
    private static final String BROADCAST_BASE 							= ACTION_BASE + "broadcast.";
    public static final String ACTION_LOAD 								= ACTION_BASE + "action.LOAD";
    public static final String ACTION_SAVE 								= ACTION_BASE + "action.SAVE";
    public static final String ACTION_EXPAND 							= ACTION_BASE + "action.EXPAND";
    public static final String ACTION_CANCEL 							= ACTION_BASE + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED 				= BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 			= BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED 				= BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED 				= BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR 							= BROADCAST_BASE + "ERROR";
    private static final String EXTRA_BASE 								= "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME 							= EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID 						= EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS 					= EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING 				= EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID 						= EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID 						= EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID 				= EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID 				= EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS 							= EXTRA_BASE + "STATUS";
	
    public static final String PREFS_NAME 								= "com.dalvitix.dev18.hebrewaudiobible.Audio239895.PlaylistManager";
    public static final String PREF_STATUS 								= "STATUS";
    
	/**
	 * Static, so it outlives each service instance and carries the playlist from one intent to the
	 * next; other classes read it through getPlaylist.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

	/**
	 * Only replaces the reference; no broadcast or status change follows.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		return active;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
    public Audio239895_PlaylistManager() {
        super("Audio239895_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        active = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A read or write still in progress is marked cancelled, except while saving, so that a
		// save can finish writing; a pending or running expansion is cancelled too.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) 
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning())) 
    		expander.cancel();
    	active = false;
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
    	// flag the current loader and expander while onHandleIntent is still busy with them. The
    	// flag is never cleared, so a LOAD or EXPAND handled later by this instance ends as
    	// cancelled.
    	if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) 
	        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	if (expander != null) expander.cancel();
	        	stopSelf();
	        }
    	}
    	// The intent, CANCEL included, is still queued for onHandleIntent, which does nothing with
    	// CANCEL.
    	return super.onStartCommand(intent, flags, startId); 
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			final int NULL_RES_ID = 0;

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the
                // intent has no age extra.
                final long DEFAULT_MAX_AGE_DAY_MILLISECS = 24 * 60 * 60 * 1000, 
	                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	                		DEFAULT_MAX_AGE_DAY_MILLISECS); 
    			Playlist playlist = null;

	            // The file name may be null here, so the error broadcast carries only the
	            // ERROR_LOADING status.
	            if (fileName == null || "".equals(fileName)) {     
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fileName, null);
	            	return;
	            }
    			
				playlist = loadPlaylist(fileName, maxAgeMillisecs);
	                
	            // Checked after the blocking read, so a cancel that arrives during the read
	            // discards any playlist that was loaded.
	            if (cancelled || (loader != null && loader.isCancelled()) || 
	            		(this.expander != null && this.expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
                
                // The status extra tells receivers why nothing loaded: NOT_FOUND, STALE or
                // ERROR_LOADING.
                if (playlist == null) {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                	.addCategory(Intent.CATEGORY_DEFAULT)
                	.putExtra(EXTRA_STATUS, status.name())
                	.putExtra(EXTRA_FILENAME, fileName); 	
    	        	broadcaster.sendBroadcast(broadcastIntent);
            		return;
                }	
    			if (playlist != null) {
    				// AudioService is told first; then the static playlist is replaced and the id
    				// broadcast, so receivers that call getPlaylist see the new list.
    				AudioService.onPlaylistLoaded(playlist);
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED)
    				.addCategory(Intent.CATEGORY_DEFAULT);
    				setPlaylist(playlist);
		            broadcastIntent.putExtra(EXTRA_FILENAME, fileName)
		            .putExtra(EXTRA_PLAYLIST_ID, playlist.id); 	
    	        	broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The playlist to expand is the one left by an earlier load, expand or setPlaylist
            	// call.
            	Playlist playlist = getPlaylist();
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
	            final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, NULL_RES_ID),
				    resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, NULL_RES_ID),
				    resDesc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NULL_RES_ID),
				    resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NULL_RES_ID);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a file name other than empty; a null name passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saving = !"".equals(fileName) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
    			
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                	return;
            	} else if (playlist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
	            		// The expander takes the source playlist's id and timestamp, and the
	            		// assignments below copy its playback and storage settings before any
	            		// tracks are added.
	            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
	            		if (expander != null) {
		            		// Each array comes from a resource id passed as an extra and goes to
		            		// addTracks in this order: files, titles, descriptions, track types.
		            		final String[] 
								FILES = resources.getStringArray(resFiles),
								TITLES = resources.getStringArray(resTitles),
								DESCRIPTIONS = resources.getStringArray(resDesc),
								TRACK_TYPES = resources.getStringArray(resTypes);
			                expander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress; 
			                expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks; 
			                expander.userDirectoryForTracks = playlist.userDirectoryForTracks; 
			                expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
			                expander.ownerClass = playlist.ownerClass;
			                expandedPlaylist = expander.addTracks(FILES, TITLES, DESCRIPTIONS, 
			                		TRACK_TYPES).build();
		                }
            		}
                }
	                
                // Checked again because a CANCEL can arrive while addTracks or build runs; the id
                // saved before expanding is reported.
                if (cancelled || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
            		return;
            	}
            	
            	// Status becomes EXPANDED and the broadcast goes out before any save, so receivers
            	// may then see SAVING followed by SAVED or ERROR_SAVING.
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED)
                    	.addCategory(Intent.CATEGORY_DEFAULT);
        				setPlaylist(expandedPlaylist);
	    	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
	    	            		expandedPlaylist.id); 	
	    	        	broadcaster.sendBroadcast(broadcastIntent);            		
                    }
                    if (saving)
                    	savePlaylist(expandedPlaylist, fileName);
        		} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
        		}
	        } else if (ACTION_SAVE.equals(action)) {
            	// Saves the static current playlist; a missing playlist or file name ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
	            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	final Playlist playlist = getPlaylist();
	            savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Returns null on every failure and leaves the reason in status: NOT_FOUND, STALE or
	 * ERROR_LOADING. After a cancel it returns null with status still LOADING, and the caller then
	 * sets CANCELLED_LOADING. The new loader is stored in the field so that CANCEL and onDestroy
	 * can reach it during the read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so age is measured from the start of the
				// request. Example: with the default 86,400,000 ms limit, a file stamped
				// 90,000,000 ms earlier is STALE and yields no playlist.
				final long TIME_IN_MS = System.currentTimeMillis();
	            loader.read(this, fileName);
	            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	            if (loader.isCancelled() || loader.hasFailed()) return null;
	            long playlistAge = (TIME_IN_MS - loader.timestamp);
            	// A limit of zero or less accepts any age. A timestamp later than the clock gives
            	// a negative age, which counts as STALE whenever a limit applies.
            	if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
	            	playlist = loader.createPlaylist(this); // creates a playlist object from the loader object
            		setStatus(PlaylistStatus.FRESH);
            	}
            	else setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}
	
    /**
     * Wraps the playlist in a new loader for writing and puts it in the loader field; because
     * status is SAVING, onDestroy leaves this write alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
    	if (this.loader == null) {
    		return;
    	}
        try {
			loader.write(this, fileName);
	    	setStatus(PlaylistStatus.SAVED);
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED)
	    	.addCategory(Intent.CATEGORY_DEFAULT)
	    	.putExtra(EXTRA_FILENAME, fileName);
	    	broadcaster.sendBroadcast(broadcastIntent);            		
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
		}
	}
    
	/**
	 * The field is set first; the preference is then written with commit, which blocks the calling
	 * thread until the value is stored, so a poller sees the new status at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
		    final SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(PREF_STATUS, status.name());
		    	editor.commit();
		    }
		}	
	}
	
	/**
	 * Reads the preference, not the field, so it works when the service is not running; it returns
	 * UNKNOWN if no status was ever stored, and otherwise the last status set by any instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(Audio239895_PlaylistManager.PREFS_NAME, 
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) 
			status = PlaylistStatus.valueOf(	
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit LOAD intent for this service; unlike an intent without the age extra,
	 * which defaults to one day, it never yields STALE.
	 */
	static Intent createLoadIntent(Context caller, String fileName) {
		Intent intent = new Intent(Audio239895_PlaylistManager.ACTION_LOAD, null, 
				caller, Audio239895_PlaylistManager.class);
    	intent.putExtra(Audio239895_PlaylistManager.EXTRA_FILENAME, fileName)
    	.putExtra(Audio239895_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 disables the age check
    	return intent;
	}

	/**
	 * The current status name is always attached so receivers can tell error kinds apart; the file
	 * name and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR)
		.addCategory(Intent.CATEGORY_DEFAULT)
    	.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName); 	
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(broadcastIntent);            		
	}
}
