/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: load reads a file through a PlaylistLoader and checks its age; expand appends tracks
 * from string-array resources to the current playlist with a PlaylistExpander; save writes the
 * current playlist back out. The loaded or expanded playlist is kept in a static field that other
 * classes read. Each step writes its PlaylistStatus into shared preferences, where getStatus and
 * its helpers can query it. Cancel intents are handled in onStartCommand on the main thread, which
 * sets flags and marks the active loader and expander cancelled; the worker checks these after its
 * current step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41114_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result and error broadcast goes through it, so broadcasts stay inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service, which stops once its queue empties; expand and save
     * requests work on whatever it holds at the moment they run.
     */
    private static Playlist currentPlaylist;

    /** Returns the current playlist */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /** Sets the current playlist */
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    /**
     * These four fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so for the rest of this instance's life later load
     * and expand requests are also reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to shared preferences; broadcastError sends its name,
     * so it must be set before any error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio41114_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio41114_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Raised here and lowered in onDestroy, bracketing the time this instance can handle
        // intents.
        active = true;
        // onCreate runs before any intent is delivered, so broadcastManager is always set by the
        // time onHandleIntent sends a broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // The context argument is not used; the answer comes only from the static flag.
        return active;
    }

    @Override
    public void onDestroy() {
        // A loader that is reading is marked cancelled, but one writing during a save, while
        // status is SAVING, is left alone so the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isReading() || store.isWriting())) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Cleared before super.onDestroy, so isActive reports false while the service shuts down.
        active = false;
        super.onDestroy();
    }

    /* If a cancel intent is received, cancel the current request */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy with an earlier request instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 h (86,400,000 ms); createLoadIntent passes 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 /* 24h */);
                // A missing or empty name is reported as ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, using the flag, the loader,
                    // or an expander left from an earlier request, and it wins over any playlist
                    // that was read.
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null) {
                        // AudioService is told first; then the playlist becomes current, and the
                        // broadcast carries both the file name and the playlist id.
                        AudioService.onPlaylistLoaded(pl);
                        if (pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(pl);

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A null result without a cancel is reported as NOT_LOADED with whatever
                        // status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; with none loaded, it fails at
                // once with ERROR_EXPANDING and no playlist id.
                Playlist pl = currentPlaylist;
                String pl_id = null;
                if (pl != null) {
                    pl_id = pl.id;
                    // Each of these extras names a string-array resource; an absent extra gives 0.
                    final int r_files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int r_titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int r_descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int r_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the caller asked for one and the name is not empty;
                    // savePlaylist itself turns a null name into an ERROR_SAVING broadcast.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newpl = null;
                    // A cancel that arrived before this request started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is created with the source id and timestamp, and the
                            // descriptive fields are copied onto it, so the built playlist carries
                            // them over.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.timestamp);
                            if (expander != null) {
                                String[] files = res.getStringArray(r_files_id);
                                String[] titles = res.getStringArray(r_titles_id);
                                String[] descriptions = res.getStringArray(r_descriptions_id);
                                String[] types = res.getStringArray(r_types_id);
                                expander.description = pl.description;
                                expander.author = pl.author;
                                expander.category = pl.category;
                                expander.language = pl.language;
                                expander.ownerClass = pl.ownerClass;
                                newpl = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Rechecked after build, because a cancel can arrive while tracks are being
                    // added.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl_id);
                    }
                    else if (newpl != null) {
                        // Status, AudioService, current playlist and broadcast are updated in that
                        // order, and the optional save runs last, so the EXPANDED broadcast goes
                        // out before the status moves on to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newpl);
                        if (newpl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newpl);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newpl.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // A save here overwrites the status with SAVED or ERROR_SAVING after the
                        // EXPANDED broadcast has been sent.
                        if (save) {
                            savePlaylist(newpl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pl_id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds; a null playlist or a missing file name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Already done in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from the file with the given name, but only if it is
     * not more than maxAgeMillis milliseconds old (when maxAgeMillis is positive).
     * Otherwise, returns null and sets the status appropriately.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist pl = null;
        // Replacing store with this loader lets onStartCommand and onDestroy cancel this read.
        this.store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Check whether the file is more than [maxAgeMillis] milliseconds old
                long now = System.currentTimeMillis();
                // now is taken before the read, so the file's age is measured from when the
                // request started.
                store.read(this, filename);
                // A cancelled read returns null without changing the status, leaving LOADING; only
                // a failed read sets ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    pl = null;
                }
                else {
                    long diff = now - store.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
                    // before now, diff is larger than the limit and the result is STALE; a
                    // timestamp in the future gives a negative diff and is STALE too. A
                    // maxAgeMillis of 0 or less skips this check.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        pl = null;
                    }
                    else {
                        pl = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This clause must stay ahead of the IOException one; FileNotFoundException is a
                // subclass, so a later clause would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
                pl = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                pl = null;
            }
        }
        return pl;
    }

    /**
     * Saves a playlist to the file with the given name.
     * Broadcasts success/error messages along the way.
     *
     * @param pl The Playlist to be saved. If null, an error is broadcast.
     * @param filename: The name of the file to write to. If null or empty, an error is broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // The success path returns early to skip the error broadcast; a null playlist, an empty
        // name or a failed write all fall through to ERROR_SAVING below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store with this loader lets onDestroy see isWriting and, because the
            // status is SAVING, leave the write running.
            this.store = new Playlist.PlaylistLoader(pl);
            if (store == null) return;
            else try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Keeps the field and the preference in step; commit writes synchronously, so a getStatus
        // call made right after this from another component sees the new value.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant; without a stored key, the result is UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return an intent that can be used to kick off this intent service
     * to load a file with the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41114_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so loads started this way accept a file of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, so callers set the status first; the file name and
        // playlist id are added only when they are non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Action and broadcast names are built from this prefix; the extra names use a separate fixed
     * prefix.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager."; }
    /**
     * These constants are private, so only code in this class can build request intents for them;
     * createLoadIntent covers ACTION_LOAD.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** File name to use, when reading/writing. */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of the file to allow being read into memory. Defaults to 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carried by the loaded, expanded and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // Expanding-specific things
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by ACTION_EXPAND; defaults to false.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast goes out through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the shared preferences file holding the STATUS key that setStatus writes and
     * getStatus reads.
     */
    public static final String PREF_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager";
}
