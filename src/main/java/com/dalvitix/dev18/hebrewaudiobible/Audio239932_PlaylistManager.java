/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a stored playlist with a
 * PlaylistLoader and accepts it only if its timestamp is within a maximum age. An expand builds a
 * fuller playlist from string-array resources on top of the static current playlist, and a save
 * writes a playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, and the static query methods read it back from there. A cancel intent is
 * handled in onStartCommand on the main thread, so it can stop a loader or expander that is
 * already running.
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

public class Audio239932_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError also copies it into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the most recent loader and expander so that cancel handling and onDestroy can reach
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. An expand starts from this playlist and a
	 * plain save writes it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions and broadcasts share ACTION_PREFIX and extras use EXTRA_PREFIX, so senders and
	 * receivers must build names from these same constants.
	 */
	private static final String
            ACTION_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.",
            EXTRA_PREFIX = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.",
 ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD", ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND", ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE", ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL", BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR", BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED", BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED", BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",

 PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager", PREFS_STATUS = "STATUS",

 EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS", EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME", EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public Audio239932_PlaylistManager() {
		super("Audio239932_PlaylistManager");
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
		// A loader that is reading or writing is marked cancelled, except while the status is
		// SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect even while
		// onHandleIntent is busy with an earlier request. The cancel intent is still passed to
		// super and queued, and onHandleIntent ignores it later.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
			// hours.
			final long maxAgeInMilliseconds = intent
					.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS,
							86400000L);

			// A missing or empty filename skips reading entirely and ends in ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename,
						maxAgeInMilliseconds);

				if (!cancelled) {
					// Besides the flag, the loader and builder are checked, because a cancel may
					// arrive while the file is being read.
					if ((loader == null || !loader.isCancelled())
							&& (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
                            if (playlist != null) {
								// AudioService is told before the broadcast goes out and before
								// the playlist becomes current.
								AudioService.onPlaylistLoaded(playlist);

								final Intent loadedIntent = new Intent();
								loadedIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);

							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status holds the reason loadPlaylist recorded, such as
							// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS,
									status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager
									.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a current playlist. Without one it ends in ERROR_EXPANDING and sends
			// an error carrying neither a filename nor an id.
			final Playlist tinyPlaylist = getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String tinyPlaylistLabel = null;

			if (tinyPlaylist != null) {
				tinyPlaylistLabel = tinyPlaylist.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING for
				// it.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, tinyPlaylist.id);
					return;
				} else {
					if (tinyPlaylist != null) {
						final Resources resources = getResources();
						String[] files, titles, descriptions, trackTypes;

						if (resources != null) {
							// The expander is seeded with the current playlist's id and timestamp.
							builder = new Playlist.PlaylistExpander(tinyPlaylist.id, tinyPlaylist.timestamp);

							if (builder != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Carries over the modes so expanding does not reset them.
								builder.shuffleMode = tinyPlaylist.shuffleMode;
								builder.repeatMode = tinyPlaylist.repeatMode;
								builder.ownerClass = tinyPlaylist.ownerClass;

								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Cancellation is checked again after building, since a cancel may have come in
				// while the tracks were being added.
				if (cancelled || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, tinyPlaylistLabel);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager
								.sendBroadcast(expandedIntent);
					}

					// The save runs after the expanded broadcast. The status then moves from
					// EXPANDED to SAVING, and from there to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, tinyPlaylistLabel);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or an empty filename makes savePlaylist report ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// we already got this broadcast in onStartCommand so ignore it
		}
	}

	private Playlist loadPlaylist(String filename, long defaultPlaylistDuration) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so time spent reading is not counted as age.
				// Example: with a maximum age of 86400000 and a stored timestamp 90000000 ms
				// before now, the age exceeds the limit and the result is STALE with a null
				// playlist.
				final long now = System.currentTimeMillis();

				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long durationInMilliseconds = now - loader.timestamp;

					// A non-positive maximum age disables the staleness check
					if (defaultPlaylistDuration > 0
							&& (durationInMilliseconds < 0 || durationInMilliseconds > defaultPlaylistDuration)) {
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

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets cancel and onDestroy reach this writer. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(currentPlaylist);

			if (loader == null) {
				return;
			}

			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				// Success returns here, so every other path, whether bad arguments or a write
				// error, reaches the ERROR_SAVING broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in SharedPreferences so that other components can query it.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences so that broadcastError sees the new value.
		// commit writes synchronously, so a getStatus call that follows reads the stored value.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been stored yet. valueOf relies on setStatus being
		// the only writer of this key.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			final String statusName = prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status rather than the field, so it works from components that hold no
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio239932_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so the stored playlist is accepted
        // whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the reason for the error. The filename and playlist id are
		// added only when known.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
