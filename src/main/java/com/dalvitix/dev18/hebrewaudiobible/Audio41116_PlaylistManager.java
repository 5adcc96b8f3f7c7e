/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist through a
 * PlaylistLoader, rejects it as stale by the age of its timestamp, and hands it to AudioService
 * and the static current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources, then may save it, and a save writes the current playlist. A cancel
 * intent is handled on the main thread in onStartCommand: it sets the flag and marks the running
 * loader or expander cancelled, and the worker checks for this after each step. Each setStatus
 * call also writes the status to private SharedPreferences, so the static helpers can read it from
 * any ContextWrapper.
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

public class Audio41116_PlaylistManager extends IntentService {

    /**
     * onHandleIntent picks its branch by comparing the intent action with these strings using
     * equals, so an intent with any other action does nothing.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered with that manager
     * in this process get them, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * 24*60*60*1000 = 86,400,000, which still fits in an int before it is widened to long. It is
     * used when a load intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);  // one day

    // arguments
    public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras are read with a default of 0, so an expand intent must supply
     * all of them for getStringArray to find the arrays.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // results
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() of the status at the time of the broadcast.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Shared by every service instance and by callers in the process. It is set after a load or
     * expand succeeds, and the expand and save branches read it as their source.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Nothing in this
     * class sets it back to false, so it lasts for the lifetime of the service instance.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save, replacing the previous one, so that onDestroy
     * and onStartCommand can cancel it from the main thread.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile Playlist.PlaylistLoader store;

    /**
     * Created fresh for each expand that gets as far as building.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status passed to setStatus, which broadcastError and the
     * not-loaded broadcast report.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio41116_PlaylistManager() {
        super("Audio41116_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set the loader to cancelled if it is currently running and not saving
        if ((status != PlaylistStatus.SAVING)
                && (store != null)
                && (store.isReading()
                || store.isWriting()
        )) {
            // While the status is SAVING the loader is left running. Otherwise a loader that is
            // reading or writing is set to CANCELLED, which the worker sees through isCancelled.
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Set the expander to cancelled if it is currently running
        if ((expander != null)
                && (expander.isRunning()
                || expander.isPending()
        )) {
            // Only an expander that is running or pending is cancelled; a finished one is left as
            // it is.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so a cancel takes
        // effect at once instead of waiting behind the job it is meant to stop.
        if (intent != null) {
            // Service started with the intent to cancel the current load/expand operation
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even if starts are still pending,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass still queues every intent, including the cancel, which onHandleIntent
        // then passes over.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Filled by the load or expand branch and checked for null afterwards.
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips the read entirely and reports ERROR_LOADING.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the status as a side effect and returns null for stale,
                    // missing, failed or cancelled playlists.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any one of the three cancellation signals counts, including an expander left
                    // from an earlier expand in this same instance.
                    if (cancelled
                            || ((store != null) && (store.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // AudioService is told before the broadcast is sent and before
                            // currentPlaylist changes.
                            AudioService.onPlaylistLoaded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist using the specified resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is taken once at the start, so the id and fields copied
                // below all come from the same playlist even if the static field changes during
                // the build.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename always turns saving off. A null filename with the flag set
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building and again after it; a cancel that arrives during
                    // addTracks is also caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and timestamp, and the
                            // fields set below take the rest of its metadata.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.timestamp);
                            if (expander != null) {
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an id that does not name a string array, which includes the
                                // default 0.
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.author = unexpandedPlaylist.author;
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                expander.artwork = unexpandedPlaylist.artwork;
                                expander.ownerClass = unexpandedPlaylist.ownerClass;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types.
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked again after the build because a cancel can arrive while addTracks is
                    // running.
                    if (cancelled || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is recorded before AudioService is told and before the
                            // broadcast is sent.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist to the specified file
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeds and passes the age check; in every other
     * case it returns null and sets the reason as the status. A cancelled read that has not failed
     * sets no status, so LOADING stays in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                store.read(this, filename);
                if (!(store.isCancelled()) && !(store.hasFailed())) {
                    final long storedTime = store.timestamp;
                    // Example with the default maximum of 86,400,000: a file stored one hour ago
                    // has an age of 3,600,000 and is FRESH, one stored 25 hours ago is STALE, and
                    // a timestamp in the future gives a negative age and is also STALE. With a
                    // maximum of 0 every successful read is FRESH.
                    final long storeAge = (now - storedTime);
                    if ((maxAgeMillis > 0) && ((storeAge < 0) || (storeAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is created before FRESH is recorded, so a failure inside
                        // createPlaylist leaves the status at LOADING.
                        result = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                // A missing file gets its own status, separate from other I/O errors, so receivers
                // can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // While this writing loader is active, the status is SAVING, so onDestroy does not
            // cancel it.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioex) {
                // Error saving playlist
                ioex.printStackTrace();
            }
        }
        if (!saved) {
            // Error saving playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the volatile field and commits to preferences synchronously, which blocks the worker
     * thread until the write finishes.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        // Also save the last status in the application preferences
        final SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it can report a value left by an earlier run of the service.
     * valueOf only accepts names that setStatus wrote, so renaming an enum constant makes stored
     * values fail with IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager", Context.MODE_PRIVATE);
        // Get the status from the application preferences
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        switch (getStatus(contextWrapper)) {
            case LOADING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        switch (getStatus(contextWrapper)) {
            case SAVING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    /**
     * The max age of 0L turns off the staleness check, so any stored file that reads successfully
     * is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio41116_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status sent is whatever setStatus recorded last, so callers set the error status before
     * calling this. Null arguments are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Being a static method, this can be called by the static field initialisers above.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41116.PlaylistManager.";
    }
}
