/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks read from string-array resources, and saves the current
 * playlist back to a file. Each request arrives as an Intent whose action onHandleIntent
 * dispatches on. Results go out as local broadcasts and, for loads and expansions, also through
 * AudioService callbacks. The working playlist lives in a static field, so an expansion or save
 * acts on whatever the last load or expansion stored there. Progress is written by setStatus to a
 * volatile field and to private shared preferences, which the static status queries read from any
 * component.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239900_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio239900_PlaylistManager() {
        super("Audio239900_PlaylistManager");
    }

    /**
     * Static, so it outlives this service instance, which stops itself once its queue is empty;
     * setPlaylist and getPlaylist let other code install or read it without sending an Intent.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(final Playlist currentPlaylist) {
        Audio239900_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once set, it stays true for the life of this instance, so requests still queued behind a
     * cancel end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, and the expander by every expansion, so cancellation
     * reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Starts at UNKNOWN for each new instance; setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts sent through this manager stay inside the app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a running load is cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // An expansion is cancelled whatever the status, unlike a load.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * The action and broadcast strings below begin with this prefix. The extra keys use a
     * different prefix that lacks the Audio239900 part.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.";
    }

    // The cancel request is handled here, outside the worker thread, so that a running load or expansion can be stopped.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Setting the flag and cancelling both workers here takes effect at once, even while
        // onHandleIntent is busy with an earlier request.
        if (intent != null && "com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        // This still queues the intent for onHandleIntent, which does nothing further with a
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The Intent names this class explicitly, so startService delivers it to this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.LOAD", null, context, Audio239900_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        // 0 means load regardless of the age of the file.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.LOAD".equals(action)) {
                // Set before reading, so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", /* 1 day */ 86400000L);
                // A missing or empty filename fails at once, without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancellation sources discards the result, even when a
                    // playlist was read; playlistLoader here is the one loadPlaylist just created.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // AudioService hears first, and currentPlaylist is replaced before the
                            // broadcast, so receivers calling getPlaylist see the new playlist.
                            // The status remains FRESH, as loadPlaylist set it.
                            AudioService.onPlaylistLoaded(playlist);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Receivers get the ERROR broadcast with status CANCELLED_LOADING and the
                        // filename.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Each of the four ids must name a string-array resource; with the default 0,
                    // getStringArray throws Resources.NotFoundException, and nothing in this
                    // method catches it.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameOfExpandedPlaylist = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the SAVE_AFTER_EXPANDING extra is true and the
                    // filename is not empty. With a null filename the flag can still be true, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveFlag = !"".equals(filenameOfExpandedPlaylist)
                            && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expandedPlaylist;
                    // Checked before any resources are read, so a cancel that is already pending
                    // skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and timestamp.
                            // The settings copied below carry the forward-button step, track
                            // directories, storage directory name and owner class over to the
                            // expanded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.timestamp);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.filesPerForwardButtonPress = unexpandedPlaylist.filesPerForwardButtonPress;
                                playlistExpander.systemDirectoriesForTracks = unexpandedPlaylist.systemDirectoriesForTracks;
                                playlistExpander.userDirectoryForTracks = unexpandedPlaylist.userDirectoryForTracks;
                                playlistExpander.externalStorageDirectoryName = unexpandedPlaylist.externalStorageDirectoryName;
                                playlistExpander.ownerClass = unexpandedPlaylist.ownerClass;
                                // The four arrays are read first and then handed to addTracks
                                // together; build produces the new playlist.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;

                    // Checked again because a cancel can arrive while addTracks or build is
                    // running; a cancelled expansion is dropped even though it was built.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The status and AudioService are updated before the broadcast, and
                        // currentPlaylist is replaced before it is sent, the same order a load
                        // uses.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the broadcast and moves
                        // the status to SAVING, then to SAVED or ERROR_SAVING, so EXPANDED is only
                        // brief when a save follows.
                        if (saveFlag) {
                            savePlaylist(expandedPlaylist, filenameOfExpandedPlaylist);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns null when nothing is loaded, leaving the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND. A loader that cancelled without failing leaves the status at LOADING, and the
     * caller then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the read's duration does not count toward
                // the file's age.
                final long millisecsAtTimeOfRequestedLoading = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                boolean shouldLoad = !playlistLoader.isCancelled() && !playlistLoader.hasFailed();
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (shouldLoad) {
                    // Example with the one-day default: a request at 100000000 and a file
                    // timestamp of 10000000 give an age of 90000000, which exceeds 86400000, so
                    // the file is STALE. A timestamp later than the request gives a negative age
                    // and is also STALE.
                    long ageOfFile = millisecsAtTimeOfRequestedLoading - playlistLoader.timestamp;
                    // > 0 means check whether can reuse.
                    if (maxAgeMillisecs > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        shouldLoad = false;
                    }
                }

                if (shouldLoad) {
                    // The playlist is built only after the read succeeded and the age check
                    // passed.
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this handler must precede the
                // general one; it lets callers tell a missing file, NOT_FOUND, from a read
                // failure, ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This replaces playlistLoader with one that wraps the playlist. While the status is SAVING,
     * onDestroy leaves it running, but a CANCEL still marks its state CANCELLED. Success returns
     * early; bad arguments or an IOException fall through to the error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is in place before any broadcast that
     * follows, and receivers calling getStatus read the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored strings come only from setStatus
     * via name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * True only while an expansion is running, or if an expansion was the last thing recorded.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, so they work from components that hold no reference to the
     * service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving and expanding are grouped, since an expansion can go straight on into a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is the current field value, so each caller sets the status first. For
     * example, a cancelled expansion sends CANCELLED_EXPANDING with a playlist id and no filename.
     * A null filename or id is left out rather than sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239900.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
