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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps reach onTrackSelected and row long-presses reach
 * populateContextMenu.
 */
public class Audio239892 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Mirrors AudioService broadcasts onto the controls; every action is dropped unless
	 * isPlayingPlaylist() holds, so playback of another playlist never moves this screen's seek
	 * bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!isPlayingPlaylist()) {
				return;
			}

			if("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for any other string and for null.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updateControls();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					// Pausing starts the blink timer so the current time flashes; Playing, Stopped
					// and Preparing all stop it and leave the time visible.
					case Paused:
						updatePlayButtons(false);
						if(blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopping puts the seek bar and time back to 0:00 and blanks the title unless
					// it already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopTimeBlink();
						// keep "no track", clear any other status text
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button, since updatePlayButtons(true)
					// hides play, and restarts the position display at zero before the first
					// POSITION_CHANGED arrives.
					case Preparing:
						if(audioService != null) {
							// the service may not be connected yet
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// Every state change redraws all rows, whichever state it was.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is used both as seek-bar progress and as the formatted current
				// time, so it must be in the same unit as getDuration(), which updateControls uses
				// as the bar's maximum.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text is shown as no_track. If the service is
				// stopped and the status shows anything other than no_track, the new text is
				// blanked: for example, with the service stopped, the status at an error message
				// and the text "Track 3", the title becomes "".
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// status is something other than No Track: clear text
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update

			} else if("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message leaves the
				// current title in place.
				String errorMsg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if(errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	/**
	 * Fires on any cache broadcast registered in onStart (status change, downloaded, deleted,
	 * loaded) and redraws all rows without reading the intent.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
	/**
	 * Receives both ringtone-service outcomes but takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// results are not reported to the user
			if("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Receives the outcomes of the requests sent by loadPlaylistFile, expandPlaylist and
	 * savePlaylistFile.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean matched = false;
			Playlist newPlaylist;

			// matched is computed before the playlist field is replaced, because it compares the
			// service's playlist with the old local one; it is true when the service has no
			// playlist or holds the same one.
			if("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
						matched = true;
				}

				// The modes come from preferences before the swap, so the newly loaded playlist
				// carries the user's saved shuffle and repeat settings, not the ones stored with
				// it.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio239892_PlaylistManager.getPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs while the playlist field already points at
					// newPlaylist, which is what its identity check compares against.
					syncServicePlaylist(playlist);
					refreshList();
					updatePlayModeIndicators();

					// The loaded copy is written back to PLAYLIST_FILE at once.
					savePlaylistFile();

					// matched can only be true when audioService was non-null above, so this call
					// has a service to talk to.
					if(matched) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					// If the service is paused on this playlist, the time display resumes blinking
					// after updateControls has redrawn it.
					if (audioService != null && isPlayingPlaylist()
					        && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no saved playlist was loaded, a full expansion is
				// started instead, and its result comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();

			} else if("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding, and the refresh
				// indicator is stopped even when no playlist came back.
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
						matched = true;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio239892_PlaylistManager.getPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updatePlayModeIndicators();

					if(matched) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();

			} else if("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do

			} else if("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has a
				// visible effect, which is stopping the refresh indicator; saving and loading
				// errors change nothing on screen.
				status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
					switch(enumStatus) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the audio service is doing; owner must be set before execute, and the Boolean
	 * result tells onPostExecute whether rows need a redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio239892 owner;
		@Override
		protected Object doInBackground(Object[] params) {
			String fileName;
			AudioItem currentItem;
			boolean defer;
			boolean enabled;
			boolean downloadQueued;

			boolean changed = false;
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if(owner.playlist != null && owner.audioCacheService != null) {
				enabled = CacheSettings.isEnabled();
				downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if(owner.audioService != null) {
					// defer is true when the service's playlist is this one; only then is the
					// service's current item used for matching. Otherwise currentItem is
					// AudioItem.empty(), and the defer && isCurrent block below is skipped because
					// defer is false.
					defer = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					if(defer) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					changed = false;
					int n = owner.playlist.size();
					// The loop tests isCancelled() on each item, so cancel(true) in onStop ends
					// the scan early.
					for(int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item;
						CacheItem.CacheState state;
						boolean isCurrent;

						item = owner.playlist.getItem(i);
						if(item == null)
							continue;

						fileName = item.source;

						isCurrent = item.isSameItem(currentItem);

						if(owner.audioCacheService.isLoaded(fileName)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
							if(cacheItem.saved) {
								// A saved item loses its saved mark when caching is off, its cache
								// record has no file name, or the file at getPath no longer
								// exists.
								if(!enabled || !(owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(fileName)).exists())) {
									// cache file no longer exists or was deleted
									owner.audioCacheService.setSaved(fileName, false);
									changed = true;
								}
							} else {
								// An unsaved item in DOWNLOADED state is marked saved if caching
								// is on and its file exists, and otherwise goes back to READY;
								// either way the row changes.
								if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(enabled && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(fileName)).exists())) {
										// file returned to cache or was restored
										owner.audioCacheService.setSaved(fileName, true);
									} else {
										// cache file was removed or deleted
										owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.READY);
									}
									changed = true;
								}
							}

							state = cacheItem.state;
							// With auto-download on, an item waiting in QUEUED state starts
							// downloading here, provided it is downloadable and not a live stream.
							if(downloadQueued && state == CacheItem.CacheState.QUEUED) {
								if(item.isDownloadable()) {
									// start downloading the queued item
									if(!item.type.isLiveStream()) {
										owner.audioCacheService.download(item.source);
									}
								}
							} else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current item is set to STOPPED. For example, if row 2
								// was playing and the service has moved to row 3, row 2 becomes
								// STOPPED here and row 3 is set by the block below.
								if(!defer || !isCurrent) {
									// not the item the service is playing, mark it stopped
									owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's state is copied from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. In any other service state
						// the item is skipped and changed is left as it was.
						if(defer && isCurrent) {
							// set the current item's state to match the audio service
							if(owner.audioService.isPlaying()) {
								if(owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
								}

							} else if(!owner.audioService.isPaused()) {
								continue;

							} else {
								// service is paused
								owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}

				} else {
					// With no audio service bound, only the file checks run. Each continue skips
					// an item that needed no update, so changed is set only when a record actually
					// changed.
					changed = false;
					int n = owner.playlist.size();
					for(int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if(item == null)
							continue;

						fileName = item.source;

						if(owner.audioCacheService.isLoaded(fileName)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
							if(cacheItem.saved) {
								if(!enabled || !(owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(fileName)).exists())) {
									// cache file no longer exists or was deleted
									owner.audioCacheService.setSaved(fileName, false);
								} else {
									continue;
								}

							} else {
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(enabled && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(fileName)).exists())) {
									// file returned to cache or was restored
									owner.audioCacheService.setSaved(fileName, true);
								} else {
									// cache file was removed or deleted
									owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.READY);
								}
							}
							changed = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			// The flag is boxed here and unboxed in onPostExecute.
			return new Boolean(changed);
		}
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			// A cancelled task never touches the adapter, and an unchanged result causes no
			// redraw.
			if(!isCancelled()) {
				if(changed) {
					RecyclerView.Adapter adapter;

					if(owner.recyclerView != null) {
						adapter = owner.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		@Override
		protected void onCancelled() {

		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Static, so the state that checkActivityState consults outlives any single instance of this
     * activity.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239892_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	final static String LAST_BAD7HTML = "LastBad7Html";
	final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String TRACK_INFO_YEAR = "TrackInfoYear";
	final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String STATUS_TEXT = "StatusText";
	/**
	 * The track-info fields are filled by showTrackInfo and the nested callbacks, drawn by
	 * refreshTrackInfoViews, and saved in the bundle so an open info dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved so
	 * that onCreate can tell an info load was under way.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	boolean trackInfoShowing;
	/**
	 * Last stream url whose metadata fetch failed with one of the two codes kept by
	 * TrackLoadCallback.onError; isNewInfoPath compares against it so a known-bad url is not
	 * fetched again.
	 */
	volatile String lastInvalidInfoPath;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Text last given to setTrackTitle; the receivers and updateControls compare it with the
	 * no_track string to decide whether to overwrite the title.
	 */
	private String statusText;

	private static boolean firstRun = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * serviceBound is set in onServiceConnected; serviceBindRequested is set as soon as
	 * bindService is called, so a second onStart or playTrack before the connection arrives does
	 * not bind again. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;

	private Toast toast = null;

	/**
	 * Single file name used for load, save and expand requests and for the load PendingIntent
	 * built in the download-and-play action.
	 */
	private static final String PLAYLIST_FILE = "Audio239892_playlist.json";

	/**
	 * Row index passed to NowPlayingFormatter.getTitle when no other share text can be built.
	 */
	int currentIndex = -1;

	/**
	 * Keys in the activity's own preferences written by savePlaylistState; refreshList reads
	 * PL_LIST_INDEX to restore the scroll position.
	 */
	private static final String PL_CUR_TRACK = "currentTrack";
	private static final String PL_STATE = "playerState";
	private static final String PL_LIST_INDEX = "listIndex";

	private static final String EVENT_NAME = "event";

	private static String eventName() {
		return ("Audio".toLowerCase() + '_' + EVENT_NAME);
	}

	/**
	 * Permission request code (one of the REQUEST_SET_* values) and row index awaiting permission,
	 * or -1 when nothing is pending; both go into the bundle because the write-settings screen is
	 * a separate activity.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Replaced in applyColors when a toolbar theme is found; accentColor colors active controls
	 * and secondaryColor inactive indicators.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int controlsBackgroundColor;


	/**
	 * Reads REPEAT_MODE with OFF as its default; a stored value must be a RepeatMode name, or
	 * valueOf throws. The playlist, service and OFF fallbacks are reached only when getAppPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		final String KEY_REPEAT_MODE = "REPEAT_MODE";
		Playlist.RepeatMode repeatMode = null;

		prefs = getAppPrefs();
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as its default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs;
		final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
		Playlist.ShuffleMode shuffleMode = null;

		prefs = getAppPrefs();
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	/**
	 * When true, refreshList and onServiceConnected start row 0 once both a playlist and a service
	 * are present.
	 */
	private boolean playFirstPending;
	/**
	 * The indicators follow preferences, not the playlist object, so they show the saved choice
	 * even before a playlist exists.
	 */
	private void updatePlayModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Builds the controls and list, restores saved state, reads the auto-play request, then picks
	 * how the playlist is obtained; the playlist-manager path finishes later in
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		View stubView;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio239892_activity_title);

		// The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
		// whatever id that layout gives it.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			stubView = viewStub.inflate();
			if(stubView == null)
				viewStub.setVisibility(View.GONE);
		}
		// Play and pause are kept in fields because updatePlayButtons switches their visibility on
		// every state change.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.stop);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and in several later methods, so the
		// audio_main layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;

		// statusText is shown again at once so the title survives rotation before the service
		// reconnects.
		if(savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastInvalidInfoPath = savedInstanceState.getString(LAST_BAD7HTML);
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(pendingInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if(statusText != null) {
				this.setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY, false);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE, false);
			pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);

		} else {
			trackInfoShowing = false;
		}

		int index = -1;
		// AutoPlayTrack is a row index to start once both the playlist and the service are ready;
		// whichever of refreshList or onServiceConnected first has both consumes it and resets it
		// to -1.
		Intent i = getIntent();
		if(i != null) {
			index = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayTrack = index;
		playFirstPending = false;

		// If the manager is already loading or expanding, no new request is sent and the result
		// will arrive through PlaylistManagerReceiver; only a fresh start works out expandability,
		// and the refresh indicator is shown only while expanding.
		if(Audio239892_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio239892_track_types, R.array.Audio239892_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio239892_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}

		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239892_track_types, R.array.Audio239892_track_files);
			if(playlistExpandable) {
				// load the saved playlist; while no track info is shown or
				// loading, only accept a saved copy younger than one day
				final long DAYS_TO_MILLIS = 24*60*60*1000;
				// 24*60*60*1000 is 86,400,000, well inside int range, so the int product is exact
				// before it is widened to long.
				long maxAge;
				if(!trackInfoShowing && !gettingTrackInfo) {
					maxAge = DAYS_TO_MILLIS;

				} else {
					maxAge = 0;
				}
				needRefresh = true;

				loadPlaylistFile(maxAge);

			} else {
				// A playlist that needs no expansion is built right away from the four resource
				// arrays, with the same id that expandPlaylist uses.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.id = "Audio239892/playlist_351664_214224_239892";
				Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Audio239892_track_files, R.array.Audio239892_track_titles, R.array.Audio239892_track_descriptions, R.array.Audio239892_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		stubView = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, (LinearLayout)stubView, AdConfig.AdPlacement.CONTENT);

		Display display;
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyColors to take the accent from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * -1 means read the accent from the toolbar theme; any other value is used as the accent
	 * itself. secondaryColor starts equal to the accent and becomes the theme's inactive color
	 * when a theme is found, and the shuffle and repeat indicators get it until their update
	 * methods recolor the active one.
	 */
	private void applyColors(int primaryColor) {
		TextView view;
		ImageView imageView;
		if(primaryColor == -1) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
			}
		} else {
			accentColor = primaryColor;
		}
		secondaryColor = accentColor;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeId), accentColor);
		}
		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (TextView)findViewById(R.id.track_title);
		if(view != null)
			view.setTextColor(accentColor);
		view = (TextView)findViewById(R.id.time_current);
		if(view != null)
			view.setTextColor(accentColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		view = (TextView)findViewById(R.id.time_total);
		if(view != null)
			view.setTextColor(accentColor);
	}

	@Override
	protected final void applyColors(int backgroundColor, int primaryColor) {
		LinearLayout controls;
		if(backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColors(primaryColor);
	}

	/**
	 * Extra and action names shared with the intents sent to AudioService.
	 */
	final static String EXTRA_PLAYER_TYPE = "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE";
	final static String EXTRA_TRACK_INDEX = "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX";
	final static String ACTION_PLAY = "com.example.dev18.hebrewaudiobible.audio.action.PLAY";
	private int autoPlayTrack = -1;

	/**
	 * Binds the audio service once, registers each receiver only when its field is null (onStop
	 * clears them, so every start registers exactly once), starts and binds the cache service,
	 * then draws the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// The connection result arrives in serviceConnection.onServiceConnected, which sets
			// audioService and redraws the controls.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if(!cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// bindService's return value is kept, so onStop unbinds only a bind that succeeded.
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// This runs before the connection callback; onServiceConnected calls updateControls again
		// once the service is known.
		updateControls();
	}
	private int displayRotation = -1;

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, a return to this screen re-runs the expansion if the manager
		// last reported EXPANDED, or reloads the file if it last reported SAVED; any other status
		// leaves the list as it is.
		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio239892_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000); // one day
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

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, so refreshList can
		// scroll back to the same row later.
		savePlaylistState();
		retainingState = false;
	}
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared on the next onPause.
	 */
	private boolean retainingState;

	@Override
	public final void refreshAds() {
		View stubView;
		super.refreshAds();

		stubView = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, (LinearLayout)stubView, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * The playlist file is saved before anything is unbound; then the cache task is cancelled,
	 * both services are unbound, the receivers are unregistered, and cached views are dropped so
	 * setTrackTitle and updateControls look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable) {
			// don't overwrite a playlist that is being saved or expanded elsewhere
			if (!Audio239892_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also happens when a bind was requested but not yet connected, which pairs each
		// bindService call with one unbindService.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the service reference before the activity goes away,
		// and stops the blink timer so it no longer touches the time view.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while track info is showing; otherwise
	 * TRACK_INFO_SCROLL_Y is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(LAST_BAD7HTML, lastInvalidInfoPath);
		outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
		if(trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
		outState.putInt("PendingPermissionType", pendingRequestCode);
		outState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The REQUEST_SET_* codes serve as both permission request codes and pendingRequestCode
	 * values; ACTION_WRITE_SETTINGS identifies the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int ACTION_WRITE_SETTINGS = 50;

	/**
	 * playlistExpandable chooses between the playlist-manager path and direct building;
	 * needRefresh decides whether the menu keeps its refresh item.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;

	/**
	 * startRefreshing can run before the options menu exists; progressWhenReady records that, and
	 * onCreateOptionsMenu starts the indicator once refreshItem is found.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	/**
	 * Seeds the manager with a playlist built from the shared id and the current modes, passes the
	 * four resource array ids and the file name, and asks for a save after expanding; the outcome
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent;

		expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239892_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio239892/playlist_351664_214224_239892";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClass = getClass().getName();
		// The seed playlist goes through the manager's static field, so it must be set before
		// startService is called.
		Audio239892_PlaylistManager.setPlaylist(pe.build());
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239892_track_files);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239892_track_titles);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239892_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239892_track_types);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshing();
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
	 * position from PL_LIST_INDEX (row 0 by default), and, if the service is bound, handles a
	 * pending auto-play.
	 */
	private void refreshList() {
		SharedPreferences prefs;
		int index;
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239892));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			index = prefs.getInt(PL_LIST_INDEX, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if(playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean defer;

				defer = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. For example, with AutoPlayTrack 4 and the service paused on this
				// playlist, nothing starts and autoPlayTrack is still reset to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !defer)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if(playFirstPending) {
				boolean defer;
				defer = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !defer)) {
					playTrack(0);
				}
			} else {
				return;
			}

			playFirstPending = false;
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
			return;

		playTrack(position);

		eventName();
		getString(R.string.Audio239892_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239892");
	}
	/**
	 * Moves the playlist's current index, checks through the adapter that the row exists, and with
	 * a service present hands it the playlist with start position and resume cleared, then sends
	 * the play action with the row index. Without a service, only the index moves and nothing
	 * plays.
	 */
	private void playTrack(int position) {
		PlaylistAdapter adapter;
		AudioItem item;

		if(playlist != null)
			playlist.setCurrentIndex(position);

		item = null;
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// If the service is not yet bound, the same play intent is used to bind it, and
			// onServiceConnected redraws the controls; otherwise they are redrawn now.
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
	/**
	 * Preference file shared by getRepeatMode, getShuffleMode and the two setters, kept apart from
	 * the activity-private file used for the list position.
	 */
	private SharedPreferences getAppPrefs() {
		SharedPreferences prefs;

		prefs = this.getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it. The
	 * toast appears only for a non-empty message: menu choices pass null, while the indicator
	 * button passes a description.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		final String KEY_REPEAT_MODE = "REPEAT_MODE";
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		prefs = getAppPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		Playlist srcList;
		Playlist changeList;

		// Choosing SHUFFLE reshuffles the local playlist each time, even when shuffle was already
		// on.
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		srcList = null;
		if(audioService != null) {
			srcList = audioService.getPlaylist();
		}
		// The service's playlist gets the new mode too, and in shuffle mode it is reshuffled only
		// when the local playlist is null or hasSameItems reports different items.
		if(srcList != null) {
			srcList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				changeList = playlist;
				if (changeList == null || !srcList.hasSameItems(changeList)) {
					srcList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		prefs = getAppPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity-private
	 * preferences, along with the player state name and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int index;

		if(layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PL_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PL_STATE, playlist.playerState.name());
						editor.putInt(PL_CUR_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an action button when enabled and removed from the menu otherwise.
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefresh is true; if a refresh was requested before
		// the menu was built, its indicator starts now.
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				startRefreshing();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu sub;
		MenuItem subItem;
		int resId;
		Playlist.RepeatMode repeatMode;

		// The submenu checks follow the saved preferences: shuffle_mode_off for SEQUENTIAL and
		// shuffle_mode_on for anything else, and repeat_mode_off unless the mode is ONE_TRACK or
		// ALL_TRACKS.
		item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			sub = item.getSubMenu();
			if(sub != null) {
				resId = R.id.shuffle_mode_on;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					resId = R.id.shuffle_mode_off;
				subItem = sub.findItem(resId);
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			sub = item.getSubMenu();
			if(sub != null) {
				repeatMode = getRepeatMode();
				resId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subItem = sub.findItem(resId);
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean defer;

		// defer marks the item as handled here. Repeat choices act only with a playlist, while
		// shuffle choices act even without one but are still passed on to the base class.
		defer = false;
		switch(item.getItemId()) {
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					defer = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					defer = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					defer = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				defer = true;
				break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so the
                // refreshed list can scroll back to the same row.
                savePlaylistState();
				expandPlaylist();

				eventName();
				getString(R.string.Audio239892_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239892");
                Analytics.logEvent("Audio", "Refresh", null);

                defer = true;
                break;

			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				defer = true;
				break;

			// The share text is chosen in order: the service's now-playing title plus the uri of a
			// remote item, then the playlist's current item, then the NowPlayingFormatter title for
			// currentIndex.
			case R.id.share:
				String text;

				text = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isUrl()) {
						if(text.length() > 0)
							text += " ";
						text += currentItem.source;
					}
				} else if(playlist != null) {
					if(playlist.getCurrentIndex() != -1) {
						text = buildShareText(playlist.getCurrentItem());
					}
				}
				if(text.length() == 0) {
					String trackTitle;
					trackTitle = NowPlayingFormatter.getTitle(this, currentIndex);
					text = getString(R.string.listening_to, trackTitle);
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);

				defer = true;
				break;

			default:
				break;
		}
		return defer || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist() {
        // True only when the service is bound, a local playlist exists, and isSamePlaylist matches
        // it with the service's playlist.
        return (audioService != null && !(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())));
    }

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if(playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once
			// there (19).
			if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without a bound cache service, CacheItem.empty() decides which download entries
				// appear.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
				if(cacheItem.saved) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Each flag both adds a context entry and is checked again when that entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareContextEnabled = true;

	private boolean shareMenuEnabled = true;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		Intent intent;
		boolean defer;

		intent = null;
		// Item id -1 means no row position, so such items go to the base class.
		position = item.getItemId();
		if(position == -1)
    		return super.onContextItemSelected(item);

		defer = true;
		switch(item.getGroupId()) {
			// Each sound type goes straight to the storage-permission step when writing settings
			// is allowed, and otherwise to the write-settings screen first, with onActivityResult
			// continuing to the storage step.
			case 1:	// ringtone
				if(ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case 2:	// notification sound
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestStorageAndSet(REQUEST_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, position);
					}
				}
				break;
			case 3:	// alarm sound
				if(alarmAllowed) {
					if(canWriteSettings()) {
						requestStorageAndSet(REQUEST_SET_ALARM, position);
					} else {
						requestWriteSettingsAndSet(REQUEST_SET_ALARM, position);
					}
				}
				break;
			case 4:	// share
				if(shareContextEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
							// If buildShareText yields nothing, the NowPlayingFormatter title for
							// currentIndex is shared instead.
							if (text.length() == 0) {
								String title = NowPlayingFormatter.getTitle(this, currentIndex);
								text = getString(R.string.listening_to, title);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
			case 6: // track info
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingInfoItem must be set before showDialog(3), because
						// onPrepareDialog reads it to start the fetch.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;
			case 11: // download and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						PendingIntent userIntent;
						// Each PendingIntent gets its own code from RequestCodes.next(), so an
						// earlier PendingIntent with an equal intent is not reused. Both are
						// immutable, as Android 12 and later require a mutability flag.
						final int userRequestCode = RequestCodes.next();
						final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						Intent replyIntent;

						// The play intent carries the row index, playlist id, the manager's action
						// prefix, the item title, and a PendingIntent that loads PLAYLIST_FILE
						// through the playlist manager. The play PendingIntent goes to the cache
						// service either through enqueueDownload or as the AUTOPLAY_INTENT extra
						// of a DOWNLOAD intent.
						Playlist intentList = playlist;
						String extraText = audioItem.title;

						replyIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
						replyIntent.putExtra(EXTRA_TRACK_INDEX, position);
						replyIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

						if(intentList != null)
							replyIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", intentList.id);
						replyIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239892_PlaylistManager.getActionPrefix());

						if(extraText != null && !extraText.isEmpty()) {
							replyIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", extraText);
						}

						Intent loadIntent = Audio239892_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						userIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags);
						replyIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", userIntent);

						userIntent = PendingIntent.getService(this, userRequestCode, replyIntent, flags);
						if(userIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.source, false, true, userIntent);
							} else {
								Intent sendIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								sendIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
								sendIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								sendIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", userIntent);
								startService(sendIntent);
							}

							eventName();
							getString(R.string.Audio239892_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239892");

						} else {
				   			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

       				defer = true;
				}
				break;
			case 12: // start downloading
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY false asks the service to only fetch the file.
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.source);
						} else {
							Intent sendIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							sendIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							sendIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(sendIntent);
						}

        				defer = true;
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service; without one the selection is consumed
				// without effect.
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.source);
					}
				}
				defer = true;
				break;
			case 14: // play
				playTrack(position);

				eventName();
				getString(R.string.Audio239892_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239892");
				defer = true;
				break;
			case 15: // play
				playTrack(position);

				eventName();
				getString(R.string.Audio239892_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239892");
				defer = true;
				break;
			case 16: // pause playing
				if(audioService != null && playlist != null) {
					// Pausing and stopping from a row act only when the row is the service's
					// current item in this same playlist, so the menu cannot pause a different
					// track.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(sendIntent);
						defer = true;
					}
				}
				break;
			case 17: // stop playing
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(sendIntent);
						defer = true;
					}
				}
				break;
			case 18: // reset the saved position
			{
				boolean saved;

				saved = false;
				if (audioService != null && playlist != null) {
					// When the row is the one playing, playback also seeks to 0; for any other row
					// only the stored cache position is reset. The rows are redrawn when a
					// position was stored.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
						}
						saved = true;
						defer = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
						saved = true;
					}
					if (saved) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: // delete cache item
			{
				AudioItem audioItem;

				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletion goes through the bound cache service when there is one, or else
						// as a DELETE intent carrying the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.source);
						} else {
							Intent sendIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							sendIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							startService(sendIntent);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}

		return defer;
	}
	/**
	 * Records the pending request first. Without storage permission it shows a rationale dialog or
	 * asks directly, and the answer arrives in onRequestPermissionsResult; with the permission
	 * already held it sets the sound now and clears the pending values.
	 */
	private void requestStorageAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Prompt user for permission to write audio file
								ActivityCompat.requestPermissions(Audio239892.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;

			} else {
				// Prompt user for permission to write audio file
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
			}
			return;
		}
		switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setAudioAs(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by which; dismissing the dialog
	 * runs cancelListener, which clears the pending request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system page where this app can be granted permission to modify system settings;
	 * the return is handled in onActivityResult under ACTION_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Prompt user for permission to write settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
						Audio239892.this.startActivityForResult(intent, ACTION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Before API 23 this permission needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
        } else {
			canWrite = true;
        }
        return canWrite;
    }

	/**
	 * Called by TrackLoadCallback.onSuccess, or directly with empty metadata for a url already
	 * known to fail. Its work is posted to handler, which was created along with the activity, and
	 * it replaces the progress dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		infoTask = null;
		pendingInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String LINE_SEP = System.getProperty("line.separator");
					// Compared by identity with StreamMetadata.empty().
					if(result == null || result == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty song title is appended after two line separators: item title
						// "Station" and song title "Song" give "Station", a blank line, then
						// "Song".
						if(result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + LINE_SEP + LINE_SEP + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast =
							(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEP +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + LINE_SEP +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + LINE_SEP +
								getString(R.string.metadata_max_listeners, result.maxListeners) + LINE_SEP +
								getString(R.string.metadata_bitrate, result.bitrate));
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(2);

					// The analytics label depends on isNewInfoPath, which is false for a null
					// source or one equal to lastInvalidInfoPath.
					if(isNewInfoPath(item.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");

					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void clearTrackInfo() {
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
	void applyTrackInfo() {
		if(pendingInfoItem != null) {
			pendingInfoItem.artist = trackInfoArtist;
			pendingInfoItem.album = trackInfoAlbum;
			pendingInfoItem.year = trackInfoYear;
		}
		infoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
		// Draws nothing unless the info is showing and the dialog view exists. The title falls
		// back to track_has_no_title, and each of the artist, album, year, trackInfoShoutcast and
		// description sections is hidden, heading and divider included, when its text is empty.
		if(trackInfoShowing && trackInfoView != null) {
			TextView textView;
			ScrollView scrollView;
			View headingView;
			View lineView;

			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(textView != null) {
				if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if(lineView != null)
					lineView.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if(lineView != null)
					lineView.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if(lineView != null)
					lineView.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if(lineView != null)
					lineView.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if(textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						// The scroll is posted so that it runs after the description text has been
						// laid out; before that the view may not be tall enough to reach
						// trackInfoScrollY.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if(lineView != null)
					lineView.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewInfoPath(String path) {
		return (path != null && !path.equals(lastInvalidInfoPath));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case 2:	// track info dialog
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so refreshTrackInfoViews and
				// onSaveInstanceState can reach its children; OK or cancel clears
				// trackInfoShowing.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					}).create();
				break;
			case 3:	// getting track info dialog
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog(3) creates a fresh one and prepares a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:	// track info
				refreshTrackInfoViews();
				break;

			// Each time the progress dialog is shown a new fetch starts: live streams go to
			// MetadataFetchTask unless the url already failed, assets are opened through the asset
			// manager, and any other item goes to FileInfoTask with its source.
			case 3:	// getting track info
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					if(item.type.isLiveStream()) {
						if(isNewInfoPath(item.source)) {
							pendingInfoItem = item;
							MetadataFetchTask.ResultListener metadataListener = new TrackLoadCallback(this, item);
							MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
							infoTask = fetchTask;
							fetchTask.execute(new String[] { item.source });

						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
						break;
					}

					pendingInfoItem = item;
					MetadataCallback infoListener = new TrackInfoCallback(this, item);
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						infoTask = assetTask;
						String fileName;
						try {
							AssetFileDescriptor afd;
							fileName = item.source;
							// A non-empty playlist folder is prepended, so folder "audio" with
							// source "a.mp3" opens "audio/a.mp3".
							if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								fileName = playlist.folder + '/' + fileName;
							afd = this.getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { afd });

						} catch(IOException e) {
							// If the asset cannot be opened, the info dialog shows what the item
							// itself says.
							e.printStackTrace();

							if(handler != null) {
								handler.post(new TrackInfoErrorTask(this, item));
							}
						}
						break;
					}

					FileInfoTask fileTask = new FileInfoTask(infoListener);
					infoTask = fileTask;
					fileTask.execute(new String[] { item.source });
				} else {
					// No pending item, so the progress dialog is removed without a fetch and a
					// message shown.
					if (handler != null) {
						handler.post(new TrackInfoFailureTask(this));
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		// On return from the settings page, the storage step runs only if writing is now allowed
		// and both pending values are set; otherwise the pending request is dropped.
		if(requestCode == ACTION_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, result, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager;
		boolean hasTelephony;

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means no telephony; when no TelephonyManager is available the device is
		// treated as having telephony.
		if(telephonyManager != null) {
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
			else
				hasTelephony = true;
		} else {
			hasTelephony = true;
		}
		return hasTelephony;
	}

    /**
     * Requires mounted external storage, a valid row, an item that is not a live stream, and
     * telephony for the ringtone type; then SetRingtoneService gets the item, the playlist folder
     * and the type, and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAudioAs(int position, int type) {
		AudioItem item;
		String storage;
		Intent intent;

		storage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storage)) {
			item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }
	/**
	 * Throws for any type other than the three RingtoneManager types used by setAudioAs.
	 */
	private String getTypeName(int type) {
		String getTypeNameStr = "";
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				getTypeNameStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				getTypeNameStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				getTypeNameStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getTypeNameStr;
	}
	/**
	 * A titled item gets its non-empty artist, album and year in brackets: title "Track 1" with
	 * artist "A" and year "2001" gives "Track 1 (A, 2001)", followed by the source when the item
	 * is a url. An untitled item uses its source alone, and an empty label yields "" rather than a
	 * listening_to sentence.
	 */
	private String buildShareText(AudioItem item) {
		String text, label;
		String name;
		boolean isOther, isSource, isEncoder;
		if(item != null) {
			label = item.title;
			if(label != null && label.length() > 0) {
				name = item.artist;
				isOther = (name != null && name.length() > 0);
				name = item.album;
				isSource = (name != null && name.length() > 0);
				name = item.year;
				isEncoder = (name != null && name.length() > 0);

				if(isOther || isSource || isEncoder) {
					label += " (";
					if(isOther) {
						label += item.artist;
						if(isSource) {
							label += ", " + item.album;
						}
						if(isEncoder) {
							label += ", " + item.year;
						}
					} else if(isSource) {
						label += item.album;
						if(isEncoder) {
							label += ", " + item.year;
						}
					} else if(isEncoder) {
						label += item.year;
					}
					label += ")";
				}
				if(item.isUrl()) {
					if(label.length() > 0)
						label += " ";
					label += item.source;
				}
			} else {
				label = item.source;
				if(label != null && label.length() > 0) {
					label = item.source;
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		text = label.length() > 0 ? getString(R.string.listening_to, label) : "";

		return text;
	}

    @Override
    public void onClick(View view) {
        if(view != null) {
		   	int id = view.getId();
			if(id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes the playlist's current index, or row 0 when there is no
					// playlist.
					play.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					play.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(play);

					eventName();
					getString(R.string.Audio239892_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239892");
				}
				return;

			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				return;

			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				return;

			} else if(id == R.id.prev) {
				// When the service is playing this playlist, previous and next go to the service;
				// otherwise only the local index moves and the rows are redrawn, and nothing
				// starts playing.
				if(isPlayingPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prev);
					return;
				}

				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;

			} else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
					return;
				}
				if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;

			} else if(id == R.id.indicator_shuffle) {
				boolean isOn;

				// Any mode other than SEQUENTIAL counts as on, so the button switches between
				// SEQUENTIAL and SHUFFLE.
				isOn = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
				if(isOn) {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				return;

			} else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode;

				repeatMode = getRepeatMode();
				// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
				// toast for the new mode.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				return;
			}
		}
    }

	/**
	 * Expands the refresh item's action view now if the menu exists; otherwise it remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	private void stopRefreshing() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}
	/**
	 * Looks up the seek bar on every call. The bar is enabled only while this playlist is the
	 * service's; its maximum is the track duration, and a position of -1 shows as 0:00. While
	 * playing it schedules progressUpdater one second ahead, and it installs the seek listener.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// make sure the track title is showing
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
					if(progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {

					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {

					}

					@Override
					public final void onProgressChanged(final SeekBar seekBar,
						final int progress, final boolean fromUser) {
						// Only user drags reach seekTo; the code's own setProgress calls report
						// fromUser as false, so they never feed back into the service.
						if(fromUser && audioService != null) {
							if(isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
			}

			updatePlayButtons(this.audioService != null ? audioService.isPlaying() : false);
			// When another playlist (or none) owns the service, the times read 0:00, the title
			// reads no_track, blinking stops and the rows are redrawn.
			if(!isPlayingPlaylist()) {
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
	 * expansion; maxAgeMillis of 0 is what onCreate passes while track info is showing or loading.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent;
		intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.action.LOAD", null, this, Audio239892_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}
	/**
	 * The playlist is handed over through the manager's static field before SAVE is sent, so the
	 * manager saves the current object.
	 */
	private void savePlaylistFile() {
		Intent intent;
		intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239892.PlaylistManager.action.SAVE", null, this, Audio239892_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio239892_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows, and exactly one of the two is visible.
		if(playing && isPlayingPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
		    if(playing) {
		        playButton.setVisibility(View.GONE);
		    } else {
		        playButton.setVisibility(View.VISIBLE);
		    }
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button;
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            // Any mode other than SHUFFLE falls to the SEQUENTIAL branch; SHUFFLE keeps the
            // current drawable and only switches to the accent color.
            switch (shuffleMode) {
				default:
                case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			switch (repeatMode) {
				default:
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon
				// and ends with the accent color filter, which separates it from OFF's secondary
				// color.
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
			    toast.setText(msg);
				toast.show();
			}
		}
	}
	private void setTotalTime(String timeStr) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}
	private void setCurrentTime(String timeStr) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so later checks against no_track
		// still see the latest status.
		statusText = title;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	// stops blinking the current time and leaves it visible
	private void stopTimeBlink() {
		// Does nothing until currentTimeView has been looked up by setCurrentTime.
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// hands the newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.validate();
				if(!current.isIdenticalTo(playlist)) {
					if(!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							index = newPlaylist.indexOf(item);
							if(index == -1) {
								index = newPlaylist.indexOfSource(item.source);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, so rows show the right state
				// after the swap.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private final Handler handler = new Handler();
    /**
     * Each tick toggles the current time between visible and invisible; the timer is started when
     * playback pauses and stopped by stopTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
	            if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

	private boolean blinkVisible = false;

	/**
	 * Reschedules itself every second while the service is playing, and stops rescheduling once
	 * playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int pos;

			if(audioService != null) {
				if(seekBar != null) {
					pos = audioService.getCurrentPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			AudioService prefix;

			// The binder must be a ServiceBinder, whose reference yields the AudioService
			// instance.
			prefix = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioService = prefix;
			serviceBound = true;

			updateControls();
			if(audioService != null && isPlayingPlaylist()) {
				if(audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// a new service instance needs the playlist set again
			if(playlist != null && audioService != null) {
				// If the service already holds a non-empty playlist with the same id, the local
				// field adopts the service's object, so both share one index and state; if the
				// service's playlist is empty or missing, it is given the local one.
				Playlist p = audioService.getPlaylist();
				if(p != null && p.size() != 0) {
					if(playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

			       		PlaylistAdapter padapter;
			 			padapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(padapter != null) {
							padapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				if(autoPlayTrack >= 0) {
					// Auto-play follows the same rule as refreshList, starting only when the
					// service is stopped or paused on a different playlist; both pending flags are
					// then cleared.
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			updatePlayModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final String INITIAL_MOD_FILE = "audio_cache.dat";
			AudioCacheService prefix;

			// The binder must be a ServiceBinder; on connection the service is pointed at the
			// audio_cache.dat file and merges, then deletes, this screen's Audio239892_cache.dat
			// file.
			prefix = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheService = prefix;
			cacheBound = true;

			audioCacheService.setCurrentFile(INITIAL_MOD_FILE);
			audioCacheService.mergeAndDeleteCache("Audio239892_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Static, so it reaches the activity only through the explicit outer reference it is given.
	 */
	static final class TrackLoadCallback
		implements MetadataFetchTask.ResultListener
	{

		TrackLoadCallback(Audio239892 audio, AudioItem item)
		{
			outer = audio;
			this.item = item;
		}

		@Override
		public final void onSuccess(StreamMetadata metadata)
		{
			outer.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String url, int status)
		{
			// Only these two codes are stored as lastInvalidInfoPath; any other code is dropped.
			if(status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
				outer.lastInvalidInfoPath = url;
		}

		final Audio239892 outer;
		final AudioItem item;
	}

	/**
	 * Fills the track-info fields from file or asset metadata, with empty strings when metadata is
	 * null. applyTrackInfo then copies artist, album and year onto the pending item before the
	 * dialog is shown.
	 */
	static final class TrackInfoCallback
		implements MetadataCallback
	{

		TrackInfoCallback(Audio239892 audio, AudioItem item)
		{
			outer = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata)
		{
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackInfoTitle = item.title;
			if(metadata != null)
			{
				outer.trackInfoYear = metadata.year;
				outer.trackInfoArtist = metadata.artist;
				outer.trackInfoAlbum = metadata.album;
			} else
			{
				outer.trackInfoYear = "";
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.applyTrackInfo();
			// The showing flag is set only after every field is filled.
			outer.trackInfoShowing = true;
			outer.refreshTrackInfoViews();
			outer.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}

		final Audio239892 outer;
		final AudioItem item;
	}

	/**
	 * Posted when an asset cannot be opened. The refreshTrackInfoViews call here draws nothing
	 * while trackInfoShowing is false, and showDialog(2) later prepares the dialog, whose
	 * onPrepareDialog draws the filled fields.
	 */
	static final class TrackInfoErrorTask
		implements Runnable
	{

		TrackInfoErrorTask(Audio239892 audio, AudioItem item)
		{
			outer = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.refreshTrackInfoViews();
			outer.trackInfoTitle = item.title;
			outer.trackInfoYear = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.applyTrackInfo();
			outer.trackInfoShowing = true;
			outer.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}

		final Audio239892 outer;
		final AudioItem item;
	}

	/**
	 * Posted when onPrepareDialog finds no pending item; it removes the progress dialog and shows
	 * only a message.
	 */
	final class TrackInfoFailureTask
		implements Runnable
	{

		TrackInfoFailureTask(Audio239892 audio)
		{
			outer = audio;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// This path shows no track info dialog, only the message.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio239892 outer;
	}
}
