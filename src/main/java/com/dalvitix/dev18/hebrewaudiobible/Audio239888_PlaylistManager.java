/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome by local broadcast and storing its progress as a status name in private
 * SharedPreferences. A load reads a saved file through Playlist.PlaylistLoader, checks its age,
 * and hands a fresh playlist to AudioService and the static currentPlaylist. An expand builds a
 * new playlist from four string-array resources with Playlist.PlaylistExpander on top of
 * currentPlaylist, and may then save it; a save writes currentPlaylist. Cancel is taken on the
 * main thread in onStartCommand, so it can mark the running loader or expander cancelled while
 * onHandleIntent is busy. Other components read the stored status through getStatus and its
 * helpers, not through the service instance.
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

public class Audio239888_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name below; ACTION_PREFIX is a compile-time
     * constant, so it is already set when the static fields that call this method are initialised.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager.";

    /**
     * Extra key holding a PlaylistStatus name, sent with error and not-loaded broadcasts.
     */
    private static final String STATUS_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ERROR_BROADCAST_NAME = getActionPrefix() + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_NAME = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String FILENAME_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * Long extra; a value of 0 or less turns off the stale check in loadPlaylist.
     */
    private static final String MAX_AGE_MILLIS_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Boolean extra, honoured only when the filename extra is not empty.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * File and key under which setStatus stores the status name, so getStatus can read it from any
     * context without the service instance.
     */
    private static final String PLAYLIST_STATUS_PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239888.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_NAME = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISEC = 1000 * 60 * 60 * 24;

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile;
     * broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel action and checked by the worker between steps of a load
     * or expand.
     */
    private volatile boolean cancelled;
    /**
     * Stored in fields so the main-thread cancel paths can reach the job the worker is running;
     * playlistLoader is replaced both for reading and for writing.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
     * load and expand set it only after success, while expand and save read it.
     */
    private static Playlist currentPlaylist;

    /** Get the current playlist that is loaded **/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Set the current playlist that is loaded **/
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio239888_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio239888_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set true here and false in onDestroy, so isActive tracks the lifetime of any instance.
        active = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // Only the static flag is read; the context plays no part in the result.
        return active;
    }

    @Override
    public void onDestroy() {
        // Cancel a running playlistLoader unless we are saving,
        // and a running playlistExpander in any case
        if (!(status == PlaylistStatus.SAVING)) {
            // While a save is under way the loader is left alone so its write can finish;
            // otherwise a read or write in progress is marked cancelled by setting its state
            // directly.
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())){
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whether it has started or is still pending.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Process actions that don't require a running playlistLoader or playlistExpander here.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent still goes to super below and is queued, where onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before reading starts so isLoadingOrExpanding reports true during the
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                // A missing extra gives the one-day default; createLoadIntent passes 0, which
                // disables the age check.
                final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA_NAME
                        , DEFAULT_MAX_AGE_MILLISEC);
                Playlist loadedPlaylist = null;

                // A null or empty filename ends the load at once with ERROR_LOADING; an empty name
                // is still put on the error broadcast, a null one is not.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Playlist has loaded or is null. If not null, then set currentPlaylist.
                if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
                        && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                    // Reached only if nothing was cancelled. A null playlist here means STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    if (loadedPlaylist != null) {
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_NAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here holds the outcome loadPlaylist recorded, so receivers can
                        // tell a stale file from a missing or unreadable one.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_NAME);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA_NAME, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Any cancel, by flag, loader or expander, discards the loaded playlist and
                    // leaves currentPlaylist unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an earlier successful load or setCurrentPlaylist call in this
                // process; otherwise the else branch reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // A missing resource-id extra gives 0, which getStringArray cannot resolve, so
                    // callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
                    final int trackTYpesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                    // For a null filename, !"".equals(null) is true, so the flag can be set;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME, false);
                    Playlist expandedPlaylist = null;

                    // Checked before reading resources, so an early cancel skips the build
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // start the playlistExpander now
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the current playlist's id and timestamp and is
                            // stored in the field before work starts so a cancel can reach it; its
                            // metadata is then copied over and the four parallel arrays are added
                            // as tracks.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                            if (playlistExpander != null) {
                                String[] fileUris = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTYpesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.ownerClass = playlist.ownerClass;
                                expandedPlaylist = expander.addTracks(fileUris, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // check to see if task was cancelled yet
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_NAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers reading
                            // getCurrentPlaylist get the expanded list.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast; savePlaylist then moves
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set before saving so onDestroy, seeing SAVING, leaves the loader's write
                // running.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
                // Saves the static currentPlaylist; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /** Load the playlist saved in `filename`, treating it as stale if it is older than `maxAge` **/
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlistReturn = null;

        // Kept in the field so onStartCommand and onDestroy can cancel the read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before reading so the time the read takes does not add to the playlist's
                // age.
                final long now = System.currentTimeMillis();
                // Fills the loader's timestamp and state; a missing file or I/O failure throws and
                // is caught below.
                playlistLoader.read(this, filename);

                // get the playlist
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    playlistReturn = null;
                    long playlistAge = now - playlistLoader.timestamp;
                    // maxAge <= 0 turns this check off. Example: with maxAge 86,400,000 and
                    // timestamp 25 hours ago, the age is 90,000,000, so the playlist is STALE. A
                    // negative age, where timestamp lies in the future, also counts as STALE.
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlistReturn = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than as a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlistReturn = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlistReturn = null;
            }
        }
        return playlistReturn;
    }

    /** Save `playlist` to `filename` and broadcast if successful **/
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing, replacing any loader left from a read.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast a notification that the playlist has been saved
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_NAME);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTRA_NAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here skips the error tail, so only a write that did not throw counts
                // as saved.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException from the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Set this service's status field and save it into SharedPreferences **/
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously on the worker thread, so a status read by getStatus right
        // after this call returns sees the new value.
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_STATUS_PREF_NAME, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /** Get the last status set by the service from SharedPreferences */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF_NAME)) {
            // setStatus stores enum names, which valueOf turns back into constants; UNKNOWN is
            // returned when nothing has been stored yet.
            returnValue = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so the answer reflects the last value written even after the
        // service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // True during a load or an expand, judged from the stored status.
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // True during a save or an expand, judged from the stored status.
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Create an intent that loads the playlist saved in `filename` regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the stale check, so a readable file loads however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio239888_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA_NAME, filename);
        intent.putExtra(MAX_AGE_MILLIS_EXTRA_NAME, (long) 0);
        return intent;
    }

    /** Broadcast an error with the current status **/
    private void broadcastError(String filename, String playlistId) {
        // The status name is always included; the filename and id are added only when non-null.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_NAME);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA_NAME, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA_NAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
