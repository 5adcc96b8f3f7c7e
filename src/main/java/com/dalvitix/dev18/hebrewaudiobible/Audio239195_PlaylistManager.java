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

/** a background service that loads/expands/saves playlist files  */
public class Audio239195_PlaylistManager extends IntentService {
    /** prefixes the actions used in broadcast messages */
    public static String getActionPrefix () {
        // Every action and broadcast name is built from this prefix, so senders and receivers must
        // use the same one. The extras below spell out their own prefix and are not built from it.
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager.";
    }
    // actions sent to service
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // broadcasts sent by the service
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // extras
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the last status under the key "STATUS", so the static getStatus can read it without a
     * running service instance.
     */
    private static final String PREFERENCE_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239195.PlaylistManager";

    private LocalBroadcastManager broadcastManager;     // sends local broadcasts
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
     * Nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so it outlives the service instance between intents; a later EXPAND or SAVE works on
     * whatever was loaded or expanded last.
     */
    private static Playlist currentPlaylist;        // most recently expanded or loaded playlist

    static void setCurrentPlaylist (final Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239195_PlaylistManager() {
        super("Audio239195_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running or pending is marked cancelled, but not while SAVING, because
        // savePlaylist reuses the loader field for writing.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null
                && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread because onHandleIntent runs one intent at a
        // time; a queued cancel would only be seen after the current work had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * loads, expands, or saves a playlist in the background
     *
     * Parameters:<br/>
     * <ul>
     * <li><b>Load Parameters:</b><br/>
     *     action=ACTION_LOAD<br/>
     *     EXTRA_FILENAME - the file to load the playlist from<br/>
     *     EXTRA_MAX_AGE_MILLISECS - maximum age of stored playlist (in
     *          ms). Use 0 to accept any age; defaults to one day.
     * </li>
     *
     * <li><b>Expand Parameters:</b><br/>
     *     action=ACTION_EXPAND<br/>
     *     <i>The playlist expanded is the one most recently expanded or loaded;
     *     uses the files, titles, descriptions and track types of resource
     *     arrays to populate tracks.</i><br/>
     *     EXTRA_FILES_RES_ID is int resource ID of a string array containing file names of tracks<br/>
     *     EXTRA_TITLES_RES_ID is int resource ID of a string array containing track titles<br/>
     *     EXTRA_DESCRIPTIONS_RES_ID is int resource ID of a string array containing track descriptions<br/>
     *     EXTRA_TRACK_TYPES_RES_ID is int resource ID of a string array containing track types<br/>
     *     EXTRA_FILENAME together with EXTRA_SAVE_AFTER_EXPANDING: the playlist is saved to this file
     * </li>
     *
     * <li><b>Save Parameters:</b><br/>
     *     action=ACTION_SAVE<br/>
     *     EXTRA_FILENAME - the current playlist is saved to this file
     * </li>
     * </ul>
     *
     * Broadcasts sent:<br/>
     * <p/>
     * 1. BROADCAST_PLAYLIST_LOADED - Indicates a playlist has been loaded.  <br/>
     *      EXTRA_FILENAME - references the file the playlist was loaded from<br/>
     *      EXTRA_PLAYLIST_ID - id of the loaded playlist
     * <br/><br/>
     * 2. BROADCAST_PLAYLIST_EXPANDED - Indicates a compact playlist has been expanded.  <br/>
     *      EXTRA_PLAYLIST_ID - id of the expanded playlist
     * <br/><br/>
     * 3. BROADCAST_PLAYLIST_NOT_LOADED - Indicates loading playlist failed.<br/>
     *      EXTRA_STATUS - the status at the time of the failure<br/>
     *      EXTRA_FILENAME - references the file targeted for loading
     * <br/><br/>
     * 4. BROADCAST_PLAYLIST_SAVED - Indicates a playlist has been saved.  <br/>
     *      EXTRA_FILENAME - references the file the playlist was saved to
     * <br/><br/>
     * 5. BROADCAST_ERROR - indicates error or cancellation while loading,
     * expanding or saving a playlist.<br/>
     *     EXTRA_STATUS - the status at the time of the error<br/>
     *     EXTRA_FILENAME - the name of the file involved, if known<br/>
     *     EXTRA_PLAYLIST_ID - id of the playlist involved, if known
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent
                // passes 0 instead, which accepts any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished just
                    // as a cancel arrived gives an error broadcast, not LOADED.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // loaded
                        if (p != null) {
                            AudioService.onPlaylistLoaded(p);
                            // broadcast finished loading message
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist already
                            // see the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast loading failed message
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. If the
                        // loader reported failure, it is ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // no file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so one playlist is used throughout even if setCurrentPlaylist is
                // called meanwhile.
                final Playlist cp = currentPlaylist;
                if (cp != null) {
                    final String playlistId = cp.id;
                    // A missing extra gives resource ID 0, and getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so shouldSave can be true;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist filledPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else if (cp != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            expander = new Playlist.PlaylistExpander(cp.id, cp.timestamp);
                            if (expander != null) {
                                final String[] fileNames = r.getStringArray(filesRid);
                                final String[] titles = r.getStringArray(titlesRid);
                                final String[] descriptions = r.getStringArray(descrsRid);
                                final String[] trackTypes = r.getStringArray(typesRid);
                                // The expanded playlist takes its metadata from the compact one;
                                // only the tracks come from the resource arrays.
                                expander.author = cp.author;
                                expander.artwork = cp.artwork;
                                expander.description = cp.description;
                                expander.category = cp.category;
                                expander.ownerClass = cp.ownerClass;
                                filledPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins even if build returned a playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (filledPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(filledPlaylist);

                        // broadcast expansion complete message
                        if (filledPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and any later EXPAND or
                            // SAVE use the expanded playlist.
                            currentPlaylist = filledPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, filledPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // save playlist if appropriate
                        if (shouldSave)
                            savePlaylist(filledPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or an empty filename, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on I/O error; the status set tells
     * which.
     */
    private Playlist loadPlaylist (final String fileName, final long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not add to the age.
                final long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (loader.isCancelled())
                    ; // cancelled
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    final long age = now - loader.timestamp;    // age of the stored playlist in ms
                    // A max age of 0 or less accepts any age. A negative age means the timestamp is in
                    // the future and counts as stale. Example: max 86,400,000 with a save 25 hours
                    // ago gives an age of 90,000,000, so STALE.
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, which it extends, or NOT_FOUND would never be
                // set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist (final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field; this is why onDestroy leaves the loader alone while
            // SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // send broadcast saying that the playlist is saved
                final Intent b = new Intent();
                b.setAction(BROADCAST_PLAYLIST_SAVED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(b);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // at this point it must not have been saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** persists playlist status to shared preferences file */
    private void setStatus (final PlaylistStatus status) {
        // The field is updated first for this instance. commit writes synchronously on the worker
        // thread, so getStatus sees the value as soon as this returns.
        this.status = status;
        final SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /** returns the most recently known playlist status as stored in shared
     *  preferences */
    static PlaylistStatus getStatus (final ContextWrapper c) {
        // UNKNOWN when no status has been stored yet.
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = c.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
            return PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding (final ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** creates an Intent to load a playlist and put its location in the extras */
    static Intent createLoadIntent (final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio239195_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a stored playlist of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before this call, such as CANCELLED_LOADING or ERROR_SAVING.
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            b.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(b);
    }
}
