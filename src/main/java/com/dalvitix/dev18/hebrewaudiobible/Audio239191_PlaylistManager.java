/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. CANCEL is acted on in onStartCommand() on the main
 * thread, so it can set flags and cancel the active loader or expander while onHandleIntent() is
 * still busy. Results go out as local broadcasts. Each status change is also written to shared
 * preferences, so readStatus() and the is...() helpers can report it to other components. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read.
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

public class Audio239191_PlaylistManager extends IntentService
{
    /**
     * Last value set by setStatus(); broadcastError() and the PLAYLIST_NOT_LOADED broadcast report
     * its name. It is volatile because onDestroy() reads it on the main thread while the worker
     * thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once it is set, every later LOAD or EXPAND
     * handled by this instance ends with a cancelled status.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced by each loadPlaylist() and savePlaylist() call and read on the main thread by
     * CANCEL handling and onDestroy(), so it points at the most recent read or write.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Kept after an expansion finishes, so its cancelled state is also checked after each later
     * load.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    // The currently-loaded playlist
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio239191_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio239191_PlaylistManager");
    }
	
    @Override
    public void onCreate()
    {
	    super.onCreate();
	    // Every broadcast is sent from onHandleIntent() or its helpers, which only run after
	    // onCreate(), so this is set before first use.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still reading or writing is marked cancelled unless the status is
        // SAVING, so an unfinished write is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
        {
            // Mark the loader's unfinished work as cancelled
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled whether it is still pending or already running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so CANCEL takes effect even while an earlier LOAD
		// or EXPAND is running; every intent, CANCEL included, still goes to super and reaches
		// onHandleIntent().
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio239191_PlaylistManager.action.CANCEL.equals(action))
			{
                cancelRequested = true;

                if (playlistFile != null)
                {
                    // Sync the state of the PlaylistLoader with the cancellation flag
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // stopSelf() with no start id ends the service even while other intents remain
                // queued; onDestroy() then runs its own cancellation checks.
                stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio239191_PlaylistManager.action.LOAD.equals(action))
			{
                // LOADING is stored before any file access, so isLoadingOrExpanding() reports true
                // for the whole read.
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(extra.FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(extra.MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename fails at once with ERROR_LOADING, and no file is
				// opened.
				if (filename == null || "".equals(filename))
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // If the load failed, broadcast the status and filename
                    broadcastError(filename, null);
				}
				else
				{
                    // Returns null for a stale, missing, unreadable or cancelled file; a maxAge of
                    // 0 or less skips the age check.
                    Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns. A playlist that loaded is
					// then dropped before it is passed to AudioService.onPlaylistLoaded().
					if (cancelRequested
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

						// If the load status was cancelled, broadcast the status and filename
						broadcastError(filename, null);
					}
					else
					{
                        if (playlist != null)
                        {
                            // The service is notified before the broadcast is sent and before the
                            // current playlist is replaced.
                            AudioService.onPlaylistLoaded(playlist);

                            // Broadcast the loaded playlist
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcast.PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored here, so a later EXPAND or SAVE works on this playlist.
                                Audio239191_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(extra.FILENAME, filename);
                                broadcastIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // If the load failed, broadcast the status and filename
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcast.PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist() left. That is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(Audio239191_PlaylistManager.extra.STATUS, status.name());
                            broadcastIntent.putExtra(Audio239191_PlaylistManager.extra.FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
					}
				}
			}
			else if (Audio239191_PlaylistManager.action.EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);

				// Create a new playlist expander to expand a playlist matching the configuration data provided
                final Playlist playlistToExpand = Audio239191_PlaylistManager.getCurrentPlaylist();

                // EXPAND needs a playlist left by an earlier successful load or expand or by
                // setCurrentPlaylist(); without one it ends with ERROR_EXPANDING and an error
                // broadcast that has neither a filename nor an id.
                if (playlistToExpand != null)
				{
                    final String playlistId = playlistToExpand.id;

					// Read the intent extras identifying the input arrays to use
					final int filelistResId = intent.getIntExtra(Audio239191_PlaylistManager.extra.FILES_RES_ID, 0);
					// A missing extra yields 0, which is never a valid resource id, so
					// getStringArray() below throws Resources.NotFoundException for it.
					final int tracksResId = intent.getIntExtra(Audio239191_PlaylistManager.extra.TITLES_RES_ID, 0);
					final int commentsResId = intent.getIntExtra(Audio239191_PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio239191_PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);
					
					// Determine what filename (if any) to use for this playlist after it is expanded
					final String filename = intent.getStringExtra(extra.FILENAME);
					// Saving needs the flag to be true and a filename that is not empty. A null
					// filename passes this test, but savePlaylist() then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(Audio239191_PlaylistManager.extra.SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					// A CANCEL that arrived before this point skips building entirely and reports
					// the id of the source playlist.
					if (cancelRequested)
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
                        final Resources res = getResources();

						if (res != null)
						{
                            // Seeded with the source playlist's id and timestamp; the settings
                            // copied below come from the same playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.timestamp);

                            if (playlistExpander != null)
                            {
                                // The four arrays are handed to addTracks() together, which
                                // combines them into the tracks of the new playlist.
                                final String[] filelist = res.getStringArray(filelistResId);
                                final String[] tracks = res.getStringArray(tracksResId);
                                final String[] comments = res.getStringArray(commentsResId);
                                final String[] trackTypeIds = res.getStringArray(trackTypesResId);


                                // Copy the source settings from the input playlist to the playlist expander
                                playlistExpander.filesPerForwardButtonPress = playlistToExpand.filesPerForwardButtonPress;
                                playlistExpander.systemDirectoriesForTracks = playlistToExpand.systemDirectoriesForTracks;
                                playlistExpander.userDirectoryForTracks = playlistToExpand.userDirectoryForTracks;
                                playlistExpander.externalStorageDirectoryName = playlistToExpand.externalStorageDirectoryName;
                                playlistExpander.ownerClass = playlistToExpand.ownerClass;

                                // Expand a track list into a new playlist
                                playlist = playlistExpander.addTracks(filelist, tracks, comments, trackTypeIds).build();
                            }
						}
					}
					
					// Cancellation is checked again after building, because a CANCEL can arrive
					// during build(); a playlist built in that window is dropped and never becomes
					// the current playlist.
					if (!cancelRequested && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
                            // Set before the service is notified, so any status check made during
                            // onPlaylistExpanded() sees EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);

							// Notify the Audio Service that the playlist has been expanded
							AudioService.onPlaylistExpanded(playlist);

							// Broadcast the expanded playlist
							if (playlist != null)
							{
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcast.PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source as the current
                                // playlist, so a later SAVE writes the expanded one.
                                Audio239191_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

							// Save this expanded playlist with the filename provided in the intent
							if (saveAfterExpanding)
							{
								// This runs after the PLAYLIST_EXPANDED broadcast, so listeners
								// hear of the expansion first; savePlaylist() moves the status on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
                            // Reached when getResources() returned null, so nothing was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
					else
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
                else
                {
                    // There is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
			}
			else if (Audio239191_PlaylistManager.action.SAVE.equals(action))
			{
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the current playlist is; with no playlist or no filename,
                // savePlaylist() reports ERROR_SAVING.
                savePlaylist(Audio239191_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio239191_PlaylistManager.extra.FILENAME));
			}
			else if (Audio239191_PlaylistManager.action.CANCEL.equals(action))
			{
				// This action is handled in the onStartCommand() method so it can immediately cancel the load
			}
		}
	}

    /**
     * Returns a playlist only when the read completes and the file is fresh enough. The status
     * ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; otherwise it is left as set before the
     * call.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null)
        {
            try
            {
                // The time is taken before the read, so the read's own duration does not add to
                // the file's age.
                final long now = System.currentTimeMillis();

                playlistFile.read(this, filename);

                // If the loader is cancelled, the status stays LOADING and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long playlistAge = now - playlistFile.timestamp;

                    // With maxAge 86400000 and a file stamped 90000000 ms before now, the age
                    // exceeds maxAge and gives STALE. A timestamp in the future gives a negative
                    // age, which is also STALE.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistFile.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This is caught before IOException because FileNotFoundException is a subclass,
                // and a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader built from the playlist. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException from write()
     * ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field, so onDestroy() sees a write in progress; it leaves the
            // write alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null)
            {
                return;
            }

            try
            {
                playlistFile.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcast.PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(extra.FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips the ERROR_SAVING step at the end.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Some condition must have resulted in an error. Update the status and broadcast it
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status field and saves this to the long-term shared preferences, so other components can check the status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set before the preference, so a broadcast sent right after reports the same
        // status that readStatus() returns.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(Audio239191_PlaylistManager.properties.NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(properties.STATUS, newStatus.name());
                // commit() writes synchronously, so a readStatus() call made after this returns
                // sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Reads the current status value from the long-term shared preferences, so components outside of the service can check the status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet. The stored names come from
        // setStatus(), so valueOf() matches them; any other string would make it throw
        // IllegalArgumentException.
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audio239191_PlaylistManager.properties.NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(properties.STATUS))
        {
            newStatus = PlaylistStatus.valueOf(prefs.getString(properties.STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return newStatus;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // True while a load or an expansion is running, judged only by the stored status.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // True while a save or an expansion is running, judged only by the stored status.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
	 * Creates an intent asking this service to load the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio239191_PlaylistManager.action.LOAD, null, context, Audio239191_PlaylistManager.class);
		intent.putExtra(extra.FILENAME, filename);
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist(), so the file is loaded and
		// reported FRESH however old it is.
		intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    /**
     * Sends the current status on broadcast.ERROR. A filename and a playlist id are added only
     * when they are not null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra.STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(extra.FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(extra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
	 * Possible work this service can be asked to do.
	 */
	public static class action
	{
        /**
         * Same prefix as broadcast.PREFIX and getActionPrefix().
         */
        public static final String PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239191.PlaylistManager.";

		public static final String LOAD = PREFIX + "action.LOAD";
		public static final String EXPAND = PREFIX + "action.EXPAND";
		public static final String SAVE = PREFIX + "action.SAVE";
		public static final String CANCEL = PREFIX + "action.CANCEL";
	}
	
	/**
	 * Extras used in intends between the PlaylistManager and other components of the app.
	 */
	public static class extra
	{
        /**
         * Unlike the action and broadcast prefixes, this one has no Audio239191 segment; senders
         * and receivers only need to use these same constants.
         */
        public static final String PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.";

		public static final String FILENAME = PREFIX + "extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
		public static final String TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
		public static final String TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
        public static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
        public static final String STATUS = PREFIX + "extra.STATUS";
    }

    /**
     * Actions used in broadcast Intents sent between the PlaylistManager and other components of the app.
     */
    public static class broadcast
    {
        /**
         * Receivers register for the full action strings below, not for the prefix.
         */
        public static final String PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239191.PlaylistManager.";

        public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = PREFIX + "broadcast.ERROR";
    }

    /**
	 * Properties used to store details of the configuration and state of the PlaylistManager
	 */
	private static class properties
	{
        /**
         * Name of the preferences file shared by setStatus() and readStatus().
         */
        public static final String NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239191.PlaylistManager";

		public static final String STATUS = "STATUS";
    }

    public static String getActionPrefix()
    {
        // Returns the same string as action.PREFIX and broadcast.PREFIX.
        return "com.dalvitix.dev18.hebrewaudiobible.Audio239191.PlaylistManager.";
    }
}
