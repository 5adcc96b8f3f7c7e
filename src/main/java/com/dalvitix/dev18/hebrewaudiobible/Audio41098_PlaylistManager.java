/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with a
 * separate cancel path on the main thread. Each request updates a status that is kept both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * its helpers. Load and expand replace a static current playlist, notify AudioService, and
 * announce the result through a local broadcast. Expand and save act on whatever playlist load or
 * a previous expand last stored. Any failure or cancellation sends an error broadcast carrying the
 * status name and, where known, the file name or playlist ID.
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
 * Background service that loads, expands and saves playlists. Results are reported through local
 * broadcasts, and the current status is kept in shared preferences.
 * <p/>
 */
public class Audio41098_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio41098.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so receivers must read them
     * through these constants and not build the keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Package-visible so that receivers of the error and not-loaded broadcasts can read the
     * PlaylistStatus name the service attaches.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Drops the trailing dot of ACTION_PREFIX, giving
     * "com.dalvitix.dev18.hebrewaudiobible.Audio41098.PlaylistManager" as the preferences file
     * name that readStatus must also use.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * No code here resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the latest load or save, so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the expander from the latest expand, so that cancel and destroy can stop it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Mirrors the value that setStatus last wrote to preferences; broadcastError and the
     * not-loaded broadcast attach its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created in onCreate, before any intent is handled, and used by every broadcast this class
     * sends.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance; it is replaced by a successful
     * load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio41098_PlaylistManager() {
        super("Audio41098_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /** {@inheritDoc} */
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
        // The context argument is not used; the answer comes only from the static flag set in
        // onCreate and cleared in onDestroy.
        return active;
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so that a write in progress is not
        // marked cancelled; an expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        active = false;
        super.onDestroy();
    }

    /**
     * Handles a cancel request right away, before the intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, cancel included, so onHandleIntent later
        // receives ACTION_CANCEL and ignores it. stopSelf() with no start ID asks the system to
        // stop the service even if other intents are still queued.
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, the limit is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The result is thrown away if the service was cancelled, or if the loader or
                    // a leftover expander was cancelled, even when a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (newPlaylist != null) {
                            // AudioService is told before the current playlist is replaced and
                            // before the broadcast is sent; status stays as loadPlaylist left it,
                            // FRESH in this case.
                            AudioService.onPlaylistLoaded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached when the load was not cancelled but no playlist came back; status is
                // then STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist temp = getCurrentPlaylist();
                Playlist playlistExpanded = null;
                String taskPlaylistId = null;
                if (temp != null) {
                    taskPlaylistId = temp.id;
                    // Each resource ID defaults to 0 when absent, which names no resource, so
                    // callers must supply all four arrays.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, with no filename and the save
                    // flag true, savePlaylist is still called, rejects the null name, and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, temp.id);
                        return;
                    } else if (temp != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the ID and timestamp of the current playlist, so
                            // the expanded playlist keeps that identity; the fields below copy its
                            // other settings.
                            playlistBuilder = new Playlist.PlaylistExpander(temp.id, temp.timestamp);
                            if (playlistBuilder != null) {
                                String[] prefixFiles = resources.getStringArray(resIdFiles);
                                String[] prefixTitles = resources.getStringArray(resIdTitles);
                                String[] prefixDescriptions = resources.getStringArray(resIdDescriptions);
                                String[] prefixTrackTypes = resources.getStringArray(resIdTrackTypes);
                                Playlist.PlaylistExpander builder = playlistBuilder;
                                builder.title = temp.title;
                                builder.folder = temp.folder;
                                builder.description = temp.description;
                                builder.shuffleMode = temp.shuffleMode;
                                builder.ownerClass = temp.ownerClass;
                                playlistExpanded = builder.addTracks(prefixFiles, prefixTitles, prefixDescriptions, prefixTrackTypes).build();
                            }
                        }
                    }
                    // Checked again after building, because a cancel may arrive on the main thread
                    // while addTracks runs.
                    if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, taskPlaylistId);
                        return;
                    }
                    if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before the current playlist is replaced below.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlistExpanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is only seen briefly.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, taskPlaylistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, taskPlaylistId);
                    return;
                }
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist temp = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name sends this request to the error
                // path inside savePlaylist.
                savePlaylist(temp, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The new loader is published in the field before reading, so a cancel from the main
        // thread can reach it during the read.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillisecs = now - playlistStore.timestamp;
                    // A max age of 0 or less turns off the staleness check; createLoadIntent
                    // relies on this. Example: now 1,000,000, stored timestamp 900,000 gives an
                    // age of 100,000, fresh under the 24-hour default. A timestamp later than now
                    // gives a negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful write returns early; a null playlist, a null or empty file name, or an
     * IOException all end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist temp, String filename) {
        if (temp != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write it, and it replaces any loader left
            // from an earlier load.
            playlistStore = new Playlist.PlaylistLoader(temp);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the stored status is updated before this method
        // returns and before any broadcast that follows.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus return_value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                String status = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored string names no PlaylistStatus constant; setStatus
                // only ever stores name() values.
                return_value = PlaylistStatus.valueOf(status);
            }
        }
        return return_value;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component,
     * not only inside the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio41098_PlaylistManager.ACTION_LOAD, null, context, Audio41098_PlaylistManager.class);
        intent.putExtra(Audio41098_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file read through this
        // intent is accepted however old it is.
        intent.putExtra(Audio41098_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status attached is the one just set by the caller, such as CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // The returned value keeps its trailing dot, so callers can append a suffix directly.
        return ACTION_PREFIX;
    }
}
