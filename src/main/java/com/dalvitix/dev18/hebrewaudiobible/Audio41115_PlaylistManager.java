/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * intents whose action names share one prefix. A LOAD reads a stored playlist through a
 * PlaylistLoader and rejects data older than a maximum age; an EXPAND builds a larger playlist
 * from the current one plus four string-array resources; a SAVE writes the current playlist to a
 * file. Results go to AudioService callbacks and to local broadcasts, and the static current
 * playlist is replaced after each successful load or expansion. Progress and outcome are recorded
 * as a PlaylistStatus, both in a field and in shared preferences, so other components can poll it
 * through the static readers. A CANCEL intent is acted on when it is delivered, on the main
 * thread, by flagging the running loader and expander, which the worker checks after each long
 * step.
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

public class Audio41115_PlaylistManager extends IntentService {
    /**
     * Local broadcasts reach only receivers in this app's process; it is set in onCreate, before
     * any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load and each save; the main thread may set its state to CANCELLED while
     * the worker is still reading or writing with it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps; volatile
     * makes the write visible there.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service and outlives a single one within
     * the process.
     */
    private static Playlist currentPlaylist;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio41115_PlaylistManager() {
        super("Audio41115_PlaylistManager");
    }

    /******************** service components ********************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, so isActive is true for the whole time
        // requests can be processed.
        active = true;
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
        // While saving, the loader is left alone, so a write in progress is not marked CANCELLED
        // by the service going away.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled here so its build can stop once the service
        // ends.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued; handling
        // CANCEL here lets it take effect while the worker is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore!=null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander!=null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Intent broadcastIntent;
            Playlist playlist = null;
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // With no extra, data older than 24 hours counts as stale.
                long maxDataAgeMilliseconds = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxDataAgeMilliseconds);
                    // The expander is checked too; it can remain from an earlier EXPAND handled by
                    // this instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The AudioService callback runs before the static field is replaced and before
                // the loaded broadcast goes out.
                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local hides the static field of the same name; the assignment further down
                // uses the class name to reach the static one.
                Playlist currentPlaylist = Audio41115_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four ids falls back to 0 when its extra is missing; the arrays
                    // are passed together to addTracks.
                    final int filenamesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descxResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String tracksFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "" does not equal null; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(tracksFilename) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked once before the resource arrays are read and the build starts, and
                    // again after the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and timestamp,
                            // and the lines below copy its folder, track directories, title and
                            // owner, so the built playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.timestamp);
                            if (playlistExpander != null) {
                                String filenames[] = resources.getStringArray(filenamesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descxResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.folder = currentPlaylist.folder;
                                playlistExpander.userDirectoryForTracks = currentPlaylist.userDirectoryForTracks;
                                playlistExpander.systemDirectoriesForTracks = currentPlaylist.systemDirectoriesForTracks;
                                playlistExpander.title = currentPlaylist.title;
                                playlistExpander.ownerClass = currentPlaylist.ownerClass;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before the static field is replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio41115_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the expanded-playlist broadcast, and only when
                        // both a filename and the flag were given.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, tracksFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; a null current
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio41115_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /******************** internal components ********************/

    private Playlist loadPlaylist(String filename, long maxDataAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
        // read from the main thread.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the age is measured from when loading began.
                long currentTime = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // If the load is cancelled, playlist stays null and status stays LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long dataAgeMilliseconds = currentTime - playlistStore.timestamp;
                    // A non-positive maximum turns the age check off, as createLoadIntent does
                    // with 0. With the 24-hour default, data written 90,000,000 ms ago is older
                    // than 86,400,000 ms and counts as STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxDataAgeMilliseconds > 0 && (dataAgeMilliseconds < 0 || dataAgeMilliseconds > maxDataAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return playlist; // null is returned upon error, when stale or if it gets cancelled
    }

    /**
     * Any null or empty input, or an IOException from the write, falls through to ERROR_SAVING and
     * an error broadcast; only a successful write returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write and kept in the field, where
            // onDestroy checks it against the SAVING status.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, because broadcastError reads it for the STATUS extra, so callers set
     * the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a component calling readStatus right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name matching no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // convenience methods

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age of 0 turns off the staleness check, so any readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.action.LOAD", null, context, Audio41115_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when non-null,
     * so receivers must allow them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by every action and broadcast name in this class, so callers can build or match those
     * names from it.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio41115.PlaylistManager."; }
}
