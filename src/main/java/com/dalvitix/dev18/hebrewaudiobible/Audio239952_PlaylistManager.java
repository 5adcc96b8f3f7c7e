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
 * This service loads a stored playlist into RAM, or creates a playlist from resource arrays,
 * or saves a playlist in RAM to a file.
 */
public class Audio239952_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix, but the EXTRA_ names use their own fixed
     * literals, so changing the prefix renames only actions and broadcasts. Senders and receivers
     * must use the same constants.
     */
    public static String getPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager."; }

    /** Intent constants */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";                           /** Load the stored playlist into RAM */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";                       /** Create a playlist from a set of arrays */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";                           /** Save the in-memory playlist. */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";                       /** Cancel loading or expanding the playlist. */
    /**
     * This extra names the file for load and save, and for the save that follows an expand. Its
     * value goes to the loader's file read and write.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";                     /** Filename of the stored playlist */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";  /** If the stored playlist is older, it won't load it. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   /** If the playlist created from a set of arrays should be saved to a file. */
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";                  /** When creating a playlist, specify a string[] of files. */
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";                /** When creating a playlist, specify a string[] of titles. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    /** When creating a playlist, specify a string[] of descriptions. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";      /** When creating a playlist, specify a string[] of track types. */

    /** Results of loading, expanding or saving are broadcast to local listeners */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";                         /** Current or resulting status */
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";                /** Current or resulting playlist's ID */

    /** The playlist currently in memory. */
    private static Playlist currentPlaylist;

    /** Our reference to loader or expander object, in case we want to cancel loading or expanding the playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These are volatile because they are assigned on the worker thread and read on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays true for the rest of this service instance; nothing here clears it.
     * Every later LOAD reports a cancellation, and every later EXPAND is skipped.
     */
    private volatile boolean cancelled;

    /** A broadcast manager for notifying other components that the playlist is ready (loaded, created, or saved). */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** The current status. Updated during the loading process.
     * Also stored in SharedPreferences so other components can see when we're busy loading or expanding the playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio239952_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio239952_PlaylistManager");
    }

    /**
     * The playlist is static so it outlives the service instance. IntentService destroys itself
     * when its queue drains, but callers can still read the playlist through getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    /**
     * Initialize any objects used by the service.
     */
    @Override
    public void onCreate() {
        // super.onCreate starts the worker thread. broadcastManager is set before any intent
        // reaches onHandleIntent.
        super.onCreate();
        active = true;

        // Get the local broadcast manager for sending broadcasts to other components within our app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding that is still running.
     */
    @Override
    public void onDestroy() {
        // If currently loading the playlist (and not saving it), stop.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
            // A save in progress (status SAVING) is left to finish writing; only a load is marked
            // cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // If currently expanding the playlist, stop.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Cancellation comes before super.onDestroy. It only sets flags, so the worker still
        // returns from its current call.
        active = false;
        super.onDestroy();
    }

    /**
     * This runs on the main thread when the intent arrives, not when it is dequeued. That lets
     * CANCEL act while an earlier intent is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If no intent or no action was specified, then do nothing.
        if (intent != null) {
            // If the intent specified to cancel, then cancel loading and/or expanding the playlist.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start ID stops the service even with intents still queued.
                // onDestroy then runs the cancellation again.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent
     *         The value passed to {@link
     *         Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is an unknown action.
        if (intent != null) {
            final String action = intent.getAction();

            // If we were only to load a stored playlist into RAM, then create a loader
            // and attempt to load the playlist from filePath.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // The default age is 24 × 60 × 60 × 1000 = 86400000 ms. createLoadIntent passes 0,
                // which turns the age check off.
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the load and reports ERROR_LOADING.
                if ((filePath != null) && (! "".equals(filePath))) {
                    // Try to load the playlist.
                    Playlist p = loadPlaylist(filePath, maxAgeMillisecs);

                    // Report a cancellation if the loader or the expander was cancelled.
                    if ((cancelled) || (loader != null) && (loader.isCancelled()) ||  (expander != null) && (expander.isCancelled())) {
                        // This is checked before the result, so an earlier cancel or an expander
                        // cancelled on this instance reports a cancellation, and currentPlaylist
                        // is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        // If we successfully loaded the playlist, broadcast that.
                        if (p != null) {
                            AudioService.onPlaylistLoaded(p);
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = p;  /** Keep the loaded playlist in memory. */
                                broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                // Notify other components within our app that the playlist is loaded.
                                broadcastManager.sendBroadcast(broadcastIntent);

                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This holds whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, including when the loader reported an error
                            // without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            // Notify other components within our app that the playlist was not loaded.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else { // An error occurred.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } // if ACTION_LOAD
            else // If we were to expand the playlist, then attempt to do so.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist in RAM; without one, we have an error.
                final Playlist p = currentPlaylist;
                // Expansion works on this one snapshot of currentPlaylist, so a concurrent
                // setCurrentPlaylist does not change the source mid-run.
                if (p != null) {
                    final String playlistID = p.id;

                    // Get the Res IDs for String arrays from which we will create the playlist.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
                    // All four IDs must be supplied, because the 0 default is not a valid resource
                    // ID and getStringArray throws Resources.NotFoundException for it.
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);

                    // Whether to save the playlist after expanding it.
                    String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename also passes the empty-string test. savePlaylist then
                    // rejects the null and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The expanded playlist.
                    Playlist queue = null;

                    // Do not expand the playlist if the service was cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        // The resources are needed to load the string arrays from the Res IDs.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create a playlist expander.
                            expander = new Playlist.PlaylistExpander(p.id, p.timestamp);
                            if (expander != null) {
                                // Get the arrays needed to expand the playlist.
                                String[] filesArray = resources.getStringArray(filesResID);
                                String[] titlesArray = resources.getStringArray(titlesResID);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                                String[] trackTypesStringArray = resources.getStringArray(trackTypesResID);
                                // The expander is built with only the id and timestamp, so the
                                // remaining metadata is copied from the source playlist.
                                expander.author = p.author;
                                expander.category = p.category;
                                expander.description = p.description;
                                expander.language = p.language;
                                expander.ownerClass = p.ownerClass;
                                // Expand the playlist from the arrays.
                                queue = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesStringArray).build();
                            }
                        } // else an error occurred.
                    }

                    // If expansion was cancelled, then broadcast that.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        // A cancel during expand wins over any result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else { // If we successfully expanded the playlist, then let callers know.
                        if (queue != null) {
                            // The playlist was expanded successfully; save it if requested.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. At this point
                            // currentPlaylist still holds p.
                            AudioService.onPlaylistExpanded(queue);
                            if (queue != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast, for the same reason as in LOAD.
                                currentPlaylist = queue;  /** Keep the expanded playlist in memory. */
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, queue.id);
                                // Notify other components within our app that the playlist is expanded.
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast. Listeners get EXPANDED
                            // first, then SAVED or an error, and the status moves EXPANDED,
                            // SAVING, SAVED.
                            if (saveAfterExpanding) {
                                // Save the expanded playlist.
                                savePlaylist(queue, filePath);
                            }
                        } else { // An error occurred
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }

                } else { // An error occurred.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // if ACTION_EXPAND
            else // If requested, save the playlist.
            if (ACTION_SAVE.equals(action)) {
                // This saves whatever is in currentPlaylist at that moment. A null playlist or a
                // null or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Save the playlist.
                savePlaylist(currentPlaylist, filePath);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /* Get a playlist file in internal storage. */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        // Create the playlist loader, which will load the playlist in here.
        loader = new Playlist.PlaylistLoader();

        // Return value.
        Playlist p = null;

        // loader is assigned to the field before reading so that onStartCommand or onDestroy can
        // cancel it mid-read.
        if (loader != null) {  /** If we need to, we can get a reference to this.loader to cancel loading the playlist. */
            try {
                // now is captured before the read, so the time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.read(this, filePath);
                // Nothing is returned if loading was cancelled or failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Generate an error if we wanted a fresh playlist, but this one is stale.
                    if ((maxAgeMillisecs > 0) && ((now - loader.timestamp < 0) || (now - loader.timestamp > maxAgeMillisecs))) {
                        // A max age of 0 or less accepts any age. A timestamp in the future also
                        // counts as stale. Example: with a maxAge of 86400000 and a file 25 hours
                        // old, the age is 90000000, which exceeds the limit, so the status is
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first or it
                // would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // else an error occurred.

        // The result is null when the load is cancelled, fails, is stale or has no file; status
        // tells which.
        return p;
    }

    /* Save the playlist to a file in internal storage. */
    private void savePlaylist(Playlist p, String filePath) {
        if ((p != null) && (filePath != null) && (!"".equals(filePath))) {
            // SAVING is set before loader is replaced, so onDestroy, which skips cancellation
            // during SAVING, leaves the write alone.
            setStatus(PlaylistStatus.SAVING);

            // Create the playlist loader, which will save the playlist.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                // Notify other components within our app that the playlist is saved.
                broadcastManager.sendBroadcast(broadcastIntent);
                // The return skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This is reached on a null playlist, a null or empty filename, or an IOException while
        // writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /* Update the status in memory and in SharedPreferences so other components can see if we're busy loading or expanding the playlist. */
    private void setStatus(PlaylistStatus newStatus) {
        // status is updated in memory first because broadcastError reads it.
        status = newStatus;
        // This preferences file name must match the one in getStoredStatus.
        SharedPreferences sp = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so once setStatus returns, other components reading
                // the preferences see the new value.
                editor.commit();
            }
        }
    }

    /* Check whether we're currently loading or expanding a playlist by looking in the SharedPreferences.
    * This differs from checking in-memory whether this.loader or this.expander is assigned. */
    static PlaylistStatus getStoredStatus(ContextWrapper c) {
        // The stored value persists after the service stops. It reports the last status set, for
        // example SAVED, not whether work is running now.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer an enum
            // constant, so renaming a constant breaks reading older values.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /* Check whether we're currently expanding our playlist by looking in the SharedPreferences. */
    static boolean isExpanding(ContextWrapper c) {
        return getStoredStatus(c) == PlaylistStatus.EXPANDING;
    }

    /* Check whether we're currently loading or expanding the playlist by looking in the SharedPreferences. */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /* Check whether we're currently saving or expanding the playlist by looking in the SharedPreferences. */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStoredStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent to load the specified playlist file.
     */
    static Intent createLoadIntent(Context c, String filePath) {

        // Create the intent to load the playlist.
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio239952_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        // The load path only checks age when the value is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Negative numbers or zero mean load whatever is stored.

        return intent;
    }


    /* Broadcast an error with the current status. */
    private void broadcastError(String filePath, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the current status, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
