/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Results go to AudioService callbacks and to local broadcasts whose
 * extras carry the filename, playlist id or status. Each step records its status both in a
 * volatile field and in private SharedPreferences, so static helpers can query progress without a
 * service instance. The shared playlist sits in a static field that LOAD and EXPAND replace and
 * SAVE reads, so EXPAND and SAVE need a playlist to be loaded or set first.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41111_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus, copied into error and not-loaded broadcasts and read by
     * onDestroy. It is volatile because the worker thread writes it while main-thread callbacks
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker between steps. Nothing
     * here clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Each load and each save replaces this loader. It is kept in a field so that CANCEL and
     * onDestroy can mark a running read or write as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio41111_PlaylistManager() {
        super("Audio41111_PlaylistManager");
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE will work on.
     */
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

    public void onCreate() {
        super.onCreate();
        // Raised here and lowered in onDestroy. An IntentService stops itself once every start
        // request is handled, so this flag tracks whether work is queued or running.
        active = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // The context argument is not used; the answer comes from the static flag alone.
        return active;
    }

    /**
     * Runs on the main thread when the service stops. The loader is marked cancelled only when the
     * status is not SAVING, so a write started by SAVE, or by EXPAND with saving, is left to run.
     * The expander is cancelled if it is pending or running.
     */
    public void onDestroy() {
        // cancel any running loaders or expanders
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
     * while onHandleIntent is busy with an earlier intent. In the queue it would have to wait for
     * that work to finish. The intent is still passed to super, which queues it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancel checks and clears
                // the active flag.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
     * SAVE never overlap inside this service.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 24 hours; createLoadIntent passes 0,
                // which turns the age check off.
                long maxAgeMills = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An absent or empty name skips the read and reports ERROR_LOADING. broadcastError
                // then leaves out the filename extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMills);
                    // Any of three sources counts as a cancel: the CANCEL flag, the loader, or an
                    // expander left over from an earlier EXPAND in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // AudioService is told first. broadcastLoaded then stores the playlist
                            // in the static field before announcing it.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastLoaded(playlist, filename);
                        }
                        else {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                            newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(newIntent);
                        }
                    }
                    else {
                        // Overwrites whatever loadPlaylistFile set, such as FRESH when the read
                        // finished before the cancel arrived.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read the static field once so a concurrent setPlaylist cannot change the
                // playlist mid-expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource; the extras default
                    // to 0 when absent. The arrays go to addTracks in this same order.
                    int filesRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAs = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // A null name passes the empty check, so with the flag set savePlaylist
                    // receives null and reports ERROR_SAVING.
                    boolean save = !"".equals(saveAs) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A CANCEL that arrived before expansion began stops the work here, before
                    // anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the source playlist's id and timestamp,
                            // and the lines below copy over its other metadata before the resource
                            // tracks are added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
                                currentExpander.artwork = playlist.artwork;
                                currentExpander.author = playlist.author;
                                currentExpander.description = playlist.description;
                                currentExpander.ownerClass = playlist.ownerClass;
                                expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // Checked again after building, because a CANCEL can arrive from the main
                    // thread while addTracks runs. A cancelled result is dropped rather than
                    // published.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getPlaylist
                        // see the expanded playlist.
                        currentPlaylist = expanded;
                        newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(newIntent);
                        // Saving comes after the broadcast, so receivers hear of the expansion
                        // before the write, and a failed save leaves the expanded playlist in
                        // place.
                        if (save) {
                            savePlaylist(expanded, saveAs);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist was loaded or set, so there is nothing to expand and no id goes
                    // with the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; if nothing was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Open a file that contains a playlist
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        // Stored in the field before reading, so that a CANCEL or onDestroy on the main thread can
        // change its state while read runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read returns null with the status left at LOADING. onHandleIntent
                // then sees the cancelled loader and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                else {
                    long age = now - loader.timestamp;
                    // Example: with a limit of 86,400,000 (one day), a file stamped 90,000,000 ms
                    // before now has an age over the limit, so it is STALE and null is returned. A
                    // stamp later than now gives a negative age and is also STALE. A limit of 0 or
                    // less skips this test.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ignored) {
                // A missing file gets its own status and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Used by SAVE and by EXPAND with saving. It sets SAVING again for the EXPAND path, and
     * onDestroy reads that status to leave this write alone. A null playlist, a null or empty
     * name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader that wraps the playlist to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Makes the playlist the shared current one before sending, so receivers calling getPlaylist
     * get it. The broadcast itself carries only the filename and id.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent newIntent = new Intent();
            newIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
            newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(newIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_SAVED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Carries the current status name, which callers set just before, so receivers can tell which
     * step failed. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            newIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Convenience method for creating Intent to load a Playlist. Sets extra parameters for filename and maxAgeMillis.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class. Its max age of 0 turns the staleness test off, so
        // a file of any age loads.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.LOAD", null, context, Audio41111_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Writes both the field and private SharedPreferences. commit blocks until the value is
     * stored, so getStatus in other components sees it before the next step begins.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = null;
        if ((prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager", MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value rather than the field, so it works without a service instance and
     * returns the last status written even after the service has stopped. It returns UNKNOWN if
     * nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
        SharedPreferences prefs = null;
        if ((prefs = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager", MODE_PRIVATE)) != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPAND with saving stores SAVING for its write, so this stays true through both phases of an
     * expand-and-save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The shared start of every action and broadcast string here, for example this prefix plus
     * "broadcast.ERROR". The extra keys use a different prefix and do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.";
    }
}
