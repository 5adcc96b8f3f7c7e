/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from four string-array resources to the playlist already held, and SAVE
 * writes that playlist to a file. Results pass through the static currentPlaylist, which EXPAND
 * and SAVE start from, and go out as local broadcasts carrying the filename or playlist id. Each
 * action records its progress as a PlaylistStatus, both in a field and in shared preferences, so
 * the static query methods can read it without a service instance. CANCEL is caught on the main
 * thread in onStartCommand and marks the current loader and expander cancelled, which the worker's
 * checks then act on.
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
 * Background service that loads, expands and saves a playlist.
 * Progress and results are reported through local broadcasts, and the current
 * status is also persisted in shared preferences.
 */
public class Audio41108_PlaylistManager extends IntentService {

    /**
     * Also read by broadcastError, which copies it into every error broadcast, so each
     * updateStatus must come before the matching broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; each load and each save replaces it, so it refers to the latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so it stops every later LOAD and EXPAND this
     * instance handles.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives the service instance and is shared with callers of setPlaylist and
     * getPlaylist; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getPlaylist() { return currentPlaylist; }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio41108_PlaylistManager() {
        super("Audio41108_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;

        // Broadcasts sent through it reach only receivers registered in this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // The context argument is not used; the answer comes from the static flag alone.
        return active;
    }

    @Override
    public void onDestroy() {
        // Unless saving, a loader still reading or writing is marked CANCELLED; during SAVING a
        // write under way is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent takes intents one at
        // a time on the worker, and a queued cancel would only be seen after the running LOAD or
        // EXPAND ended.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.CANCEL".equals(action)) {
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

        // The intent, CANCEL included, is still passed on so IntentService queues it;
        // onHandleIntent then does nothing for CANCEL.
        return super.onStartCommand(intent, flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // An absent extra means 86400000 ms, one day; 0 or less turns the age check in
                // loadFromFile off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends as ERROR_LOADING; when null, the error broadcast
                // has no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist nonExpandedPlaylist = loadFromFile(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if (cancelRequested || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (nonExpandedPlaylist == null) {
                        // A null playlist without cancellation carries the status loadFromFile
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        final Playlist playlist = nonExpandedPlaylist;
                        // AudioService receives the playlist before any receiver of the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast is sent, so receivers
                            // calling getPlaylist see it.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from a previous LOAD or setPlaylist. Without
                // one, it reports ERROR_EXPANDING with no ids.
                final Playlist nonExpandedPlaylist = currentPlaylist;

                if (nonExpandedPlaylist != null) {
                    final String nonExpandedPlaylistId = nonExpandedPlaylist.id;

                    // Each id defaults to 0, which names no resource, and getStringArray throws
                    // Resources.NotFoundException for it, so all four extras must be given.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final Playlist playlist;
                    // A cancel that arrived before this point stops EXPAND before any resources
                    // are read.
                    if (cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylist.id);
                        return;
                    } else if (nonExpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the source playlist's id and timestamp; the
                            // other properties are copied from the source before tracks are added.
                            expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.timestamp);
                            if (expander != null) {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.title = nonExpandedPlaylist.title;
                                expander.systemDirectoriesForTracks = nonExpandedPlaylist.systemDirectoriesForTracks;
                                expander.description = nonExpandedPlaylist.description;
                                expander.externalStorageDirectoryName = nonExpandedPlaylist.externalStorageDirectoryName;
                                expander.ownerClass = nonExpandedPlaylist.ownerClass;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    final boolean saveAfterExpanding;
                    String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag true and a filename that is not empty; a null filename
                    // with the flag set still goes to savePlaylist and ends as ERROR_SAVING there.
                    if ("".equals(filename) || !intent.getBooleanExtra(
                            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }

                    // Cancellation wins over a built playlist: the result is dropped and the
                    // source playlist's id is reported.
                    if (cancelRequested || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, as receivers are.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A null result reports ERROR_EXPANDING with the source playlist's id.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, nonExpandedPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // A local copy keeps one playlist for the whole save, even if setPlaylist
                // runs meanwhile.
                final Playlist currentPlaylistSnapshot = currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylistSnapshot, filename);
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file with a new loader and returns a playlist only when the read neither failed
     * nor was cancelled and the file is young enough; otherwise it returns null after setting a
     * status, except that a cancelled read leaves LOADING. FileNotFoundException gives NOT_FOUND,
     * any other IOException ERROR_LOADING.
     */
    private Playlist loadFromFile(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                final long fetchedTime = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read leaves the status at LOADING; a failed one sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                } else {
                    // For example, fetchedTime 10,000 and loader.timestamp 4,000 give 6,000; with
                    // maxAgeMillisecs 5,000 that is STALE and no playlist is created. A timestamp
                    // later than fetchedTime gives a negative age, also STALE.
                    final long elapsedMillisecs = fetchedTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist with a loader built from it and broadcasts PLAYLIST_SAVED; a null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing loader means onDestroy now sees this writer, which it leaves alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                // Returning skips the error steps below, which every other path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(final PlaylistStatus newStatus) {
        // The field is set first so broadcastError sees the new value; the name is then stored
        // under STATUS, and commit writes synchronously, so getStatus reads it as soon as this
        // returns.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the same preferences file updateStatus writes, giving UNKNOWN when nothing is stored.
     * A stored name must match a PlaylistStatus constant, since valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String currentStatusName = prefs.getString("STATUS",
                        currentStatus.name());
                currentStatus = PlaylistStatus.valueOf(currentStatusName);
            }
        }

        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check in loadFromFile, so a load built here accepts a
     * file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.LOAD", null, context,
                Audio41108_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Always carries the current status; FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Shared by the action and broadcast names above; the extra keys use a different prefix and do
     * not start with it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.";
    }
}
