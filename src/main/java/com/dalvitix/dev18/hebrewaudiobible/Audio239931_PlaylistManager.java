/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once on the main thread through onStartCommand. Each
 * request updates a status that is kept in a volatile field and also committed to private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Results
 * go out as local broadcasts carrying the status name, filename or playlist id. The playlist
 * itself is shared through the static loadedPlaylist, which successful load and expand steps
 * replace and which SAVE writes to disk. EXPAND and SAVE therefore need loadedPlaylist to be set
 * first, by a load or by setLoadedPlaylist.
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

public class Audio239931_PlaylistManager extends IntentService {

    // Actions
        
    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Action parameters

    private static final String EXTRA_FILENAME                  = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID              = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcasts
        
    private static final String BROADCAST_PREFIX                = ACTION_PREFIX + "broadcast.";

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED carry the playlist id, PLAYLIST_SAVED carries only the
     * filename, and PLAYLIST_NOT_LOADED carries the status and the filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Broadcast parameters

    private static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID     = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_EXTRA_FILENAME        = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_STATUS          = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    // Settings
    
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1L * 24L * 60L * 60L * 1000L; // 1 day

    // Status
    
    private static final String SHARED_PREFS    = "com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager";
    /**
     * Status lives in its own preferences file under the key STATUS, so any component in the app
     * can read it without a reference to the service.
     */
    private static final int SHARED_PREFS_MODE  = MODE_PRIVATE;
    private static final String PREF_STATUS     = "STATUS";

    /**
     * Mirrors the persisted status for this instance. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND that the
     * same instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Hold the loader and expander of the running request so the cancel paths can reach them. They
     * keep pointing at the last object after that request finishes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared across service instances and callers through the static accessors. It is replaced,
     * not copied, on a successful load or expand.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Created in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio239931_PlaylistManager() {
        super("Audio239931_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // attempt to cancel loading / expanding
        // (the loader is not cancelled while it is saving)
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
            
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which is how a cancel reaches work
     * already running on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if(expander != null) {
                    expander.cancel();
                }
                
                // stopSelf ends the service, so onDestroy also runs its cancel checks. The super
                // call below still queues the CANCEL intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: one day, 86,400,000 ms.
                // createLoadIntent always sends 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // For a missing or empty filename, ERROR_LOADING must be set before
                // broadcastError, because broadcastError reads status for its STATUS extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, or
                    // LOADING if the read was cancelled. pl can be non-null only on the FRESH
                    // path.
                    final Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                    
                    // check if loading or expanding was cancelled
                    if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // A cancel wins over any result, even a successfully loaded playlist,
                        // which is then dropped without touching loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // broadcast PLAYLIST_LOADED (or PLAYLIST_NOT_LOADED if loading failed)
                        if(pl != null) {
                            // AudioService is told before the broadcast. The broadcast helper
                            // stores pl in loadedPlaylist, so a receiver that calls
                            // getLoadedPlaylist gets this playlist. Status stays FRESH on success.
                            AudioService.onPlaylistLoaded(pl);
                            broadcastPlaylistStatusChangedAction(BROADCAST_PLAYLIST_LOADED, pl, filename);
                        } else {
                            // The failure broadcast carries the status that loadPlaylist left, for
                            // example STALE for a file older than maxAgeMilliSecs or NOT_FOUND, so
                            // the receiver can tell why loading failed.
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            i.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on whatever playlist is currently shared. With none, it ends at
                // once with ERROR_EXPANDING and an error broadcast that carries neither filename
                // nor id.
                final Playlist pl = loadedPlaylist;
                String plID = null;
                
                if(pl != null) {
                    plID = pl.id;
                    
                    // All four resource IDs must be supplied. A missing one defaults to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for that id.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs a non-empty filename. A null filename still
                    // reads the flag, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // reference to the newly expanded playlist
                    Playlist newPl = null;
                    
                    // check for cancel before expanding
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plID);
                        return;
                    } else {
                        if(pl != null) {
                            final Resources resources = getResources();
                            if(resources != null) {
                                // The expander is seeded with the current playlist's id,
                                // timestamp, title, description, author, artwork and ownerClass,
                                // then given the tracks from the four parallel resource arrays.
                                // build() returns the new playlist.
                                expander = new Playlist.PlaylistExpander(
                                        pl.id,
                                        pl.timestamp);

                                if(expander != null) {

                                    final String[] playlist_tracks = resources.getStringArray(filesResID);
                                    final String[] playlist_track_titles = resources.getStringArray(titlesResID);
                                    final String[] playlist_track_descriptions = resources.getStringArray(descriptionsResID);
                                    final String[] track_types = resources.getStringArray(trackTypesResID);
                                    expander.description = pl.description;
                                    expander.title = pl.title;
                                    expander.author = pl.author;
                                    expander.artwork = pl.artwork;
                                    expander.ownerClass = pl.ownerClass;
                                    newPl = expander
                                            .addTracks(playlist_tracks,
                                                    playlist_track_titles,
                                                    playlist_track_descriptions,
                                                    track_types)
                                            .build();
                                }
                            }
                        }
                    }
                    
                    // check if expanding was cancelled
                    // (a cancel request takes priority over the expansion result)
                    if(cancelled || (expander != null && expander.isCancelled())) {
                        // This is checked after build because a cancel can arrive from
                        // onStartCommand during expansion, and a finished newPl is then discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plID);
                    } else if(newPl != null) {
                        // The expanded playlist is broadcast before saving. By then
                        // broadcastPlaylistStatusChangedAction has made it the shared
                        // loadedPlaylist that receivers and later SAVE requests see.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(newPl);
                        
                        broadcastPlaylistStatusChangedAction(BROADCAST_PLAYLIST_EXPANDED, newPl, null);
                        
                        if(saveAfterExpanding) {
                            // savePlaylist moves status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(newPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVE writes the shared playlist as it is now, which after an expansion is the
                // expanded one. A null playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist pl = loadedPlaylist;
                
                savePlaylist(pl, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Loads and returns a Playlist from a given filename.
     * 
     * filename          must be non-null
     * maxAgeMilliSecs   max age of the playlist file in milliseconds; a modification time in the future counts as stale
     *                   (pass in maxAgeMilliSecs <= 0 to allow playlist files of any age)
     * returns the loaded playlist, or null if failed
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist pl = null;
        
        // The new loader is stored in the field before reading so that a cancel from
        // onStartCommand or onDestroy reaches this read.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before the read, so a slow read does not make the file look
                // older.
                final long curTimeMilliSecs = System.currentTimeMillis();
                
                // load info from file and check if we need to load it into memory
                loader.read(this, filename);
                
                // continue only if loading was neither cancelled nor failed
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000, file timestamp 4,000, age 6,000. With max 5,000 the
                    // result is STALE and null; with max 0 or 7,000 it is FRESH. A negative age, a
                    // timestamp after now, is STALE unless max is 0 or less.
                    final long ageMilliSecs = curTimeMilliSecs - loader.timestamp;
                    
                    if(maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && (ageMilliSecs <= maxAgeMilliSecs))) {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(loader.hasFailed() && !loader.isCancelled()) {
                    // A cancelled read sets no status here, leaving LOADING for the caller to turn
                    // into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return pl;
    }

    /**
     * Saves a Playlist to a given filename.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        // A null playlist, or a null or empty filename, falls through to the error path after this
        // block.
        if(pl != null && filename != null && !"".equals(filename)) {
            // Set here too because the expand path calls this directly while the status is
            // EXPANDED. With SAVING, onDestroy leaves the writing loader stored below uncancelled.
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(pl);
            if(loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                
                // The early return skips the error status and broadcast below, which both a failed
                // guard and an IOException reach.
                return;
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates SharedPreferences with the given status.
     * status must be non-null.
     */
    private void setStatus(final PlaylistStatus st) {
        // The field is set first, then the value is committed synchronously, so getStatus called
        // from another component sees the new value once this returns.
        status = st;
        
        final SharedPreferences pref = getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
        if(pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, st.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the current playlist status from SharedPreferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        // Falls back to UNKNOWN when the key is absent. A stored value must be a PlaylistStatus
        // name, as setStatus writes, or valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences pref = cw.getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
        if(pref != null) {
            if(pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a running
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent to load the Playlist from a given filename.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // filename         must be non-null
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio239931_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        
        // max age 0 accepts playlist files of any age
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Error broadcasts always carry the current status name, so callers must call setStatus first.
     * Filename and playlist id are added only when non-null; for example, an EXPAND with no
     * playlist sends the status alone.
     */
    private void broadcastError(String filename, String plID)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(BROADCAST_EXTRA_STATUS, status.name());

        if(filename != null) {
            i.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        
        if(plID != null) {
            i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, plID);
        }

        broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastPlaylistStatusChangedAction(String broadcastAction, Playlist pl, String filename)
    {
        // A null playlist sends nothing. The broadcast holds only the id, and receivers fetch the
        // object with getLoadedPlaylist.
        if(pl != null) {
            // update static variable (not a copy!)
            loadedPlaylist = pl;
            
            final Intent i = new Intent();
            
            i.setAction(broadcastAction);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, pl.id);
            if(filename != null) {
                i.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            }
            
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Public so that code outside the package can build or match this service's action and
     * broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
