/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND adds tracks from string-array resources to the loaded playlist, and SAVE writes
 * the current playlist to a file, with intents handled one at a time in arrival order. CANCEL is
 * caught on the main thread in onStartCommand, where it raises flags that the worker checks
 * between steps. Each result goes to AudioService's static callbacks and out as a local broadcast.
 * The loaded playlist sits in a static field shared with other classes, so EXPAND and SAVE need a
 * prior LOAD or setCurrentPlaylist. Every status change is also stored in shared preferences, so
 * other components can query it through the static helpers.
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
 * Handles persistence and data extracting for a Playlist
 */
public class Audio239907_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, before any intent reaches onHandleIntent; broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * One Playlist in Memory at a Time
     */
    private static Playlist currentPlaylist;
    /**
     * Status of current Playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Object that loads and saves playlists
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Object that expands playlists
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread by CANCEL and read on the worker after loading and before and
     * after expanding, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // The context argument is not used; the answer comes only from the static flag set in
        // onCreate and cleared in onDestroy.
        return active;
    }

    /**
     * Represent currently-loaded playlist for static access to other classes
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Access Playlist object that is currently loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio239907_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio239907_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy while status is SAVING is left alone, so an ongoing write is not marked
        // cancelled; only a read or write outside a save is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // A pending or running expansion is stopped so it does not outlive the service.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs at once on the main thread, while
        // onHandleIntent would only see it after the current job finished.
        if (intent != null) {
            String action = intent.getAction();
            if (getActionPrefix().concat("action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cleanup.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (getActionPrefix().concat("action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
            // Without the extra a playlist older than 86400000 ms, one day, counts as stale;
            // createLoadIntent passes 0 to turn the check off.
            long maxAgeMs = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist resultPlaylist = loadPlaylist(filename, maxAgeMs);
            // Checked before the result is used, so a load cancelled midway is reported as
            // CANCELLED_LOADING even if a playlist came back.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (resultPlaylist != null) {
                if (resultPlaylist != null) {
                    // AudioService hears of the playlist before any receiver does.
                    AudioService.onPlaylistLoaded(resultPlaylist);
                    Intent ret = new Intent();
                    ret.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                    ret.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = resultPlaylist;
                    ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                    ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                    broadcaster.sendBroadcast(ret);
                }
            } else {
                Intent ret = new Intent();
                ret.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                ret.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It is
                // ERROR_LOADING also when the loader failed without throwing.
                ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(ret);
            }
        } else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy, so a setCurrentPlaylist on another thread cannot change the
            // playlist during the expansion.
            final Playlist existingPlaylist = currentPlaylist;

            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = existingPlaylist.id;
            // Each extra is a string-array resource id, read later through getStringArray; an
            // absent extra gives 0.
            int textResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String saveFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING extra and a filename other than the empty
            // string; a null filename passes this test, but savePlaylist then reports
            // ERROR_SAVING.
            boolean save = "".equals(saveFilename) ? false : intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Resources res = null;
            String[] fileUrls = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
                return;
            } else if (existingPlaylist != null && (res = getResources()) != null) {
                // Starts from the id and timestamp of the loaded playlist, so the expanded one
                // keeps them.
                expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.timestamp);
                if (expander != null) {
                    fileUrls = res.getStringArray(textResId);
                    titles = res.getStringArray(titlesResId);
                    descriptions = res.getStringArray(descsResId);
                    trackTypes = res.getStringArray(typesResId);
                    // Carries the folder and track directories of the loaded playlist over to the
                    // expanded one.
                    expander.folder = existingPlaylist.folder;
                    expander.systemDirectoriesForTracks = existingPlaylist.systemDirectoriesForTracks;
                    expander.userDirectoryForTracks = existingPlaylist.userDirectoryForTracks;
                    expander.externalStorageDirectoryName = existingPlaylist.externalStorageDirectoryName;
                    expander.ownerClass = existingPlaylist.ownerClass;
                    expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                }
            }

            // Checked again after build, because CANCEL can arrive on the main thread while tracks
            // are being added.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The expanded playlist reaches AudioService first, then replaces currentPlaylist
                // before PLAYLIST_EXPANDED goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent ret = new Intent();
                    ret.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                    ret.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(ret);
                }

                // Runs after the EXPANDED broadcast, so listeners hear of the expansion before
                // PLAYLIST_SAVED or an error.
                if (save) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (getActionPrefix().concat("action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the data is fresh.
     * Each outcome sets its own status: FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled read
     * leaves status at LOADING and returns null. The loader stays in the field so onDestroy and
     * CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        Playlist resultPlaylist = null;
        try {
            // Taken before the read, so time spent reading does not add to the age.
            long currentTimestamp = System.currentTimeMillis();
            loader.read(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long diff = currentTimestamp - loader.timestamp;
                // With maxAgeMs 86400000 and a file timestamp 90000000 ms old, diff exceeds the
                // limit and the playlist is STALE. A timestamp in the future gives a negative diff
                // and also counts as stale. With maxAgeMs 0 nothing is stale.
                boolean stale = maxAgeMs > 0 && (diff < 0 || diff > maxAgeMs);
                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    resultPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return resultPlaylist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the field so onDestroy can check isWriting().
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) return;
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only on the failure paths, since the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status for broadcasts and writes its name to preferences. commit writes
     * synchronously, so a later getStatus reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239907.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the name stored by setStatus and maps it back with valueOf; UNKNOWN is returned when
     * no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239907.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness check, so a file that can be read loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio239907_PlaylistManager.getActionPrefix().concat("action.LOAD"),
                null, context, Audio239907_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * The broadcast always carries the current status name; filename and playlist id are added
     * only when not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent ret = new Intent();
        ret.setAction(getActionPrefix().concat("broadcast.ERROR"));
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            ret.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(ret);
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD", so
     * senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239907.PlaylistManager.";
    }
}
