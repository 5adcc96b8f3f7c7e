/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name persisted in
 * SharedPreferences. The working playlist lives in a static field: load and expand replace it, and
 * save writes it out. Expand rebuilds the current playlist with tracks taken from four
 * string-array resources. Cancel requests skip the queue in onStartCommand, and each handler
 * rechecks the cancel flags after its work to choose which broadcast to send.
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
public class Audio41104_PlaylistManager extends IntentService {


    /**
     * Shared by every caller and service instance; replaced only by setPlaylist or a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to super is used by IntentService to name its worker thread.
     */
    public Audio41104_PlaylistManager() {
        super("Audio41104_PlaylistManager");
    }


    /**
     * Sends no broadcast; a later expand or save acts on whatever was set here.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns null until something has been set or loaded.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }


    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;


    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; every later check in this instance then sees it as true.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager
            broadcastManager;

    /**
     * Also used as the SharedPreferences file name through getActionPrefix(), so changing it loses the
     * stored status.
     */
    private final static String P = "com.dalvitix.dev18.hebrewaudiobible.Audio41104.PlaylistManager.";
    /**
     * Built on P, so action names share their prefix with the preferences file name.
     */
    private final static String ACTION_LOAD = P + "action.LOAD";
    private final static String ACTION_EXPAND = P + "action.EXPAND";
    private final static String ACTION_SAVE = P + "action.SAVE";
    private final static String ACTION_CANCEL = P + "action.CANCEL";

    /**
     * LocalBroadcastManager delivers these only to receivers registered inside this app's process.
     */
    private final static String ACT_PLAYLIST_LOADED = P + "broadcast.PLAYLIST_LOADED";
    private final static String ACT_PLAYLIST_NOT_LOADED = P + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACT_PLAYLIST_EXPANDED = P + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACT_PLAYLIST_SAVED = P + "broadcast.PLAYLIST_SAVED";
    private final static String ACT_ERROR = P + "broadcast.ERROR";

    private final static String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * The product is 86,400,000, which fits in an int, so the int arithmetic does not overflow
     * before widening to long.
     */
    private final static long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;  // one day in milliseconds


    /**
     * Holds the latest status in memory so broadcastError can copy it; other components read the
     * persisted copy through getStatus instead.
     */
    private volatile
    PlaylistStatus
            status = PlaylistStatus.UNKNOWN;


    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // Every broadcast in this class goes through this instance, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }


    @Override
    public void onDestroy() {
        // A loader is left running while saving, so a write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        active = false;
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel can reach work already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent later receives it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty name skips the read entirely; status must be set first because
                // broadcastError copies it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is tested before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back. A cancelled expander left over
                // from an earlier expand in this instance also counts.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // AudioService is told first; the static field and the broadcast follow.
                    AudioService.onPlaylistLoaded(playlist);
                    // Update current playlist
                    if (playlist != null) {
                        // Broadcast new playlist
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACT_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACT_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local snapshot, so a concurrent setPlaylist cannot change the playlist
                // partway through.
                Playlist thisPlaylist = currentPlaylist;
                String thisPlaylistId;
                if (thisPlaylist != null) {
                    thisPlaylistId = thisPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing extra defaults to 0, and Resources.getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // cancelRequested is checked before and after expanding; after it, cancellation is
                // also read from the expander.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylist.id);
                    return;
                } else if (thisPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building, so a cancel or onDestroy during
                        // addTracks can reach it.
                        expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.timestamp);
                        if (expander != null) {
                            String[] fileBaseNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = thisPlaylist.title;
                            expander.description = thisPlaylist.description;
                            expander.folder = thisPlaylist.folder;
                            expander.externalStorageDirectoryName = thisPlaylist.externalStorageDirectoryName;
                            expander.ownerClass = thisPlaylist.ownerClass;
                            playlist = expander.addTracks(fileBaseNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, cancellation takes precedence over a built playlist.
                if (cancelRequested || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Update current playlist
                    if (playlist != null) {
                        // Broadcast new playlist
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACT_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist changes only on a successful, uncancelled expand.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    // Saving runs after the expanded broadcast, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, thisPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * Returns null unless the file is fresh. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        // Replaces any previous loader so cancel and onDestroy act on this read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, playlistFilename);
                // A cancelled read that did not fail leaves the status untouched.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;  // cancelled or error
                } else {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less disables the check. With the one-day default, a file
                    // stamped 25 hours ago gives an age of 90,000,000, which exceeds 86,400,000
                    // and yields STALE. A timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {  // fresh
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a writer, and onDestroy leaves it alone because status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // Reached only if write returns without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACT_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
        // Also covers a null playlist or a null or empty filename, which never reach the write.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The field is set first, so broadcastError sees the new value even if the preferences cannot
     * be opened.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so a getStatus call made
                // right after setStatus returns already sees the value.
                preferencesEditor.commit();
            }
        }
    }


    /**
     * Reads the persisted name rather than a field, so it works without a live service instance.
     * It returns UNKNOWN if nothing was ever stored. valueOf throws if a stored name no longer
     * matches a PlaylistStatus constant, so renaming a constant breaks statuses saved under the
     * old name.
     */
    static
    PlaylistStatus
    getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * True only while an expand has started and not yet reached a final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Callers can use this to avoid starting a second load or expand while one is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * True while the stored playlist may be about to change or be written.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * The intent carries the current status, so callers must set the failure status before
     * calling. Filename and id extras are added only when non-null, so receivers must handle
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Also names the SharedPreferences file that setStatus writes and getStatus reads.
     */
    public static String getActionPrefix() {
        return P;
    }
}
