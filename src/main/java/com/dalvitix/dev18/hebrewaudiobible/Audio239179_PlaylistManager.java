/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name kept in private shared
 * preferences. onStartCommand runs on the main thread before a request is queued, so a cancel
 * intent can flag the running loader or expander and stop the service while onHandleIntent is
 * still busy. A load reads a file through Playlist.PlaylistLoader and, unless it is stale, hands
 * it to AudioService and the static loadedPlaylist. An expand builds a larger playlist from
 * resource string arrays on top of loadedPlaylist and may then save it. A save writes
 * loadedPlaylist. Every status change goes through setStatus, so other components can read it with
 * getStatus without binding to the service.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239179_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built by appending to this dotted prefix.
     */
    private static final String PREFIX = 
    	"com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager.";
    
    public static String getPrefix(){
    	return PREFIX;
    }
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy. It
     * mirrors the value setStatus persists, and broadcastError and BROADCAST_NOT_LOADED send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. Expand and save take it as their input, and a
     * successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Both are volatile because onStartCommand and onDestroy, on the main thread, push
     * cancellation into whichever objects the worker last stored here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class resets it. Once set, later load and expand requests in the same
     * instance are reported as cancelled.
     */
    private volatile boolean cancelRequested = false;
    
    public static final String ACTION_LOAD = PREFIX+"action.LOAD";
    public static final String ACTION_SAVE = PREFIX+"action.SAVE";
    public static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
    
    public static final String BROADCAST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";
    
    /**
     * Extra keys use their own literal prefix, not PREFIX, so senders and receivers must use these
     * constants.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio239179_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio239179_PlaylistManager");
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setLoadedPlaylist(Playlist pl){
    	loadedPlaylist = pl;
    }
    
    static Playlist getLoadedPlaylist(){
    	return loadedPlaylist;
    }
    

    @Override
    public void onCreate(){
    	super.onCreate();
    	active = true;
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
    	return active;
    }
    
    @Override
    public void onDestroy(){
    	// During SAVING a writing loader's state is left untouched; in any other status a reading
    	// or writing loader is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING){
	    	if (loader != null && (loader.isReading() || loader.isWriting())){
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
    	
    	active = false;
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before queuing, so a cancel takes effect at once instead of
    	// waiting behind the current request. The cancel intent is still passed to super and later
    	// reaches the empty ACTION_CANCEL branch.
    	if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
    	}
		
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Persisted before reading, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
            	// disables the age check.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			TimeUnit.DAYS.toMillis(1));
            	
            	
            	// A null or empty filename skips reading and is reported as ERROR_LOADING.
            	if (filename != null && !"".equals(filename)){
                	Playlist pl = loadPlaylist(filename, maxAgeMillis);
                	
                	// The result is discarded if cancellation reached the flag, the loader, or an
                	// expander left from an earlier expand.
                	if (!cancelRequested && (loader == null || !loader.isCancelled()) && 
                			(expander == null || !expander.isCancelled())){
                		if (pl != null){
            				if (pl != null){
	            				// AudioService is told first, and loadedPlaylist is set before the
	            				// broadcast, so receivers calling getLoadedPlaylist see the new
	            				// list. The status is already FRESH from loadPlaylist.
	            				AudioService.onPlaylistLoaded(pl);
	            				Intent bcastIntent = new Intent();
	            				bcastIntent.setAction(BROADCAST_LOADED);
	            				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				loadedPlaylist = pl;
	            				bcastIntent.putExtra(EXTRA_FILENAME, filename);
	            				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	            				
	            				localBroadcastManager.sendBroadcast(bcastIntent);
            				}
            			}
	            		else {
	            			// The status sent here is whatever loadPlaylist left: STALE,
	            			// NOT_FOUND or ERROR_LOADING.
	            			Intent bcastIntent = new Intent();
	            			bcastIntent.setAction(BROADCAST_NOT_LOADED);
	            			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			bcastIntent.putExtra(EXTRA_STATUS, status.name());
	            			bcastIntent.putExtra(EXTRA_FILENAME, filename);
	                		
	            			localBroadcastManager.sendBroadcast(bcastIntent);
	            		}
            		}
            		else {
            			// A cancelled load goes out as BROADCAST_ERROR, not BROADCAST_NOT_LOADED.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// A local snapshot keeps the base fixed even if setLoadedPlaylist runs during
            	// expansion.
            	Playlist bp = loadedPlaylist;
            	String baseId;
            	String filename;
            	boolean saveAfterExpanding;
            	
            	if (bp == null){
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		Playlist pl = null;
        			baseId = bp.id;
	            	// Callers must supply all four array ids. 0 is never a valid resource id, and
	            	// getStringArray throws Resources.NotFoundException for it.
	            	int filesKeyRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesKeyRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename disables saving. A null filename passes this test, but
	            	// savePlaylist rejects it and reports ERROR_SAVING.
	            	saveAfterExpanding = !"".equals(filename) && intent
	            			.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// A cancel that arrives before any work returns early with CANCELLED_EXPANDING
	            	// and the base id.
	            	if (cancelRequested){
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, bp.id);
	            		return;
	            	} else if (bp != null){
	            		Resources res = getResources();
	            		
	            		if (res != null){
			            	// The expander starts from the base id and timestamp and copies the
			            	// base metadata, so the expanded playlist keeps its title, author,
			            	// category and owner. The four arrays are then added as tracks.
			            	expander = new Playlist.PlaylistExpander(bp.id, bp.timestamp);
			            	
			            	if (expander != null){
				            	String[] files = res.getStringArray(filesKeyRes);
				            	String[] titlesKeys = res.getStringArray(titlesKeyRes);
				            	String[] descriptionsKeys = res.getStringArray(descriptionsRes);
				            	String[] types = res.getStringArray(typesRes);
				            		
				            	expander.userDirectoryForTracks = bp.userDirectoryForTracks;
				            	expander.title = bp.title;
				            	expander.author = bp.author;
				            	expander.category = bp.category;
				            	expander.ownerClass = bp.ownerClass;
				            	pl = expander.addTracks(files, titlesKeys, descriptionsKeys, types)
				            			.build();
			            	}
	            		}
	            	}
	            	
	            	// Checked again after build because a cancel can arrive from the main thread
	            	// while addTracks runs. Cancellation wins over a playlist that was built.
	            	if (cancelRequested || (expander != null && expander.isCancelled())){
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, baseId);
            		} else if (pl != null){
            			// EXPANDED is persisted before notifying AudioService. loadedPlaylist is
            			// then replaced, so later expand and save requests use the expanded list.
            			setStatus(PlaylistStatus.EXPANDED);
    	            	AudioService.onPlaylistExpanded(pl);
            			if (pl != null) {
            				Intent bcastIntent = new Intent();
            				bcastIntent.setAction(BROADCAST_EXPANDED);
            				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				loadedPlaylist = pl;
            				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            				
            				localBroadcastManager.sendBroadcast(bcastIntent);
            			}
            			
            			// Saving happens after the broadcast, so the status then moves on to
            			// SAVING and then SAVED or ERROR_SAVING.
            			if (saveAfterExpanding){
            				savePlaylist(pl, filename);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, baseId);
            		}
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

        		// Saves whatever loadedPlaylist currently holds; with none, savePlaylist reports
        		// ERROR_SAVING.
        		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Loads the playlist from the given file; a playlist older than the given
     * maximum age (when positive) is reported as stale and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	// A new loader for each call is stored in the shared field, so a cancel from
    	// onStartCommand reaches the read in progress.
    	loader = new Playlist.PlaylistLoader();
    	Playlist pl = null;
    	
    	if (loader != null){
    		try {
    			// Captured before the read, so age is measured from the moment of the request and
    			// excludes reading time.
    			long now = System.currentTimeMillis();
    	    	loader.read(this, filename);
    	    	
    	    	// On cancel or failure, pl stays null and the status becomes ERROR_LOADING.
    	    	if (loader.isCancelled() || loader.hasFailed()){
    	    		setStatus(PlaylistStatus.ERROR_LOADING);
    	    	} else {
	    	    	long playlistAgeMillis = now - loader.timestamp;
	    	    	
	    	    	// Example: max 86,400,000 ms (one day) and a timestamp two days old give an
	    	    	// age of 172,800,000, which is greater than the max, so the result is STALE
	    	    	// and null. A future timestamp (negative age) is also stale. A max of 0 or
	    	    	// less skips this test.
	    	    	if (maxAgeMilliSecs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMilliSecs)){
	    	    		setStatus(PlaylistStatus.STALE);
	    	    	}
	    	    	else {
	    	    		pl = loader.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
	    	    	}
    	    	}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
		return pl;
    }
    
    /**
     * On success the method sets SAVED, broadcasts BROADCAST_SAVED and returns. A null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and BROADCAST_ERROR
     * with the filename.
     */
    private void savePlaylist(Playlist pl, String filename){
    	if (pl != null && filename != null && !"".equals(filename)){
    		setStatus(PlaylistStatus.SAVING);
    		// Kept in the shared field, so onStartCommand's cancel also marks this writing loader.
    		loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) return;
    		
    		try {
    			loader.write(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent bcastIntent = new Intent();
    			bcastIntent.setAction(BROADCAST_SAVED);
    			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			bcastIntent.putExtra(EXTRA_FILENAME, filename);
    			
    			localBroadcastManager.sendBroadcast(bcastIntent);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
		
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, which is acceptable on the worker thread and means getStatus in
     * another component sees the change once this returns. The preferences name must match the one
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
    			"com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager", MODE_PRIVATE);
    	if (prefs == null) return;
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor == null)return;
    	editor.putString("STATUS", status.name());
    	editor.commit();
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(
    			"com.dalvitix.dev18.hebrewaudiobible.Audio239179.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs
    			.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper cw){
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw){
    	PlaylistStatus playlistStatus = getStatus(cw);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw){
    	PlaylistStatus playlistStatus = getStatus(cw);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context cw, String playlistFilename){
		Intent playlistIntent = new Intent(ACTION_LOAD, null, cw, Audio239179_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check, so any readable file is returned.
		playlistIntent.putExtra(Audio239179_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return playlistIntent;
    }
    
	/**
	 * Sends the current status field, so callers set the status first. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null){
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null){
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(bcastIntent);
	}
}
