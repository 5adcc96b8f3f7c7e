/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * outcome goes out as a local broadcast carrying the filename, playlist id or status name. Loaded
 * or expanded playlists are also handed to AudioService and kept in the static currentPlaylist,
 * which expand and save read. Every status change is written to private SharedPreferences so the
 * static query methods can read it from any context, and cancel requests are caught on the main
 * thread, where they flag the loader and expander the worker is using.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one queued intent at a time in onHandleIntent on its single worker thread,
 * while onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields below
 * are the ones both threads touch.
 */
public class Audio239176_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name; getActionPrefix returns it to code outside the
     * package.
     */
    static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, shared by the intents this service receives and the broadcasts
     * it sends.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file holding only the last status name under STATUS_PREF, written by setStatus
     * and read by getStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static so the playlist outlives any one service instance; a successful load or expand sets
     * it, as does setCurrentPlaylist, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status this instance set; broadcasts copy its name. It starts as UNKNOWN only in
     * memory, and the persisted value keeps what an earlier instance wrote until setStatus runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the read or write in progress, replaced on each load and save; onStartCommand and
     * onDestroy read it on the main thread to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander made by the latest expand, kept so cancel and destroy can reach it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel intent on the main thread and checked by the worker after loading or
     * expanding. Nothing clears it, so any later load or expand intent handled by this same
     * instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio239176_PlaylistManager() {
        super(Audio239176_PlaylistManager.class.getSimpleName());
    }

    /**
     * Replaces the shared playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist =  playlist;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // Must be set before any broadcast is sent; IntentService calls onCreate before it
        // delivers intents.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // The context is not consulted; the answer is the static flag set in onCreate and cleared
        // in onDestroy.
        return active;
    }

    @Override
    public void onDestroy() {
        // A loader is flagged only while it is reading or writing and the status is not SAVING, so
        // a save still running at destruction is not marked CANCELLED.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())
                ) {
            // Cancel the loading or saving operation
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending or running expander is cancelled; the worker then sees isCancelled() and
        // reports CANCELLED_EXPANDING.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())
                ) {
            // Cancel the expanding operation
            playlistExpander.cancel();
        }

        // Cleared before super.onDestroy() so isActive reports false from here on.
        active = false;
        super.onDestroy();
    }

    /**
     * Handles a cancel request right away, before the queued intents
     * reach the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be busy in a read or an expansion,
            // so it flags the shared loader and expander directly; super still queues the cancel
            // intent, which onHandleIntent then ignores.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Make sure to call super method because it calls onHandleIntent(),
        // which is where the action happens.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves the playlist on the worker thread and reports
     * the outcome with local broadcasts.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the read so isLoadingOrExpanding reports true to
                // other components during it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. It applies only when the
                // intent lacks the extra; createLoadIntent() always passes 0.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // If we get a null filename or an empty string, don't
                // bother loading, because it's impossible or useless.
                Playlist playlist = null;
                // A null or empty filename goes straight to ERROR_LOADING with an error broadcast,
                // and no loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // If a cancel or destroy was issued while loading,
                    // report the cancellation instead of the result.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())
                        ) {
                        // Even a playlist that loaded is discarded here, and the FRESH or STALE
                        // status left by loadPlaylist is overwritten.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                // A null playlist means it was stale, missing or could not be
                // read; the broadcast carries the status.
                if (playlist != null) {
                    if (playlist != null) {
                        // AudioService gets the playlist before the broadcast goes out, and
                        // currentPlaylist is replaced so later expand and save intents use it.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING. ERROR_LOADING also covers a loader that reported failure
                    // without throwing.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist, even if
                // setCurrentPlaylist replaces the shared one meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // Each id must name a string-array resource, and a missing extra yields 0; the
                    // four arrays reach addTracks in files, titles, descriptions, types order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. Example: filename null and the extra true
                    // give save true, savePlaylist(playlist, null) follows, and it ends in
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this intent came off the queue stops the
                    // expansion before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the original id and timestamp; the lines
                            // below copy description, artwork, author, language and ownerClass
                            // before the tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.timestamp);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = originalPlaylist.description;
                                expander.artwork = originalPlaylist.artwork;
                                expander.author = originalPlaylist.author;
                                expander.language = originalPlaylist.language;
                                expander.ownerClass = originalPlaylist.ownerClass;
                                playlist = expander.addTracks (
                                            files,
                                            titles,
                                            descriptions,
                                            types
                                        )
                                        .build();
                            }
                        }
                    }
                    // If a cancel or destroy was issued while expanding,
                    // report the cancellation instead of the result.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before saving, so receivers get the
                        // expanded list even if the save then fails with ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were null or the build gave null; the error
                        // carries the original id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if that is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename =  intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and its age is
     * allowed. Otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in status, or
     * LOADING unchanged after a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stored in the field before reading so a cancel on the main thread can reach this loader
        // during read().
        playlistFile = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistFile;
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before read(), so time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.read(/*context*/ this, filename);

                // Nothing is returned if the load was cancelled or failed.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Reject the playlist if it is older than the allowed age
                    // (or dated in the future); a max age of 0 accepts any age.
                    long age = now - playlistFile.timestamp;
                    // With the one-day default of 86,400,000, a file stamped two days ago gives an
                    // age of 172,800,000 and is STALE, and one stamped an hour ahead gives
                    // -3,600,000, also STALE. With the 0 from createLoadIntent, both become FRESH.
                    if (0 < maxAgeMilliSecs
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(/*context*/ this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Some other IO error occurred reading from the file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write() all fall through
     * to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see this writer, which it leaves alone while
            // status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.write(/*context*/ this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    private void setStatus (PlaylistStatus newStatus) {
        // The field is set first because broadcasts read it. commit() writes synchronously, so a
        // getStatus call from another component right after sees the new name.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus (ContextWrapper context) {
        // UNKNOWN is returned when no status was ever stored; otherwise valueOf maps the stored
        // name back, which needs it to match a PlaylistStatus constant as setStatus writes it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final boolean statusPrefExists = prefs.contains(STATUS_PREF);
            if (statusPrefExists) {
                String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding (ContextWrapper context) {
        // These checks read the persisted status, so they reflect the last setStatus of any
        // instance, including one that has since been destroyed.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent (Context context, String filename) {
        // An explicit intent for this service; the max age of 0 makes loadPlaylist accept a file
        // of any age.
        Intent loadIntent = new Intent (
                ACTION_LOAD,
                /*data*/ null,
                /*context*/ context,
                /*this service*/ Audio239176_PlaylistManager.class
                );
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastError (String filename, String id) {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_ERROR);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so each caller runs setStatus first; the filename
        // and id extras are added only when they are non-null.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(playlistNotLoadedIntent);
    }

    public static String getActionPrefix () {
        // Public accessor for ACTION_PREFIX, which is otherwise package-visible.
        return ACTION_PREFIX;
    }
}
