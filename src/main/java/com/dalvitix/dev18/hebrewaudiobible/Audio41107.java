/*
 * Shows a playlist of audio tracks with a control bar, and drives a bound playback service and a
 * bound download-cache service from it. The playlist is either built at once from resource arrays
 * or loaded and expanded by a separate playlist manager service; that service's broadcasts replace
 * the local Playlist, which syncServicePlaylist then hands to the playback service. Local
 * receivers registered in onStart and unregistered in onStop, together with the two service
 * bindings, turn playback state, position, title text, errors and cache changes into updates of
 * the seek bar, time labels, title and list rows. Context and options menus start playback,
 * downloads, sharing and a track-info dialog, and set a track as ringtone, notification or alarm
 * sound after permission checks. Shuffle, repeat and the list's scroll position persist in shared
 * preferences.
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
import android.graphics.PorterDuff.Mode;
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
 * The activity listens to its own control buttons and also serves as the adapter's context-menu
 * and item-click listener; updateAdapter passes it to PlaylistAdapter three times.
 */
public class Audio41107 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ContextMenuListener,
			PlaylistAdapter.ItemClickListener {
	/**
	 * Set only by applyColors when it gets a navigation color other than -1, and painted onto the
	 * controls bar there.
	 */
	private int backgroundColor;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing DIALOG_PROGRESS
	 * starts the metadata fetch, and showTrackInfo then opens DIALOG_TRACK_INFO with the result.
	 */
	private static final int DIALOG_TRACK_INFO		= 2;
	private static final int DIALOG_PROGRESS		= 3;

	/**
	 * Request codes given to requestPermissions and kept in pendingPermissionRequest;
	 * onRequestPermissionsResult maps each one back to a RingtoneManager sound type.
	 */
	private static final int PERMISSION_RINGTONE	= 1;
	private static final int PERMISSION_NOTIFICATION	= 2;
	private static final int PERMISSION_ALARM		= 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to continue into
	 * the storage-permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS	= 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE				= 1;
	/**
	 * Each context menu entry carries one of these as its group id and the track's playlist index
	 * as its item id; onContextItemSelected switches on the group and reads the index back from
	 * the item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND		= 2;
	private static final int MENU_GROUP_ALARM_SOUND				= 3;
	private static final int MENU_GROUP_SHARE					= 4;
	private static final int MENU_GROUP_TRACK_INFO				= 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY		= 11;
	private static final int MENU_GROUP_DOWNLOAD				= 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD			= 13;
	private static final int MENU_GROUP_PLAY					= 14;
	private static final int MENU_GROUP_RESUME					= 15;
	private static final int MENU_GROUP_PAUSE					= 16;
	private static final int MENU_GROUP_STOP					= 17;
	private static final int MENU_GROUP_RESET_POSITION			= 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD			= 19;

	/**
	 * Turns playback-service broadcasts into control-bar updates. It does nothing unless this
	 * screen's playlist is the one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist would otherwise overwrite the controls
			// showing this one.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException if the state extra is not the exact
				// name of a constant, and NullPointerException if the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
				// Asking for the pause button here still shows the play button unless the playlist
				// is active, because setPlayPauseVisible rechecks that.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					// onStop clears the seekBar field, so a broadcast arriving after a restart
					// looks the view up again.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					stopBlinking();
					// The title is blanked unless it already reads the no-track text, so the idle
					// label set by updatePlayerState survives a stop.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					// updatePlayerState reads duration and position again and schedules
					// progressUpdater while the player runs.
					updatePlayerState();
					setPlayPauseVisible(true);
					stopBlinking();
					break;

				case Paused:
					setPlayPauseVisible(false);
					// A paused player makes the current-time label blink; each other state calls
					// stopBlinking, which leaves it visible.
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after each state change so that the adapter can show the new
				// state of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in milliseconds, matching the seek bar's maximum, which
				// updatePlayerState sets to the track duration; the same value feeds the time
				// label.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. A real text is
				// blanked while the service is stopped, unless the title already shows no-track,
				// which matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (    audioService != null
							&& audioService.getPlayerState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each cache broadcast, whatever its action, only redraws the rows.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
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
	 * Applies the results of load, expand, save and error requests that this screen sent to the
	 * playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, while it still holds the old list. It is
				// also true when the service holds no playlist yet.
				boolean sharesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes come from preferences, so the loaded list takes the user's current shuffle
				// and repeat choices rather than those stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through a static holder, not through the
				// broadcast intent.
				Playlist loadedPlaylist = Audio41107_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The field has just been set to the loaded list, which syncServicePlaylist
					// relies on when it compares the service's list with it.
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back with the current modes.
					savePlaylist();
					// The service only gets the new object if it was playing this playlist or had
					// none, so a list from another screen is left alone.
					if (sharesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerState();
					// Blinking is restarted for a player that is paused on this playlist.
					if (    audioService != null && isPlaylistActive()
							&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no load result is available, the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, except that nothing is saved here:
				// expandPlaylist already asks the manager to save after expanding. The spinner is
				// stopped even when no playlist came back.
				boolean sharesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio41107_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sharesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable hides the statusText field, so the error branch never
				// changes the title. Only expansion errors stop the spinner; load and save errors
				// leave the screen as it is.
				String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status extra is not the exact name of a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister all four
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver		audioServiceReceiver;
	private SetRingtoneReceiver			ringtoneReceiver;
	private PlaylistManagerReceiver		playlistManagerReceiver;
	private AudioCacheServiceReceiver	audioCacheServiceReceiver;

	/**
	 * Taken from the binder when the service connects. It is null before that and after onDestroy,
	 * and almost every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection arrives, and serviceBindStarted once bindService has
	 * been called. Together they stop onStart from binding twice and let onStop unbind a bind that
	 * is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindStarted = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The null checks below also cover a reference whose get() returns nothing.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerState();
			if (audioService != null) {
				// Resumes blinking when the service is paused on this screen's playlist.
				if (isPlaylistActive()) {
					if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			// If the service holds a non-empty list and it is the same playlist, the screen adopts
			// the service's object, so both share the current index and shuffle order. If the
			// service holds nothing or an empty list, it gets this one. Any other playlist is left
			// in place.
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && audioPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(audioPlaylist)) {
							playlist = audioPlaylist;
							// Each hand-over resets the start position and turns off resume, so
							// the next play begins at the start of the track.
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
					}

					// A track requested by the launching intent plays only if the service is
					// stopped, or paused on another playlist. For example, with AutoPlayTrack 3
					// and the service paused on another list, playTrack(3) runs. The request is
					// then cleared, so a later reconnection cannot replay it.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused()
								&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						playFirstOnStart = false;
					} else if (playFirstOnStart) {
						playTrack(0);
						playFirstOnStart = false;
					}
				}
			}
			// The icons are drawn from the stored modes once the service's state is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared. serviceBindStarted stays true, so onStart does not
			// bind again until onStop resets both flags.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart, so it turns true when the bind request
	 * is accepted, before the connection arrives.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Once connected, the cache service is pointed at the shared cache file, and this
			// screen's own cache file name is passed to mergeAndDeleteCache.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			String audioCacheFile = "audio_cache.dat";
			audioCacheService.setCurrentFile(audioCacheFile);
			audioCacheService.mergeAndDeleteCache("Audio41107_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The disconnect also drops playlistLoader.
			playlistLoader = null;
		}
	};

	/**
	 * Package-visible so that CacheSyncTask can reach the list through its activity reference.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkState = false;
	/**
	 * The defaults apply until setColorTheme derives the colors from the toolbar theme. The accent
	 * color marks active controls and the tint color marks inactive ones.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Holds the text last given to setTrackTitle, even when no view was found. It is saved in
	 * instance state and compared with the no-track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * Only read, as the index passed to NowPlayingFormatter.getTitle for the fallback share text.
	 * It stays -1 within this class.
	 */
	int currentTrackIndex = -1;
	/**
	 * Kept across recreation under the key "LastBad7Html". hasNewTrackHtml compares track sources
	 * with it, and a live stream whose source equals it skips the network metadata fetch.
	 */
	volatile String lastBadHtml;
	private TrackInfoLoader playlistLoader;
	private boolean playFirstOnStart;
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Set to true by onRetainCustomNonConfigurationInstance and back to false by onPause.
	 */
	private boolean retainingInstance;

	private static boolean firstRun = true;
	/**
	 * True when the playlist comes from the manager service. It decides between loading and
	 * building in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Static, so its state outlives single instances; checkActivityState checks it against "none".
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	private int displayRotation = -1;

	/**
	 * Index of a track to play once the service connects; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * pendingPermissionRequest holds the permission request code and pendingPermissionType holds
	 * the track index. Both live across the permission dialog, the settings screen and recreation,
	 * and -1 means none. They are saved under "PendingPermissionType" and "PendingPermissionTrack"
	 * respectively.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Read from podcast preferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Reused, so repeated shuffle or repeat taps change the text of one toast instead of queueing
	 * new ones.
	 */
	private Toast toast = null;

	//////////////////////////////
	// Track info
	//////////////////////////////

	TrackInfoTask metadataTask;
	/**
	 * metadataTask is the fetch that onPrepareDialog starts. It is cancelled when the progress
	 * dialog is cancelled and in onDestroy, and cleared when results arrive. pendingItem is the
	 * item being described; it is parcelled in instance state, so onCreate can tell that a fetch
	 * was running.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * True while the info dialog is open; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied after
	 * the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text built by showTrackInfo from the fetched metadata.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	//-----------------------------
	// Configuration
	//-----------------------------

	private boolean ringtoneEnabled		= false;
	/**
	 * These switches decide which context menu entries populateContextMenu adds and whether
	 * onContextItemSelected acts on them. With ringtone, notification and alarm off, only the
	 * info, share and download entries appear.
	 */
	private boolean notificationEnabled	= false;
	private boolean alarmEnabled		= false;
	private boolean shareEnabled		= true;
	/**
	 * When true, the options menu keeps the share item as an always-shown action; otherwise the
	 * item is removed.
	 */
	private boolean shareMenuEnabled	= true;

	@Override
	protected final boolean checkActivityState() {
		// Delegates to the static state object, shared by all instances of this screen.
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// The class names come from a resource array, not from code.
		String[] classPathStrings = getResources().getStringArray(R.array.activity_000_classes);
		return classPathStrings;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio41107_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created with the activity, so it posts to the thread that built the activity. Track-info
	 * results go through it before they touch dialogs.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate inflates the controls, hooks up the buttons, sets up the list, restores saved
		// state and then decides how the playlist is obtained.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(Audio41107.this);

		//-----------------------------
		// Initialization
		//-----------------------------

		setActivityTitle(R.string.Audio41107_activity_title);

		// Inflate music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID leaves the inflated root with the id from its own layout, and an inflation that
		// returns null hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up button click listeners
		if (playButton == null) {
			// The play and pause buttons are kept in fields because setPlayPauseVisible switches
			// between them; the other buttons are only needed for their listeners, since onClick
			// dispatches on the view id.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		//------------------------------
		// Set up track list
		//------------------------------

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The lookup result is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// These locals hide the fields of the same name and decide the playlist's maximum age
		// below.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A restored title is shown right away, before the service reports its own.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// The key names cross over: the request code is stored under "PendingPermissionType"
			// and the track index under "PendingPermissionTrack", and they are read back the same
			// way.
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		// Check for track index passed via an intent
		Intent intent = getIntent();
		// The auto-play index is taken only on a fresh start; after recreation the intent is the
		// same one, and playing it again would restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnStart = false;

		// If the manager is still loading or expanding from an earlier request, no new request is
		// sent, because its broadcast will deliver the playlist. The spinner only shows for an
		// expansion.
		if (Audio41107_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41107_track_types, R.array.Audio41107_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio41107_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			// Playlist must be loaded or expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41107_track_types, R.array.Audio41107_track_files);
			// Expandable playlists come from the manager. The maximum age is 0 while the info
			// dialog is open or a fetch is pending, and 24 × 60 × 60 × 1000 = 86,400,000 ms
			// otherwise.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = showingTrackInfo || gettingTrackInfo
						? 0L
						: 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Use resource arrays to set up playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The playlist is built at once from the four resource arrays, with the same id
				// that expandPlaylist uses.
				expander.id = "Audio41107/playlist_351664_214224_41107";
				expander = expander.addTracks(
						this,
						R.array.Audio41107_track_files,
						R.array.Audio41107_track_titles,
						R.array.Audio41107_track_descriptions,
						R.array.Audio41107_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded once, at creation.
			displayRotation = display.getRotation();
		}

		//-------------------------------
		// Set colors
		//-------------------------------

		setColorTheme(-1);
	} // end onCreate()

	/**
	 * -1 means derive the accent from the toolbar theme; any other value is used as the accent
	 * color itself, so opaque white (also -1) cannot be passed explicitly. The tint is the theme's
	 * inactive color for that accent, or the accent itself when there is no toolbar theme. With no
	 * theme both keep the default 0xdfffffff.
	 */
	private void setColorTheme(int toolbarTheme) {
		if (toolbarTheme == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeId));
			}
		} else {
			accentColor = toolbarTheme;
		}
		tintColor = accentColor;
		int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeId), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN paints each icon in the filter color while keeping the icon's own alpha
			// shape.
			play.setColorFilter(accentColor, Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Shuffle and repeat start in the inactive tint; updateShuffleIcon and
			// updateRepeatIcon switch them to the accent when their mode is on.
			shuffle.setColorFilter(tintColor, Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyColors(int navColorNormal, int toolbarTheme) {
		// A navigation color of -1 leaves the controls background unchanged; the toolbar theme is
		// passed on, where -1 again means derive.
		if (navColorNormal != -1) {
			backgroundColor = navColorNormal;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(backgroundColor);
			}
		}
		setColorTheme(toolbarTheme);
	}

	private static String getEventCategory() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/////////////////////////
	// App lifecycle methods
	/////////////////////////
	
	@Override
	protected void onStart() {
		// Binds the playback service, registers the local receivers, and starts and binds the
		// cache service. Each step is guarded, so a second onStart before onStop does not repeat
		// it.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the playback service if needed. The binding intent carries the
		// START action and player type 0.
		if ((!serviceBound) && (!serviceBindStarted)) {
			serviceBindStarted = true;
			Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register local broadcast receivers

		if (audioServiceReceiver == null) {
			// Each receiver field doubles as a registered flag: it is set here and cleared after
			// unregistering in onStop.
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound) {
			// The cache service is both started and bound. cacheBound takes bindService's return
			// value, so a refused bind is retried on the next start.
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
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

		// While audioService is still null, this shows the idle, no-track state until
		// onServiceConnected calls it again.
		updatePlayerState();
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, coming back re-expands if the manager's last status is
		// EXPANDED and reloads with a one-day maximum age if it is SAVED; other statuses change
		// nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio41107_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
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

	@Override
	protected void onPause() {
		// Stores the scroll position, player state and current track before the screen can be
		// stopped.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop() {
		// Saves the playlist unless the manager is already saving or expanding, since an expansion
		// saves when it finishes.
		super.onStop();
		if (playlistExpandable && !Audio41107_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds if connected or a bind is still pending. Both flags are reset together.
		if (serviceBound || serviceBindStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindStarted = false;
		}

		// Unregister local broadcast receivers

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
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

		// The cached title view and seek bar are dropped so that they are looked up again after a
		// restart.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch here keeps a late result from opening a dialog on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause sets it back to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live dialog view only while the info dialog shows;
		// otherwise no offset key is written, and onCreate reads 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingPermissionRequest);
		outState.putInt("PendingPermissionTrack", pendingPermissionType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	///////////////////////////
	// Track list methods
	///////////////////////////

	private void expandPlaylist() {
		// Sends the manager the resource ids of the four track arrays and a playlist without
		// tracks that carries only id, load mode, modes and owner, through the static holder. The
		// manager saves to the JSON file when done, and the result arrives as PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41107_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio41107/playlist_351664_214224_41107";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio41107_PlaylistManager.setPlaylist(expander.build());
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41107_track_files);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41107_track_titles);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41107_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41107_track_types);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41107_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the row saved by savePosition and applies a pending auto-play just as
	 * onServiceConnected does.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return; // Not loaded yet
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41107));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null  &&  audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()  ||  (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstOnStart) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()  ||  (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request, the service keeps whatever it is playing.
				return; // Keep existing track
			}
			playFirstOnStart = false;
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventCategory();
		getString(R.string.Audio41107_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio41107");
	}

	/**
	 * Moves the local cursor, then sends the service its play action with the track index. Nothing
	 * is sent when there is no adapter, no item at that index or no connected service. Clearing
	 * titleView makes updatePlayerState replace the title with the service's text.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem) adapter.getItem(index)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent playIntent;
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
				startService(playIntent);

				titleView = null;
				// If the connection has been lost, the play intent is also used to bind again.
				if (!serviceBound) {
					serviceBindStarted = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerState();
				}
			}
		}
	}

	////////////////////////
	// Options menu methods
	////////////////////////

	private SharedPreferences getPrefs() {
		// Named preferences holding REPEAT_MODE and PLAYLIST_MODE. They are separate from the
		// activity's own getPreferences store, which holds listIndex, playerState and
		// currentTrack.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores it with a
	 * synchronous commit, so getRepeatMode returns it at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode); // Update player icons
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null  &&  msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Shuffling reorders the local list; choosing sequential only sets the mode on both lists,
	 * with no reorder here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The local list is shuffled first. The service's list is shuffled only if it holds
				// other tracks, so a list shared by both is not shuffled twice.
				boolean orderChanged = playlist != null
						? !audioPlaylist.hasSameItems(playlist)
						: true;
				if (orderChanged) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode); // Update player icons
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null  &&  msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reads the stored name, or OFF when none is stored. valueOf throws if the stored text is not
	 * a constant name. The fallback chain through playlist and service only runs when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row. NO_POSITION (-1), for example when no row is fully
	 * visible, is stored as 0.
	 */
	private void savePosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putInt("listIndex", index);
				if (playlist != null) {
					prefsEdit.putString("playerState", playlist.playerState.name());
					prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEdit.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is shown as an action with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.addCommonMenuItems(inflater, menu);
	}

	/**
	 * Runs each time the menu opens, so the checked radio entries follow the stored modes even
	 * after toolbar-icon changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle submenu
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update repeat submenu
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				int id;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Null while the refresh item is absent or the menu is not yet built; the spinner methods then
	 * fall back to the startProgressWhenReady flag.
	 */
	private MenuItem refreshMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		Intent intent;
		// Unconsumed items, including repeat choices made while no playlist exists, go to the base
		// class.
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false; // Let UI update
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false; // Let UI update
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, because updateAdapter scrolls to the stored row
			// once the expanded list arrives.
			savePosition();
			expandPlaylist();
			getEventCategory();
			String action = "Refresh";
			getString(R.string.Audio41107_activity_title);
			Analytics.logEvent("Audio", action, "Audio41107");
			Analytics.logEvent("Audio", "Refresh", null);
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		case R.id.share:
			// The share text is built from the service's now-playing text plus the source URL for
			// remote tracks. Failing that, it comes from describeTrack on the local current item,
			// and as a last resort from NowPlayingFormatter.
			String nowPlaying = "";
			if (audioService != null  &&  audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null  &&  trackTitle.length() > 0  &&  !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null  &&  audioItem.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.source;
				}
			} else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
				nowPlaying = describeTrack(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						NowPlayingFormatter.getTitle(this, currentTrackIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			consumed = true;
			break;
		default:
			break;
		}

		return consumed ? consumed : super.onOptionsItemSelected(item);
	}

	private boolean isPlaylistActive() {
		// True only when the service is connected and holds a playlist the same as this one. It
		// gates the broadcast handling, prev and next, and seeking.
		boolean result = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/////////////////////////
	// Context menu methods
	/////////////////////////

	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		// The track index goes into every entry's item id so that onContextItemSelected can find
		// the track again.
		if (    playlist == null
				|| !playlist.isValidIndex(index)) { // Not a valid index
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry only appears on devices with a phone radio.
		if (    ringtoneEnabled
				&& isPhoneDevice()) {
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}

		// Remote files are downloaded to the audio cache (MENU_GROUP_DOWNLOAD_AND_PLAY then plays it, MENU_GROUP_DOWNLOAD only downloads),
		// cancelled while queued or downloading (MENU_GROUP_CANCEL_DOWNLOAD) and deleted from it once there (MENU_GROUP_DELETE_DOWNLOAD).
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service, an empty cache item decides which entries appear.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
			if (cacheItem.saved) {
				menu.add(MENU_GROUP_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Entries without an index go straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		AudioItem audioItem = null;
		int groupId = item.getGroupId();
		switch (groupId) {
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The item is parked in pendingItem; preparing the progress dialog then starts
					// the fetch for it.
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				// The ability to write system settings is checked first. If granted, the storage
				// permission is asked next; if not, an explanation leads to the settings screen
				// and onActivityResult resumes the chain.
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_RINGTONE, itemId);
				} else {
					requestSettingsPermission(PERMISSION_RINGTONE, itemId);
				}
			}
			return true;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_NOTIFICATION, itemId);
				} else {
					requestSettingsPermission(PERMISSION_NOTIFICATION, itemId);
				}
			}
			return true;
		case MENU_GROUP_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(PERMISSION_ALARM, itemId);
				} else {
					requestSettingsPermission(PERMISSION_ALARM, itemId);
				}
			}
			return true;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// The share text for the chosen row comes from describeTrack, with the
						// same NowPlayingFormatter fallback as the options menu.
						String nowPlaying = describeTrack(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to,
									NowPlayingFormatter.getTitle(this, currentTrackIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						// Could not get playlist item to share
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					// Could not get playlist to share item from
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (    audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code. PendingIntents that match on
					// action, data, component and request code are treated as one, and extras
					// alone do not tell them apart. Without FLAG_UPDATE_CURRENT, an existing match
					// keeps its old extras. Both are immutable, as Android 12 and later require a
					// mutability flag.
					int requestCode = RequestCodes.next();
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
					Playlist audioPlaylist = playlist;
					String title = audioItem.title;
					// The download is queued with autoplay, and the cache service is handed this
					// pending play intent. It carries the track index, player type, playlist id,
					// the manager's action prefix, an optional title and a pending playlist-load
					// intent.
					Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					if (audioPlaylist != null) {
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", audioPlaylist.id);
					}
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41107_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
					}
					Intent loadIntent = Audio41107_PlaylistManager.createLoadIntent(this, "Audio41107_playlist.json");
					PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
					PendingIntent pendingAudioServiceIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
					if (pendingAudioServiceIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.source, false, true, pendingAudioServiceIntent);
						} else {
							// Without a bound cache service, the same request goes as a DOWNLOAD
							// intent with AUTOPLAY true and the pending play intent.
							Intent cacherIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacherIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							cacherIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
							cacherIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingAudioServiceIntent);
							startService(cacherIntent);
						}
						getEventCategory();
						getString(R.string.Audio41107_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio41107");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (    audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Plain download, with no autoplay, either directly or through a DOWNLOAD
					// intent with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.source);
					} else {
						intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
						intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs a bound cache service; otherwise the selection is consumed without
			// effect.
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.source);
				}
			}
			return true;
		case MENU_GROUP_PLAY:
			playTrack(itemId);
			getEventCategory();
			getString(R.string.Audio41107_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio41107");
			return true;
		case MENU_GROUP_RESUME:
			playTrack(itemId);
			getEventCategory();
			getString(R.string.Audio41107_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio41107");
			return true;
		case MENU_GROUP_PAUSE:
			// Pause and stop only act when the chosen row is the current track of the playlist the
			// service is playing.
			if (    audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case MENU_GROUP_STOP:
			if (    audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case MENU_GROUP_RESET_POSITION:
			// For the current track of the active playlist, the service seeks to 0 and the cache's
			// stored position is cleared. For other tracks only the stored position is cleared,
			// which needs a bound cache service. Rows are redrawn only after a reset.
			if (    audioService != null
					&& playlist != null) {
				boolean positionReset = false;
				if (    playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getSource(itemId), 0);
					}
					positionReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getSource(itemId), 0);
					positionReset = true;
				}
				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case MENU_GROUP_DELETE_DOWNLOAD:
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletes through the bound service, or through a DELETE intent when it is not
					// bound.
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(audioItem.source);
					} else {
						intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The code and index are stored first, because the answer to the permission request arrives
	 * asynchronously. There are three paths: a rationale dialog, a direct request, or an immediate
	 * setAsSound when the permission is already granted.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted. Explain why it is needed and prompt for it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code comes from the field, which still holds the code
							// stored above unless the dialog was dismissed.
							ActivityCompat.requestPermissions(Audio41107.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has been granted. We can set the item.
			switch (requestCode) {
			case PERMISSION_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The same listener handles OK and Cancel, told apart by the button constant it receives.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * An explanation is always shown. OK opens the system write-settings screen for this package,
	 * and its result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = itemIndex;
		// Show an explanation. Prompt the user once explanation has been shown.
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Before Android M (API 23) settings writing needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Task and item are cleared at once, so cancelling the progress dialog no longer finds a task.
	 * The dialog work is posted to the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		metadataTask = null;
		pendingItem = null;
		if (    handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Providing metadata dismisses the progress dialog
					removeDialog(DIALOG_PROGRESS);

					// A null result, or the very object StreamMetadata.empty() returns (compared
					// by identity), gives just the item title and no stream status.
					if (info == null || info == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String crlf = System.getProperty("line.separator");
						String streamTitle = info.getSongTitle();
						// A stream title adds two line breaks. Title "Station" with song "Song"
						// becomes "Station", a blank line, then "Song".
						if (streamTitle.length() > 0) {
							trackInfoTitle = item.title
									+ crlf
									+ crlf
									+ streamTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero streamStatus reads as online, followed by lines for
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(info.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ crlf
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
										+ crlf
										+ getString(R.string.metadata_peak_listeners, info.peakListeners)
										+ crlf
										+ getString(R.string.metadata_max_listeners, info.maxListeners)
										+ crlf
										+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are blanked here, so those sections of the dialog are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (hasNewTrackHtml(item.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean hasNewTrackHtml(String uri) {
		// False for a null uri or one equal to lastBadHtml. With lastBadHtml null, every non-null
		// uri gives true.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so that refreshTrackInfoViews can fill it
			// and onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling only tears things down while a fetch is running; without one the
					// dialog is just cancelled.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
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
		if (pendingItem != null) {
			pendingItem.artist = trackInfoArtist;
			pendingItem.album = trackInfoAlbum;
			pendingItem.year = trackInfoYear;
		}
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section is shown with its heading and divider when its field is non-empty
				// and removed from the layout (GONE) when it is empty or null.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the new text is laid out, so the
							// restored offset has content to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			refreshTrackInfoViews();
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewTrackHtml(item.source)) {
						pendingItem = item;
						MetadataFetchTask.ResultListener listener = new Audio41107_TrackInfoResultListener(this, item);
						MetadataFetchTask castisTask = new MetadataFetchTask(listener);
						metadataTask = castisTask;
						castisTask.execute(new String[]{item.source});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					MetadataCallback listener = new Audio41107_TrackInfoMetadataCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String assetPath = item.source;
							// Asset tracks live under the playlist's folder. For example, folder
							// "Audio41107" and uri "track.mp3" open "Audio41107/track.mp3", while
							// an empty folder or a playlist not yet loaded opens "track.mp3".
							String playlistPath = playlist != null ? playlist.folder : null;
							if (playlistPath != null && !"".equals(playlistPath)) {
								assetPath = playlistPath
										+ "/"
										+ assetPath;
							}
							// openFd throws an IOException for a missing asset or one stored
							// compressed; a fallback runnable is then posted instead of a fetch.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							if (handler != null) {
								handler.post(new Audio41107_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						metadataTask = fileTask;
						fileTask.execute(new String[]{item.source});
					}
				}
			} else {
				// Without an item, an error runnable is posted and the failure is logged.
				if (handler != null) {
					handler.post(new Audio41107_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: if settings can now be written and a request is still
		// pending, the storage-permission step runs with the stored code and track; otherwise the
		// pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (    pendingPermissionRequest != -1
						&& pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//////////////////////////
	// Context menu helpers
	//////////////////////////

	private boolean isPhoneDevice() {
		// Counts as a phone when no TelephonyManager is available; only an explicit
		// PHONE_TYPE_NONE gives false.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean result = true;
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and so are ringtones on devices
	 * without a phone radio. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the sound type, and its result broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int soundType) {
		boolean canWriteExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (canWriteExternalStorage) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (    !isPhoneDevice()
								&& soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					// Could not get playlist item to set as ringtone
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Could not get playlist to set ringtone from
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		// Every caller passes one of the three RingtoneManager types handled here; any other value
		// throws.
		String name = "";
		switch (soundType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty tags. For example, title "T" with
	 * artist "A" and year "Y" gives "T (A, Y)", and without tags just "T". Remote items add " "
	 * plus their source. A missing title falls back to the source alone. The result is wrapped in
	 * listening_to, or is "" when nothing is known.
	 */
	private String describeTrack(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null  &&  trackTitle.length() > 0) {
				String trackTag1 = item.artist;
				String trackTag2 = item.album;
				String trackTag3 = item.year;
				boolean hasTag1 = trackTag1 != null  &&  trackTag1.length() > 0;
				boolean hasTag2 = trackTag2 != null  &&  trackTag2.length() > 0;
				boolean hasTag3 = trackTag3 != null  &&  trackTag3.length() > 0;
				if (    hasTag1
						||  hasTag2
						||  hasTag3) {
					nowPlaying = trackTitle + " (";
					if (hasTag1) {
						nowPlaying = nowPlaying + trackTag1;
						if (hasTag2) {
							nowPlaying = nowPlaying + ", " + trackTag2;
						}
						if (hasTag3) {
							nowPlaying = nowPlaying + ", " + trackTag3;
						}
					} else if (hasTag2) {
						nowPlaying = nowPlaying + trackTag2;
						if (hasTag3) {
							nowPlaying = nowPlaying + ", " + trackTag3;
						}
					} else if (hasTag3) {
						nowPlaying = nowPlaying + trackTag3;
					}
					nowPlaying = nowPlaying + ")";
				} else {
					nowPlaying = trackTitle;
				}
				boolean isRemote = item.isUrl();
				if (isRemote) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.source;
				}
			} else {
				String uriFrom = item.source;
				if (uriFrom != null  &&  uriFrom.length() > 0) {
					nowPlaying = item.source;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	//////////////////////
	// View click handler
	//////////////////////

	@Override
	public void onClick(View v) {
		// Dispatches on view id. Play sends the playlist's current index, or 0 without a playlist;
		// pause and stop only need a connected service.
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventCategory();
					getString(R.string.Audio41107_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio41107");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// With the active playlist, prev and next go to the service. Otherwise they only
				// move the local cursor and redraw the rows, without starting playback.
				if (isPlaylistActive()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
					} else {
						// Could not get playlist to advance
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
					} else {
						// Could not get playlist to advance
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then OFF again, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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
			}
		}
	}

	private void startRefreshSpinner() {
		// Expands the refresh item's action view. Without the item yet, the request is remembered
		// for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even when there is no item, so a later menu build does not start a
		// spinner that is no longer wanted.
		startProgressWhenReady = false;
	}

	private void updatePlayerState() {
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (    audioService == null
				|| !isPlaylistActive()) {
			// Idle state: seek bar disabled and at 0, both times at 0:00, the no-track title, no
			// blinking, and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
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
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				// The seek bar's range is the duration in milliseconds, the same unit as the
				// positions from broadcasts and progressUpdater.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view was dropped or the title shows
				// no-track, so an error or status message stays until then.
				if (    titleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentMillis = audioService.getCurrentPosition();
				// A position or duration of -1 shows as 0:00.
				if (currentMillis != -1) {
					seekBar.setProgress(currentMillis);
					setCurrentTime(TimeFormatter.format(currentMillis));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalMillis = audioService.getDuration();
				if (totalMillis != -1) {
					setTotalTime(TimeFormatter.format(totalMillis));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts a once-per-second refresh while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Seek when the user drags the seekbar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only on the active playlist; updates made
					// in code by the updater are ignored.
					if (fromUser) {
						if (audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}
			});

			boolean isPlaying = audioService.isPlaying();
			setPlayPauseVisible(isPlaying);
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved JSON file, with maxAgeMillis as its maximum age. The
		// outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.action.LOAD", null, this, Audio41107_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41107_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41107.PlaylistManager.action.SAVE", null, this, Audio41107_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41107_playlist.json");
		// The playlist goes through the manager's static holder, which is set before the SAVE
		// intent is sent.
		Audio41107_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Updates the service's playlist with the given one, keeping the current track
	 * when both describe the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (    audioService != null
				&& newPlaylist != null) {
			// Both callers assign the field before calling, so the identity check compares the
			// service's list with the new one.
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validate();
				if (!audioPlaylist.isIdenticalTo(playlist)) {
					// A different playlist in the service is left alone, and the new list is not
					// handed over.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current item is found in the new list by item, then by source.
					// For example, a track at index 4 of the old list that sits at 6 in the new
					// one makes 6 current; an index of -1 leaves the new list's cursor unchanged.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (    currentIndex == -1
							|| !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfSource(current.source);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's player state before it is handed over.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when there is no cache service or the uri is null or empty.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private void setPlayPauseVisible(boolean visible) {
		// true asks for the pause button, but only takes effect when the playlist is active;
		// otherwise the play button shows.
		if (visible) {
			visible = isPlaylistActive();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only recolors to the accent and keeps the current drawable; SEQUENTIAL resets the
	 * drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
		// accent; OFF and any other mode get the plain icon in the tint.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String msg) {
		// Null or empty messages show nothing.
		if (msg != null  &&  msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Updates the seek bar and time label from the service. Each run schedules the next one, one
	 * second later, only while the service is still playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int millis = audioService.getCurrentPosition();
					if (millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormatter.format(millis));
					} else {
						// A position of -1 is passed to the bar, which clamps it to its minimum,
						// and the label shows 0:00.
						seekBar.setProgress(millis);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTotalTime(String timeText) {
		// The label view is looked up once and cached; a missing view is skipped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when no title view exists, so it still reaches saved state and
		// the no-track comparisons.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	//-------------------------
	// Blink timer for the current time
	//-------------------------

	private void stopBlinking() {
		// Stopping also leaves the label visible, whichever phase the blink was in.
		if (    titleBlinker != null
				&& currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; the tick interval is
	 * set inside BlinkTimer.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/** Brings the cache states of the playlist's tracks in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * There is no constructor argument, so this field must be set before execute.
		 */
		Audio41107 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task, or one that changed nothing, does not redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The cache-enabled and auto-download settings are read once per run.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Tracks are compared with the service's current item only when the service
					// plays this playlist; otherwise an empty item matches none.
					boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.source;
							boolean isCurrent = audioItem.isSameItem(currentItem);
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									// A saved entry is marked unsaved when caching is off or its
									// file is gone. A DOWNLOADED entry becomes saved when its file
									// exists and caching is on, and READY otherwise.
									if (!(cacheEnabled && activity.cacheFileExists(uri))) {
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(uri)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live tracks are
								// started. A track still marked PLAYING or STREAMING that is not
								// the service's current one becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.source);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActive || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused. A stopped current track is
							// skipped without counting as a change.
							if (isActive && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only the saved and downloaded states are
					// reconciled with the files.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.source;
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (cacheEnabled && activity.cacheFileExists(uri)) {
										continue;
									}
									activity.audioCacheService.setSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(uri)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The change flag goes back to onPostExecute wrapped as an Object, as the raw
			// AsyncTask signature requires.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
