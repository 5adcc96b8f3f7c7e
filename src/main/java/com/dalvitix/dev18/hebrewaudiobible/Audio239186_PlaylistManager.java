/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A static current playlist links the actions: LOAD
 * replaces it with one read from a file, EXPAND builds a larger one from it using string-array
 * resources and replaces it, and SAVE writes it out. Each step records a status in a volatile
 * field and mirrors it into private shared preferences, so other components can query progress
 * through the static helpers. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the worker objects that are running at that moment.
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

public class Audio239186_PlaylistManager extends IntentService {
    /**
     * Shared stem for the action and broadcast names; getActionPrefix exposes it so receivers can
     * match these broadcasts.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.";
    /**
     * Name of the preferences file where setStatus stores the status under the key "STATUS";
     * getStatus reads it back.
     */
    static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

    /**
     * Extra keys serve both request intents and result broadcasts; for example EXTRA_FILENAME
     * names the file in a LOAD request and again in the LOADED, SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Created in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the expander and loader in use, so main-thread code in onStartCommand and
     * onDestroy can cancel them while the worker is busy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any single service instance and later EXPAND or SAVE
     * intents can use it.
     */
    private static Playlist currentPlaylist;
    static void setPlaylist(final Playlist currentPlaylist) {
        Audio239186_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store operation is marked cancelled only if the status is not SAVING, so a write that
        // is underway is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled only while it is pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent optional, final int flags, final int startId) {
        if (optional != null && ACTION_CANCEL.equals(optional.getAction())) {
            cancelled = true;
            // The worker checks isCancelled() after the load or expand returns, so a result
            // finished after this point is discarded.
            if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(optional, flags, startId);
    }

    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    public Audio239186_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio239186_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(final Intent optional) {
        if (optional != null) {
            final String action = optional.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        optional.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        optional.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before
                    // the cancel arrived is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                                (playlistExpander != null && playlistExpander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // The audio service is told about the new playlist before any receiver
                            // hears of it.
                            AudioService.onPlaylistLoaded(playlist);
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so
                            // receivers that call getPlaylist() see the new one.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status set by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING), including a failure the loader reported without
                        // throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = getPlaylist();
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename;
                boolean saveAfterExpanding;
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = sourcePlaylist.id;
                    // All four array ids must be supplied; with the default 0, getStringArray
                    // throws Resources.NotFoundException, and nothing here catches it.
                    filesResId = optional.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = optional.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = optional.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = optional.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename =      optional.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks the save at this point; a null filename with the
                    // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = (! "".equals(filename) &&
                                        optional.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                }

                final Playlist sourceCopy;
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    // Despite the name, this points to the same object as the current playlist; no
                    // copy is made.
                    sourceCopy = sourcePlaylist;
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander =
                            new Playlist.PlaylistExpander(playlistId, sourceCopy.timestamp);
                        if (playlistExpander != null) {
                            final String[] stringArrayOfFile = res.getStringArray(filesResId);
                            final String[] stringArrayOfTitle = res.getStringArray(titlesResId);
                            final String[] stringArrayOfDescription = res.getStringArray(descriptionsResId);
                            final String[] stringArrayOfTrackType = res.getStringArray(trackTypesResId);
                            // The directory, folder and owner settings are copied from the source
                            // onto the expander before any tracks are added.
                            playlistExpander.systemDirectoriesForTracks = sourceCopy.systemDirectoriesForTracks;
                            playlistExpander.externalStorageDirectoryName = sourceCopy.externalStorageDirectoryName;
                            playlistExpander.userDirectoryForTracks = sourceCopy.userDirectoryForTracks;
                            playlistExpander.folder = sourceCopy.folder;
                            playlistExpander.ownerClass = sourceCopy.ownerClass;
                            // The four arrays are passed side by side as files, titles,
                            // descriptions and track types, in that order.
                            playlist = playlistExpander.addTracks(stringArrayOfFile, stringArrayOfTitle,
                                                    stringArrayOfDescription, stringArrayOfTrackType).build();
                        }
                    }
                }
                // A cancel wins even if a playlist was built, and the broadcast carries the source
                // id.
                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // The status reads EXPANDED before any save; savePlaylist then moves it to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This records the expanded result.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get that broadcast
                    // before the SAVED or error broadcast.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This writes whatever is current when the intent is handled, which includes the
                // result of any LOAD or EXPAND queued before it.
                final Playlist playlist = getPlaylist();
                final String filename = optional.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the data is within maxAgeMillis;
     * otherwise it returns null and leaves the reason in status. If the read ends cancelled
     * without failing, the status stays LOADING and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Kept in the field so a main-thread cancel can reach this loader in the middle of the
        // read.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null)
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the age.
                final long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // A non-positive maximum age accepts any age; a negative age counts as stale.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                // playlist == null
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Writes the playlist to filename. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(final Playlist perhapsNull, final String filename) {
        if (perhapsNull != null && (filename != null && ! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see this writer, though it leaves the writer
            // alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(perhapsNull);
            if (playlistStore == null) return;
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(broadcastIntent);
                // A successful save returns here and skips the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves this instance, and the preference copy serves the static queries from
        // other components.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status saved by any instance, or UNKNOWN if none has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper toContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = toContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result =
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(final ContextWrapper toContext) {
        return getStatus(toContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a read or an expansion is in progress, judged by the persisted status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper toContext) {
        final PlaylistStatus status = getStatus(toContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper toContext) {
        final PlaylistStatus status = getStatus(toContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio239186_PlaylistManager.ACTION_LOAD,
                null, context, Audio239186_PlaylistManager.class);
        intent.putExtra(Audio239186_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts any age, so loads started from this intent never report
        // STALE.
        intent.putExtra(Audio239186_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status, so callers set the status first; each caller in this class does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and id are added only when they are non-null, so receivers must allow for
        // either being absent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
