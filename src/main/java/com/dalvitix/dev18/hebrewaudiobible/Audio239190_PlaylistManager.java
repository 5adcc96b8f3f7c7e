/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued intents on
 * the IntentService worker thread, one at a time. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved, error) and through the static currentPlaylist, which is set before the
 * loaded or expanded broadcast is sent. Each status change is stored both in the status field and
 * in shared preferences, so getStatus and the is... helpers can read progress from any
 * ContextWrapper. A CANCEL intent is acted on in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels the current loader or expander while the worker is still busy.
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
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Each
 * step's status goes to shared preferences so other components can read it through getStatus.
 */
public class Audio239190_PlaylistManager extends IntentService {
    /**
     * Ends in a dot, and action and broadcast names are built by appending suffixes such as
     * "action.LOAD". setStatus strips that dot to name the preferences file, so changing this
     * string also means changing the literal in getStatus.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager."; }

    /**
     * Shared by every instance in the process and replaced after a successful load or expansion.
     * EXPAND and SAVE read it, so they need an earlier LOAD or a setPlaylist call.
     */
    private static Playlist currentPlaylist = null;
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getPlaylist() { return currentPlaylist; }

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio239190_PlaylistManager() {
        super(Audio239190_PlaylistManager.class.getSimpleName());
    }

    @Override public void onCreate() { super.onCreate(); broadcaster = LocalBroadcastManager.getInstance(this); }

    /**
     * While saving, the loader is left alone so a write in progress is not cut off. In any other
     * state, a reading or writing loader is marked cancelled, and a pending or running expander is
     * cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches work already
        // running on the worker instead of waiting behind it. The intent still goes to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
            Playlist playlist = null;
            // Defaults to 24 hours (86,400,000 ms) when the extra is missing. createLoadIntent
            // passes 0, which turns off the age check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
            // A null or empty filename skips loading and is reported as ERROR_LOADING; with a null
            // name the error broadcast has no FILENAME extra.
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                // Load playlist
                playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                // Stopped loading?
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation takes priority over any result, and a playlist that
                    // loadPlaylist may already have built is dropped. The check also fires for an
                    // expander left cancelled by an earlier EXPAND.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                } else if (playlist == null) {
                    // Reached when loadPlaylist returned nothing without a cancel. The STATUS
                    // extra carries the status loadPlaylist set, for example NOT_FOUND or STALE,
                    // so receivers can tell the cases apart.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else {  // No playlist file to load
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                // Called before currentPlaylist is replaced and before the PLAYLIST_LOADED
                // broadcast. Status stays FRESH from loadPlaylist on this path.
                AudioService.onPlaylistLoaded(playlist);
                // Let listeners know the playlist has loaded
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers calling getPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion builds on whatever playlist is currently held and keeps its id, timestamp
            // and header fields.
            final Playlist oldPlaylist = Audio239190_PlaylistManager.getPlaylist();
            if (oldPlaylist == null) {  // Nothing loaded to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = oldPlaylist.id;
            // Each id defaults to 0 when missing. res.getStringArray(0) throws
            // Resources.NotFoundException, which is not caught here, so callers must supply all
            // four ids.
            final int filesRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesRes = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String playlistFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null one passes this test, so a save can be
            // requested and then end as ERROR_SAVING in savePlaylist.
            final boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                // Return here: the checks below would run with no playlist
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else {
                if (oldPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.timestamp);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesRes);
                            final String[] titles = res.getStringArray(titlesRes);
                            final String[] descriptions = res.getStringArray(descriptionRes);
                            final String[] trackTypes = res.getStringArray(trackTypesRes);
                            // Reads the volatile field once, so the header copies and build all
                            // use the same expander.
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.title = oldPlaylist.title;
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.version = oldPlaylist.version;
                            playlistExpander.ownerClass = oldPlaylist.ownerClass;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Stopped expanding?
            if (cancelled || (expander != null && expander.isCancelled())) {
                // A CANCEL that arrives while addTracks runs cancels the expander, so the built
                // playlist is dropped here even if build returned one.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                // Success expanding
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // Let listeners know the playlist has expanded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers that call getPlaylist get the expanded
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (savePlaylist) {
                    // Runs after the EXPANDED broadcast and moves the status from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist, not one carried by the intent. If none is held,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = Audio239190_PlaylistManager.getPlaylist();
            final String playlistFilename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, playlistFilename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelled already in onStartCommand
        }
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the loader field, so CANCEL and
     * onDestroy can reach it. Returns a playlist only when the read neither failed nor was
     * cancelled and the file is fresh enough. Every other outcome returns null, with the status
     * set to STALE, ERROR_LOADING or NOT_FOUND; a cancelled read leaves LOADING.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                final long millisNow = System.currentTimeMillis();
                loader.read(this, playlistFilename);
                // The file is read only when the load was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAge = millisNow - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // millisNow, fileAge is 90,000,000, which is over the limit, so the file is
                    // STALE. A timestamp later than now gives a negative age and is also STALE. A
                    // maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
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
     * Writes through a new PlaylistLoader built from the playlist and kept in the loader field.
     * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Must run before broadcastError, which copies the name of the status field into the STATUS
     * extra.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Strips the trailing dot, giving
        // "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager". This name must
        // stay equal to the literal in getStatus.
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }
    /**
     * Reads the stored status, so it works from any component and still shows the last step after
     * the service stops. A missing key gives UNKNOWN. Stored values are enum names written by
     * setStatus, which valueOf maps back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String key = "STATUS";
            status = prefs.contains(key) ? PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
        }
        return status;
    }
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * A max age of 0 turns off the staleness check, so any existing file loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio239190_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reports the current status field. FILENAME and PLAYLIST_ID are added only when non-null, so
     * EXPAND errors carry at most the id, and LOAD and SAVE errors carry at most the filename.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename); }
        if (playlistId != null) { broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
