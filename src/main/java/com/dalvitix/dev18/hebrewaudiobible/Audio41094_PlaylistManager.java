/*
 * Runs playlist loading, expanding and saving as queued background work in an Android
 * IntentService, and reports each result through local broadcasts. A LOAD intent reads a stored
 * playlist and accepts it only if it is no older than the requested age. An EXPAND intent builds a
 * full playlist from four string-array resources on top of the current playlist, and a SAVE intent
 * writes the current playlist to a file. The static current playlist is shared between these steps
 * and with other code, and AudioService is told of each loaded or expanded playlist before the
 * broadcast goes out. Every status change is persisted to shared preferences so static helpers can
 * query progress without a service instance, and a CANCEL intent is acted on at once on the main
 * thread while the worker thread is busy.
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

public class Audio41094_PlaylistManager extends IntentService {

    /**
     * Set to true by a CANCEL intent on the main thread and read by the worker thread, hence
     * volatile; nothing in this class sets it back to false, so later intents handled by the same
     * instance also see it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name, so status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and callers: LOAD and EXPAND replace it on success, EXPAND reads it
     * as the base playlist, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader of the most recent read or write, kept so onDestroy and CANCEL can mark it cancelled;
     * loadPlaylist and savePlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder of the most recent EXPAND, cancelled by a CANCEL intent or by onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    public Audio41094_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio41094_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast below goes through it, so they are
        // delivered only within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other read or write of the store is marked
        // cancelled, as is an expansion still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isReading() || playlistStore.isWriting() ) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker
            // thread is still inside a load or expansion, which checks these flags afterwards; the
            // intent is still passed on to the queue below, where onHandleIntent ignores it.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours; createLoadIntent passes 0 instead,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null filename also lands here, in which case the error broadcast carries no
                // filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the read finishes, so a playlist read successfully
                // but cancelled meanwhile is dropped and reported as CANCELLED_LOADING.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Only a playlist that passed the age check and was not cancelled is handed
                    // to AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                    // initiate a broadcast playlist loaded intent
                    if (playlist != null) {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only after AudioService has been
                        // told and before the broadcast is sent, so receivers can fetch it with
                        // getCurrentPlaylist.
                        Audio41094_PlaylistManager.currentPlaylist = playlist;
                        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    final Intent loadIntent = new Intent();
                    loadIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                    loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadIntent);
                }

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist;
                // without one it fails at once.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Callers must supply all four array resource IDs; the default 0 is not a valid
                // resource ID, and getStringArray throws Resources.NotFoundException for an
                // unknown ID.
                final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, since "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING after a successful expansion.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // get resources to build playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // build full playlist
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                        if (playlistBuilder != null) {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // Besides the id and timestamp given to the constructor, the builder
                            // receives the base playlist's forward-step count, track directories
                            // and owner class.
                            playlistBuilder.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
                            playlistBuilder.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                            playlistBuilder.userDirectoryForTracks = playlist.userDirectoryForTracks;
                            playlistBuilder.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                            playlistBuilder.ownerClass = playlist.ownerClass;
                            expandedPlaylist = playlistBuilder
                                    .addTracks(
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            trackTypesArray)
                                    .build();
                        }
                    }
                }

                // Checked after build returns, so an expansion cancelled midway is reported as
                // CANCELLED_EXPANDING even if build produced a playlist.
                if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and the broadcast is sent, the same order as for LOAD.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent expandIntent = new Intent();
                        expandIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio41094_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandIntent);
                    }

                    // Saving runs on this same worker thread after the broadcast, so status moves
                    // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // save playlist
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // With no current playlist or a null or empty filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when the read was neither cancelled nor failed and its age
     * passes the limit; other paths return null with status STALE, ERROR_LOADING or NOT_FOUND,
     * except a cancelled read, which leaves status at LOADING for the caller's cancellation check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // load playlist
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before read so the age is measured from when loading started, not from
                // when the file read ended.
                final long startTimestamp = System.currentTimeMillis();
                playlistStore.read(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Age is start time minus stored timestamp: with a limit of 86,400,000 ms, a
                    // playlist stored 90,000,000 ms before the start is STALE, and one stamped in
                    // the future gives a negative age, also STALE.
                    final long playlistAge = startTimestamp - playlistStore.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);
                        return null;

                    } else {
                        // read playlist
                        playlist = playlistStore.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND apart from other read errors; this catch
                // must come before the one for its parent IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist, which becomes the store onDestroy leaves
     * running while status is SAVING. Success sends PLAYLIST_SAVED and returns early; a null
     * playlist, a null or empty filename or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the next step or
     * broadcast; getStatus reads it back by name.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance, giving UNKNOWN if nothing has been saved yet. Only setStatus writes this
     * key, always with an enum name, so valueOf finds a match.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return s;
    }

    /**
     * These helpers compare only the last persisted status, which stays in preferences after the
     * service stops, since onDestroy does not reset it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, so the stored playlist is accepted whatever
     * its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.LOAD", null, context, Audio41094_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Reports the current status field, so callers set status first; filename and playlist id are
     * added only when non-null, so receivers must allow either extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Common prefix of every action and broadcast name used above, though not of the extra keys,
     * so receivers can build or match those names from it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager."; }
}
