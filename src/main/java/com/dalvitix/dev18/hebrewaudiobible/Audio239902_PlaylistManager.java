/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND builds a larger playlist from string-array resources on top of the
 * current one, and SAVE writes the current playlist to a file. Results go to AudioService and out
 * through local broadcasts. The working playlist is kept in a static field, so EXPAND and SAVE
 * need an earlier LOAD or setPlaylist call. Each status change is also written to
 * SharedPreferences, so other components can query progress through the static helpers without a
 * service instance. CANCEL arrives on the main thread and sets volatile flags that the worker
 * checks after each job.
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
public class Audio239902_PlaylistManager extends IntentService {
    /**
     * {PlaylistLoader} object to check if playlist is cancelled during loading or saving
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * {PlaylistExpander} object to check if playlist is cancelled during creating
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Assigned in onCreate; every broadcast helper below depends on it, so they only work once the
     * service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by CANCEL on the main thread and read by the worker, hence volatile; nothing resets
     * it, so in this instance every later LOAD or EXPAND also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The latest status; setStatus also writes it to SharedPreferences, and broadcasts send its
     * enum name as an extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.";
    }

    public Audio239902_PlaylistManager() {
        super("Audio239902_PlaylistManager");
    }

    /**
     * Static, so the playlist stays after the service is destroyed; both EXPAND and SAVE read it,
     * and successful LOAD and EXPAND jobs replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * Lets other classes install the playlist that a later EXPAND or SAVE will work on.
     */
    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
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
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // Pending or running builders are cancelled so an expansion does not go on after the
        // service is gone.
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would reach this intent only after the running job finished.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(playlistBuilder != null)
                    playlistBuilder.cancel();
                // Stopping the service leads to onDestroy, which clears the active flag.
                stopSelf();
            }
        }
        // The CANCEL intent is also queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // defaults to 24 hours
                final long maxAge = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename ends the job before any loader is created, with
                // status ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because the loader can be cancelled in mid-read. A
                // cancelled builder left from an earlier EXPAND in this instance also marks the
                // load as cancelled.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename);
                    return;
                }
                // A null result means the file was stale, missing or failed, and the not-loaded
                // broadcast carries that status.
                if (playlist != null) {
                    onPlaylistLoaded(playlist, filename);
                }
                else
                    onPlaylistNotLoaded(filename);
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a setPlaylist call made during the build does not
                // change what is expanded or reported.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;
                Playlist playlist = null;
                final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so the save is attempted and savePlaylist
                // then broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Seeded with the old playlist's id and timestamp; stored in the field so
                        // CANCEL and onDestroy can reach it.
                        playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);
                        if (playlistBuilder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The list's track settings carry over to the expanded playlist.
                            playlistBuilder.filesPerForwardButtonPress = oldPlaylist.filesPerForwardButtonPress;
                            playlistBuilder.systemDirectoriesForTracks = oldPlaylist.systemDirectoriesForTracks;
                            playlistBuilder.userDirectoryForTracks = oldPlaylist.userDirectoryForTracks;
                            playlistBuilder.externalStorageDirectoryName = oldPlaylist.externalStorageDirectoryName;
                            playlistBuilder.ownerClass = oldPlaylist.ownerClass;
                            playlist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked again after the build, since a cancel may have come in while the tracks
                // were added.
                if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                // AudioService gets the new playlist before setPlaylist and the broadcast in
                // onPlaylistExpanded.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    onPlaylistExpanded(playlist, saveAfterExpanding, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist currently holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read without failure or cancellation and is fresh.
     * With maxAgeInMs 86400000 and a file timestamp 25 hours old, age is 90000000, which is more
     * than the limit, so the status becomes STALE and null is returned. A timestamp in the future
     * gives a negative age and is also stale. A maxAgeInMs of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read so that time spent reading does not count toward the
                // file's age.
                final long currentTime = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // If the read was cancelled, the status stays LOADING here and onHandleIntent then
                // reports CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = currentTime - playlistStore.timestamp;
                    if (maxAgeInMs > 0 && (age < 0 || age > maxAgeInMs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order it would never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to the ERROR_SAVING broadcast at
     * the end. On success the method returns early, after the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while writing; onDestroy leaves the store alone when status is
            // SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if(playlistStore == null)
                return;
            try {
                playlistStore.write(this, filename);
                onPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void onPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            AudioService.onPlaylistLoaded(playlist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getPlaylist already see the
            // loaded playlist.
            setPlaylist(playlist);
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void onPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading gave nothing, for example STALE, NOT_FOUND
        // or ERROR_LOADING.
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void onPlaylistExpanded(Playlist playlist, boolean save, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setPlaylist(playlist);
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Runs after the EXPANDED broadcast, so receivers hear about the expansion before any
        // SAVED or error broadcast from the save.
        if (save)
            savePlaylist(playlist, filename);
    }

    private void onPlaylistSaved(String filename) {
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * The filename and playlist id extras are added only when non-null; the EXPAND paths pass the
     * old playlist's id, and the LOAD and SAVE paths pass a filename.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        if (oldPlaylistId != null)
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcasts sent after this call carry the new status
        // name.
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name; getStatus turns it back into an enum with valueOf.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Reads the stored status rather than the field, so it works from any component with a
     * context.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while either a load or an expansion is the last stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the last stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239902.PlaylistManager.action.LOAD", null, context, Audio239902_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so any file that reads
        // without error is accepted, whatever its timestamp.
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
}
