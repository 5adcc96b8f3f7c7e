/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome by local broadcast. The LOAD action reads a saved file and accepts it only if it is
 * fresh enough. EXPAND builds a larger playlist from four string-array resources. SAVE writes the
 * current playlist to a file. The results pass through the static currentPlaylist, so EXPAND and
 * SAVE act on whatever the last successful LOAD or EXPAND, or setPlaylist, left there. Every
 * status change is also written to SharedPreferences, so activities can poll it through the static
 * helpers, and a CANCEL intent stops work from the main thread.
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
public class Audio239897_PlaylistManager extends IntentService {

    /**
     * Action names are built as this prefix plus "action.X" or "broadcast.X". With the trailing
     * dot dropped, the same string names the SharedPreferences file that holds the status; the
     * extra keys are separate literal strings.
     */
    private static final String actionPrefix = "com.dalvitix.dev18.hebrewaudiobible.Audio239897.PlaylistManager.";


    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which use them to reach the task in progress. loadTask holds
     * the reader during a load and the writer during a save.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * This is set only by a CANCEL intent and never reset here, so once true it marks every later
     * request handled by this instance as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist is static, so it outlives a single service instance and is shared with any code
     * calling setPlaylist or getPlaylist. It is replaced only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio239897_PlaylistManager() {
        super("Audio239897_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader's state is left untouched even if it reports reading or
        // writing. In any other status, an active read or write is marked CANCELLED and a pending
        // or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isReading() || loadTask.isWriting()))
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // stopSelf does not interrupt onHandleIntent. The worker sees the flag or the
                // cancelled task state the next time it checks either.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // The default age limit is 1000*60*60*24 = 86,400,000 ms, which is one day.
                // createLoadIntent always passes 0 instead, which disables the age check.
                long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, so a result loaded just
                    // before the cancel is still discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Send the loaded playlist
                        if (playlist != null) {
                            if (playlist != null) {
                                // AudioService is notified directly before the broadcast.
                                // currentPlaylist is assigned before sendBroadcast, so receivers
                                // that call getPlaylist see the new list.
                                AudioService.onPlaylistLoaded(playlist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. Receivers can use it to tell an old file from a
                            // missing or unreadable one.
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist, which comes from an earlier successful LOAD or
                // EXPAND, or from setPlaylist. Without one, it fails with ERROR_EXPANDING and the
                // broadcast has no extras.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four IDs defaults to 0, so the caller must supply every one as a
                    // string-array resource for getStringArray below to find it.
                    int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // A null filename also passes the empty-string test. In that case savePlaylist
                    // rejects it later, and the status becomes ERROR_SAVING after the expansion
                    // succeeds.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Do the actual expansion in the background thread
                    Playlist expanded = null;
                    // Cancellation is checked once before the resources are read and again after
                    // build, so a cancel at either point produces CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Get the track lists from resources
                        Resources resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The track settings are copied from the current playlist so that
                                // the built playlist keeps them alongside the added tracks.
                                expandTask.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
                                expandTask.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                                expandTask.userDirectoryForTracks = playlist.userDirectoryForTracks;
                                expandTask.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                                expandTask.ownerClass = playlist.ownerClass;
                                expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelled || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Expansion succeeded, send the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // As with a load, AudioService hears of the expansion first, then
                        // currentPlaylist is replaced before the PLAYLIST_EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
                        // queued request starts.
                        if (saveAfterExpand) {
                            // Now save the expanded playlist
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((actionPrefix + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // This saves whatever playlist is current when the request reaches the worker, not
                // when it was sent. A null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file unless it is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // Set up the Load task
        loadTask = new Playlist.PlaylistLoader();
        // Load the playlist in the background thread
        Playlist result = null;
        if (loadTask != null) {
            try {
                long now = System.currentTimeMillis();
                // The time is read before read() starts, so a slow read makes the file appear
                // younger by the read's duration.
                loadTask.read(Audio239897_PlaylistManager.this, filename);
                // On cancel the status is left as it was, on error it becomes ERROR_LOADING, and
                // null is returned. The caller decides what to broadcast.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    // result stays null
                    if (!loadTask.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Check file age & staleness
                    Playlist playlist = null;
                    // Example: with the default limit and a file saved 2 hours ago, the age is
                    // 7,200,000 ms, which is within 86,400,000, so the file is FRESH. At 25 hours
                    // it is STALE. A timestamp later than now gives a negative age, which is STALE
                    // unless maxAgeMillis is 0 or less.
                    long ageMillis = now - loadTask.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // File is fresh enough, load it
                        playlist = loadTask.createPlaylist(Audio239897_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        result = playlist;
                    } else {
                        // The saved version is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND instead of ERROR_LOADING. This works only because
                // FileNotFoundException is caught before its superclass IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist list, final String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Save the list
            loadTask = new Playlist.PlaylistLoader(list);
            if (loadTask == null)
                return;
            try {
                loadTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Only a completed write returns here. A null list, a null or empty filename, or
                // an IOException all fall through to ERROR_SAVING and an error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes to storage synchronously on the worker thread. A getStatus call made after
        // setStatus returns therefore reads the new value, including from an activity that never
        // binds to the service.
        SharedPreferences pref = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }
    /**
     * This returns UNKNOWN when no status has ever been stored. The stored string always comes
     * from name() in setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = activity.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING persist only until the request ends, when they are replaced by a final
     * status such as FRESH, EXPANDED or an ERROR_ value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maxAgeMillis of 0 satisfies the first test in loadPlaylist, so any saved file, however
     * old, is accepted as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Audio239897_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        // Supply a 0 max age (any timestamp is a fresh load)
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * The status extra is taken from the status field at send time, so the caller must call
     * setStatus first. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers use this to build the broadcast action names they filter on, such as the prefix
     * plus "broadcast.ERROR".
     */
    public static String getActionPrefix() { return actionPrefix; }
}
