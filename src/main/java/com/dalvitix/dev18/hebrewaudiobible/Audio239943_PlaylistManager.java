/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * selected by intent actions that share ACTION_PREFIX. Each job records its progress as a
 * PlaylistStatus, which setStatus also writes to SharedPreferences so other components can poll it
 * through getStatus and the is... helpers, and each job reports its outcome as a local broadcast.
 * A loaded or expanded playlist becomes the static currentPlaylist and is handed to AudioService.
 * Expansion starts from whatever currentPlaylist holds, so a load or setCurrentPlaylist must come
 * first. A cancel intent is caught in onStartCommand on the main thread and marks the running
 * loader and expander as cancelled.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239943_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    /**
     * The literal extra keys read in onHandleIntent are the same strings as this constant and
     * EXTRA_MAX_AGE_MILLISECS, so senders and the handler agree on the keys.
     */
    private static final String BROADCAST_EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager";
    private static final String PREFS_PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Once set, this flag stays true for the life of this service instance; a new instance starts
     * with it false.
     */
    private volatile boolean cancelled;
    
    /**
     * The playlist is static, so it outlives any single service instance while the process lives
     * and is shared with the static accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio239943_PlaylistManager() {
        super("Audio239943_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While a save is in progress the loader is left alone, so a write under way is not marked
    	// cancelled when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
    		if ((loader != null) && (loader.isReading() || loader.isWriting())) {
        		loader.state = LoadState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//
    	// handle incoming calls to cancel before those calls hit the queue
    	//
    	if (intent != null) {
    		final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set first so that a job already past its loader or expander checks
				// still sees the cancel at its next test in onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				//
				// dequeue all remaining jobs
				//
				stopSelf();
			}
    	}
    	// The cancel intent is still queued here; when it reaches onHandleIntent it matches the
    	// last branch, which does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
            	// The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which
            	// loadPlaylist treats as no age limit.
            	final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
            	// An empty or missing filename fails at once with ERROR_LOADING, and the error
            	// broadcast then carries no filename extra when it is null.
            	if ((filename == null) || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename,null);
                	return;
            	}
            	final Playlist playlist = loadPlaylist(filename,maxAgeMillis);
            	// Cancellation is tested after the load returns, so a playlist that was read
            	// successfully is still discarded when a cancel arrived in the meantime.
            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename,null);
                    return;
                }
            	if (playlist != null) {
	      			//
	      			// broadcast the message that the new playlist has loaded
	      			//
	        		if (playlist != null) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The static playlist is replaced before AudioService is told, so code
	        			// that calls getCurrentPlaylist during that callback sees the new one.
	        			currentPlaylist = playlist;
	        			AudioService.onPlaylistLoaded(playlist);
	        			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME,filename);
	        			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,playlist.id);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        		return;
            	}
            	//
            	// if we made it to here, then the playlist is either stale, not found, or an error occured
            	//
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status here is STALE, NOT_FOUND or ERROR_LOADING, including when the loader
    			// reports a failure.
    			broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS,status.name());
    			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME,filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    			// Taking a local copy keeps the job working on one playlist even if
    			// setCurrentPlaylist is called from another thread while it runs.
    			final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	final String playlistId = playlist.id;
                	// All four resource ids default to 0, which is never a valid resource id, so
                	// callers must supply each of them for getStringArray to succeed.
                	final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",0);
                	final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",0);
                	final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                	final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                	final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                	// The save flag is forced false only for an empty filename; a missing filename
                	// reaches savePlaylist, which then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                	final Playlist expandedPlaylist;
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,playlist.id);
	        			expandedPlaylist = null;
	        			return;
	            	} else if (playlist != null) {
		    			final Resources res = getResources();
		    			if (res != null) {
			    			// The expander is stored in the field rather than a local so that
			    			// onStartCommand and onDestroy can cancel it while addTracks runs.
			    			expander = new PlaylistExpander(playlist.id,playlist.timestamp);
			    	        if (expander != null) {
			    	        	final String[] files = res.getStringArray(filesResId);
			    	        	final String[] titles = res.getStringArray(titlesResId);
			    	        	final String[] descriptions = res.getStringArray(descriptionsResId);
			    	        	final String[] trackTypes = res.getStringArray(trackTypesResId);
			        			// The new playlist keeps the id, timestamp and descriptive fields
			        			// of the current one; only its tracks come from the resource
			        			// arrays.
			        			expander.author = playlist.author;
			        			expander.category = playlist.category;
			        			expander.description = playlist.description;
			    				expander.artwork = playlist.artwork;
			    				expander.ownerClass = playlist.ownerClass;
			    				expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
			    	        } else {
			    	        	expandedPlaylist = null;
			    	        }
				        } else {
				        	expandedPlaylist = null;
				        }
			        } else {
			        	expandedPlaylist = null;
		    		}
	            	// This check catches a cancel that arrived while tracks were being added,
	            	// before any result is published.
	            	if (cancelled || ((expander != null) && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,playlistId);
	                    return;
	                }
	            	if (expandedPlaylist != null) {
		      			setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, ahead of currentPlaylist being
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
		      			//
		      			// broadcast the message that the playlist has expanded
		      			//
		        		if (expandedPlaylist != null) {
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,expandedPlaylist.id);
		        			broadcastManager.sendBroadcast(broadcastIntent);
		        		}
		        		// Saving runs on the same worker thread after the expanded broadcast has
		        		// gone out, so receivers learn of the expansion before the file is
		        		// written.
		        		if (saveAfterExpanding) {
			        		savePlaylist(expandedPlaylist,filename);
		        		}
	                	return;
	            	}
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null,playlistId);
	            	return;
                }
    			// This path is reached only when no current playlist exists, so the error
    			// broadcast carries neither a filename nor a playlist id.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null,null);
            	return;
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING rather
                // than writing.
                savePlaylist(currentPlaylist,intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME"));
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	//
            	// this case is handled above, but listed here for completeness
            	//
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is stored in the field so that onStartCommand and onDestroy can mark it
		// cancelled while read runs.
		loader = new PlaylistLoader();
        if (loader != null) {
            long loadTime;
            try {
            	loadTime = System.currentTimeMillis();
                loader.read(this,filename);
                // A cancelled read returns null without changing status, so the status stays
                // LOADING and onHandleIntent then sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                	if (loader.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return null;
                }
                // Age is measured from the file's stored timestamp; for example, with loadTime
                // 10000 and timestamp 4000 the age is 6000, which is accepted with a max age of
                // 86400000 and rejected as STALE with a max age of 5000.
                long ageMillis = loadTime-loader.timestamp;
                //
                // only load the playlist if the file is fresh
                //
                if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                	Playlist playlist = loader.createPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (final IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	// Setting SAVING here also covers the expand-then-save path, and it keeps onDestroy
        	// from cancelling this writer.
        	setStatus(PlaylistStatus.SAVING);
        	// A new loader is built around the playlist for writing; it replaces any loader left
        	// over from an earlier load.
        	loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this,filename);
                //
                // all done!
                //
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME,filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    	// Both rejected input and a failed write end here, so every call either broadcasts saved
    	// or broadcasts an error.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
    }

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putString(PREFS_PREF_STATUS,status.name());
	            // commit writes synchronously, so a getStatus call made after this returns reads
	            // the new value.
	            editor.commit();
	        }
        }
    }
    
    /**
     * This reads only the stored preference, never the instance field, so callers need no running
     * service; before any job has run it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(PREFS_PREF_STATUS)) {
        		// Enum.valueOf throws IllegalArgumentException for a stored name that matches no
        		// PlaylistStatus constant.
        		status = PlaylistStatus.valueOf(settings.getString(PREFS_PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
	}
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio239943_PlaylistManager.class);
    	intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was last set, so each caller calls setStatus before
        // broadcasting the error.
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS,status.name());
		if (filename != null) {
	        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
	        broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,playlistId);
		}
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
}
