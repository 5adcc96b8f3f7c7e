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
 * A service that handles loading playlists from storage and expanding them into a full
 * playlist.
 * <p>
 * This IntentService performs tasks that are provided via Intents with specific actions:
 * <p>
 * LOAD: Load a saved raw playlist from disk
 * EXPAND: Convert the raw playlist to a full playlist with details and localized strings
 * SAVE: Save an expanded playlist to disk.
 * CANCEL: Cancel the running load or expand.
 * <p>
 * Typical workflow:
 * <p>
 * Load the saved raw playlist via LOAD
 * .
 * Expand the raw playlist via EXPAND
 *
 * @see IntentService
 */
public class Audio41102_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. loader is reassigned by both loadPlaylist and
     * savePlaylist, so it refers to whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelRequested;

    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError reads it
     * for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // stores the current live playlist, which is used by other Activities and read via getPlaylist
    private static Playlist currentPlaylist;

    // an instance that just broadcasts Intent locally
    private LocalBroadcastManager broadcaster;


    /**
     * Every broadcast and service action name is built from this prefix, so changing it renames
     * the actions receivers filter on.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.";
    }

    // These actions are used to listen for the results from loading, expanding, and saving a playlist
    // This Action is sent when the playlist is loaded
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // This Action is sent when the playlist is NOT loaded
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // This Action is sent when the playlist is expanded
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // This Action is sent when the playlist is saved
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // These actions are for the ServiceIntent
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // These are the keys that will store values in an Intent as extras
    private final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID"; // string
    // this key is used to give a filename to load and expand
    private final static String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME"; // string
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
    private final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID"; // string array resource
    private final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID"; // string array resource
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // string array resource
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // string array resource
    private final static String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS"; // string
    // determines if the playlist is saved after expanding completes
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // shared preference strings
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The name given to the IntentService worker thread.
     */
    public Audio41102_PlaylistManager() {
        super("Audio41102_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    @Override
    public void onDestroy() {
        // the Service is being destroyed, so cancel any loading or expanding that is still running;
        // saving is left to finish

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // the PlaylistExpander can be cancelled as well
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        active = false;
        super.onDestroy();
    }

    /**
     * CANCEL is handled here, on the main thread, because onHandleIntent processes intents one at
     * a time. A queued CANCEL would only reach it after the running load or expand had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stop the current actions
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still queued, CANCEL included; onHandleIntent ignores CANCEL when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 24 * 3600000 = 86,400,000 ms, one
                // day. A value of 0 or less turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);

                // A null or empty filename fails before any loader is created; a null filename
                // leaves the error broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading so a CANCEL that arrived during the load discards the
                // result instead of replacing the current playlist.
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so a receiver
                        // calling getPlaylist finds the new one.
                        setPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio41102_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS says why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
                    // A loader that failed without throwing reports ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static current playlist, so a LOAD or setPlaylist
                // must have run in this process first. Otherwise ERROR_EXPANDING is reported.
                final Playlist rawPlaylist = currentPlaylist;
                String playlistId = null;
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = rawPlaylist.id;
                }

                // The filenames and titles are parallel arrays that should be of the same size
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here; a null filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist;

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylist.id);
                    return;
                } else if (rawPlaylist != null) {
                    Resources r = this.getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.timestamp);
                        if (expander != null) {
                            String[] filenames = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = rawPlaylist.description;
                            expander.language = rawPlaylist.language;
                            expander.author = rawPlaylist.author;
                            expander.version = rawPlaylist.version;
                            expander.ownerClass = rawPlaylist.ownerClass;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }


                // A cancel during the build discards the result; the current playlist stays the
                // raw one.
                if (cancelRequested || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // just send a broadcast that the expansion was completed
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the raw one before the broadcast so
                        // receivers read the expanded version.
                        setPlaylist(expandedPlaylist);
                        // broadcast indicates the playlist has been expanded
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on this same worker thread after the EXPANDED broadcast, moving
                    // the status to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, raw or expanded; with no current playlist this ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already taken care of in onStartCommand
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE HELPER METHODS

    // Loads the playlist from disk and converts it to a Playlist
    // it should only depend on the parameters that are passed to it
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before reading the file, so the time spent loading does not
                // add to the playlist's age.
                long nowMillisecs = System.currentTimeMillis();

                // load the playlist from the file
                loader.read(this, filename);

                // if the loading didn't complete, then assume the playlist is not loaded
                if (loader.isCancelled() || loader.hasFailed()) {
                    // the playlist was cancelled or failed to load; a cancel is reported by the caller
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {

                    // Example: with a maximum age of 86,400,000 and a timestamp 90,000,000 ms old,
                    // the playlist is STALE. A timestamp in the future gives a negative age and
                    // also counts as stale unless the check is off.
                    long agePlaylistMillisecs = nowMillisecs - loader.timestamp;

                    // if the maxAgeSecs is invalid, then don't compute the age of playlist
                    if (maxAgeMilliSecs <= 0 || (agePlaylistMillisecs >= 0 && agePlaylistMillisecs <= maxAgeMilliSecs)) {
                        //playlist is fresh
                        Playlist playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException ex) {
                // If the file was not found, then set the status to NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers cancelled, failed, stale, missing and unreadable playlists; the status set
        // above tells them apart.
        return null;
    }

    // Saves the playlist to disk
    // it should only depend on the parameters that are passed to it
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so a later CANCEL or onDestroy acts on the saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // saves the status so other Activities can either listen for status or pull it from SharedPreferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // this saves the status to the preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit() writes synchronously, so getStatus from another component sees the new
                // value once this returns. The stored value outlives the service and still shows
                // the last status written after the process dies.
                editor.putString(PREF_STATUS, status.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Returns the current status of this PlaylistManager
     * <p>
     * Since all Activities need to know the state of this PlaylistManager, which may or may not be running
     * and which may or may not respond in a timely manner to broadcasts, this method is provided
     * as a way to pull the current status from persistent storage
     *
     * @param context
     * @return the stored status, or UNKNOWN if none has been stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, for example after one is renamed.
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns whether the stored status is EXPANDING
     *
     * @param context
     * @return true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the intent to load the playlist
     *
     * @param context  the context that will start the service
     * @param fileName the file to load
     * @return the LOAD intent for this service
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // maxAge of playlist of 0 means don't compute effective age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * This method sends an error message via communication mechanism with Activities
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // include the playlist filename or id when the error occurs
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
