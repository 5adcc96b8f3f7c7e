/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app by local broadcast. A load reads a stored file and rejects
 * it when it is older than a maximum age; on success the result becomes the shared lastPlaylist.
 * An expand builds a new playlist from lastPlaylist plus tracks named by string-array resources,
 * and may then save it; a save writes lastPlaylist to a file. Every state change goes through
 * setStatus, which also stores the status name in private preferences so the static query methods
 * can read it. Cancel requests are handled in onStartCommand on the main thread, which flags the
 * worker's current loader or expander so that the running work sees the cancel when it next
 * checks.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. 
 * Handles the following actions:
 * <ul>
 * <li>loading the Playlist stored in a file</li>
 * <li>expanding the loaded Playlist with the tracks from the supplied resource arrays</li>
 * <li>saving the current Playlist to a file</li>
 * <li>cancelling ongoing loading or expanding operations</li>
 * </ul>
 */
public class Audio239949_PlaylistManager extends IntentService {
	
    /**
     * Local broadcast sender obtained in onCreate; every result and error intent goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Live status, written only by setStatus; broadcastError reports it, and onDestroy reads it to
     * leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current read or write, replaced on each load and save; a cancel request or
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand; the worker tests it after loading, and
     * before and after expanding.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances: a successful load or expand sets it, and expand and save take it as
     * their input.
     */
    private static Playlist lastPlaylist;
    
    static void setLastPlaylist(Playlist playlist){
    	lastPlaylist = playlist;
    }
    
    static Playlist getLastPlaylist(){
    	return lastPlaylist;
    }
    
    public Audio239949_PlaylistManager() {
        super("Audio239949_PlaylistManager");
    }

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		// The context argument is not consulted; the answer comes only from the static flag.
		return active;
	}

	@Override
	public void onCreate(){
        super.onCreate();
        active = true;
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy()
    {
    	// A read or write in progress is marked cancelled on destroy, except while the status is
    	// SAVING, so the loader of a save started by savePlaylist keeps its state.
    	if (status!=PlaylistStatus.SAVING && 
    			playlistStore!=null && (playlistStore.isReading() || playlistStore.isWriting())){
        	playlistStore.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
    	if (playlistExpander!=null){
    		if (playlistExpander.isRunning() || playlistExpander.isPending()){
        		playlistExpander.cancel();
        	}
    	}
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	if (intent != null) {
	    	final String action = intent.getAction();
	        // This runs on the main thread before the intent is queued, so a cancel reaches the
	        // task already running on the worker instead of waiting behind it.
	        if (CANCEL_ACTION.equals(action)) {
	        	cancelled=true;
		    	if (playlistStore!=null) {
		    		playlistStore.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (playlistExpander!=null){
		    		playlistExpander.cancel();
		    	}
		    	// Stopping the service also leads to onDestroy's cleanup; the CANCEL intent is
		    	// still passed on and reaches onHandleIntent, which ignores it.
		    	stopSelf();
	        }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the
     * given file, without any limit on the age of that file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD_ACTION,
				   null,
				   context,
				   Audio239949_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the age test in loadPlaylist, so a stored playlist of any age
        // is accepted.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); 
        return intent;
    }
    
    /**
     * Receivers tell the cause of an ERROR broadcast apart by the status name in the extra, such
     * as ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING; the filename and the playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent responseIntent = new Intent();
    	responseIntent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	responseIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
    	if (filename!=null){
    		responseIntent.putExtra(FILENAME_EXTRA, filename);
    	}
    	if (playlistId!=null){
    		responseIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    	}
    	broadcaster.sendBroadcast(responseIntent);
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     * Note that duplicate requests to start IntentService are put on the work queue in sequence.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	    	final String action = intent.getAction();
	    	if (LOAD_ACTION.equals(action)) {
	    		// LOADING is stored first so that isLoadingOrExpanding reports the load while it
	    		// runs.
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra(FILENAME_EXTRA);
	    		// Without the extra, the 24-hour default applies; createLoadIntent always sets 0.
	    		long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS_DEFAULT);
	    		
	    		if (filename==null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		} else {
		    		Playlist playlist = loadPlaylist(filename, maxAge);
		    		// Cancellation takes precedence over the result: a playlist read before the
		    		// cancel arrived is dropped, and an ERROR broadcast with CANCELLED_LOADING is
		    		// sent instead.
		    		if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) 
		    				|| (playlistExpander!=null && playlistExpander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else if (playlist!=null) {
	    				if (playlist != null) {
					    	Intent responseIntent = new Intent();
					    	responseIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
					        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The loaded playlist becomes the input of later expand and save
					        // requests.
					        lastPlaylist = playlist;
					        AudioService.onPlaylistLoaded(playlist);
					        responseIntent.putExtra(FILENAME_EXTRA, filename);
					        responseIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(responseIntent);
					    }
		    		} else {
				    	// A null playlist without cancellation carries the status that
				    	// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, in the
				    	// extra.
				    	Intent responseIntent = new Intent();
				    	responseIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        responseIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
				        responseIntent.putExtra(FILENAME_EXTRA, filename);
				        broadcaster.sendBroadcast(responseIntent);
		    		}
	    		}
	        } else if (EXPAND_ACTION.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = null;
	            // The shared reference is read once, so a later change to lastPlaylist does not
	            // affect this run.
	            Playlist oldPlaylist = lastPlaylist;
	            if (oldPlaylist==null){
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	            } else {
	            	String oldPlaylistId = oldPlaylist.id;
		            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
		            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
		            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
		            int track_types_resId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
		            String filename = intent.getStringExtra(FILENAME_EXTRA);
		            // The extra requests a save and only an empty filename vetoes it; a null
		            // filename passes this test, and savePlaylist then refuses it with
		            // ERROR_SAVING.
		            boolean saveAfterExpanding = 
		            	!"".equals(filename) &&
		        		intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
		            
		    		// Checked before any work, so a cancel that arrived while this intent waited
		    		// in the queue skips the expansion.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, oldPlaylist.id);
				    	return;
		    		} else if (oldPlaylist==null){
		    			playlist = null;
		    		} else {
				    	// Build the expanded playlist from the resource arrays
				    	Resources res = getResources();
				    	if (res != null) {
						    // The expander starts from the old playlist's id and timestamp and
						    // copies its title, category, description, language and owner class;
						    // it then appends the tracks read from the four resource arrays.
						    this.playlistExpander = new Playlist.PlaylistExpander(
						    		oldPlaylist.id, 
						    		oldPlaylist.timestamp);
						    if (this.playlistExpander == null) {
						    	playlist = null;
						    } else {
						    	String[] files = res.getStringArray(filesResId);
						    	String[] titles = res.getStringArray(titlesResId);
						    	String[] descriptions = res.getStringArray(descriptionsResId);
						    	String[] track_types = res.getStringArray(track_types_resId);
						    	playlistExpander.title = oldPlaylist.title;
						    	playlistExpander.category = oldPlaylist.category;
						    	playlistExpander.description = oldPlaylist.description;
						    	playlistExpander.language = oldPlaylist.language;
						    	playlistExpander.ownerClass = oldPlaylist.ownerClass;
						    	playlist = playlistExpander
						        	.addTracks(files, titles, descriptions, track_types)
						        	.build();
						    }
				    	} else {
				    		playlist = null;
				    	}
		    		}

		        	// Checked again after building, because a cancel can arrive during addTracks
		        	// or build; a cancelled expansion is reported as an error that carries the old
		        	// playlist id.
		        	if (cancelled || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, oldPlaylistId);
		        	} else {
		        		if (playlist!=null){
		        			// EXPANDED is set, AudioService is notified, lastPlaylist is replaced
		        			// and PLAYLIST_EXPANDED is broadcast before any save, so a failed save
		        			// does not undo the expansion.
		        			setStatus(PlaylistStatus.EXPANDED);
		        			AudioService.onPlaylistExpanded(playlist);
    	        			if (playlist != null) {
    				    	   	Intent responseIntent = new Intent();
    				    	   	responseIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    				           	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				           	lastPlaylist = playlist;
    				           	responseIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
    				           	broadcaster.sendBroadcast(responseIntent);
    	        			}
		        			if (saveAfterExpanding){
		        				// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so
		        				// after a save the stored status no longer reads EXPANDED.
		        				this.savePlaylist(playlist, filename);
		        			}
		        		} else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	    	broadcastError(null, oldPlaylistId);
		        		}
		        	}
	            }
	        } else if (SAVE_ACTION.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Saves whatever the last load or expand produced; if there is none, savePlaylist
	            // reports ERROR_SAVING.
	            Playlist playlist = Audio239949_PlaylistManager.lastPlaylist;
	    		String filename = intent.getStringExtra(FILENAME_EXTRA);
	    		savePlaylist(playlist, filename);
	        } else if (CANCEL_ACTION.equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
	    }
	}
	
	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the file is young
	 * enough; every other outcome returns null, with the status giving the reason. A missing file
	 * sets NOT_FOUND, and any other IOException sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(this.playlistStore!=null){
			try {
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// On a cancelled or failed read, null is returned; a cancelled read leaves the
				// status as the caller set it, a failed one sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()){
					long age = now - playlistStore.timestamp;
					// Example: with maxAge 86,400,000 (24 hours), a file written 25 hours before
					// now gives an age of 90,000,000, so the status is STALE and null is returned.
					// A timestamp later than now gives a negative age and is also STALE, and a
					// maxAge of 0 skips the test.
					if (maxAge>0 && (age<0 || age>maxAge)){
						setStatus(PlaylistStatus.STALE);
					} else {
			    		playlist = playlistStore.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    	} catch (FileNotFoundException e) {
	    		// OK, there isn't anything in storage
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader built from it. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or
	 * an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist!=null) && (filename!=null) && !filename.equals("")){
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in playlistStore lets a cancel request reach this write;
			// onDestroy leaves it alone because the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
	        try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent responseIntent = new Intent();
		    	responseIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
		        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        responseIntent.putExtra(FILENAME_EXTRA, filename);
		        this.broadcaster.sendBroadcast(responseIntent);
				// Returning here keeps the success path out of the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Constants

	public static String getActionPrefix(){
		// Every action string here begins with this prefix, including the broadcast actions built
		// from it.
		return ACTION_PREFIX;
	}
    
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.";

    private static final String PREFS_NAME =
            "com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager";

    private static final String LOAD_ACTION =
        ACTION_PREFIX + "action.LOAD";
    
    private static final String SAVE_ACTION =
        ACTION_PREFIX + "action.SAVE";

    private static final String EXPAND_ACTION =
        ACTION_PREFIX + "action.EXPAND";

    private static final String CANCEL_ACTION =
        ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions are this prefix followed by ERROR, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED or PLAYLIST_SAVED.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast" + ".";
    
    private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra";

    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + ".FILENAME";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_STATUS_EXTRA = EXTRA_PREFIX + ".STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	private static final Long MAX_AGE_MILLISECS_DEFAULT = (long) 1000*60*60*24; // 24 hours
	
	/**
	 * Stores the name under STATUS with commit, which writes synchronously, so a getStoredStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = 
    		getSharedPreferences(
    				PREFS_NAME,
    				android.content.Context.MODE_PRIVATE);
    	if (prefs == null){
    		return;
    	}
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor!=null){
			editor.putString("STATUS", status.name());
			editor.commit();
    	}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that names no PlaylistStatus
	 * constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    		context.getSharedPreferences(
    				PREFS_NAME,
    				android.content.Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")){
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	/**
	 * These checks read the stored status, not the live field, so they need no service instance
	 * and report the last status written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) ==  PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

}
