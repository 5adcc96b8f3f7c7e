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
 * Service that loads, expands and saves playlists on its worker thread.
 */
public class Audio239189_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. setStatus also copies each value into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced with a new instance by every loadPlaylist and savePlaylist call on the worker
     * thread. It is read from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a CANCEL intent. Nothing here resets it, so later intents
     * handled by this instance also see it as cancelled.
     */
    private volatile boolean cancelled;

    // The most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;
    /**
     * Static so the playlist outlives a single service instance. EXPAND and SAVE always work on
     * whatever was stored here last.
     */
    static void setPlaylist(Playlist p) {currentPlaylist = p;}
    static Playlist getPlaylist() {return (currentPlaylist);}

    /*
     * Configuration
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.";
    /**
     * Prefix shared by every action and broadcast name below, so receivers can build the same
     * strings.
     */
    public static String getActionPrefix () { return (ACTION_PREFIX); }

    /**
     * Extras use a different prefix from actions, without the "Audio239189." segment, so receivers
     * must use these exact keys.
     */
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";

    /**
     * Also names the preferences file holding "STATUS", which getStatus reads from any
     * ContextWrapper.
     */
    private static final String PREFS_NAME =
            "com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager";

    // Actions this service understands.
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Extras this service understands.
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS =
                    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID =
                    EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
                    EXTRA_PLAYLIST_ID =
                            EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_STATUS =
                    EXTRA_PREFIX + "extra.STATUS";

    // Actions this service broadcasts.
    private static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED =
                    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                    ACTION_PLAYLIST_EXPANDED =
                            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
                    ACTION_PLAYLIST_SAVED =
                            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


    public Audio239189_PlaylistManager() {
        super("Audio239189_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // Make sure the loader cancels after its current operation returns.
        if (this.status != PlaylistStatus.SAVING && loader != null)
            if (loader.isReading() || loader.isWriting()) {
                // While status is SAVING the loader is left alone, so a save already under way can
                // complete.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

        if (this.expander != null)
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Cancel if requested.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
            // take effect while the worker is still busy with an earlier intent.
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service drops intents still waiting in the queue. The intent in
            // progress notices the cancel through the flags set above.
            stopSelf();
        }

        // CANCEL is still passed on and queued; onHandleIntent then does nothing with it.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Performs the specified actions asynchronously.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            // Get to work!
            final String action = intent.getAction();

            // Load a playlist.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get the extras and load the playlist. Fall back to a day if none specified.
                Playlist p = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                // createLoadIntent passes 0 instead, which accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as an error even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // Save the playlist for future queries.
                        if (p != null) {
                            // AudioService is notified on the worker thread before
                            // PLAYLIST_LOADED is broadcast.
                            AudioService.onPlaylistLoaded(p);

                            // We were able to load the playlist, so broadcast that fact.
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers of PLAYLIST_LOADED already
                            // find it through getPlaylist.
                            setPlaylist(p);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Something failed, which could mean we don't have the playlist yet,
                        // so broadcast this fact.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set inside loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, including when the loader failed without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Get the extras and expand the playlist.
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, typesResId = 0;
                Playlist p = null;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND takes no playlist extra; it always expands the last playlist loaded or
                // expanded.
                p = currentPlaylist;

                if (p != null) {
                    String playlistId = p.id;
                    // All four resource-id extras must be supplied, because 0 is not a valid
                    // resource id for getStringArray.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when requested and the filename is not empty. savePlaylist
                    // separately rejects null.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        // Read the playlist's resource arrays and expand it.
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before use, so onStartCommand and onDestroy
                            // can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(p.id, p.timestamp);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Copy any metadata.
                                expander.author = p.author;
                                expander.language = p.language;
                                expander.description = p.description;
                                expander.category = p.category;
                                expander.ownerClass = p.ownerClass;

                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during addTracks or build is reported
                    // as an error even if build returned a playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // We did it, broadcast the fact and perhaps save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        // Save the playlist for future queries and broadcast that it was expanded.
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers of PLAYLIST_EXPANDED find
                            // the expanded playlist, not the one loaded earlier.
                            setPlaylist(expanded);
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Save the playlist if requested.
                        if (saveAfterExpanding) {
                            // Sends its own SAVED or ERROR broadcast after EXPANDED, and replaces
                            // loader with a saving instance.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Something failed, so broadcast the fact and die.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // We weren't given a playlist to expand and we can't make one, so die.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment. A null playlist or filename
                // is broadcast as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist saved under the given file name.
     *
     * @param url       the file to load
     * @param maxAgeMs  if the existing file is older than this, don't load it; 0 or less accepts any age
     * @return the Playlist we loaded, or null if anything goes wrong
     */
    private Playlist loadPlaylist(String url, long maxAgeMs) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.read(Audio239189_PlaylistManager.this, url);

                // Make sure we weren't cancelled while loading.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Ignore the playlist and the results.
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Age is measured from the start of this load against loader.timestamp. For
                    // example, a timestamp 3,600,000 ms before loadStart with a one-day limit
                    // counts as fresh.
                    long ageMs = loadStart - loader.timestamp;
                    // A timestamp after loadStart gives a negative age, which counts as too old
                    // whenever a limit is set. maxAgeMs of 0 or less skips the check entirely.
                    final boolean tooOld = (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs));

                    if (tooOld) {
                        // A stale file is not returned. The caller gets null and broadcasts
                        // PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // We had a file and it loaded ok.
                        p = loader.createPlaylist(Audio239189_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Just mark the status and continue.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (p);
    }

    /**
     * Saves a playlist and broadcasts the result.
     *
     * @param p         the Playlist instance to save; null is reported as an error
     * @param filename  the file to save to; null or "" is reported as an error
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null ||"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader makes later cancels and onDestroy target this save instead of any
            // earlier load.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.write(Audio239189_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus (PlaylistStatus s) {
        status = s;

        // Write the status to shared prefs so any interested parties can see it.
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call made after this returns sees
                // the new value. It blocks only the worker thread.
                ed.commit();
            }
        }
    }

    /**
     * Reads the status copied by setStatus, so any component can query it without a reference to
     * the service. Returns UNKNOWN if nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name. setStatus only ever writes name() values.
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return (s);
    }

    /*
     * Convenience methods.
     */
    static boolean isExpanding (ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to build an intent that loads the given playlist file.
     * @param c
     * @param filename
     * @return
     */
    static Intent createLoadIntent (Context c, String filename) {
        // Explicit intent addressed to this class, handled later in onHandleIntent on the worker
        // thread.
        Intent i = new Intent(ACTION_LOAD, null, c, Audio239189_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 accepts a saved playlist of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return (i);
    }

    /**
     * Just broadcast an error.
     *
     * @param filename  can be null
     * @param playlistId    can be null
     */
    private void broadcastError (String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever error status was set just before this call.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
