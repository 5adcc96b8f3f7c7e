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
 * Asynchronously loads, expands and saves playlists.
 * Broadcasts success or failure notifications via a LocalBroadcastManager.
 * Registered receivers must be prepared to handle either success or failure; 
 * upon failure, receivers can check the status extra or getStatus() to determine the reason.
 */
public class Audio239892_PlaylistManager extends IntentService {
	/**
	 * Written only through setStatus; broadcastError and the NOT_LOADED broadcast copy it into
	 * EXTRA_STATUS, so setStatus must run before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of this service and read by other classes through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio239892_PlaylistManager() {
		super("Audio239892_PlaylistManager");
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
  
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a LocalBroadcastManager to broadcast results.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
  	@Override
	public void onDestroy() {
		// While saving, the loader is the one doing the save and is left running; an expander is
		// cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
  	  * Override onStartCommand to handle CANCEL actions, which 
  	  * must be executed on the main thread, even while an intent
  	  * is running on the intent thread.
  	  */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
    	// the volatile flags let a running load or expand see the cancel.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	    		// Nothing in this class clears this flag, so later EXPAND intents on the same
	    		// instance end as CANCELLED_EXPANDING.
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Stop the service.
	    		stopSelf();
	        }
    	}
		// CANCEL is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	  * Load, expand or save playlists in the service's background thread.
	  * Send notifications via the LocalBroadcastManager upon success or failure.
	  */
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	// Get the extra parameters, validate them, and then load the playlist.
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Default is one day: 1000*60*60*24 = 86,400,000 ms, which fits in an int before
	        	// widening to long.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
	        	// A null or empty name ends with ERROR_LOADING and an error broadcast with no
	        	// filename extra.
	        	if ((filename == null) || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		            return;
	        	}
	        	Playlist freshInputPlaylist;
	        	freshInputPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	        	// Cancellation wins even if a playlist was read, and the broadcast then carries
	        	// CANCELLED_LOADING.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
	        	}
	        	else if (freshInputPlaylist != null) {
	        		if (freshInputPlaylist != null) {
	        			// AudioService is told before the LOADED broadcast goes out.
	        			AudioService.onPlaylistLoaded(freshInputPlaylist);
	    	            // Notify the activity that the load task has finished loading a new playlist.
	    	            Intent newIntent = new Intent();
	    	            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            // Set before the broadcast so receivers calling getCurrentPlaylist get
	    	            // this playlist.
	    	            currentPlaylist = freshInputPlaylist;
	    	            newIntent.putExtra(EXTRA_FILENAME, filename);
	    	            newIntent.putExtra(EXTRA_PLAYLIST_ID, freshInputPlaylist.id);
	    	            broadcastManager.sendBroadcast(newIntent);
	    	        }
	        	}
	        	else {
	        		// Notify the activity that loading the playlist failed.
		            Intent newIntent = new Intent();
		            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
		            // or ERROR_LOADING.
		            newIntent.putExtra(EXTRA_STATUS, status.name());
		            newIntent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(newIntent);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Get the extra parameters, validate them, and then expand the playlist.
	        	Playlist inputPlaylist = Audio239892_PlaylistManager.getPlaylist();
	        	if (inputPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = inputPlaylist.id;
	        	// All four ids must name string arrays; the default 0 makes getStringArray throw
	        	// Resources.NotFoundException, which nothing here catches.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
	        		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
	        		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
	        		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	boolean deleteAfter = false;
	        	// An empty filename forces deleteAfter to false; a null one does not, and
	        	// savePlaylist then reports ERROR_SAVING.
	        	if (!"".equals(saveFilename)) {
	        		deleteAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	}
	        	Playlist playlist = null;
	        	if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
	    		} else {
		        	if (inputPlaylist != null) {
		        		Resources resources = getResources();
		        		if (resources != null) {
		        			// Give the expander all of the data it needs.
		        			expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.timestamp);
		        			if (expander != null) {
		        				String[] filenames = resources.getStringArray(filesResId);
		        				String[] titles = resources.getStringArray(titlesResId);
		        				String[] descriptions = resources.getStringArray(descriptionsResId);
		        				String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			expander.filesPerForwardButtonPress = inputPlaylist.filesPerForwardButtonPress;
			        			expander.systemDirectoriesForTracks = inputPlaylist.systemDirectoriesForTracks;
			        			expander.userDirectoryForTracks = inputPlaylist.userDirectoryForTracks;
			        			expander.externalStorageDirectoryName = inputPlaylist.externalStorageDirectoryName;
			        			expander.ownerClass = inputPlaylist.ownerClass;
			        			playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
	        	}
	        	// A cancelled expander takes priority over any playlist it returned.
	        	if (cancelled || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	        	} else if (playlist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(playlist);
		            if (playlist != null) {
		        		// Notify the activity that expanding the playlist is finished.
		                Intent newIntent = new Intent();
		                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the input as the current one before
		                // receivers are told.
		                currentPlaylist = playlist;
		                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(newIntent);
		            }
		            // Saving happens after the EXPANDED broadcast, so receivers get that first and
		            // then SAVED or an error.
		            if (deleteAfter) {
		            	savePlaylist(playlist, saveFilename);
		            }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Get the extra parameters, validate them, and then save the playlist.
	        	Playlist inputPlaylist = Audio239892_PlaylistManager.getPlaylist();
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null current playlist or missing filename is reported by savePlaylist as
	        	// ERROR_SAVING.
	        	savePlaylist(inputPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancel operations are handled in onStartCommand().
	        }
    	}
	}
	
	/*** STATUS MANAGEMENT WITH SHAREDPREFERENCES ***/
	private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * The field is set first because broadcastError reads it; commit() writes synchronously, so
	 * getStatus in other components sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		// Save the status (such as saving or expanding) so it can be
		// queried later statically by other activities.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		// Read the status last saved by the service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException on an unknown name, so renaming a
				// PlaylistStatus constant breaks reading a value saved under the old name.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * Reads the persisted status, which keeps its last value until the next setStatus, even across
	 * service instances.
	 */
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		boolean isExpanding = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
        	isExpanding = true;
        }
        return isExpanding;
	}
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		boolean is = false;
		PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
        	is = true;
        }
        return is;
	}
	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		boolean is = false;
		PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
        	is = true;
        }
        return is;
	}
	
	/*** ACTIONS ***/	
	private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager."; 
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/*** BROADCASTED CONTENT ***/	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/*** EXTRA PARAMETERS ***/
	private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * A timestamp in the future counts as stale. Example: with maxAge 86,400,000 ms, a file
	 * stamped 90,000,000 ms ago is stale and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Load the playlist from the file, unless it is older
		// than the maximum age (a maximum age of 0 or less means any age).
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	// Record the current time in millisecs to determine the age of the playlist.
        	long currentTimeMillis = System.currentTimeMillis();
	        try {
	        	// Tell the loader to open the file.
        		loader.read(this, filename);
				// A cancelled or failed open returns null with a cancelled or error status.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMillisecs > 0 && ((currentTimeMillis - loader.timestamp < 0) || (currentTimeMillis - loader.timestamp > maxAgeMillisecs))) {
					// The file is stale.
		        	setStatus(PlaylistStatus.STALE);
				} else {
					// The file is fresh.
		        	result = loader.createPlaylist(this);
		        	setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
	        	// This catch must come before IOException, since FileNotFoundException is a
	        	// subclass of it.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return result;
	}
	private void savePlaylist(Playlist playlist, String saveFilename) {
        if ((playlist == null) || (saveFilename == null) || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(saveFilename, null);
        }
        else {
			setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader here is why onDestroy skips cancelling it while status is
        	// SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
				try {
					loader.write(Audio239892_PlaylistManager.this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
		            // Notify the activity that the save task is finished.
		            Intent newIntent = new Intent();
		            newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            newIntent.putExtra(EXTRA_FILENAME, saveFilename);
		            broadcastManager.sendBroadcast(newIntent);
				} catch (IOException e) {
					e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(saveFilename, null);
				}
        	} 
        }
	}
	
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239892_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means any age is accepted, overriding the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    /**
     * Callers set the status first; filename and id extras are left out when null.
     */
    private void broadcastError(String saveFilename, String playlistId) {
        // Notify the activity that a task has encountered a problem.
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (saveFilename != null) {
        	newIntent.putExtra(EXTRA_FILENAME, saveFilename);
        }
        if (playlistId != null) {
        	newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

}
