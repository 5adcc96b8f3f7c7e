/*
 * Runs one playlist screen. It builds the track list or loads it through a playlist manager
 * service, shows it in a RecyclerView, and drives a bound AudioService with play, pause, stop,
 * seek and mode intents, while a bound AudioCacheService handles downloads. Data flows both ways:
 * the activity hands its Playlist to the service, and local broadcasts from the service, the cache
 * and the manager refresh the controls and rows. Bindings and receivers live from onStart to
 * onStop, so code that touches audioService or audioCacheService checks for null. Track info is
 * fetched when the loading dialog is prepared and shown in a second managed dialog.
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

public class Audio239931 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean sInitialized = true;
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	/**
	 * Ids for the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
	 * shown while info is fetched. handleStreamMetadata removes 3 before it shows 2.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_LOADING_DIALOG = 3;

	/**
	 * Context-menu groups. populateContextMenu adds each entry with its group as the action and
	 * the track index as the item id. Groups 1 to 3 double as runtime-permission request codes,
	 * which is how onRequestPermissionsResult knows which sound type to set.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Of these groups, populateContextMenu adds only download and play, download, cancel and
	 * delete. onContextItemSelected also handles play, pause, stop and clear progress for any menu
	 * item that carries those groups.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_UNSAVE = 13;
	private static final int MENU_GROUP_SECONDARY_PLAY = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * sound assignment that was waiting for that permission.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Background color of the music controls; replaced only when applyColors(int, int) receives a
	 * value other than -1.
	 */
	private int primaryColor;
	/**
	 * Last text passed to setTitle. It is saved across recreation and compared with the no_track
	 * string to decide whether the service's now-playing text may replace it.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only between onStart and onStop; the null check is what
	 * keeps onStart from registering a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set from bindService's return in onStart and again on connection; onStop unbinds only while
	 * it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background pass over cache states; onStop cancels it and drops the reference.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Content of the info dialog, inflated anew by onCreateDialog. resetTrackInfoDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog; saved while the dialog shows, restored after recreation
	 * and reset to 0 for each newly fetched item.
	 */
	int trackInfoScrollY;
	/**
	 * Text of the info dialog's sections. infoDetails fills the shoutcast section and infoPath the
	 * description section. An empty or null value hides its section.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoDetails;
	String infoPath;
	/**
	 * Item whose info is being fetched. It is set before the loading dialog is shown and read when
	 * that dialog is prepared. It is saved so a recreated activity can start the fetch again, and
	 * cleared once the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask loadTask;
	/**
	 * Source compared by isNewHtml: a live stream whose source equals it is not fetched again.
	 * Being volatile, a write from another thread is seen by the next read.
	 */
	volatile String streamErrorMessage;
	/**
	 * True when the resource arrays hold entries the playlist manager must expand. The list is
	 * then loaded from or saved to Audio239931_playlist.json instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be showing. It is saved as ShowingTrackInfo and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean trackInfoReady;
	private Playlist playlist;
	private TrackInfoLoader cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int currentIndex = -1;
	/**
	 * A sound assignment waiting on a permission: the menu group that selects the sound type, and
	 * the track index. Both go back to -1 once the request is answered, refused or cancelled.
	 */
	private int pendingPermissionGroup = -1;
	private int getAudioTag = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Color of the active controls, replaced from the toolbar theme by applyColors. tintColor is
	 * the color shuffle and repeat use while they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	/**
	 * Stays true from bindService until onStop unbinds. It keeps onStart from binding a second
	 * time before onServiceConnected sets serviceBound.
	 */
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean blinkState = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run on
	 * the UI thread even when posted from a fetch callback.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private int autoPlayIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service. The result may be null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Brings the seek bar, title and buttons in line with the service. When the service is
			// paused on this playlist, the time label starts to blink.
			refreshPlayerState();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists once both exist. A non-empty service list that matches
			// this one replaces the activity's own object, so both share one track state. A
			// missing or empty service list is replaced by this activity's list. A different
			// non-empty list in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Keep track status, discarding any loaded from the saved instance
						playlist = servicePlaylist;
						// Every hand-over here also resets startPosition to 0 and turns resume off
						// before any autoplay below.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No service playlist or audio item, init new one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				// An explicit autoplay index wins over a plain autoplay request, which starts at
				// track 0. Both are cleared after use, so a later reconnect does not replay.
				// Autoplay never interrupts playback, as in refreshAdapter.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Update the mode buttons when the service is connected
			updateModeButtons();
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Records the binding, then calls setCurrentFile with the audio_cache.dat name before
		// mergeAndDeleteCache with this screen's Audio239931_cache.dat name.
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239931_cache.dat");
		}

		// The cache listener is dropped together with the binding.
		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the current-time label. With blinkState false it hides the label and sets
	 * the flag, so the next tick shows it again. startBlinking starts the timer when playback is
	 * paused, and showTitleBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public final void run() {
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

	/**
	 * Moves the seek bar and current-time label to the service's position. It runs once a second
	 * while playing, started by refreshPlayerState.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newProgress = audioService.getCurrentPosition();
					// The service reports -1 when it has no position; the label then reads 0:00.
					if (newProgress != -1) {
						seekBar.setProgress(newProgress);
						setCurrentTime(TimeFormatter.format(newProgress));
					} else {
						seekBar.setProgress(newProgress);
						setCurrentTime("0:00");
					}
					// The runnable reschedules itself every 1000 ms only while the service reports
					// playing, so a pause ends the loop until refreshPlayerState starts it again.
					// A seek bar cleared in onStop also ends it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected final String getActivityTitle() {
		return getString(R.string.Audio239931_activity_title);
	}

	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver registered in onStart goes through this local manager, so only broadcasts
		// sent inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the start toolbar title
		setActivityTitle(R.string.Audio239931_activity_title);

		/* The music controls */
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id declared in its own layout.
			// applyColors(int, int) looks it up by R.id.music_controls.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			if (musicControlsViewStub.inflate() == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, which updatePlayPauseButtons also fills
		// lazily. The null checks let a layout without a given control still work.
		if (playButton == null) {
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

		/* The main recycler view */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/* Prepare track info */
		boolean trackInfoPending;
		// Reads back each key written by onSaveInstanceState. A saved pendingItem means a fetch
		// was running, so track info counts as pending. Keeping the item lets a re-shown loading
		// dialog start the fetch again when it is prepared.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoReady = trackInfoPending;
			streamErrorMessage = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoDetails = savedInstanceState.getString("TrackInfoShoutcast");
			infoPath = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the header title from the saved status text before the service reports
				// anything.
				setTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionGroup = savedInstanceState.getInt("PendingPermissionType", -1);
			getAudioTag = savedInstanceState.getInt("PendingPermissionTrack", -1);
		} else {
			trackInfoPending = false;
		}

		// Track autoplay requests
		Intent intent = getIntent();
		// AutoPlayTrack asks for one track to start once both the service and the list are ready;
		// -1 means no request. Whichever of refreshAdapter and onServiceConnected sees both first
		// carries it out.
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is idle, the list is either requested from the manager or built here.
		// While it is busy loading or expanding, nothing is built, and the list arrives later with
		// the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
		if (!Audio239931_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239931_track_types, R.array.Audio239931_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a max age of 86,400,000 ms (24 × 60 × 60 × 1000, one day) on a plain
				// start. It passes 0 when the info dialog was showing or a fetch was pending
				// before recreation.
				loadPlaylist(!trackInfoReady && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Without expandable entries, the list comes straight from the four resource
				// arrays, with shuffle and repeat taken from preferences, and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio239931/playlist_351664_214224_239931";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239931_track_files,
						R.array.Audio239931_track_titles,
						R.array.Audio239931_track_descriptions,
						R.array.Audio239931_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the expandable flag is worked out again, since there is no saved
			// value. The refresh spinner is shown only while the manager expands.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239931_track_types, R.array.Audio239931_track_files);
			}
			if (Audio239931_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Display the AdView
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks for the toolbar theme's colors before any explicit accent arrives through
		// applyColors(int, int).
		applyColors(-1);
	}

	/**
	 * -1 means: take the toolbar theme's active color. Because -1 is also opaque white
	 * (0xFFFFFFFF), that color cannot be passed explicitly. When no toolbar theme is found,
	 * accentColor keeps its previous value, which starts as 0xDFFFFFFF.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
			}
		} else {
			accentColor = color;
		}
		// tintColor starts equal to the accent and becomes the theme's inactive color when a
		// toolbar theme exists. Shuffle and repeat use it, and every other control uses the
		// accent.
		tintColor = accentColor;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeId), accentColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * A primaryColor of -1 leaves the music-controls background as it is. The accent is always
	 * passed on, where -1 again selects the theme color.
	 */
	@Override protected final void applyColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			this.primaryColor = primaryColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(this.primaryColor);
			}
		}
		applyColors(accentColor);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * When the activity starts
	 */
	@Override protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarting covers the gap between bindService and onServiceConnected. The START
		// intent carries player type 0.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop has not left one in place. Every
		// one of them is unregistered and nulled in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter bcFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			bcFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			bcFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			bcFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			bcFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, bcFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter bcFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			bcFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, bcFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter bcFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_LOADED");
			bcFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			bcFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			bcFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.ERROR");
			bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, bcFilter);
			}
		}
		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter bcFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			bcFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			bcFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			bcFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			bcFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, bcFilter);
		}
		// Runs before any connection exists as well: with no service, the controls are shown
		// disabled with the no_track title.
		refreshPlayerState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio239931_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position and current track each time the screen leaves the foreground, so
	 * refreshAdapter can scroll back to it.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retained = false;
	}

	@Override public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override protected void onStop() {
		super.onStop();
		// An expandable list is written back unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio239931_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceStarting is included because a bind may have been requested without
		// onServiceConnected having run yet.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The cached title view and seek bar are dropped. setTitle and refreshPlayerState look
		// them up again, and a null titleView lets refreshPlayerState take the title from the
		// service.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Cancels a running info fetch and stops the blink timer so neither outlives the activity.
	 */
	@Override protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the activity state
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only while a fetch runs; its presence is what onCreate reads as
		// pending track info.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", streamErrorMessage);
		outState.putBoolean("ShowingTrackInfo", trackInfoReady);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the key is left out, and onCreate falls back to 0.
		if (trackInfoReady && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoDetails);
		outState.putString("TrackInfoDescription", infoPath);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingPermissionGroup);
		outState.putInt("PendingPermissionTrack", getAudioTag);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio239931_PlaylistManager.class);
		// The manager receives an empty list carrying this playlist's id and current modes. The
		// resource ids and file name tell it what to expand, and SAVE_AFTER_EXPANDING makes it
		// write the result, so the EXPANDED handler does not save.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239931/playlist_351664_214224_239931";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio239931_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio239931_track_files);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio239931_track_titles);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio239931_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio239931_track_types);
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239931_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Spins the refresh action until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshItem();
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps its state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239931));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the first fully visible row saved by savePlaylistPosition, or row 0 when
		// nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay needs both a list and a service. Without a connection, the request stays set
		// for onServiceConnected. An explicit index is tried once and then dropped, even if
		// playback was already running.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// With no pending plain request there is nothing to start, and the flags stay as
				// they are.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Play the track when clicking on a row
	 */
	@Override public final void onTrackSelected(int itemIndex) {
		// A negative index from the adapter means no row, so nothing is played or logged.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getEventName();
		getString(R.string.Audio239931_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239931");
	}

	private void playTrack(int itemIndex) {
		// The list's current index moves even when the service is missing, so the row highlight
		// follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and the service is
		// connected. The service gets this list, starts at position 0 without resuming, and is
		// told the track index.
		if ((itemAdapter != null ? (AudioItem) itemAdapter.getItem(itemIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);
			// Clearing titleView lets refreshPlayerState replace the title with the new track's
			// now-playing text.
			titleView = null;
			// If the binding was lost, the play intent is used to bind again. The controls then
			// refresh in onServiceConnected instead of here.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerState();
		}
	}

	/**
	 * A fixed-name preferences file holding the shuffle and repeat modes; the scroll position
	 * lives in the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the list and the button, and stores it. A null or empty
	 * message, as passed from the options menu, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a following getRepeatMode reads the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// A connected service's list takes the same mode. It is shuffled itself only when it
			// does not hold the same items as this list, or when this list is null.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleButton(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf never returns null; it throws for an unknown stored name. So the
			// fallback below runs only when getPrefs returns null.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same lookup as getRepeatMode, with SEQUENTIAL as the default and the fallback.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row; when none is fully visible, NO_POSITION becomes
			// row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state and current track are stored next to the scroll
						// position whenever a list exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		// The refresh item is kept only for expandable lists. If a spinner was requested before
		// the menu existed, it is started now, through showRefreshItem.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, checking the submenu entries that match the stored modes.
		// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			// Always shows the no-current-track toast and does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the rebuilt adapter scrolls back to it.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio239931_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239931");
				Analytics.logEvent("Audio", "Refresh", null);
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.share:
				// Prefers the service's now-playing text, ignoring the no_track string, plus the
				// source for URL items. Without a service track, the list's current item is
				// described. An empty result falls back to the listening_to text built from
				// NowPlayingFormatter.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.source;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				processed = true;
				break;
			// The shuffle entries leave processed false, so the return value comes from the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			default:
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both sides exist and the service's list is the same playlist as this one.
	 * Most controls and receivers use it to decide whether the service's state belongs to this
	 * screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override public final void populateContextMenu(ContextMenu menu, int itemIndex) {
		// Entries are added only for a valid index; the item id of each entry is that index.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, per hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (then played, or only downloaded),
			// cancelled while queued or downloading and deleted from it once there.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Before the cache service is bound, CacheItem.empty() is used for the lookup. A
				// saved file offers delete, a queued or running download offers cancel, and any
				// other state offers both download actions.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
				if (cacheItem.saved) {
					menu.add(MENU_GROUP_DELETE, itemIndex, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENU_GROUP_UNSAVE, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		// Every entry added here carries a track index of 0 or more as its id; -1 goes to the
		// superclass.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Only the item is recorded here. Showing the loading dialog makes
						// onPrepareDialog start the fetch for it.
						pendingItem = audioItem;
						showDialog(TRACK_INFO_LOADING_DIALOG);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// With write-settings access, the storage permission is checked next. Without
					// it, the user is sent to the system settings first, and onActivityResult
					// continues from there.
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_GROUP_RINGTONE, itemIndex);
						break;
					}
					requestSettingsPermission(MENU_GROUP_RINGTONE, itemIndex);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
						break;
					}
					requestSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_GROUP_ALARM_SOUND, itemIndex);
						break;
					}
					requestSettingsPermission(MENU_GROUP_ALARM_SOUND, itemIndex);
				}
				break;
			case MENU_GROUP_SHARE:
				if (canShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										NowPlayingFormatter.getTitle(this, currentIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play intent and the load intent each get their own request code, so
						// the two PendingIntents are not matched and merged with each other. Both are immutable,
						// as Android 12 and later require a mutability flag.
						int requestCode = RequestCodes.next();
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio239931_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that asks the playlist
						// manager to load Audio239931_playlist.json.
						Intent loadIntent = Audio239931_PlaylistManager.createLoadIntent(this, "Audio239931_playlist.json");
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
						if (pendingPlayIntent != null) {
							// With the cache service bound, the download is queued directly with
							// the play PendingIntent. Otherwise the same request goes as a
							// DOWNLOAD intent with AUTOPLAY true, and startService also starts the
							// cache service.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.source, false, true, pendingPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
								cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio239931_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239931");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.source);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case MENU_GROUP_UNSAVE:
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.source);
					}
				}
				break;
			case MENU_GROUP_SECONDARY_PLAY:
				playTrack(itemIndex);
				getEventName();
				getString(R.string.Audio239931_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239931");
				break;
			case MENU_GROUP_PLAY:
				playTrack(itemIndex);
				getEventName();
				getString(R.string.Audio239931_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239931");
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_GROUP_CLEAR_PROGRESS:
				// For the current track the service also seeks to 0. For any other track only the
				// stored cache position is reset. Rows redraw only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getSource(itemIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getSource(itemIndex), 0);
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
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.source);
						} else {
							Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed, even when its checks let nothing
		// happen.
		return true;
	}

	private void requestRingtonePermission(int menuGroup, int itemIndex) {
		// The group and track are stored first, so the permission callbacks can finish the
		// assignment.
		pendingPermissionGroup = menuGroup;
		getAudioTag = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog comes first. Its OK button makes the
			// request with the stored group as request code, and cancel or back clears the pending
			// values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio239931.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								getAudioTag = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						getAudioTag = -1;
					}
				});
				return;
			}
			// The menu group is the request code, so onRequestPermissionsResult can map the answer
			// to a sound type.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
			return;
		}
		// With storage access already granted, the sound is set at once and the pending values are
		// cleared.
		switch (menuGroup) {
			case MENU_GROUP_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionGroup = -1;
		getAudioTag = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A grant sets the stored track as the sound for that group. Any answer, including an unknown
	 * request code, clears the pending values afterwards.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(getAudioTag, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(getAudioTag, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(getAudioTag, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		getAudioTag = -1;
	}

	/**
	 * The OK button opens the system's write-settings screen for this package under request code
	 * 50. Cancel or back clears the pending values.
	 */
	private void requestSettingsPermission(int group, int id) {
		pendingPermissionGroup = group;
		getAudioTag = id;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
						startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						getAudioTag = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				getAudioTag = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) there is no runtime grant for writing system settings, so access counts as
	 * given.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Shows the track info dialog on the main thread.
	 */
	void handleStreamMetadata(final AudioItem audioItem, final StreamMetadata metadata) {
		// The task and item are cleared on the calling thread at once, so a cancel from the
		// loading dialog after this point finds no task. The dialog work itself is posted to the
		// main thread.
		loadTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(TRACK_INFO_LOADING_DIALOG);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					trackInfoReady = true;
					showDialog(TRACK_INFO_DIALOG);
					// The analytics label depends on isNewHtml: a source equal to
					// streamErrorMessage, or a null source, logs Invalid 7.html.
					if (isNewHtml(audioItem.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void finishTrackInfoLoading() {
		infoTitle = "";
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDetails = "";
		infoPath = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
	 */
	void updateTrackInfo() {
		if (pendingItem != null) {
			pendingItem.artist = infoArtist;
			pendingItem.album = infoAlbum;
			pendingItem.year = infoYear;
		}
		loadTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; the
	 * dialog is refreshed this way each time it is prepared.
	 */
	void resetTrackInfoDialog() {
		// Does nothing unless the dialog is flagged as showing and its view exists. A missing
		// title shows the track_has_no_title string.
		if (trackInfoReady && trackInfoView != null) {
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (infoTitle != null && infoTitle.length() > 0) {
					titleTextView.setText(infoTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			// Each optional section hides its heading, divider line and text together when its
			// field is null or empty. Artist, album, year, shoutcast details and description all
			// follow this rule.
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (infoArtist != null && infoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(infoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (infoAlbum != null && infoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(infoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (infoYear != null && infoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(infoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (infoDetails != null && infoDetails.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(infoDetails);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (infoPath != null && infoPath.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(infoPath);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The saved scroll is restored only when a description is shown. The scroll is
					// posted so it runs after the new text has been laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * True for a non-null source that differs from streamErrorMessage. It is false for null, so
	 * such a stream is not fetched.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(streamErrorMessage);
	}

	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Inflated without a parent and kept in trackInfoView. OK and cancel both clear
				// trackInfoReady, so a recreated activity will not reopen the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int which) {
								trackInfoReady = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialog) {
								trackInfoReady = false;
							}
						}).create();
				break;
			case TRACK_INFO_LOADING_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running fetch and discards the dialog.
				// With no task it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_LOADING_DIALOG);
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

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			resetTrackInfoDialog();
		} else if (id == TRACK_INFO_LOADING_DIALOG) {
			// The loading dialog is prepared every time it is shown; the fetch for pendingItem
			// starts here.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live streams are fetched by MetadataFetchTask unless their source equals
					// streamErrorMessage. In that case handleStreamMetadata gets
					// StreamMetadata.empty() directly, and the analytics label becomes Invalid
					// 7.html.
					if (isNewHtml(audioItem.source)) {
						pendingItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio239931_TrackInfoResultListener(this, audioItem));
						loadTask = task;
						task.execute(new String[]{audioItem.source});
						return;
					}
					handleStreamMetadata(audioItem, StreamMetadata.empty());
					return;
				}
				pendingItem = audioItem;
				MetadataCallback callback = new Audio239931_TrackInfoMetadataCallback(this, audioItem);
				// Bundled assets are read through an AssetFileDescriptor, and any other source is
				// read by path in FileInfoTask. Both report to the same metadata callback.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					loadTask = task;
					try {
						String url = audioItem.source;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is folder/source when the playlist has a non-empty
						// folder. For example, folder audio with source t1.mp3 gives audio/t1.mp3.
						// A null or empty folder leaves the source alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// When openFd fails, Audio239931_TrackInfoFallbackRunnable is posted for
						// the item instead of running a task.
						if (mainHandler != null) {
							mainHandler.post(new Audio239931_TrackInfoFallbackRunnable(this, audioItem));
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(callback);
				loadTask = task;
				task.execute(new String[]{audioItem.source});
				return;
			}
			// With no item to fetch, Audio239931_UnableToGetTrackInfoRunnable is posted and the
			// failure is logged.
			if (mainHandler != null) {
				mainHandler.post(new Audio239931_UnableToGetTrackInfoRunnable(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Back from the settings screen, a granted permission resumes with the storage permission step
	 * for the stored group and track. A refusal clears both values.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && getAudioTag != -1) {
					requestRingtonePermission(pendingPermissionGroup, getAudioTag);
				}
			} else {
				pendingPermissionGroup = -1;
				getAudioTag = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The checks run in order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and telephony for ringtones. Each failure shows its own toast. SetRingtoneService
	 * does the work with the item, the list's folder and the type.
	 */
	private void setAsSound(int menuIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(menuIndex)) {
					item = playlist.getItem(menuIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Returns a string describing an AudioItem.
	 */
	private String describeItem(final AudioItem item) {
		String status = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Non-empty tags go in parentheses after the title in album, artist, year order.
				// For example, title Track 1, album A and year 2001 give Track 1 (A, 2001).
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// URL items add a space and their source after the title.
				if (item.isUrl()) {
					status = (title.length() > 0 ? title + " " : title) + item.source;
				} else {
					status = title;
				}
			} else {
				// Without a title, the URL alone is used. Without either, the status stays empty.
				String uri = item.source;
				if (uri != null && uri.length() > 0) {
					status = item.source;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to string; otherwise the empty string is
		// returned, so callers can test its length.
		return status.length() > 0 ? getString(R.string.listening_to, status) : "";
	}

	@Override public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play sends the list's current index, or 0 without a list. The controls then update
			// from the service's broadcasts.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getString(R.string.Audio239931_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239931");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this list. Otherwise only the
				// list's cursor moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * Before onCreateOptionsMenu has captured the refresh item, only startProgressWhenReady is
	 * set, and the menu expands the action view when it is built.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view when the item exists. The request flag is cleared in both cases,
	 * so a later menu build does not start the spinner again.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refresh the current title and the state of the seek bar and the play/pause/stop buttons,
	 * which might need to be shown disabled
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this list, and its maximum is
			// the track duration. If the layout has no seek bar, nothing here runs.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when the title view
					// was dropped, no status is set, or the status is no_track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second progress loop when the service is already playing.
					if (audioService.isPlaying()) { // If service is already playing
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only while it plays this list. The time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seek, int offset, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(offset);
							}
							setCurrentTime(TimeFormatter.format(offset));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seek) {}

					@Override public final void onStopTrackingTouch(SeekBar seek) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// No service or another list playing: the controls reset to an idle, disabled state
			// with the no_track title, and the rows redraw.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTitle(getString(R.string.no_track));
			showTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load Audio239931_playlist.json, passing the max age through. The result
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.action.LOAD",
				null, this, Audio239931_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239931_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.action.SAVE",
				null, this, Audio239931_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239931_playlist.json");
		// The manager takes the list through its static slot, set before the SAVE intent starts
		// it.
		Audio239931_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean show) {
		// Exactly one of play and pause is visible. Pause shows only when asked for and the
		// service plays this list.
		boolean showPause = show && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE takes the accent color. SEQUENTIAL and any other mode show the shuffle icon in the
	 * dimmer tint.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end in the accent color,
	 * and OFF and any other mode use the tint.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Also records statusText, which onSaveInstanceState stores and refresh code compares with
	 * no_track.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blink timer and leaves the current-time label visible, whichever phase the blink
	 * was in.
	 */
	private void showTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the
	 * service's path for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata that is null or identical (==) to StreamMetadata.empty() gives only the item's
		// title and no details.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The stream's song title goes under the item title after two line separators, for
				// example Station, a blank line, then Song.
				infoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				infoTitle = item.title;
			}
			// Five lines: online or offline, chosen by a non-zero streamStatus, then current and
			// unique listeners, peak, maximum and bitrate.
			infoDetails = new StringBuilder()
					.append(getString(metadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(newLine)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(newLine)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			infoTitle = item.title;
			infoDetails = "";
		}
		// Streams carry no tags here, so artist, album and year are always blanked, and the item's
		// description fills the last section.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoPath = item.description;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validate();
				// When the service already holds this very list, no index mapping is needed. Only
				// the player state is copied before the hand-over.
				if (!serviceList.isIdenticalTo(playlist)) {
					// A service playing a different playlist keeps its own list and gets nothing.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an item and
					// then by source. For example, if the item sat at 4 and now sits at 6, the new
					// list's current index becomes 6.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfSource(item.source);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, when the item is not found or the service has no item,
					// leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeButtons() {
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: true when the service has no list or has
				// the previous one. It also implies audioService is non-null below.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes stored in preferences override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio239931_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeButtons();
					// The loaded list is written back through the manager right away with those
					// modes applied.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A failed load falls back to expanding the list from its resources.
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load, but without a save, since the expand request already asked the
			// manager to save, and the refresh spinner is hidden.
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio239931_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeButtons();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
				return;
			}
			// Only ERROR broadcasts get here with work to do. Saving and loading errors change
			// nothing, an expansion error hides the spinner, and PLAYLIST_SAVED is ignored.
			if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev18.hebrewaudiobible.Audio239931.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Any cache broadcast redraws every row, since each row shows its track's cache state.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so playback started from elsewhere
			// leaves this screen's controls alone.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; valueOf throws for a missing or
				// unknown value.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						// While preparing, pause is shown at once and the position resets to 0:00.
						updatePlayPauseButtons(true);
						showTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTitleBlink();
						// On stop the title is blanked unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					case Playing:
						// Playing runs the full refresh, which also restarts the progress loop.
						refreshPlayerState();
						updatePlayPauseButtons(true);
						showTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused blinks the current time until playing, preparing or stopped stops
						// the timer.
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Moves the seek bar to the SEEK_POSITION extra, or to 0 when it is missing.
			if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				return;
			}
			if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and a track title is showing, so a stopped player shows no stale title.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTitle(text);
				return;
			}
			// TRACK_CHANGED is ignored. ERROR shows its message in the title when one is present.
			if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitle(error);
				}
			}
		}
	}

	final class CacheRefreshTask extends AsyncTask {
		/**
		 * doInBackground reads this field without a null check, so it must be assigned before
		 * execute.
		 */
		Audio239931 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows redraw only when the pass changed something and was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] parameters) {
			// Runs on a background thread and brings each track's cache record in line with the
			// files on disk, the caching settings and the service's playback.
			Playlist currentPlaylist = activity.playlist;
			boolean notifyRequired = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Get current preferences
				boolean cachingOn = CacheSettings.isEnabled();
				boolean autodownloadingOn = CacheSettings.isAutoDownloadEnabled();
				// Loop through all items, updating their cache status
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.source;
							boolean isThisTrack = audioItem.isSameItem(currentItem);
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved track is marked unsaved when caching is off or its file
								// is gone.
								if (cacheItem.saved) {
									if (!(cachingOn && activity.isCachedFileAvailable(uri))) {
										activity.audioCacheService.setSaved(uri, false);
										notifyRequired = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingOn && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									notifyRequired = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued tracks that can be downloaded,
								// which excludes live streams, are started.
								if (autodownloadingOn && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.source);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isThisTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									notifyRequired = true;
								}
							}
							// The current track becomes STREAMING or PLAYING while the service
							// plays, and PAUSED when paused. A stopped service leaves its mark
							// unchanged.
							if (playingThisPlaylist && isThisTrack) {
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
								notifyRequired = true;
							}
						}
					}
				} else {
					// Without a service only the saved and downloaded checks run. The loop stops
					// early once the task is cancelled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.source;
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (cachingOn && activity.isCachedFileAvailable(uri)) {
										continue;
									}
									activity.audioCacheService.setSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingOn && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
								}
								notifyRequired = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(notifyRequired);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
