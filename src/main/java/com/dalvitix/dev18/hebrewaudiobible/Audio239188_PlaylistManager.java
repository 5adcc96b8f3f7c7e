/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent rebuilds the current playlist with tracks from string-array
 * resources, and a save intent writes the current playlist to a file. Each outcome goes out as a
 * local broadcast. Successful loads and expansions also go to AudioService and replace the static
 * current playlist, which later expand and save intents read. Each status change is stored in a
 * field and in private preferences, so static helpers can query progress from any context. Cancel
 * intents act at once in onStartCommand, setting flags the worker checks.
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

/**
 * Manages the background loading of playlists.
 */
public class Audio239188_PlaylistManager extends IntentService {

	/**
	 * The name given to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio239188_PlaylistManager() {
		super("Audio239188_PlaylistManager");
	}

	/**
	 * Loader and expander are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread. Each load or save replaces the loader, and each expand
	 * replaces the expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so every load or expand this instance handles
	 * afterwards reports a cancelled status.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance; expand and
	 * save intents take their input from it.
	 */
	private static Playlist currentPlaylist = null;
	static void setPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	static Playlist getPlaylist(){
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String PREFERENCES_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239188.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * True from the service's creation until its destruction, while it has intents to handle.
	 */
	private static volatile boolean active;

	/**
	 * True while the manager runs; its list then reaches the activity by broadcast.
	 */
	static boolean isActive(Context context) {
		// The context is not used; only the flag set in onCreate and cleared in onDestroy decides.
		return active;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		active = true;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left unmarked so a write still in progress is not flagged
		// cancelled; in any other status a loader still reading or writing is marked.
		if (status != PlaylistStatus.SAVING){
			if(loader != null && (loader.isReading() || loader.isWriting())){
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null){
			if (expander.isRunning() || expander.isPending()){
				expander.cancel();
			}
		}
		active = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null){
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time,
			// so a cancel waiting in the queue would only be seen after the running job ended.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// The marks set above are what the worker checks after its load or expansion
				// returns.
				stopSelf();
			}
		}
		// The cancel intent is still queued here; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent carries no action, so nothing is done.
		if (intent == null){
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)){
			// Load the specified Playlist file asynchronously and broadcast when done
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than one day counts as stale; createLoadIntent sends
			// 0, which turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing extra gives null, so both null and empty names end as ERROR_LOADING with
			// an error broadcast.
			if (filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after the read returns and wins over a playlist that did
			// arrive.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())){

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else if (playlist != null){
				// Broadcast intent to notify that loading was successful.
				if (playlist != null) {
					// AudioService is told before any broadcast receiver.
					AudioService.onPlaylistLoaded(playlist);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers calling getPlaylist see the playlist
					// this broadcast announces.
					setPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra tells receivers why nothing loaded, e.g. STALE when the file's
				// timestamp is older than the allowed age.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			// Taken once into a local, so a later setPlaylist cannot change which playlist
			// this run expands.
			final Playlist playlistToExpand = currentPlaylist;
			// With nothing loaded there is nothing to expand.
			if (playlistToExpand == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Expand the current Playlist and broadcast when done
			final String playlistId = playlistToExpand.id;
			final Resources resources;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			// Each extra must name a string-array resource; the default of 0 is not a valid
			// resource id. The four arrays go together to addTracks as track files, titles,
			// descriptions and types.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off, while a null filename still passes here and then
			// ends as ERROR_SAVING in savePlaylist.
			final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel received before expansion starts skips the resource reads entirely.
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null && (resources = getResources()) != null) {
				// The expander takes the current playlist's id and timestamp, plus the metadata
				// copied below, so the rebuilt playlist keeps the same id.
				expander = new Playlist.PlaylistExpander(
					playlistToExpand.id,
					playlistToExpand.timestamp
				);
				if (expander != null){
					files = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);

					expander.author = playlistToExpand.author;
					expander.title = playlistToExpand.title;
					expander.version = playlistToExpand.version;
					expander.category = playlistToExpand.category;
					expander.ownerClass = playlistToExpand.ownerClass;
					playlist = expander.addTracks(
						files,
						titles,
						descriptions,
						trackTypes).build();
				}
			}
			// Checked again because a cancel may have arrived while tracks were being added.
			if (cancelled || (expander != null && expander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null){
				// Status becomes EXPANDED first; a following save moves it on to SAVING and then
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding){
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist is current when this intent is handled; null ends as
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Returns a playlist only when the read neither was cancelled nor failed and the file is
	 * fresh; other outcomes return null with the reason in status. A cancelled read leaves status
	 * at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs){
		// Stored in the field before reading so a cancel or onDestroy can mark this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null){
			return null;
		}
		Playlist playlist = null;
		try {
			// Time is taken before reading, so age is measured up to when the read began.
			final long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now - loader.timestamp;
				// A max age of 0 or less accepts any age. With one day (86,400,000 ms) and a
				// timestamp two days back, age is 172,800,000, above the limit, so STALE. A
				// timestamp in the future gives negative age and is stale too.
				if (0 < maxAgeMillisecs
					&& (age < 0 || age > maxAgeMillisecs)){
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it is caught first to get its own
			// NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null
			|| filename == null
			|| "".equals(filename)){

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand mark this writer on cancel.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				// SAVED is set only after write returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status){
		// The field is set first because broadcasts read it; commit writes synchronously, so
		// getStatus in another context sees the value once this returns.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences == null){
			return;
		}
		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null){
			return;
		}
		editor.putString(PREFERENCE_STATUS, status.name());
		editor.commit();
	}

	static PlaylistStatus getStatus(final ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)){
			// Stored strings always come from status.name(), so valueOf finds a matching constant;
			// a missing key keeps UNKNOWN.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context){
		// These helpers read the stored status rather than the field, so they work with no service
		// instance and report the last status written, even after the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context){
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context){
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename){
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio239188_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The long literal matters because getLongExtra reads only a long. An age of 0 turns off
		// the staleness check in loadPlaylist, so any readable file loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastError(final String filename, final String playlistId){
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers always get the current status name; filename and playlist id are added only
		// when non-null, so expand errors after a playlist was found carry the id and load or save
		// errors the filename.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
