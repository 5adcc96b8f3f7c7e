/*
 * Runs playlist loading, expansion and saving as queued requests on one background worker thread,
 * and keeps the active playlist in a static field that other classes read and set. LOAD reads a
 * file through a PlaylistLoader, checks its age, builds a Playlist, hands it to AudioService and
 * announces the outcome by local broadcast. EXPAND builds a larger playlist from the current one
 * plus four string-array resources through a PlaylistExpander, and may then save it; SAVE writes
 * the current playlist to a file. Each step records its status both in a field and in private
 * shared preferences, so other components can poll it through the static helpers. CANCEL is acted
 * on in onStartCommand on the main thread by setting flags that the worker checks once a job's
 * work is done.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler
 * thread.
 * <p>
 */
public class Audio41106_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is reachable through the accessors below.
     * This class replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander most recently created by the worker thread, kept so the main thread
     * can mark them cancelled while they run.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so after a cancel every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio41106_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public Audio41106_PlaylistManager() {
        super("Audio41106_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because IntentService runs onCreate before any onHandleIntent call, and
        // every broadcast in this class uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }
    @Override
    public void onDestroy() {

        // A read or write under way is marked cancelled, except while status is SAVING, so a save
        // is left to finish its write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent, which runs queued intents one at a time
            // and would only see this CANCEL after the job it is meant to stop. The flags are read
            // by the worker when that job's work returns.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }

        }

        // Queues every intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            Intent broadcastIntent;
            String fileName;
            Playlist playlist;

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                // Defaults to 24*60*60*1000 = 86,400,000 ms when the extra is absent;
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if (fileName != null && !"".equals(fileName)) {

                    playlist = loadPlaylist(fileName, maxAgeMillisecs);


                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and only an error broadcast goes out.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        // AudioService gets the playlist before currentPlaylist is replaced and
                        // before listeners hear of it.
                        AudioService.onPlaylistLoaded(playlist);

                        if (playlist != null) {

                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist tells receivers why no playlist came
                        // back, for example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached for a missing or empty filename; no read is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call from another thread cannot swap the
                // base partway through the expansion.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;

                    // All four ids are needed in practice: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int baseFileResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int baseTitleResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int baseDescriptionResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int baseTrackTypeResId = intent.getIntExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null one still reads the flag, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;


                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                    }
                    else {

                        final Resources res = getResources();
                        if (res != null) {

                            // Stored in the field before the slow work so that a CANCEL arriving
                            // on the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.timestamp);
                            if (expander != null) {

                                // Retrieve data to do expansion
                                String[] baseFiles = res.getStringArray(baseFileResId);
                                String[] baseTitles = res.getStringArray(baseTitleResId);
                                String[] baseDescriptions = res.getStringArray(baseDescriptionResId);
                                String[] trackTypes = res.getStringArray(baseTrackTypeResId);

                                // The expanded tracks take their track settings from the base
                                // playlist.
                                expander.filesPerForwardButtonPress = basePlaylist.filesPerForwardButtonPress;
                                expander.systemDirectoriesForTracks = basePlaylist.systemDirectoriesForTracks;
                                expander.userDirectoryForTracks = basePlaylist.userDirectoryForTracks;
                                expander.externalStorageDirectoryName = basePlaylist.externalStorageDirectoryName;
                                expander.ownerClass = basePlaylist.ownerClass;

                                playlist = expander.addTracks(baseFiles, baseTitles, baseDescriptions, trackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }



                    // As with LOAD, cancellation wins over a finished result, and the error
                    // carries the base playlist's id.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist, before currentPlaylist is replaced by
                        // it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist becomes current only after AudioService has handled
                            // it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }


                        // Runs after the EXPANDED broadcast, so status then moves on to SAVING and
                        // ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist basePlaylist = currentPlaylist;

                final String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                // If no playlist is current, savePlaylist rejects the null and reports
                // ERROR_SAVING.
                savePlaylist(basePlaylist, filename);
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.CANCEL".equals(action)) {
                ;  // cancel will be handled in onStartCommand()
            }
        }
    }


    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;

                    // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
                    // exceeds the limit and the result is STALE with no playlist. A stamp in the
                    // future (negative age) is also STALE, and a maxAge of 0 or less skips the
                    // check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, String filename) {

        // Starts true and is cleared only after a successful write, so a rejected argument or an
        // IOException both reach the ERROR_SAVING block.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist; while status is SAVING,
            // onDestroy leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);


            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                error = false;

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // commit writes synchronously, so a readStatus call from another component sees the new
        // value once this returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Gives UNKNOWN when no status has been stored yet; otherwise converts the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Like the two helpers below, this reports the last persisted status, which may still reflect
     * a job that has finished.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.action.LOAD", null, context, Audio41106_PlaylistManager.class);
        result.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age test in loadPlaylist, so the file is used however old its
        // timestamp.
        result.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // always load (unless cancelled)
        return result;
    }


    /**
     * The status extra carries the reason for the error; filename and playlist id are added only
     * when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of the action and broadcast strings above; the extra keys use a different
     * prefix without the Audio41106 part.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev18.hebrewaudiobible.Audio41106.PlaylistManager.";
    }
}
