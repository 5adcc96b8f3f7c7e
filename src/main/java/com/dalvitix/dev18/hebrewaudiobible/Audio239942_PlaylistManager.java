/*
 * Runs playlist work on one background worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks taken from string-array resources, and saving the
 * current playlist to a file. Each request arrives as an intent whose action picks the branch in
 * onHandleIntent. Progress goes through setStatus into shared preferences, so other components can
 * poll it with getStatus and the is... helpers, and each outcome is announced by a local
 * broadcast. The loaded or expanded playlist is kept in the static currentPlaylist, which later
 * SAVE and EXPAND requests read. A CANCEL intent is acted on in onStartCommand on the main thread,
 * so it can flag the running loader or expander while the worker is still busy.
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
 * IntentService queues incoming intents and hands them to onHandleIntent one at a time on its
 * worker thread; the volatile fields are written there but read from the main thread in
 * onStartCommand and onDestroy.
 */
public class Audio239942_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; whatever it holds is what the next EXPAND
     * grows and the next SAVE writes.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the
     * in-flight loader and expander to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio239942_PlaylistManager() {
        super("Audio239942_PlaylistManager");
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        return active;
    }

    static void setCurrentPlaylist(Playlist p) {
        // Lets other code choose the playlist that a following EXPAND or SAVE intent will work on.
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // LocalBroadcastManager delivers the result broadcasts only to receivers registered inside
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                // A save in progress is left to finish, because this branch is skipped while
                // status is SAVING; a read or write outside a save is cancelled by setting the
                // loader's state.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel building
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent, so the action is read defensively.
        final String action = (intent != null) ? intent.getAction() : null;

        // Checked here, before super queues the intent, because this runs on the main thread and
        // can flag work that the worker is still doing; the CANCEL intent itself is still queued
        // and does nothing once handled.
        if (action != null && "com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, which
            // leads to onDestroy and its own cancellation pass.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips reading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    boolean cancelledNow = false;
                    // Cancellation is checked after loading returns, so a playlist read before a
                    // cancel arrived is dropped instead of published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        cancelledNow = true;
                    }

                    if (!cancelledNow) {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist already sees the new
                                // playlist; status stays at FRESH as left by loadPlaylist.
                                currentPlaylist = p;
                                AudioService.onPlaylistLoaded(p);
                                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;

                // EXPAND needs a current playlist; without one it ends as ERROR_EXPANDING with an
                // error broadcast carrying neither filename nor id.
                Playlist lastPlaylist = Audio239942_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;

                if (lastPlaylist != null) {
                    playlistId = lastPlaylist.id;
                    // Each of these ids defaults to 0 when the extra is missing and must name a
                    // string array for getStringArray below.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test when the flag is set, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else {
                        // Expand the Playlist
                        if (lastPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the current playlist's id and
                                // timestamp, and the storage-related fields are copied onto it
                                // below before tracks are added.
                                builder = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.timestamp);
                                if (builder != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    builder.systemDirectoriesForTracks = lastPlaylist.systemDirectoriesForTracks;
                                    builder.userDirectoryForTracks = lastPlaylist.userDirectoryForTracks;
                                    builder.folder = lastPlaylist.folder;
                                    builder.externalStorageDirectoryName = lastPlaylist.externalStorageDirectoryName;
                                    builder.ownerClass = lastPlaylist.ownerClass;

                                    p = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    boolean cancelledNow = false;

                    // Unlike LOAD, only the service flag and the expander are checked, since no
                    // loader is used on this path.
                    if (cancelled || (builder != null && builder.isCancelled())) {
                        cancelledNow = true;
                    }

                    if (!cancelledNow) {
                        if (p != null) {
                            // Steps run in this order: status EXPANDED, AudioService notified,
                            // currentPlaylist replaced and PLAYLIST_EXPANDED sent, then the
                            // optional save; a failed save therefore leaves the new playlist in
                            // place but changes status to ERROR_SAVING and sends an extra ERROR
                            // broadcast.
                            setStatus(PlaylistStatus.EXPANDED);

                            // The service receives the expanded playlist; currentPlaylist becomes p
                            // just below.
                            AudioService.onPlaylistExpanded(p);

                            // Notify the application that the expansion has completed.
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save to disk if requested.
                            if (saveAfterExpanding) {
                                // savePlaylist moves status on to SAVING and then SAVED or
                                // ERROR_SAVING, replacing EXPANDED.
                                savePlaylist(p, filename);
                            }
                        } else {
                            // Expansion resulted in an error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; if it is null or the filename is missing
                // or empty, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read finished without cancel or failure and the data is
     * fresh enough; otherwise it returns null, with status naming the reason, and a cancelled read
     * leaves status at LOADING for the caller to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age does not include the time the read
                // itself takes.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Protect against loading a stale playlist.
                    final long lastModifiedAge = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less skips the check; with the one-day default of
                    // 86400000, a file stamped two hours ago has age 7200000 and is FRESH, while a
                    // timestamp in the future gives a negative age and counts as STALE.
                    if (!(maxAgeMillis > 0) || (lastModifiedAge >= 0 && lastModifiedAge <= maxAgeMillis)) {
                        // Build a Playlist from the loader's data.
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // needs its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Replaces loader with one built from p, so onDestroy sees a writer; a null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is visible to
     * getStatus in other components as soon as this returns, and it persists after the service
     * instance is gone.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the field, so it works without a service instance;
     * UNKNOWN is returned when nothing has been stored, and names written by setStatus map back to
     * constants through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The stored status stays at LOADING or EXPANDING until the next setStatus call, so these
     * helpers reflect the last recorded step, not whether a worker is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this service class with the LOAD action and the filename
     * extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.action.LOAD", null, context, Audio239942_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers set the failing status before calling; the
        // filename and id extras are added only when non-null.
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
     * Shared prefix of the action and broadcast strings; the extra keys use a different prefix and
     * do not start with this one.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239942.PlaylistManager.";
    }
}
