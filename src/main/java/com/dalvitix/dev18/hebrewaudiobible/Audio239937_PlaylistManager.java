/*
 * Runs playlist work on a background worker. A load intent reads a saved playlist file and keeps
 * it only if it is fresh enough. An expand intent builds a new playlist from the current one plus
 * tracks taken from string-array resources, and a save intent writes the current playlist to a
 * file. Each outcome goes out as a local broadcast, and a finished playlist is kept in the static
 * currentPlaylist, which expand and save read next; every status change is also stored in private
 * shared preferences so the static query methods can read it from any context.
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
 * An IntentService for loading, expanding and saving a playlist based on the received Intent.
 * @see IntentService
 */
public class Audio239937_PlaylistManager extends IntentService {

    /* FIELDS */

    private LocalBroadcastManager broadcastManager;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * Set only by a cancel request and never cleared, so it holds for the rest of this service
     * instance; volatile because it is written on the main thread in onStartCommand and read on
     * the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Latest status of this instance, mirrored into shared preferences by setStatus;
     * broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Static Members

    private static Playlist currentPlaylist;


    /* BEGIN LIFECYCLE */

    public Audio239937_PlaylistManager() {
        // The name is given to the IntentService's worker thread.
        super("Audio239937_PlaylistManager");
    }

    /**
     * @param playlist The Playlist instance to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later expand and save intents work from.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result and error broadcast below is sent through this manager, so it stays inside
        // the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static, so isActive can answer without an instance of the service.
        active = true;
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        // Cleared before super.onDestroy, so isActive reports false once teardown starts.
        active = false;
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the superclass queues it for
     * onHandleIntent, so a cancel takes effect here while a load or expand may still be running on
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Raised first so the worker thread's checks after loading or expanding see the
                // cancel even if it arrives between steps.
                cancelled = true;

                // The loader and expander are flagged directly because the worker may be inside
                // their read, write or build calls at this moment.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Asks the system to stop the service; onDestroy then cancels whatever is still
                // running.
                stopSelf();
            }    
        }

        // The cancel intent is still queued by the superclass; onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }


    /* END LIFECYCLE */

    /* BEGIN STATE - PLAYLIST LOADING/EXPANSION */


    // Instance Members

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Each is replaced by the step that uses it (loader by load and save, expander by expand);
     * volatile because onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;


    /* END STATE - PLAYLIST LOADING/EXPANSION */

    /* BEGIN CONTROL METHODS - PLAYLIST LOADING/EXPANSION */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time in arrival order, so a load, an expand
        // and a save queued together run in sequence and each sees the currentPlaylist left by the
        // previous one.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age of one day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, used when
                // the intent carries no age extra.
                final long MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24;
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);

                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                if (PLAYLIST_FILENAME == null || "".equals(PLAYLIST_FILENAME)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(PLAYLIST_FILENAME, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(PLAYLIST_FILENAME, maxAgeMillisecs);

                    // Checked before the null test so a cancelled load is reported as cancelled
                    // rather than as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(PLAYLIST_FILENAME, null);
                    } else if (newPlaylist == null) {
                        // With no cancel, a null playlist leaves its reason in status (STALE,
                        // NOT_FOUND or ERROR_LOADING), which is sent along so receivers can tell
                        // the cases apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = newPlaylist;
                        AudioService.onPlaylistLoaded(newPlaylist);

                        broadcast.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Cleared on cancel or failure so that neither the expanded broadcast nor the save
                // follows an error broadcast.
                boolean shouldBroadcastExpanded = true;

                // Read once into a local so a setCurrentPlaylist call from another thread cannot
                // swap the base partway through.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // Each resource ID is 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test and is then rejected by savePlaylist, which
                    // reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(PLAYLIST_FILENAME)
                                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                    false);

                    Playlist newPlaylist = null;

                    // A cancel that arrived before expansion started returns at once, so nothing
                    // is built or saved.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander gets the base playlist's id and timestamp, and the
                            // metadata copied below, so the result carries them along with the
                            // tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.timestamp);

                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                expander.description = basePlaylist.description;
                                expander.language = basePlaylist.language;
                                expander.category = basePlaylist.category;
                                expander.version = basePlaylist.version;
                                expander.ownerClass = basePlaylist.ownerClass;

                                newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }

                    // Same order as for loading: a cancel is reported even if a playlist was
                    // built.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        shouldBroadcastExpanded = false;
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        shouldBroadcastExpanded = false;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                    }

                    if (shouldBroadcastExpanded) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // As after loading, currentPlaylist is replaced before broadcasting,
                            // so a later save intent writes the expanded playlist.
                            currentPlaylist = newPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (shouldSaveAfterExpanding) {
                            // Runs after the broadcast on this same thread, so receivers hear of
                            // the expansion before the save finishes.
                            savePlaylist(newPlaylist, PLAYLIST_FILENAME);
                        }
                    }
                } else {
                    // Expanding needs a playlist from an earlier load or setCurrentPlaylist;
                    // without one the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);

                // Writes whatever currentPlaylist holds at this point in the queue; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, PLAYLIST_FILENAME);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read without cancel or failure and is not stale;
     * every other path returns null, with the reason left in status, which a cancel leaves
     * unchanged.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before reading so onStartCommand and onDestroy can cancel this
        // read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.read(this, playlistFilename);

                // A cancelled load without an exception returns null and leaves the status
                // unchanged; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean stale = false;
                    // Example with the default age: a file stamped 25 hours ago gives 90,000,000
                    // ms, over 86,400,000, so it is STALE; a timestamp in the future gives a
                    // negative value and is STALE too.
                    long elapsedTime = now - loader.timestamp;
                    // A max age of 0 or less turns the check off, which is what createLoadIntent
                    // asks for.
                    if (maxAgeMillisecs > 0)
                        if (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)
                            stale = true;

                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist object is built only once the file has passed the staleness
                        // check.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, which it extends, so a missing file gets NOT_FOUND
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist and answers with PLAYLIST_SAVED, or with ERROR_SAVING and an error
     * broadcast when the playlist or filename is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where a cancel request can flag it; onDestroy leaves it
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, fileName);
                // Reached only when write returns without throwing.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy match; commit writes
     * synchronously, so a getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status setStatus last stored, which outlives the service instance; the result is
     * UNKNOWN only when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapped) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapped.getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapped) {
        return getStatus(wrapped) == PlaylistStatus.EXPANDING;
    }

    /**
     * True in the two states in which the worker is building a new currentPlaylist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapped) {
        final PlaylistStatus STATUS = getStatus(wrapped);

        return STATUS == PlaylistStatus.LOADING || STATUS == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapped) {
        final PlaylistStatus STATUS = getStatus(wrapped);

        return STATUS == PlaylistStatus.SAVING || STATUS == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 disables the staleness check, so
     * any saved file that reads without error is loaded.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        // The same string as BROADCAST_ERROR.
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed and how, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Extras are added only when known, so receivers must check for them: expansion errors
        // carry the playlist id, load and save errors the filename.
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /* END CONTROL METHODS - PLAYLIST LOADING/EXPANSION */

    /* BEGIN CONSTANTS */


    // Intent Actions

    public static String getActionPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager."; }

    /**
     * The four action strings are what onHandleIntent and onStartCommand compare against; a caller
     * must set one as the intent's action.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    // Extras

    public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";

    /**
     * Read with getLongExtra; a value of 0 or less disables the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";


    // Broadcasts

    public static final String BROADCAST_PLAYLIST_ = getActionPrefix() + "broadcast.PLAYLIST_";

    /**
     * Each broadcast action is the shared prefix followed by its outcome, such as LOADED or SAVED.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PLAYLIST_ + "LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_ + "NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_ + "EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PLAYLIST_ + "SAVED";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    // Other

    private static final String SHARED_PREFS_ID = "com.dalvitix.dev18.hebrewaudiobible.Audio239937.PlaylistManager";

    /**
     * Key under which setStatus stores the status enum's name, turned back into the enum by
     * valueOf in getStatus.
     */
    private static final String KEY_STATUS = "STATUS";


    /* END CONSTANTS */


}
