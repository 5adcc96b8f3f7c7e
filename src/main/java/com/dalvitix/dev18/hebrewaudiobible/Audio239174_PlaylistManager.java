/*
 * Runs playlist load, expand and save requests one at a time as an IntentService worker and
 * reports each outcome through local broadcasts. onStartCommand handles cancel requests at once by
 * setting flags, while onHandleIntent dispatches the queued actions to loadPlaylist or
 * savePlaylist, or builds an expanded playlist inline. The playlist last loaded or expanded is
 * kept in a static field shared with other classes. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll progress through getStatus
 * without binding to the service.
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

public class Audio239174_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of the static accessors; only a successful load or
     * expand replaces it here.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader used for both reading and writing, so onDestroy and a cancel request can
     * reach whichever file operation is current; volatile because those run on the main thread
     * while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from the main thread by a cancel request and polled by the worker; nothing in this class
     * clears it again.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value persisted by updateStatus; error broadcasts read it to report why a
     * request failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239174_PlaylistManager() {
        super("Audio239174_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a write under way is not marked
        // cancelled when the service stops.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also triggers the cancellation checks in onDestroy.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist oldPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand, or a loader or expander marked cancelled,
                    // makes the whole load count as CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (oldPlaylist != null) {
                            if (oldPlaylist != null) {
                                // AudioService is told before currentPlaylist changes and before
                                // receivers get the broadcast.
                                AudioService.onPlaylistLoaded(oldPlaylist);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(oldPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, for example STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist already held in memory; with none, the request
                // fails as ERROR_EXPANDING and the broadcast carries neither filename nor id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // Each of the four ids defaults to 0 and must name a string-array resource,
                    // since each one is passed straight to getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expansion succeeds.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is given the old playlist's id and timestamp, and its
                            // metadata is copied across below, so only the track list comes from
                            // the resources.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);

                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.ownerClass = oldPlaylist.ownerClass;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while addTracks runs, so
                    // the flags are checked again after building.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read and judged fresh; otherwise it returns null,
     * leaving the reason in status (STALE, NOT_FOUND, ERROR_LOADING), or leaving it at LOADING if
     * the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (playlistLoader != null) {
            try {
                // The clock is read before the file, so a slow read does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = currentTime - playlistLoader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp two days old
                    // gives an age of 172,800,000, which is larger, so the result is STALE; a
                    // timestamp in the future gives a negative age and is STALE too; a
                    // maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the error lines below for the failure cases only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // commit writes synchronously, so getStatus called from another component right after this
        // returns sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status persisted by updateStatus under the same preferences name and key, giving
     * UNKNOWN when no request has stored one yet; the three helpers below test it against
     * particular states.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action and broadcast names are built from getActionPrefix, while the extra keys below use
     * their own fixed prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix()+"broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";

    /**
     * The error broadcast always carries the current status name; the filename and playlist id are
     * added only when known, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so any readable file is loaded
     * and reported as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio239174_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return result;
    }

    /**
     * Public so other classes can build or match the action and broadcast names defined above.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.";
    }
}
