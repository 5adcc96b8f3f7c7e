/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, and keeps the
 * current result in a static field that other components read through getPlaylist(). Each LOAD,
 * EXPAND or SAVE intent goes through onHandleIntent. Progress is recorded by setStatus in both a
 * volatile field and SharedPreferences, so getStatus and the is… helpers can be queried from any
 * context. Outcomes go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the status name. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader and expander so the worker
 * reports cancellation instead of a result. EXPAND and SAVE work on the playlist left by an
 * earlier LOAD, EXPAND or setPlaylist, so those calls must come first.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239183_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast path uses it, so broadcasts only work after onCreate has
     * run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and each save. It is volatile because onStartCommand and onDestroy
     * write its state on the main thread while the worker thread reads it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcastError copies it into the STATUS extra, so
     * setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing resets it, so once set every later LOAD or
     * EXPAND in this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with any other code in the
     * process that calls setPlaylist or getPlaylist.
     */
    private static Playlist loadedPlaylist;

    static void setPlaylist(final Playlist value) {
        loadedPlaylist = value;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        // Every action string this class compares against begins with this prefix.
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.";
    }

    public Audio239183_PlaylistManager() {
        super("Audio239183_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // An in-flight read or write is cancelled unless the status is SAVING, so a save in
        // progress is left to finish its write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while
     * onHandleIntent is still busy with an earlier intent. The CANCEL intent is still passed to
     * super and so also reaches onHandleIntent, where it does nothing.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This gets called on a background thread.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, the limit is one day.
                final long maxAge = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation flags sends the request to CANCELLED_LOADING,
                    // even when a playlist was read successfully.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // AudioService is handed the playlist before any receiver hears
                                // about it.
                                AudioService.onPlaylistLoaded(playlist);
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so receivers calling
                                // getPlaylist() see this playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without cancellation leaves the status that
                            // loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                            // loader stopped without failing), and that status is sent as the
                            // STATUS extra.
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so a concurrent setPlaylist() cannot change the source
                // mid-expansion.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String srcPlaylistId = playlist.id;
                    // All four resource ids must name string-array resources, since each is passed
                    // straight to getStringArray.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this check, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the source playlist's id and timestamp. The
                            // settings copied into it below carry over into the expanded playlist
                            // built from it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.timestamp);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.filesPerForwardButtonPress = playlist.filesPerForwardButtonPress;
                                expander.systemDirectoriesForTracks = playlist.systemDirectoriesForTracks;
                                expander.userDirectoryForTracks = playlist.userDirectoryForTracks;
                                expander.externalStorageDirectoryName = playlist.externalStorageDirectoryName;
                                expander.ownerClass = playlist.ownerClass;

                                // The four arrays are handed together to addTracks, and build()
                                // produces a new playlist; the source playlist object is left in
                                // place.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after building, so a CANCEL that arrives during
                    // addTracks discards the result, and the error names the source id.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the stored one before the broadcast,
                            // so receivers calling getPlaylist() see the new tracks.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Uses whatever loadedPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the saved
     * timestamp lies within maxAgeMillis. For example, with a one-day limit (86,400,000 ms) and a
     * timestamp two hours old, age is 7,200,000, so the status is FRESH. A timestamp in the future
     * gives a negative age and STALE. A limit of zero or less accepts any age. A cancelled,
     * non-failed read sets no status here and returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading doesn't count toward the age.
                final long now = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null &&
               filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in loader lets onDestroy see it; because the status is already
            // SAVING, onDestroy leaves the write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On success the status becomes SAVED, PLAYLIST_SAVED is broadcast and the method
                // returns. A null playlist, a null or empty filename, or an IOException falls
                // through to ERROR_SAVING and an error broadcast.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);

                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status goes to the field and to SharedPreferences. commit() writes synchronously, so
     * getStatus called from another thread after this returns reads the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences pref = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works from any context without a
     * reference to the service. It returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            final String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.LOAD", null, context, Audio239183_PlaylistManager.class);
        result.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero makes loadPlaylist accept the file however old its timestamp is.
        result.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * The STATUS extra always comes from the current status field; FILENAME and PLAYLIST_ID are
     * added only when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(
          final String filename,
          final String srcPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (srcPlaylistId != null) {
            broadcast.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", srcPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
