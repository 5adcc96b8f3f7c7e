/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, stop, previous, next,
 * shuffle and repeat controls, and drives playback in AudioService through start intents and a
 * bound reference. The shown playlist comes from one of two paths: it is built at once from
 * resource arrays, or the Audio239943_PlaylistManager service loads, expands and saves it and
 * reports back by local broadcasts. The `playlist`, `audioService` and `audioCacheService` fields
 * are shared by the inner receivers, the cache sync task, the context menu and the track-info
 * dialogs. onCreate builds the views and starts the first load, onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat
 * modes persist in a named SharedPreferences file; the list scroll position and player state go to
 * the activity's own preferences.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control buttons and the adapter's row and context-menu callbacks. The inner
 * receivers and the cache task read and write this activity's fields directly. The receivers run
 * on the main thread; the task's background step runs on a worker thread.
 */
public class Audio239943 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	// ----------------------------------------------------
	// Static fields
	// ----------------------------------------------------

	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance of this activity shares one state object; checkActivityState
	 * passes it this activity and the key "none".
	 */
	private static ActivityState activityState = new ActivityState();

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from the permission request codes 1 to 3, which arrive in onRequestPermissionsResult
	 * instead.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS_ACTION = 50;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It is passed to loadPlaylist as the maximum age
	 * of the saved playlist file.
	 */
	private static final long ONE_DAY_MILLISECONDS = 86400000L;

	// Values saved in preferences.
	private static final String PREFS_NAME = "com.example.dev18.hebrewaudiobible.AudioActivity";
	/**
	 * These three keys are written by savePlaylistState into getPreferences(MODE_PRIVATE), the
	 * activity's own file, not into the PREFS_NAME file used for the two mode keys below.
	 */
	private static final String PREF_LAST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Both mode keys hold an enum's name(), and getShuffleMode and getRepeatMode turn it back with
	 * valueOf, so renaming an enum constant makes an older stored value throw
	 * IllegalArgumentException.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// ----------------------------------------------------
	// Inner classes
	// ----------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Works through the action in order: state change, seek position, now-playing text, track
         * change and error. Each branch updates only the cached views it knows, looking them up
         * again when they were cleared.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// The check covers every action below, including position ticks and errors, so
			// playback started from another playlist never moves this screen's seek bar or title.
			if (!isPlayingCurrentPlaylist()) {
				return;  // the service is playing another playlist
			}
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName =
						intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be exactly one of PlaybackState's constant names; an
                // unknown name throws IllegalArgumentException and a missing extra throws
                // NullPointerException.
                AudioService.PlaybackState newState
						= AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // While preparing, the pause button is shown at once (true), and the bar and
                    // time are reset to 0:00, so the previous track's position is not shown during
                    // the load.
                    case Preparing:
                    	if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
                        break;
                    case Stopped:
                    	// onStop sets seekBar to null, so a Stopped broadcast that arrives first
                    	// after a restart looks the bar up again instead of skipping the reset.
                    	if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
                    	updatePlayPauseButtons(false);
						stopBlinking();
						// Clear any status message unless no track is shown.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
                    case Playing:
                    	// updatePlaybackUi reads duration, position and title from the service and
                    	// schedules progressUpdater, which then moves the bar once a second while
                    	// playing.
                    	updatePlaybackUi();
                    	updatePlayPauseButtons(true);
						stopBlinking();
                    	break;
                    case Paused:
						// Paused starts the blink timer; Preparing, Stopped and Playing stop it.
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
                    	break;
                    default:
                    	break;
                }
                // Rows show each track's play state, so every state change redraws the whole list;
                // recyclerView is set in onCreate and is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position in the same units as the bar's max, which updatePlaybackUi sets
					// from getDuration; a missing extra moves the bar to 0.
					int seekPosition = intent.getIntExtra(
						"com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowText =
					intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Example: text "Track 3" while the service is Stopped and the title is not the
				// no_track string gives ""; a null or empty text gives the no_track string; any
				// other text is shown as it is.
				if (nowText != null && nowText.length() != 0) {
					// If playback has stopped, clear the title unless no track is shown.
					if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowText = "";
					}
				} else {
					nowText = getString(R.string.no_track);
				}
				setTrackTitle(nowText);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				// Only a non-null message replaces the title; setTrackTitle also stores it in
				// statusText, so the error survives a recreation through the saved state.
				final String errorMessage =
					intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
            }
        }
	}

	/**
	 * Receives the cache service's status-change, downloaded, deleted and loaded broadcasts and
	 * reads no extras; any of them redraws every row, which picks up each track's current cache
	 * state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
         * shown one and is passed to the service; a failed load falls back to expanding; an
         * expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take over the loaded playlist.
				boolean servicedPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				// servicedPlaylist above is computed before `playlist` is replaced, so it compares
				// the service with the old list. The modes are read from preferences and copied
				// onto the new playlist, so the user's current shuffle and repeat choice wins over
				// any mode stored in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio239943_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is pointed at the new list, so the
					// current index that syncServicePlaylist maps across is already set when the
					// rows draw.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
                    // savePlaylist also makes this instance the manager's current playlist before
                    // asking it to write the file.
                    savePlaylist();
					// When the service held no playlist or the old one, it is given the new
					// instance and restarts from position 0, so later state broadcasts pass
					// isPlayingCurrentPlaylist.
					if (servicedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					// When the service is paused on this playlist, the time label blinks.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlayerState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded, so expand it again.
				expandPlaylist();
			}
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the service should take over the expanded playlist.
				boolean servicedPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Same steps as a load, except there is no savePlaylist (expandPlaylist already
				// asks the manager to save after expanding) and no updatePlaybackUi.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio239943_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist came back, so the refresh spinner never stays
				// open after an expansion ends.
				collapseRefreshAction();
			}
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant; only ERROR_EXPANDING acts,
				// closing the spinner that expandPlaylist opened.
				String stateName
					= intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
        }

    }

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
        }
	}

	/**
	 * Background pass that brings the cache service's record of each playlist item in line with
	 * the files on disk and with what the audio service is doing now. It returns whether anything
	 * changed, so onPostExecute redraws the list only then. onStop cancels it with cancel(true).
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio239943 activity;

		CacheSyncTask()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean built at the end of doInBackground; the cancellation check
			// keeps a cancelled pass from touching the list after onStop.
			Boolean changedFirst = (Boolean) result;
			if (!isCancelled()) {
				boolean needsRefresh = changedFirst;
				if (needsRefresh && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Set by every branch that writes to the cache service, so a pass that only reads
			// returns false and causes no redraw.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The service's current item is the baseline only when the service plays this
					// same playlist; otherwise AudioItem.empty() stands in for it, and only rows
					// that match the baseline keep a playing or streaming state.
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// If there is a current track, use it as a baseline for playing or streaming.
					AudioItem baselineItem =
						(activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The loop checks cancellation before each item, so a cancel stops it between
					// items; writes made to earlier items stay.
					for (int i = 0;  i < count && !isCancelled();  ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.source;
							boolean sameAsBaseline = item.isSameItem(baselineItem);
							// Only items the cache service already has a record for are
							// reconciled; others are left for the service to load.
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved item is marked unsaved when caching is off, it has no
								// file name, or its file is gone. Example: fileName "a.mp3" with
								// no file at getPath(uri) leads to setSaved(uri, false).
								if (cacheItem.saved) {
									if (!cacheEnabled || activity.audioCacheService == null ||
											cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
											!(new File(activity.audioCacheService.getPath(uri)).exists())) {
										// The file is either missing or not usable, so mark it as not saved.
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getPath(uri))).exists()) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										// The file is missing, so reset the state to empty.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are started here only when auto-download is
								// allowed, and never for live streams or items that cannot be
								// downloaded.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.source);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// If some other track is playing, show this item as stopped.
									if (!activePlaylist || !sameAsBaseline) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// state unchanged.
							if (activePlaylist && sameAsBaseline) {
								if (activity.audioService.isPlaying()) {
									// Update the status of the current track.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run; no playback states
					// are set or cleared.
					int count = activity.playlist.size();
					for (int i = 0;  i < count && !isCancelled();  ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.source;
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (!cacheEnabled || activity.audioCacheService == null ||
											cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
											!(new File(activity.audioCacheService.getPath(uri)).exists())) {
										// The file is either missing or not usable, so mark it as not saved.
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getPath(uri))).exists()) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										// The file is missing, so reset the state to empty.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Returned as a boxed Boolean because the task is declared with raw AsyncTask types.
			return new Boolean(changed);
		}

	}

	// ----------------------------------------------------
	// Service receivers and data structures
	// ----------------------------------------------------

    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart when null, and unregistered and set to
	 * null in onStop, so null means it is not registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set in onCreate; all four receivers register here, so they only see broadcasts sent
	 * in-process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by onServiceConnected from the binder's serviceReference and cleared in onDestroy;
     * onServiceDisconnected leaves it as it is and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own
     * instance, and the manager's loaded or expanded result replaces it.
     */
    private Playlist playlist;

    // Instance fields
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (2). onSaveInstanceState stores them with the scroll
     * offset, so an open dialog comes back with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is parcelled into the saved state, and its
     * presence on restore makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * A live-stream item whose source equals this value skips the metadata fetch and shows empty
     * metadata; the value is saved and restored with the instance state.
     */
    volatile String lastInvalidHtml;
    /**
     * Created while the activity is constructed, so Runnables posted to it run on that thread's
     * looper, which is where the track-info dialogs are swapped.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;

	/**
	 * True when the resource arrays describe tracks that must go through the playlist manager. It
	 * enables saving in onStop, reloading in onRestart and the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no autoPlayTrack is pending, the next service connection or adapter refresh
	 * starts track 0; both places clear it once used.
	 */
	private boolean needsPlaylistSync;
	/**
	 * Set while the framework asks for retained state during a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshInProgress records a spinner request made before the menu existed;
	 * onCreateOptionsMenu expands the item when it finds the flag set.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; it is derived from playlistExpandable and
	 * saved across recreation.
	 */
	private boolean needsRefresh;

	/**
	 * True from the moment showTrackInfo shows dialog 2 until its OK button or a cancel clears it;
	 * refreshTrackInfoState fills views only while it is set.
	 */
	boolean showingTrackInfo;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheServiceHolder;

    // View references
	private SeekBar seekBar;
    /**
     * View caches filled on first use by the setters below; onStop sets trackTitleView and seekBar
     * back to null so a new lookup happens after a restart.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
	private TextView trackTitleView;

    /**
     * updatePlayPauseButtons keeps exactly one of the two visible: pause while this playlist is
     * playing, play otherwise.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Passed to NowPlayingFormatter.getTitle to build the fallback share text when no item
     * description is available.
     */
    int playingTrackIndex = -1;
    /**
     * Sound request waiting on a permission round trip: type 1 ringtone, 2 notification, 3 alarm,
     * and -1 for none. Both values are saved in the instance state, so a request survives
     * recreation while the settings screen is open.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so repeated mode toggles replace the text of the toast on
	 * screen instead of queueing new ones.
	 */
	private Toast toast = null;
	private int layoutColor;
	/**
	 * ARGB white with alpha 0xdf (223 of 255, about 87% opaque), kept until applyColors derives
	 * the colors from the toolbar theme.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind a second time; onStop resets both.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gates for the context menu: each sound item is added only when its flag is set, and the
	 * matching handler checks the flag again.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;

    /**
     * Returns the audio event name.
     */
    private static String getEventName()
    {
        // Yields "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
        return "Audio"
				.toLowerCase() + "_event";
    }

	// The callbacks through which we will interact with the service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder must be a ServiceBinder whose serviceReference holds the AudioService. After
		// the UI refresh the two playlists are reconciled: an empty service playlist is replaced
		// by ours, and a matching one is adopted here so both sides share one instance. A
		// different playlist in the service is left alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
            updatePlaybackUi();	// update the playback display information
			// When the service is paused on this playlist, the time label blinks.
			if (audioService != null &&
					isPlayingCurrentPlaylist() && audioService.getPlayerState() ==
					AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicedPlaylist = audioService.getPlaylist();
				if (servicedPlaylist == null || servicedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
	                audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(servicedPlaylist)) {
					// Adopting the service's instance keeps its current index and player state,
					// and the adapter is repointed so the rows show that same object.
					playlist = servicedPlaylist;
	                audioService.startPosition = 0;
	                audioService.setResumePlayback(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicedPlaylist);
					}
				}

				// Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
				// starts. If the service is paused on this same playlist, nothing starts. The
				// request is consumed (-1) in every case.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needsPlaylistSync = false;
				} else if (needsPlaylistSync) {
					playTrack(0);
					needsPlaylistSync = false;
				}
			}

			// Icons follow the stored preferences, not the service's modes, so they show the
			// user's last choice.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to "audio_cache.dat" and then merges the per-screen
	 * file "Audio239943_cache.dat" into it; the order makes the merged entries land in the current
	 * file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache(
				"Audio239943_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceHolder = null;
		}
	};
    /**
     * Holds the return value of bindService in onStart, so a failed bind stays false and is tried
     * again on the next onStart.
     */
    private boolean cacheBound;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed by
	 * onServiceConnected or refreshAdapter, whichever has both a playlist and a service first.
	 */
	private int autoPlayTrack = -1;

    // ----------------------------------------------------
    // AndromoActivity override methods
    // ----------------------------------------------------

	@Override
	protected final boolean checkActivityState() {
		// Delegates to the shared static activityState with the key "none".
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the title of this activity.
	 */
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio239943_activity_title);
	}

	@Override
	protected final void setContentLayout() {
        // Supplies audio_main as the content layout for this screen.
        setContentView(R.layout.audio_main);
	}

	/************************************************************************
	 * Function: 	onCreate
	 * 
	 * Parameters:	savedInstanceState -- A bundle object used to transfer
	 * 							state data between activity instances.
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Initializes user interface elements, restores the
	 * 				activity state and loads or builds the playlist.
	 * 
	 ************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Needed first: onStart registers every receiver through this manager.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239943_activity_title);

		ViewStub musicControls =
			(ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root.
			musicControls.setInflatedId(View.NO_ID);
			// inflate() replaces the stub in the hierarchy with music_controls, which holds the
			// buttons looked up below, so inflation has to come first; a null result hides the
			// stub.
			View inflatedChild = musicControls.inflate();
			if (inflatedChild == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
		// other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
        	playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton previousButton =
			(ImageButton)findViewById(R.id.prev);
		if (previousButton != null)
        	previousButton.setOnClickListener(this);

		ImageButton nextButton =
			(ImageButton)findViewById(R.id.next);
		if (nextButton != null)
        	nextButton.setOnClickListener(this);

		ImageButton stopButton =
			(ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		shuffleButton.setOnClickListener(this);

		ImageButton repeatButton =
			(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler, since recyclerView is used without a null check
		// here and in several handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// True when a track-info fetch was pending at save time; it forces the saved playlist to
		// be reloaded with a maximum age of 0.
		boolean existingPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// -1 defaults mean no pending sound request when the keys are absent.
			pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
			if (pendingItem != null) {
				existingPlaylist = true;
			}
			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
				savedInstanceState.getString("StatusText");
			// Restoring statusText also rewrites the title view, so a saved error or now-playing
			// text reappears before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// -1 when the extra is absent, so a normal launch never autoplays.
			autoPlayTrack =
				launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		needsPlaylistSync = false;
		// While the manager is already loading or expanding, no second request is sent; the
		// current one's broadcast delivers the playlist.
		if (!Audio239943_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
				R.array.Audio239943_track_types,
				R.array.Audio239943_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Example: after a rotation with dialog 2 open, maxAgeMillis is 0 and the file is
				// reloaded; on a fresh start it is 86,400,000, so a file up to a day old is
				// accepted.
				long maxAgeMillis = (showingTrackInfo || existingPlaylist
					? 0L : ONE_DAY_MILLISECONDS);  // 0ms forces a refresh
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built right here from the four resource arrays and
				// shown at once, with no manager round trip or broadcast.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
                expander.id =
					"Audio239943/playlist_351664_214224_239943";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Audio239943_track_files,
                    R.array.Audio239943_track_titles,
                    R.array.Audio239943_track_descriptions,
                    R.array.Audio239943_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // ownerClass records this activity's class name in the playlist, as expandPlaylist
                // also does.
                resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
			    refreshAdapter();
			}
		} else {
			// With no saved state, expandability is read again so the refresh item appears even
			// though the running manager request is left to finish.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Audio239943_track_types,
					R.array.Audio239943_track_files);
				needsRefresh = playlistExpandable;
			}
			// During an expansion the spinner is requested; if the menu is not yet built,
			// expandRefreshAction records it for onCreateOptionsMenu.
			if (Audio239943_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Rotation is read only when getDefaultDisplay returns a display; otherwise it stays
			// -1.
			rotation = display.getRotation();
		}
		// -1 tells applyColors to take the accent color from the toolbar theme.
		applyColors(-1);
    }

	/**
	 * -1 is the sentinel for "derive from the theme"; any other value is used as the primary
	 * color. The secondary color is the theme's inactive variant of primary. Play, pause, prev,
	 * next and the texts use primary; shuffle and repeat start with secondary.
	 */
	private void applyColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarStyleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarStyleId));
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int toolbarStyleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			// Without a toolbar theme, secondary equals primary, so the shuffle and repeat icons
			// look the same on and off.
			secondaryColor =
				ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarStyleId), primaryColor);
		}

		ImageView iconPlay = (ImageView)findViewById(R.id.play);
		if (iconPlay != null) {
            iconPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconPause = (ImageView)findViewById(R.id.pause);
		if (iconPause != null) {
            iconPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView iconPrev = (ImageView)findViewById(R.id.prev);
		if (iconPrev != null) {
            iconPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconNext = (ImageView)findViewById(R.id.next);
		if (iconNext != null) {
            iconNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconShuffle != null) {
            iconShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconRepeat != null) {
            iconRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
	}

    @Override
    protected final void applyColors(int normalColor, int accentColor) {
    	// -1 leaves the controls' background as it is; the accent color is always handed on to
    	// applyColors(int).
    	if(normalColor != -1) {
			layoutColor = normalColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
				layout.setBackgroundColor(layoutColor);
			}
        }
		applyColors(accentColor);
    }

    /************************************************************************
     * Function: 	onStart
     *
     * Parameters:	None
     *
     * Returns: 	None
     *
     * Description:	Binds to the audio service and registers the local
     * 				broadcast receivers.
     *
     ************************************************************************/
    @Override
    protected void onStart() {
    	// Binding creates the service if needed and asks for a connection; the intent carries the
    	// START action and player type 0.
    	super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
    	// Skipped while a bind is outstanding, so a quick stop and start do not stack connections.
    	if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
    	    Intent sintent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            sintent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
    	    bindService(sintent, serviceConnection,
    	    	Context.BIND_AUTO_CREATE);
    	}
    	// A receiver is registered only if none is held, so repeated onStart calls without onStop
    	// do not double-register.
    	if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
    	}
    	if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
    	}
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
				new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// startService keeps the cache service alive past this screen, while the bind gives
			// direct calls; both use the same START intent.
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
	    // Until the service connects this shows the disabled bar and the no_track title, since
	    // audioService is still null on first start.
	    updatePlaybackUi();
    }

	/**
	 * For expandable playlists, expands or reloads the playlist depending on
	 * the playlist manager's status.
	 */
	@Override
	protected void onRestart() {
		// Only expandable playlists react: after an expansion the manager is asked to expand
		// again, and after a save the file is reloaded with a one-day maximum age. Other statuses
		// change nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio239943_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = ONE_DAY_MILLISECONDS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/************************************************************************
	 * Function: 	onPause
	 * 
	 * Parameters:	None
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Saves the list position and playlist state.
	 * 
	 ************************************************************************/
    @Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first fully visible row and the playlist's player state and index on every
		// pause, so refreshAdapter can scroll back there later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout contentAdLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	/************************************************************************
	 * Function: 	onStop
	 * 
	 * Parameters:	None
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Saves the playlist, unbinds from the service and
	 * 				unregisters the receivers.
	 * 
	 ************************************************************************/
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only expandable playlists, and skips the save while the manager is still saving or
		// expanding.
		if (playlistExpandable &&
				!Audio239943_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) may interrupt the background pass; onPostExecute then skips its redraw
		// because the task is cancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // The service is unbound while bound or while a bind is pending. serviceBinding is reset
        // as well, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the next onStart and updatePlaybackUi look these views up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshInProgress, so a spinner request from before the stop is not replayed
		// when the menu is built again.
		collapseRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the service reference dropped before super.onDestroy;
		// blinkHandler.stop ends the blinking of the time label.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkHandler.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; the base
		// implementation's return value is passed through unchanged.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/************************************************************************
	 * Function: 	onSaveInstanceState
	 * 
	 * Parameters:	outState -- A bundle used to transfer state data between
	 * 							activity instances.
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Stores the current activity state so that we can recreate the
	 * 				activity. 
	 * 
	 ************************************************************************/
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
		// Keys mirror those read in onCreate; the parcelled item is written only when a fetch is
		// pending, so its absence on restore means no fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from dialog 2 only while it is showing; otherwise the
		// last stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingRequestType);
		outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
    }

	// ----------------------------------------------------
	// Other overrides
	// ----------------------------------------------------

    /************************************************************************
	 * Function: 	onActivityResult
	 * 
	 * Parameters:	requestCode -- The request code of the finished activity.
	 * 				resultCode -- The result code sent from the activity.
	 * 				data -- The result data.
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Continues setting a sound once the write settings
	 * 				permission has been granted.
	 * 
	 ************************************************************************/
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission was granted, the stored
        // request continues through requestSetAsSound, which may still ask for storage access;
        // otherwise both pending values are cleared.
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_ACTION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestType, pendingTrackIndex);
                }
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * @return true if there is no telephony manager or the device has a
	 * 			phone radio.
	 */
	private boolean hasVoiceTelephony() {
		// Example: a tablet reporting PHONE_TYPE_NONE returns false; no TelephonyManager at all
		// returns true.
		TelephonyManager manager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return !(manager != null && manager.getPhoneType() ==
			TelephonyManager.PHONE_TYPE_NONE);
	}

	/************************************************************************
	 * Function: 	onCreateItemContextMenu
	 * 
	 * Parameters:	menu -- The context menu into which to insert menu items.
	 * 				position -- The adapter position of the item.
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Adds the track actions to the context menu.
	 * 
	 ************************************************************************/
	@Override
    public final void populateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back. Groups: 6 info, 1 to 3 sounds, 4 share, 11 to 13 and
		// 19 downloads.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs voice telephony; setAsSound refuses ringtones on
			// devices without it anyway.
			if (ringtoneAllowed && hasVoiceTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once
			// there (19).
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// With no bound cache service an empty CacheItem is used, which leads to the two
				// download entries.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
				if (cacheItem.saved) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/************************************************************************
	 * Function: 	onContextItemSelected
	 * 
	 * Parameters:	item -- The context menu item selected by the user.
	 * 
	 * Returns: 	A boolean value indicating whether the selection was
	 * 							handled.
	 * 
	 * Description:	Carries out the selected track action.
	 * 
	 ************************************************************************/
    @Override public boolean onContextItemSelected(MenuItem item) {
    	// The position comes from the item id set in populateContextMenu; -1 marks an item that
    	// did not come from that menu.
    	int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:
			{
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
			{
				// The write-settings permission is checked before storage access; without it the
				// user is sent to the system screen and the request resumes in onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(1, position);
					} else {
						// Show a dialog that explains what we are asking for.
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			}
			case 4:
			{
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// describeItem returns "" when the item has neither title nor source;
							// the fallback then names the track through NowPlayingFormatter.
							String content =
								describeItem(selectedItem);
							if (content.length() == 0) {
								content = getString(
									R.string.listening_to, NowPlayingFormatter.getTitle(this, playingTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 11:
			{
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from
						// RequestCodes.next(). The play intent names the track, the playlist
						// owner and the manager prefix. It also carries a PendingIntent that
						// reloads the saved playlist. Both are immutable, as Android 12 and
						// later require a mutability flag.
						int requestCode = RequestCodes.next();
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						Playlist finalPlaylist = playlist;
						String filename = cacheItem.title;
						Intent intent =  new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra(
							"com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
						intent.putExtra(
                                "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (finalPlaylist != null) {
							intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", finalPlaylist.id);
						}
						intent.putExtra(
                                "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239943_PlaylistManager.getActionPrefix());
						if (filename != null && !filename.isEmpty()) {
							intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", filename);
						}
						Intent loadIntent =
							Audio239943_PlaylistManager.createLoadIntent(this, "Audio239943_playlist.json");
						intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this, RequestCodes.next(),
								loadIntent, flags));
						PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, intent, flags);
						if (pendingIntent != null) {
							// When the cache service is bound, the download is queued directly
							// with the play PendingIntent; otherwise a DOWNLOAD intent with the
							// autoplay flag and the same PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(
									cacheItem.source, false, true, pendingIntent);
							} else {
								intent =
									new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", cacheItem.source);
								intent.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								intent.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}

							getEventName();
							getString(R.string.Audio239943_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239943");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null) {
					AudioItem includedItem = playlist.getItem(position);
					if (includedItem != null && includedItem.isDownloadable() && !includedItem.type.isLiveStream()) {
						// Download only: the cache service is called directly when bound,
						// otherwise started with a DOWNLOAD intent whose AUTOPLAY extra is false.
						if (audioCacheService != null) {
							audioCacheService.download(includedItem.source);
						} else {
							Intent intent =
								new Intent(
									"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", includedItem.source);
							intent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem includedItem = playlist.getItem(position);
					if (includedItem != null) {
						audioCacheService.cancelDownload(includedItem.source);
					}
				}
				break;
			}
			case 14:
			{
				// Plays the row through playTrack, which also makes the service take this
				// playlist.
				playTrack(position);
				getEventName();
				getString(R.string.Audio239943_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239943");
				break;
			}
			case 15:
			{
				playTrack(position);
				getEventName();
				getString(R.string.Audio239943_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239943");
				break;
			}
			case 16:
			{
				// Pausing only applies when the service plays this playlist and the row index is
				// valid; the start position and resume flag are reset first.
				if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isValidIndex(position))) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent intent =
						new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isValidIndex(position))) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent intent =
						new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				// Rewinds the row to 0: with the service on this playlist it also seeks there,
				// otherwise only the cached position is reset. Either way the rows are redrawn.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isValidIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null) {
					AudioItem includedItem = playlist.getItem(position);
					if (includedItem != null) {
						// Deletes through the bound cache service, or starts it with a DELETE
						// intent naming the item's source.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(includedItem.source);
						} else {
							Intent intent =
								new Intent(
									"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", includedItem.source);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reaches this point; unknown groups returned through super above.
		return true;
    }

    /**
     * Records the request, then checks storage access. With access the sound is set at once;
     * without it the permission request uses the type (1 to 3) as its request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void requestSetAsSound(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio239943.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the rationale drops the request entirely; nothing
                                    // is asked again until the user picks the menu entry once
                                    // more.
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Menu type 3 maps to TYPE_ALARM. getRingtoneTypeName accepts only the three
                    // RingtoneManager types, and throws IllegalArgumentException for 3.
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }
            // After an immediate set the request is done, so both pending values are cleared.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by `which`; the cancel listener
     * covers back-press and outside touches.
     */
    private void showPermissionDialog(
    		String message,
    		DialogInterface.OnClickListener okListener,
    		DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
    		new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // requestCode is the menu type passed by requestSetAsSound: 1 ringtone, 2 notification, 3
        // alarm, with 3 again mapped to TYPE_ALARM. The track comes from pendingTrackIndex,
        // which must still hold the value stored when the request started.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
        // Cleared after every result, including the default branch, so a stale track index cannot
        // be reused by a later request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then explains the need in a dialog; OK opens the system write-settings
     * screen for this package, and the answer returns to onActivityResult with code 50.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
							startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS_ACTION);
							break;
						}
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
							break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

	/**
	 * Before Android 6.0 there is no separate grant, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
		return result;
	}

	/**
	 * Clears the fetch bookkeeping at once, then, inside a posted Runnable, removes progress
	 * dialog 3, fills the info fields and shows dialog 2.
	 */
	void showTrackInfo(
			final AudioItem item,
			final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The dialogs are shown on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Example: item title "Radio" with stream song "Song" gives "Radio", two line
					// breaks, then "Song". With no song title, only "Radio".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle =
								item.title +
								newline + newline +
								metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A streamStatus of 0 reads as offline, any other value as online;
						// listener counts and the bitrate follow on separate lines.
						trackInfoShoutcast =
							getString(metadata.streamStatus == 0
								? R.string.metadata_status_offline
								: R.string.metadata_status_online) +
								newline +
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) +
								newline +
							getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) +
								newline +
							getString(R.string.metadata_max_listeners,
								metadata.maxListeners) +
								newline +
							getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked here, so refreshTrackInfoState hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The event label depends on hasNewInvalidHtml for the item's source.
					if (hasNewInvalidHtml(item.source)) {
						Analytics.logEvent(
							"Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent(
							"Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void resetTrackInfoViews() {
		// Empty strings rather than null, so the info dialog hides every section until new values
		// arrive.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}


	/**
	 * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
	 */
	void populateTrackInfoViews() {
		// The found tags are copied onto the pending item, so describeItem includes them in later
		// share text; the fetch fields are then cleared.
		if (pendingItem != null) {
			pendingItem.artist = trackInfoArtist;
			pendingItem.album = trackInfoAlbum;
			pendingItem.year = trackInfoYear;
		}
		infoTask = null;
		pendingItem = null;
	}


	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoState() {
	   	// Each section's heading, rule and text are hidden together when the field is null or
	   	// empty and shown together otherwise. Example: an empty trackInfoYear hides all three year
	   	// views, while an empty title shows the track_has_no_title text instead.
	   	if (showingTrackInfo &&
	   			trackInfoView != null) {
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle == null ||
						trackInfoTitle.length() <= 0) {
					titleText.setText(getString(R.string.track_has_no_title));
				} else {
					titleText.setText(trackInfoTitle);
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null ||
					trackInfoAlbum.length() <= 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null ||
					trackInfoYear.length() <= 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null ||
					trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null ||
					trackInfoDescription.length() <= 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// Restore the saved scroll position.
					if (scrollView != null) {
						// Posted so scrollTo runs after the text is laid out; run at once, the
						// scroll view might not yet be tall enough to reach the saved offset.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
	}


	/**
	 * A null uri gives false; otherwise true unless the uri equals lastInvalidHtml.
	 */
	private boolean hasNewInvalidHtml(String uri) {
		return uri != null && !uri.equals(lastInvalidHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 2 shows track info from trackInfoView, 3 is the indeterminate progress
		// shown during a fetch. Other ids go to the base class.
		Dialog dialog;
		switch (id) {
			case 2:
			{
				LayoutInflater li = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so refreshTrackInfoState and
				// onSaveInstanceState can reach its children.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
			    AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
			    builder.setTitle(R.string.track_info_dialog_title)
			    	.setView(trackInfoView)
			    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    		@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag keeps dialog 2 from being refilled, and its scroll
							// offset from being saved, after it is closed.
							showingTrackInfo = false;
						}
			    	})
			    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
			    		public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
			    	});
			    dialog = builder.create();
			    break;
			}
			case 3:
			{
			    ProgressDialog progress =
			    	new ProgressDialog(this);
			    dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								// removeDialog drops the managed instance, so the next
								// showDialog(3) builds a fresh one and prepares it again.
								removeDialog(3);
							}
						}
				    });
				break;
			}
			default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// Runs on every showDialog, so a fetch starts each time dialog 3 opens, not just when it
		// is first created.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			refreshTrackInfoState();
		} else if (id == 3) {
			final AudioItem targetItem = pendingItem;
			if (targetItem != null) {
				// Live streams fetch stream metadata, unless their source equals lastInvalidHtml,
				// in which case the info is shown at once with empty metadata.
				if (targetItem.type.isLiveStream()) {
					if (hasNewInvalidHtml(targetItem.source)) {
						pendingItem = targetItem;
						final MetadataFetchTask.ResultListener resultListener = new Audio239943_TrackInfoResultListener(this, targetItem);
				    	MetadataFetchTask metadataFetchAsync =
							new MetadataFetchTask(resultListener);
						infoTask = metadataFetchAsync;
						metadataFetchAsync.execute(new String[]{targetItem.source});
					} else {
						showTrackInfo(targetItem, StreamMetadata.empty());
					}
				} else {
					pendingItem = targetItem;
					final MetadataCallback metadataCallback = new Audio239943_TrackInfoMetadataCallback(this, targetItem);

					// Packaged assets are opened as file descriptors; other sources go to
					// FileInfoTask by path.
					if (targetItem.isAsset()) {
						final AssetInfoTask infoTaskAsync =
							new AssetInfoTask(metadataCallback);
						infoTask = infoTaskAsync;
						try {
							String assetPath = targetItem.source;
							String containerName = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and source "a.mp3" open "audio/a.mp3"; a
							// null or empty folder opens "a.mp3".
							if (containerName != null && !"".equals(containerName)) {
								assetPath = containerName + "/" + assetPath;
							}
							infoTaskAsync.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ie) {
							// If the asset cannot be opened, the info dialog shows what the item
							// itself says.
							ie.printStackTrace();
							if (handler != null) {
								handler.post(new Audio239943_TrackInfoFallbackRunnable(this, targetItem));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(metadataCallback);
					    infoTask = fileInfoTask;
				    	fileInfoTask.execute(new String[]{targetItem.source});
					}
				}
			} else {
				// Reached when dialog 3 opens without a pending item, such as after a cancel; a
				// posted Runnable reports that the info cannot be fetched.
				if (handler != null) {
					handler.post(new Audio239943_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	private void setAsSound(final int trackIndex, final int type) {
        final String state = Environment.getExternalStorageState();
        // Needs mounted external storage; otherwise a toast names the sound type through
        // getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                            .makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone is refused on devices without voice telephony.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; its result is broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available.
            Toast
                .makeText(this,
                	getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                	Toast.LENGTH_LONG)
                .show();
        }
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * This builds the share text. Title "T" with album "A" and year "Y" gives "T (A, Y)", and the
	 * URI is appended when the item is displayable. Without a title only the URI is used. A
	 * non-empty result is wrapped in the listening_to string, so a null item gives "".
	 */
	private String describeItem(AudioItem item) {
		String content = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "T" with artist "R" and year "Y" but no album gives "T (R, Y)";
				// with only a year it gives "T (Y)".
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				// URL items get their source appended after a space; file and asset items do not.
				if (item.isUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.source;
				}
				content = title;
			} else {
				String uri = item.source;
				if (uri != null && uri.length() > 0) {
					content = item.source;
				}
			}
		}
		content = content.length() > 0 ? getString(R.string.listening_to, content) : "";
		return content;
	}

	/************************************************************************
     * Function:    onClick
     *
     * Parameters:  v -- The clicked view.
     *
     * Returns:     None
     *
     * Description: Handles the player control buttons.
     *
     ************************************************************************/
	@Override
    public void onClick(View v) {
	    if (v != null) {
	    	int id = v.getId();
			if (id == R.id.play) {
				// Play hands the current playlist to the service and starts at its current index,
				// or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent =
						new Intent(
							audioService.getPlayAction(), null,
							this,
							audioService.getClass());
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
						(playlist != null
							? playlist.getCurrentIndex() : 0));
					intent.putExtra(
                        "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					getString(R.string.Audio239943_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239943");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
						new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
						new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist it moves the track; otherwise only the
				// local index moves and the rows redraw, and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
			        Intent intent =
						new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
                    startService(intent);
				} else if (playlist != null) {
					playlist.previous();
			        RecyclerView.Adapter adapter =
			        	recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
			    } else {
                    Toast.makeText(
						this,
                    	R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			    }
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
		            Intent intent =
						new Intent(
								audioService.getNextAction(),
								null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
			        RecyclerView.Adapter adapter =
			        	recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
						this,
                    	R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.indicator_shuffle) {
                // Toggle between sequential and shuffle
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
                // Cycle through all modes (off, single, all)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
		                setRepeatMode(
		                		Playlist.RepeatMode.ALL_TRACKS,
		                		getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
		                setRepeatMode(
		                		Playlist.RepeatMode.OFF,
		                		getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
     }

	/************************************************************************
	 * Function: 	getPrefs
	 * 
	 * Parameters:	None
	 * 
	 * Returns: 	The SharedPreferences holding the shuffle and repeat modes.
	 * 
	 ************************************************************************/
	private SharedPreferences getPrefs() {
		// A named file, so the modes are shared with any other code using the same name, unlike
		// getPreferences, which is private to this activity class.
		return getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);
	}

	/************************************************************************
	 * Function: 	setRepeatMode
	 * 
	 * Parameters:	repeatMode -- A Playlist.RepeatMode enumerator value.
	 * 				toast -- An optional message to show.
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Applies and stores the repeat mode.
	 * 
	 ************************************************************************/
	private void setRepeatMode(
			final Playlist.RepeatMode repeatMode,
			final String toast) {
		// The service, the local playlist, the icon and the stored preference are all updated, so
		// later reads of getRepeatMode agree with what is shown.
		if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
        updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so a mode read right after this returns the new
				// value.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
    		showToast(toast);
		}
	}

	/************************************************************************
	 * Function: 	setShuffleMode
	 * 
	 * Parameters:	shuffleMode -- A Playlist.ShuffleMode enumerator value.
	 * 				toast -- An optional message to show.
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Applies and stores the shuffle mode.
	 * 
	 ************************************************************************/
	private void setShuffleMode(
			final Playlist.ShuffleMode shuffleMode,
			final String toast) {
		// Turning shuffle on reshuffles the local playlist each time; turning it off only changes
		// the mode and leaves the order as it is.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicedPlaylist =
			(audioService != null ? audioService.getPlaylist() : null);
		if (servicedPlaylist != null) {
			servicedPlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when it does not hold the same items as
			// ours; otherwise its shuffleMode is set and its order left as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicedPlaylist.hasSameItems(playlist) : true)) {
				servicedPlaylist.shuffle();
			}
		}
        updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
    		showToast(toast);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for
			// a stored name that matches no constant.
			String repeatName =
				settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		// The playlist, service and OFF fallbacks run only when getPrefs returned null.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String modeName =
				settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// Defaults to SEQUENTIAL when nothing is stored; a stored name that matches no
			// constant throws.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItemPosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// A list with no fully visible row stores 0, so refreshAdapter scrolls to the top next
			// time.
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LAST_INDEX, firstVisibleItemPosition);
					if (playlist != null) {
						// Player state and current index are stored only when a playlist exists;
						// the scroll index is stored either way.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the action bar with its share icon; otherwise it is
		// removed.
		if (shareMenuAllowed) {
			MenuItem shareItem =
				menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        // The refresh item is kept only for expandable playlists; a spinner requested earlier is
        // started now that the item exists.
        if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the items for the current modes.
		MenuItem shuffleModeItem =
			menu.findItem(R.id.shuffle_mode);
		// Marks the submenu entries that match the stored modes; getRepeatMode values other than
		// ONE_TRACK and ALL_TRACKS check "off".
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = shuffleModeMenu.findItem(
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem =
			menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int targetItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						targetItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						targetItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(targetItem);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
	            setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle entries set result to false, so super.onOptionsItemSelected also
				// sees them.
				result = false;
				break;
			case R.id.shuffle_mode_on:
	            setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist the repeat entries do nothing and fall through to the base
				// class.
				if (playlist != null) {
                    setRepeatMode(
                    		Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
                    setRepeatMode(
                    		Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
                    setRepeatMode(
                			Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent =
						new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the expansion request, so refreshAdapter can
				// restore it when the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio239943_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239943");
				Analytics.logEvent(
					"Audio", "Refresh", null);
				break;
    		}
			case R.id.share:
			{
				// Share the current track.
				String trackName = "";
				// The service's now-playing text is used unless it is empty or the no_track
				// string; a URL item's source is appended after it.
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, currentTitle);
					}
					AudioItem activeItem = audioService.getCurrentItem();
					if (activeItem != null &&
							activeItem.isUrl()) {
						if (trackName.length() > 0) {
							trackName = trackName + " ";
						}
						trackName = trackName + activeItem.source;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackName = describeItem(playlist.getCurrentItem());
				}
				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to,
                        NowPlayingFormatter.getTitle(this, playingTrackIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);

				startActivity(intent);
				break;
		   	}
			default:
				result = false;
			break;
		}
		// Handled items return true without asking the base class; unhandled ones defer to it.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * True only with a bound service and a local playlist that isSamePlaylist accepts as the
	 * service's one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    // ----------------------------------------------------
    // PlaylistAdapter callbacks
    // ----------------------------------------------------

	@Override
	public final void onTrackSelected(int trackIndex) {
		// Negative indices from the adapter are ignored, so nothing plays and no event is logged.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getString(R.string.Audio239943_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239943");
	}

	/**
	 * Sets the local current index, takes the item from the adapter, and starts playback only when
	 * both the item and the service exist; otherwise only the index changes.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null
			? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent =
				new Intent(
					audioService.getPlayAction(), null,
					this,
					audioService.getClass());
			intent.putExtra(
				"com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			// Clear the reference to the track view, so it gets looked up again.
	    	trackTitleView = null;

	        // Bind to the service, if not already bound
	        if (!serviceBound) {
				// If not bound yet, the same PLAY intent is used to bind, and updatePlaybackUi
				// then runs from onServiceConnected.
				serviceBinding = true;
				bindService(
					intent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
	        } else {
	        	updatePlaybackUi();
	        }
		}
	}

	// ----------------------------------------------------
	// Local methods
	// ----------------------------------------------------

	private void refreshAdapter() {
		// Creates the adapter on first use or repoints it at the current playlist, restores the
		// saved scroll row, then starts a pending autoplay or sync track.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio239943));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int lastIndex = settings.getInt(PREF_LAST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||. Example: stopped plays the track; paused on another
				// playlist plays it; paused on this playlist, or playing, does not.
				if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending sync, the method returns early and needsPlaylistSync stays
				// unchanged.
				if (!needsPlaylistSync) {
					return;
				}
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
					playTrack(0);
				}
			}
			needsPlaylistSync = false;
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service, keeping the
	 * service's current track and playback state where the playlists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keeps the service's current track in the new playlist. An identical playlist keeps its
		// index; a playlist other than the service's one leaves the service unchanged. In all
		// other cases the service's item is found in the new list and becomes its current index.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validate();
				if (!audioPlaylist.isIdenticalTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service is on index 4 but its item now sits at 6 in the new
					// list. indexOf finds 6, or indexOfSource matches by source, and the new
					// list's current index becomes 6.
					int indexInMirror = audioPlaylist.getCurrentIndex();
					if (indexInMirror == -1 || !AudioItem.areSame(
							audioPlaylist.getItem(indexInMirror),
							audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							indexInMirror = newPlaylist.indexOf(currentItem);
							if (indexInMirror == -1) {
								indexInMirror = newPlaylist.indexOfSource(currentItem.source);
							}
						} else {
							indexInMirror = -1;
						}
					}
					// An unmatched item gives -1, which isValidIndex rejects, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(indexInMirror)) {
						newPlaylist.setCurrentIndex(indexInMirror);
					}
				}
				// The player state is copied over so rows drawn from the new list show the
				// service's current state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * With no menu item yet, only the flag is set; onCreateOptionsMenu expands the item later and
	 * expandRefreshAction then clears the flag.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Runs once a second while the service plays: it updates the bar and the time, then posts
	 * itself again on the seek bar. It stops once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 still goes to setProgress, which SeekBar clamps to its
					// minimum, while the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
                    if (audioService.isPlaying()) {
						// Schedule the next update.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
				}
			}
		}
	};

	/**
	 * Looks up the seek bar on each call. If the service plays another playlist or none, the
	 * controls are reset and disabled; otherwise duration, position, title and button state come
	 * from the service.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null ||
					!isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
			    setTrackTitle(getString(R.string.no_track));
				stopBlinking();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when the view is not cached yet or the last
					// text is empty or the no_track string, so an error message stays until one of
					// those holds.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Each call while playing posts another progressUpdater, which then keeps
					// rescheduling itself on its own.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
		        // A new listener is set on each call; it seeks only for user drags and only when
		        // the service plays this playlist, but the time label follows the drag either way.
		        seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(
								SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									// Only seek if the service is playing this playlist.
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}
						@Override public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override public void onStopTrackingTouch(SeekBar seekBar) {}
					});
				updatePlayPauseButtons(audioService.isPlaying());
	        }
		}
	}

	/************************************************************************
	 * Function: 	loadPlaylist
	 * 
	 * Parameters:  maxAgeMillis -- Either 0 or the maximum amount of elapsed time,
	 * 							in milliseconds, to consider the file to be current.
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Asks the playlist manager to load the saved playlist.
	 * 
	 ************************************************************************/
    private void loadPlaylist(long maxAgeMillis) {
	    // Asks the manager to read Audio239943_playlist.json with the given maximum age; the
	    // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	    Intent intent =
	    	new Intent(
    			"com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.action.LOAD",
				null, this,
    			Audio239943_PlaylistManager.class);
	    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
            "Audio239943_playlist.json");
	    intent.putExtra(
		    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(intent);
    }

	/************************************************************************
	 * Function: 	savePlaylist
	 * 
	 * Parameters:	None
	 * 
	 * Returns: 	None
	 * 
	 * Description:	Asks the playlist manager to save the playlist.
	 * 
	 ************************************************************************/
    private void savePlaylist() {
	    Intent intent =
	    	new Intent(
    			"com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.action.SAVE",
				null, this, Audio239943_PlaylistManager.class);
	    intent.putExtra(
            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239943_playlist.json");
		// The manager's current playlist is set before the service starts, so the SAVE request
		// writes this instance.
		Audio239943_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	/************************************************************************
	 * Function: 	expandPlaylist
	 *
	 * Parameters:	None
	 *
	 * Returns: 	None
	 *
	 * Description:	Asks the playlist manager to expand the playlist from
	 * 				the track resources and save it afterwards.
	 *
	 ************************************************************************/
    private void expandPlaylist() {
	    // Builds an empty playlist carrying the id, load mode, modes and owner, and makes it the
	    // manager's current playlist. The intent then passes the four resource arrays to fill from
	    // and asks for a save once expansion ends.
	    Intent intent =
	    	new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239943.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
    			Audio239943_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id =
			"Audio239943/playlist_351664_214224_239943";
		expander.loadMode =
			Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio239943_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio239943_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio239943_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio239943_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio239943_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
            "Audio239943_playlist.json");
		intent.putExtra(
		    "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);

		// The spinner opens here and closes on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in
		// onStop.
		expandRefreshAction();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean resumeControl = false;
		// Pause is shown only when isPlaying is true and the service plays this playlist, so a
		// call with true for another playlist still shows play.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			resumeControl = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (resumeControl) {
            	playButton.setVisibility(View.GONE);
            } else {
				playButton.setVisibility(View.VISIBLE);
            }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (resumeControl) {
				pauseButton.setVisibility(View.VISIBLE);
            } else {
				pauseButton.setVisibility(View.GONE);
            }
		}
    }

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps whatever drawable is set and only switches the tint to primary; the
			// other modes reset the drawable and use secondary.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// ONE_TRACK and ALL_TRACKS get the primary tint with different drawables; OFF and any
			// other value get the plain repeat drawable in secondary.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// Created once with empty text, then reused by setting new text, so only one toast
				// from this screen is on screen at a time.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String timeCode) {
		// The view is looked up lazily, so calls made before the controls are inflated do nothing.
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeCode);
		}
	}

	private void setCurrentTime(String timeCode) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCode);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState and the title
		// checks see the latest text.
		statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
	}

	/**
	 * Each run flips the current-time label between visible and invisible using blinkState. Paused
	 * states call start, and the other states call stopBlinking.
	 */
	private BlinkTimer blinkHandler =
			new BlinkTimer(new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						if (blinkState) {
							timeCurrentView.setVisibility(View.VISIBLE);
						} else {
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						blinkState = !blinkState;
					}

				}
			});
	private boolean blinkState = false;
	private void stopBlinking() {
		// Blinking stops only when the time view has already been looked up, and the view is left
		// visible.
		if (blinkHandler != null && timeCurrentView != null) {
			// The label is made visible after stopping, so a blink that ended on invisible does
			// not leave the time hidden.
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final String getActivityType() { return "Audio"; }

	@Override
	protected void onUserLeaveHint() {}

}
