/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is kept in the
 * static currentPlaylist and handed to AudioService, so later expand and save requests work on
 * whatever the last load or expand left there. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so getStatus and the is… helpers can
 * answer from any context. Cancel requests are caught in onStartCommand on the main thread, ahead
 * of the queue, and flag the loader and expander in use so the worker stops early.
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

public class Audio239939_PlaylistManager extends IntentService {
    private static final String action_prefix = "com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager.";
    public static String getActionPrefix() { return action_prefix; }
    public static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
    public static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
    public static final String ACTION_SAVE = action_prefix + "action.SAVE";
    public static final String ACTION_LOAD = action_prefix + "action.LOAD";
    public static final String PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = action_prefix + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";
    /**
     * 24 h = 86,400,000 ms, which fits in an int before widening. It applies only when a load
     * intent has no max-age extra; createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;	///< 24 hours
    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * broadcastError copies this field into its STATUS extra, so every error path calls setStatus
     * before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance, which stops once its queue is empty. The expand
     * and save branches read it instead of taking a playlist from the intent.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    static void setCurrentPlaylist(Playlist p) { Audio239939_PlaylistManager.currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return Audio239939_PlaylistManager.currentPlaylist; }
    
    public Audio239939_PlaylistManager() {
        super("Audio239939_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While a save is under way the loader is left alone so the write can finish. Otherwise an
    	// active read or write is marked cancelled.
    	if (status != PlaylistStatus.SAVING && playlistStore != null &&	(playlistStore.isReading() || playlistStore.isWriting()))
    		playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Handle cancel here so it takes effect at once instead of waiting behind queued intents.
        if (intent != null) {
        	// Cancel is still passed to super and queued afterwards, but onHandleIntent matches
        	// none of its three actions for it, so it does nothing there.
        	if (ACTION_CANCEL.equals(intent.getAction())) {
        		cancelled = true;
        		if (playlistStore != null)
        			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		if (playlistExpander != null)
        			playlistExpander.cancel();
        		this.stopSelf();
        	}
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            final long max_age_millis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLIS);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            Playlist p = loadPlaylist(filename, max_age_millis);
            // Checked after loadPlaylist returns because a cancel can arrive while the file is
            // being read. A cancelled load is reported as ERROR with CANCELLED_LOADING, not as
            // PLAYLIST_NOT_LOADED.
            if (cancelled || 
            	(playlistStore != null && playlistStore.isCancelled()) ||
            	(playlistExpander != null && playlistExpander.isCancelled())
            	) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            if (p != null) {
            	if (p != null) {
                	Intent i = new Intent();
                	i.setAction(PLAYLIST_LOADED);
                	i.addCategory(Intent.CATEGORY_DEFAULT);
                	
					// Stored before AudioService and broadcast receivers are told, so a receiver
					// calling getCurrentPlaylist gets the new playlist.
					Audio239939_PlaylistManager.currentPlaylist = p;
					AudioService.onPlaylistLoaded(p);
                    i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
                    localBroadcastManager.sendBroadcast(i);
            	}
            	return;
            }
            else {
                Intent i = new Intent();
                i.setAction(PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                localBroadcastManager.sendBroadcast(i);
                return;
            }
        }
        
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
			
			Playlist p = Audio239939_PlaylistManager.currentPlaylist;
			if (p == null) {	//confirm currentPlaylist
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
			}
    		final String playlistId = p.id;
    		// All four ids default to 0 when missing, so callers must supply every one for
    		// getStringArray to find the arrays.
    		final int phonetics_res_id = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
    		final int titles_res_id = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
    		final int descriptions_res_id = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
    		final int track_types_res_id = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
    		final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    		// A null filename passes this test; savePlaylist then rejects it and reports
    		// ERROR_SAVING.
    		final boolean save_when_done = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
    		Playlist expandedPlaylist = null;
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
        		return;
            }
    		else if (p != null) {
    			Resources res = getResources();
    			if (res == null)
    				expandedPlaylist = null;
    			else {
    				// Kept in the field, not a local, so a cancel on the main thread can reach it
    				// while addTracks and build run. It takes the source playlist's id and
    				// timestamp.
    				playlistExpander = new Playlist.PlaylistExpander(p.id, p.timestamp);
    				if (playlistExpander != null) {
					    String[] files = res.getStringArray(phonetics_res_id);
					    String[] titles = res.getStringArray(titles_res_id);
					    String[] descriptions = res.getStringArray(descriptions_res_id);
					    String[] track_types = res.getStringArray(track_types_res_id);
					    // Description and owner class are copied from the source playlist; the
					    // tracks come from the four parallel resource arrays.
					    playlistExpander.description = p.description;
					    playlistExpander.ownerClass = p.ownerClass;
					    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
    				}
    			}
    		}
    		// Checked again because a cancel can land during addTracks or build. In that case a
    		// built playlist is dropped and currentPlaylist keeps the unexpanded one.
    		if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
        		return;
            }
    		if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (p != null) {
					// AudioService gets the expanded playlist, and currentPlaylist is switched to
					// it below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent i = new Intent();
					i.setAction(PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					if (expandedPlaylist != null) {
						Audio239939_PlaylistManager.currentPlaylist = expandedPlaylist;
						
	                    i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
	                    localBroadcastManager.sendBroadcast(i);
					}
				}
    			// Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED before
    			// PLAYLIST_SAVED, and status moves EXPANDED, SAVING, SAVED.
    			if (save_when_done)
    				savePlaylist(expandedPlaylist, filename);
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
        		return;
    		}
        }
        
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);

			// Saves whatever the last load or expand left here. A null playlist leads to
			// ERROR_SAVING.
			Playlist p = Audio239939_PlaylistManager.currentPlaylist;
    		final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    		savePlaylist(p, filename);
        }
    }
    	
    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is young
     * enough. Every other case returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled read sets no status and is left to the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
    	playlistStore = new Playlist.PlaylistLoader();
    	Playlist p = null;
    	if (playlistStore != null) {
    		try {
    			// Time is taken before the read, so the read's own duration is not counted in the
    			// age.
    			long now = System.currentTimeMillis();
    			playlistStore.read(this, filename);
    			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
    				long age = now - playlistStore.timestamp;
    				// With max 86,400,000 and a file stamped 25 h ago, age is 90,000,000, which is
    				// over the limit, so the status is STALE and no playlist is built. A timestamp
    				// in the future gives a negative age and is also stale. A max of 0 or less
    				// turns the check off.
    				if (max_age_millis > 0 && (age < 0 || age > max_age_millis)) {
    					setStatus(PlaylistStatus.STALE);
    				}
    				else {
    					p = playlistStore.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
    				}
    			}
    			else if (playlistStore.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			p = null;
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return p;
    }
    
    /**
     * Writes p to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Replaces any loader left by a load with one wrapping p, so onDestroy and cancel see
	    	// the writer.
	    	playlistStore = new Playlist.PlaylistLoader(p);
	    	if (playlistStore == null) return;
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
	            Intent i = new Intent();
	            i.setAction(PLAYLIST_SAVED);
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
	            localBroadcastManager.sendBroadcast(i);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		//Invalid arguments or error while saving the playlist.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Stores the current playlist status and writes it to a SharedPreferences file.
     * @param status PlaylistStatus to write
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit writes synchronously, so a getStatus call on another thread sees the new value as
    	// soon as this returns.
    	SharedPreferences settings = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
    	}
    }

    /**
     * Reads the last playlist status written to the SharedPreferences file.
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239939.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored key, UNKNOWN is returned. The stored string is the enum name written by
		// setStatus, so valueOf maps it back.
		if (settings != null && settings.contains("STATUS"))
			//NOTE: parameter is the value to use if it doesn't exist.
			s = PlaylistStatus.valueOf(settings.getString("STATUS", DEFAULT_STATUS));	
		return s;
    }
   
    /**
     * Convenience method to determine if playlist is currently in the process of being expanded
     * @return true if playlist is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Convenience method to determine if playlist is currently in the process of being loaded or expanded
     * @return true if playlist is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a save or an expand is the last recorded status. An expand that also saves passes
     * through both states.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Prepares an Intent to run Audio239939_PlaylistManager in load mode with the given parameters.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED will be broadcast 
     * when the playlist finishes loading or it fails.  
     * @param context The context to use when creating the Intent.
     * @param filename Name of the file to load the playlist from.
     * @return Intent to use when calling startService() to run Audio239939_PlaylistManager in load mode.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file is loaded
        // whatever its age.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio239939_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        //0 means don't limit
        i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return i;    
    }
    
    /**
     * Broadcasts an error carrying the current PlaylistStatus.
     * @param filename Filename being acted upon (when status relates to a file)
     * @param playlistId Id of Playlist being acted upon (when status relates to a playlist)
     */
    private void broadcastError(String filename, String playlistId) {
        // STATUS comes from the status field, so it carries the value the calling branch set just
        // before.
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(i);
    }
}
