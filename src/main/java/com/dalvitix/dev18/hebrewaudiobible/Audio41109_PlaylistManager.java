/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to in-process listeners through local broadcasts. A LOAD reads a named
 * playlist file and rejects it as STALE when it is older than a given age. An EXPAND builds a new
 * playlist from four string-array resources, keeping the current playlist's id, timestamp and
 * metadata. A SAVE writes the current playlist to a file. The last loaded or expanded playlist
 * sits in a static field shared with the rest of the app, and each status change is also saved to
 * private preferences so static helpers can check progress without a service instance.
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
public class Audio41109_PlaylistManager extends IntentService {
    /**
     * Set by CANCEL on the main thread and read by the worker thread between steps, so it must be
     * volatile to be seen across threads.
     */
    private volatile boolean cancelled;
    /**
     * Last value written by setStatus; broadcasts read it to tell receivers why an operation
     * ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reader or writer for the file currently being loaded or saved; onDestroy and CANCEL mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Static so it outlives each service instance; it is replaced only after a successful load or
     * expand, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio41109_PlaylistManager() {
        super("Audio41109_PlaylistManager");
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE works on.
     */
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is marked cancelled when the service is torn down, except while
        // status is SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isReading() || loadTask.isWriting())) {
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expansion that is running or still pending is cancelled the same way.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for onHandleIntent, so CANCEL takes
        // effect while an earlier request is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // stop at first chance

                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // ignores it when it comes up.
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
                // Default limit of 24 hours (86,400,000 ms) when the intent gives none; a value of
                // 0 or less turns the staleness check off, as createLoadIntent does.
                long maxAgeMillis = 86400000L;

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
                Playlist playlist = null;
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading returns, so a playlist read before the
                    // cancel was seen is dropped and not published.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // The audio service gets the playlist before the broadcast goes out, and
                        // currentPlaylist is replaced only on this path.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            // broadcast an intent to notify anyone who cares that the playlist is loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED_BCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // broadcast an intent to notify anyone who cares that the playlist failed to load
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED_BCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // status holds the reason loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get the playlist to expand
                Playlist oldPlaylist = currentPlaylist;
                // Expansion needs an existing playlist; with none, ERROR_EXPANDING is broadcast
                // with no file name or id.
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;

                    // parameters needed to support extracting arrays from apk resources
                    final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;

                    // initialize the expandTask to expand the arrays from apk resources
                    Playlist newPlaylist = null;
                    // Leaves early if a CANCEL arrived before any resource work started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the old playlist's id and timestamp, so the
                            // result keeps the same identity while its tracks come from the
                            // resource arrays.
                            expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);
                            if (expandTask != null) {
                                // get the data
                                final String[] audioFiles = res.getStringArray(audioFilesResId);
                                final String[] audioTitles = res.getStringArray(audioTitlesResId);
                                final String[] audioDescriptions = res.getStringArray(audioDescriptionsResId);
                                final String[] audioTrackTypes = res.getStringArray(audioTrackTypesResId);

                                // fill in the metadata we kept before expanding, then do the expanding
                                expandTask.title = oldPlaylist.title;
                                expandTask.language = oldPlaylist.language;
                                expandTask.author = oldPlaylist.author;
                                expandTask.externalStorageDirectoryName = oldPlaylist.externalStorageDirectoryName;
                                expandTask.ownerClass = oldPlaylist.ownerClass;

                                // The metadata must be copied before build, because the
                                // constructor takes only the id and timestamp; if build returns
                                // null, ERROR_EXPANDING is reported below.
                                newPlaylist = expandTask.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                            }
                        }
                    }

                    // notify any registered broadcast listeners of the new playlist created from expanding the array
                    // of constants
                    if (cancelled || (expandTask != null && expandTask.isCancelled())) {
                        // A cancel seen while building throws away the new playlist, even if it
                        // was built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service gets the expanded playlist, as receivers do.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // broadcast an intent to notify anyone who cares that the playlist is expanded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED_BCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs on the same worker thread, so after EXPANDED the status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when this intent reaches the front of
                // the queue, which may be a playlist from an earlier load or expand request.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing because we got here via the onStartCommand() method above
            }
        }
    }

    /*
    Loads a playlist file. If maxAgeMillis is positive and the file is older than that,
    the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // now is taken before reading, so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();

                loadTask.read(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, ageMillis is 90,000,000, which is over the limit, so status becomes
                    // STALE and null is returned; a timestamp after now gives a negative age and
                    // is also STALE.
                    final long ageMillis = now - loadTask.timestamp;
                    // if the playlist is too old, return null
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a PlaylistLoader built around the playlist and broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loadTask, so CANCEL acts on this writer, while onDestroy leaves it alone
            // because status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // broadcast an intent to notify anyone who cares that the playlist is saved
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED_BCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and stores the name with commit, which writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final Context context = this;
        final SharedPreferences prefs = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status without a service instance and gives UNKNOWN when nothing has been
     * stored; a stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            status = !prefs.contains(PREF_STATUS)
                            ? PlaylistStatus.UNKNOWN
                            : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks are built on getStatus, so each one reads preferences again.
     */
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
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is loaded whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio41109_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every failure path goes through here: the current status tells receivers which failure
     * happened, and the file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        // broadcast an intent to notify anyone who cares that an operation on the playlist failed
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR_BCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Prefix for action strings; the preference file name is the same string without the trailing
     * dot.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }
    private static String getPrefName() { return "com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager"; }

    private static final String PKG = "com.dalvitix.dev18.hebrewaudiobible.";
    /**
     * Extra keys are built from PKG and this prefix, not from ACTION_PREFIX, so they differ from
     * the action strings.
     */
    private static final String EXTRA_PREFIX = "PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_PLAYLIST_LOADED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR_BCAST = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Example: "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME".
     */
    public static final String EXTRA_FILENAME = PKG + EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = PKG + EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = PKG + EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = PKG + EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PKG + EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PKG + EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PKG + EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = PKG + EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PKG + EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name in the preference file.
     */
    private static final String PREF_STATUS = "STATUS";
}
