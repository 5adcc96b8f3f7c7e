/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast carrying the file name, playlist id or status name, and a successful load or expansion
 * replaces the static currentPlaylist. Every status change is also committed to private shared
 * preferences, so getStatus and the is... helpers can read it from any ContextWrapper. CANCEL is
 * acted on in onStartCommand on the main thread, so it reaches a job already running, and the
 * worker checks the cancel flags after each long step.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239180_PlaylistManager
        extends IntentService
{

    /**
     * Prefix for every action and broadcast name, and also the name of the shared preferences file
     * that holds the status.
     */
    private static final String INTENT_PREFIX =
        "com.dalvitix.dev18.hebrewaudiobible.Audio239180.PlaylistManager";

    /**
     * Preference key under which setStatus stores the status enum's name.
     */
    private static final String STATE_PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Shared by all service instances and callers: setCurrentPlaylist, a successful LOAD and a
     * successful EXPAND write it, while EXPAND reads it as its template and SAVE writes it to a
     * file.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and not reset anywhere here, so within the same service instance any LOAD or
     * EXPAND still queued also ends with a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * True from the service's creation until its destruction, while it has intents to handle.
     */
    private static volatile boolean active;

    public Audio239180_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio239180_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * True while the manager runs; its list then reaches the activity by broadcast.
     */
    static boolean isActive(Context context) {
        // The context argument is not used; the answer comes only from the static flag.
        return active;
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a write started by savePlaylist is
        // not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isReading() || loader.isWriting())
                loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        active = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null)
        {
            final String action = intent.getAction();
            // Checked here rather than in onHandleIntent because the worker thread may be busy
            // with an earlier intent; setting the flags lets that job see the cancel.
            if ((INTENT_PREFIX + ".action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which flags the loader and expander
                // again and clears active.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to IntentService, so it is queued and later reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null)
        {
            final String action = intent.getAction();

            if ((INTENT_PREFIX + ".action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String fileName;
                long maxAgeMillis;
                Playlist playlist;

                fileName = intent.getStringExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                // The default is 86400 * 1000 = 86,400,000 ms, which fits in an int before
                // widening; createLoadIntent always passes 0, which turns the age check off.
                maxAgeMillis = intent.getLongExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                	/* default */
                	86400 * 1000 /* 1 day, in milliseconds */
                	);


                // A null or empty file name skips reading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and reported as CANCELLED_LOADING.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        // AudioService gets the playlist before currentPlaylist is replaced and
                        // the broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra(
                        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(
                        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ((INTENT_PREFIX + ".action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources;
                Playlist playlist;
                Playlist templatePlaylist;
                String templatePlaylistName;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String fileName;
                boolean saveAfterExpanding;

                playlist = null;
                // EXPAND needs a template; with no current playlist it ends as ERROR_EXPANDING
                // with no file name or id in the broadcast.
                templatePlaylist = Audio239180_PlaylistManager.getCurrentPlaylist();
                templatePlaylistName = null;

                if (templatePlaylist != null)
                {
                    templatePlaylistName = templatePlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Any of the four resource ids missing from the intent defaults to 0.
                filesResId = intent.getIntExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);

                titlesResId = intent.getIntExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);

                descriptionsResId = intent.getIntExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                trackTypesResId = intent.getIntExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                fileName = intent.getStringExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                // An empty file name turns saving off; a null one leaves the choice to the extra,
                // and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra(
                    	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    		false);


                // Checked before reading resources so a cancel that arrived while this intent
                // waited skips the expansion.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistName);
                    return;
                }
                else if (templatePlaylist != null
                         && (resources = getResources()) != null)
                {
                    // The expander takes the template's id and timestamp, and the next lines copy
                    // its descriptive fields, so the expanded playlist keeps the template's
                    // identity.
                    expander = new PlaylistExpander(
                		templatePlaylist.id, templatePlaylist.timestamp);

                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = templatePlaylist.author;
                        expander.language = templatePlaylist.language;
                        expander.version = templatePlaylist.version;
                        expander.category = templatePlaylist.category;
                        expander.ownerClass = templatePlaylist.ownerClass;
                        // The four arrays are passed in the same order addTracks takes them:
                        // files, titles, descriptions, track types.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                            .build();
                    }
                }

                // A cancel during addTracks or build wins over a built playlist, which is then
                // dropped.
                if (cancelled || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistName);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called before currentPlaylist switches to the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistName);
                }
            }
            else if ((INTENT_PREFIX + ".action.SAVE").equals(action))
            {
                // SAVE writes whatever currentPlaylist holds; a null playlist or file name ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio239180_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra(
                	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, fileName);
            }
            else if ((INTENT_PREFIX + ".action.CANCEL").equals(action))
            {
                /* This is handled in onStartCommand() */
            }

        }

    }

    /**
     * Returns the playlist only when it was read without failure and is young enough, setting
     * FRESH; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, when the
     * loader was cancelled, leaves status at LOADING. Example: maxAgeMillis 86,400,000 and a file
     * saved two hours earlier gives age 7,200,000, so FRESH; a saved timestamp later than now
     * gives a negative age, so STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can flag this reader as cancelled.
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before the read, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING; otherwise writes
     * through a new PlaylistLoader and broadcasts PLAYLIST_SAVED, or ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field lets onDestroy see this writer, which it leaves alone while status
        // is SAVING.
        loader = new PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(INTENT_PREFIX + ".broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
            	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Stores the status both in the field, for broadcasts from this instance, and in preferences,
     * for getStatus callers; commit writes synchronously, so the new value is readable once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences(INTENT_PREFIX, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATE_PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; otherwise the stored name, which only
     * setStatus writes, is mapped back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(INTENT_PREFIX, MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(STATE_PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(
                    preferences.getString(STATE_PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING; 
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Builds a LOAD intent aimed at this service with max age 0, so a readable file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(INTENT_PREFIX + ".action.LOAD",
                null, context, Audio239180_PlaylistManager.class);

        intent.putExtra(
        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra(
        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Sends the current status field, so callers set the error or cancelled status before calling
     * this; file name and id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_PREFIX + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
        	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(
            	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(
            	"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The trailing dot lets callers append names such as "broadcast.PLAYLIST_LOADED" to match what
     * this service sends.
     */
    public static String getIntentPrefix()
    {
        return INTENT_PREFIX + ".";
    }

}
