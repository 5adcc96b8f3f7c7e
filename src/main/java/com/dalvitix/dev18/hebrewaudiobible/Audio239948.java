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

public class Audio239948 extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ContextMenuListener,
		           PlaylistAdapter.ItemClickListener {
	/**
	 * Ids for the managed showDialog dialogs. 3 is an indeterminate progress dialog whose
	 * onPrepareDialog starts the info fetch for pendingTrackItem. 2 is the result dialog, which
	 * setTrackInfoDialogMessage fills from the trackInfo fields. The fetch callbacks remove 3
	 * before they show 2.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request codes 1 to 3 name the sound type a ringtone request is for. ensureStoragePermission
	 * also passes them as the permission request code, so onRequestPermissionsResult can switch on
	 * them. 50 marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Each context-menu entry takes one of these as its group id and the track index as its item
	 * id. onContextItemSelected therefore reads the action from getGroupId and the track from
	 * getItemId.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESTART_TRACK = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART_TRACK_REPLACE = 18;
	private static final int MENU_DELETE = 19;

	private static boolean autoStartEnabled = true;

	/**
	 * Static, so every instance of this activity and every recreation share one state object;
	 * checkActivityState checks that object against the current activity.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	private int controlsBackgroundColor;
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * refer to the service after a disconnect. audioServiceBound tells whether the binding is
	 * live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Every receiver here is registered through this LocalBroadcastManager, so it only receives
	 * broadcasts sent through the same manager inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private Audio239948.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. The fetch callbacks write these fields,
	 * setTrackInfoDialogMessage reads them, and the instance-state bundle keeps them, so the
	 * dialog text survives a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; a non-null value means a fetch is under way.
	 * onSaveInstanceState stores it under GettingTrackInfo, and onCreate then asks for the
	 * playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Source of the last stream whose status-page request failed with one of the two codes handled
	 * in TrackLoadCallback.onError. isNewTrackHtml compares against it so that source is not
	 * queried again. It is volatile, so a write made on another thread is visible to the thread
	 * that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It decides
	 * loading in onCreate, saving in onStop and reloading in onRestart, and the bundle keeps it
	 * across recreation.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayPending;
	private boolean stateRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
	 * starts the animation once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be visible. The dialog's OK button and cancel clear it;
	 * setTrackInfoDialogMessage and onSaveInstanceState read it.
	 */
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private TrackInfoLoader metadataTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Only used as the index for the fallback share title from NowPlayingFormatter, and nothing in
	 * this class assigns it after this line, so it stays -1.
	 */
	int currentIndex = -1;
	/**
	 * Sound type and track carried across the write-settings screen and the permission dialogs,
	 * with -1 meaning nothing is pending. They are saved in the bundle because the activity can be
	 * recreated while a system screen is in front.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * audioServiceBound turns true only when the connection callback arrives. bindRequested covers
	 * the gap between bindService and that callback, so onStart does not bind twice and onStop
	 * still unbinds a pending bind.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate which context-menu entries populateContextMenu adds and whether
	 * onContextItemSelected acts on them. Within this class they keep these initial values.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so it posts to the main looper. showTrackInfo
	 * and the asset error path use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * onServiceConnected or refreshPlaylistView, whichever finds both the playlist and the service
	 * first.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Reconciles this activity's playlist with the service's each time the binding is established,
	 * then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// Refreshes the player controls first, now that the service's playback state can be
			// read.
			updatePlayerUi();

			// A connection made while the service is paused on this activity's playlist restarts
			// the time blink, which no Paused broadcast would start while this activity was
			// unbound.
			if (audioService != null && isPlaylistPlaying() &&
			    audioService.getPlayerState() == AudioService.PlaybackState.Paused) {

				startTimeBlink();
			}

			// If the service already holds a non-empty playlist that isSamePlaylist matches with
			// this one, the activity adopts the service's instance, so both share one object and
			// its current index. A different non-empty playlist in the service is left as it is.
			if (currentPlaylist != null && audioService != null) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
						currentPlaylist = audioServicePlaylist;
						// Sets the service's start position to 0 and turns its resume flag off,
						// the same reset playTrack makes before each play request.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					// The service has no tracks yet, so it receives this activity's playlist.
					// Nothing plays until a play command is sent.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// A track requested by the launching intent plays only when the service is
				// stopped, or paused on another playlist, so playback already running on this
				// playlist is not restarted. The request is consumed in every case.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// A pending auto-play starts the first track without checking the service's
					// state.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference. This is why
			// playTrack binds again whenever the flag is false.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// Reads the cache service from the binder and marks the binding live, though onStart
			// has already set the flag from bindService's result.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheServiceBound = true;

			// The shared cache file is selected before the merge, so the entries of this
			// activity's separately named file are merged while the shared file is current.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239948_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioCacheServiceBound = false;
			// The metadata task is dropped together with the binding.
			metadataTask = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, which produces the
	 * blink shown while playback is paused. stopTimeBlink leaves the label visible afterwards.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself on the seek bar every 1000 ms while the service reports playing, so the
	 * loop ends on its own after a pause or stop. It also ends when onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none. The label then shows 0:00,
					// while -1 is still passed to the seek bar.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio239948.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239948_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		// The layout must contain the recycler, which onCreate uses without a null check. The
		// music_controls stub, the buttons and the seek bar may be missing.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239948_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id given in its own layout instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);

			final View inflated = stub.inflate();
			// If inflation yields no view, the stub is hidden.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up by id and wired to onClick only if present, so a layout
		// without some of them still works. The play and pause buttons are cached for
		// updatePlayPauseButtons.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the recycler that adapter changes never change its own size, so
		// item updates do not trigger a layout of the whole view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Restores the dialog, title, refresh and permission state written in onSaveInstanceState.
		// The keys must match those in that method exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a fetch was under way when the old instance went away.
			// Here it only changes the maximum age passed to loadPlaylist.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle writes statusText back with the same value and shows it, if the title
			// view exists.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asks for no auto-play track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the playlist manager has no active playlist, the list comes from the resource arrays.
		// An expandable list is loaded asynchronously from its saved JSON file, and the result
		// arrives in PlaylistManagerReceiver; any other list is built here at once. If the manager
		// is active, its current playlist is shown as it is.
		if (!Audio239948_PlaylistManager.isActive(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239948_track_types,
			                                             R.array.Audio239948_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;

				// Asks for a saved playlist no older than 86400000 ms (24 × 60 × 60 × 1000, one
				// day). While track info is shown or being fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio239948/playlist_351664_214224_239948";
				// addTracks reads file, title, description and type from the four parallel
				// resource arrays, at the same index for each track, and returns the expander used
				// for the rest of the setup.
				final Playlist.PlaylistExpander resourceExpander =
						playlistExpander.addTracks(this,
						                               R.array.Audio239948_track_files,
						                               R.array.Audio239948_track_titles,
						                               R.array.Audio239948_track_descriptions,
						                               R.array.Audio239948_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so a rebuilt list keeps the
				// user's last choice.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				currentPlaylist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else {
			currentPlaylist = Audio239948_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				refreshPlaylistView();
			}
			// Only a fresh start recomputes these values; after a recreation they come from the
			// bundle.
			if (savedInstanceState == null) {
				playlistIsExpandable =
						Playlist.isExpandable(this, R.array.Audio239948_track_types,
						                      R.array.Audio239948_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// If the manager is still loading or expanding, the refresh animation shows that work;
			// it is deferred until the menu exists.
			if (Audio239948_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Records the display rotation at creation.
		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int themePrimaryColor) {
		// With -1, the primary color comes from the toolbar theme's active color. If the theme
		// attribute is missing, primaryColor keeps its previous value.
		if (themePrimaryColor == -1) {
			// Get the theme's primary color, if available
			final int primaryColorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (primaryColorId != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, primaryColorId));
			}
		}
		else {
			primaryColor = themePrimaryColor;
		}

		// Secondary starts equal to primary, so it is defined even when the theme has no toolbar
		// attribute. Otherwise it becomes the theme's inactive color, with primary passed as the
		// fallback.
		secondaryColor = primaryColor;
		final int secondaryColorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (secondaryColorId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, secondaryColorId),
			                                              primaryColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN paints the color over the icon's opaque pixels and keeps its shape. Transport
			// controls and time labels get the primary color, while the shuffle and repeat
			// indicators get the secondary one until a mode is active.
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(final int toolbarColor, final int themeColor) {
		// A toolbar color of -1 leaves the controls' background unchanged. The theme color is
		// passed through, where -1 again means the theme is read.
		if (toolbarColor != -1) {
			controlsBackgroundColor = toolbarColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(themeColor);
	}

	private static String buildEventName() {
		// Lowercasing the literal gives "audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			// The START action with player type 0 is bound with BIND_AUTO_CREATE, which creates
			// the service if needed. onServiceConnected receives the binder later on the main
			// thread.
			final Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START",
			                                      null, this, AudioService.class);
			startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null. onStop unregisters and nulls each one, so each
		// start and stop pair registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!audioCacheServiceBound) {
			final Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// The service is started as well as bound, so it keeps running after onStop unbinds.
			// bindService's result becomes the bound flag, so a refused bind is not unbound later.
			audioCacheServiceBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// The service may not be bound yet; until the connection arrives this shows the no-track
		// state.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react. An EXPANDED status runs the expansion again, a SAVED
		// status reloads with the one-day age limit, and any other status leaves the list as it
		// is.
		if (playlistIsExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio239948_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

		// Stores the scroll position, player state and current index, so the list returns to the
		// same row the next time refreshPlaylistView runs.
		saveListPosition();

		stateRetained = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// No save is queued while the manager reports a save or an expansion in progress.
		// Expansions started by expandPlaylist ask the manager to save afterwards.
		if (playlistIsExpandable && currentPlaylist != null && !Audio239948_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested is cleared together with the unbind, so the next onStart binds again. A
		// bind whose connection has not arrived yet is unbound as well.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Unbinding does not stop the cache service, because onStart also started it.
		if (audioCacheServiceBound) {
			unbindService(cacheServiceConnection);
			audioCacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing seekBar ends the progressUpdater loop, which checks it before rescheduling. A
		// null trackTitleView makes the next updatePlayerUi take the title from the service again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh item and clears any deferred start, so a new onStart does not
		// replay an old animation.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled, so its callback does not touch this instance
		// afterwards. The blink timer is stopped last, before the base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		stateRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// AudioItem is written as a Parcelable. When no fetch is pending, the key is omitted and
		// onCreate reads null.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is shown. Otherwise
		// the key is omitted, and onCreate defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionType", pendingPermissionRequest);
		savedInstanceState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Places a playlist built without tracks, with this activity's id and modes, in the
		// manager's static slot. The manager service is then asked to fill it from the four
		// resource arrays and save it to the JSON file, and its PLAYLIST_EXPANDED or ERROR
		// broadcast reaches PlaylistManagerReceiver.
		final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.action.EXPAND",
		                                 null, getApplicationContext(), Audio239948_PlaylistManager.class);

		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The same id as in onCreate, so isSamePlaylist can match the expanded list with the one
		// built from resources.
		playlistExpander.id = "Audio239948/playlist_351664_214224_239948";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();
		Audio239948_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio239948_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Audio239948_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio239948_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio239948_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
		                "Audio239948_playlist.json");
		// Asks the manager to save the expanded list itself, which is why onStop skips its own
		// save during an expansion.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// PlaylistManagerReceiver stops the animation on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Updates the playlist in the adapter being used by {@link RecyclerView},
	 * creating it if necessary.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its context-menu and item-click
		// listener, and later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
			                                            R.layout.audio_list_row_audio239948));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// Scrolls back to the row stored by saveListPosition, or to row 0 when none is stored.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play here runs only when the service is already connected; otherwise
		// onServiceConnected handles the same request.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean playingCurrentTrack =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this reads "stopped, or paused on another
				// playlist". A service paused on this same playlist therefore keeps its track.
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentTrack) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else {
				// Without a pending auto-play the method ends here, before the flag reset.
				if (!autoPlayPending) {
					return;
				}

				final boolean playingCurrentTrack =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentTrack) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackSelected(final int trackIndex) {
		// Negative indexes, such as RecyclerView's NO_POSITION of -1 from a stale row, are
		// ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		buildEventName();
		getString(R.string.Audio239948_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239948");
	}

	private void playTrack(final int trackIndex) {
		if (currentPlaylist != null) {
			// The current index moves even when no play request follows, so the list still marks
			// the chosen row.
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The rest runs only if the adapter has an item at that index and the service reference
		// exists.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			// Makes this activity's playlist the service's own before the play request, so the
			// index refers to this list.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			// The play request goes through startService, which makes the service a started one
			// that survives unbinding, with the track index as an extra.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces updatePlayerUi to take the title from the service's now-playing text.
			trackTitleView = null;

			// audioService can be non-null while unbound after onServiceDisconnected. In that case
			// the same intent is bound again, and onServiceConnected refreshes the UI.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	private SharedPreferences getAudioPrefs() {
		// The named preferences file that holds the shuffle and repeat modes, separate from the
		// activity's own list-position preferences.
		return getSharedPreferences(
				"com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
		// Applies the mode to the service, to the shown playlist, to the icon and to the stored
		// preference, then shows msg if it is non-empty. A null msg, as from the options menu,
		// shows nothing.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode sees the new value.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
		// Only a switch to SHUFFLE reorders items. A switch to SEQUENTIAL sets the mode, and no
		// call here restores the original order.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		final Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		else {
			audioServicePlaylist = null;
		}

		// The service's list is reshuffled only when hasSameItems reports a difference. After
		// onServiceConnected both fields can refer to the same Playlist, which was already
		// shuffled above.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist != null) {
					if (!audioServicePlaylist.hasSameItems(currentPlaylist)) {
						audioServicePlaylist.shuffle();
					}
				}
				else {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored mode name, defaulting to OFF's name. The fallback chain below runs only
		// if no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					                                            Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads the stored mode name, defaulting to SEQUENTIAL. The fallback below applies only
		// without a preferences object, in the same way as getRepeatMode.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					                                             Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, for example in an empty list, and is stored as 0.
			// These preferences are this activity's own file, separate from getAudioPrefs.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					// Also records the playlist's player state and current index beside the scroll
					// position.
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, the share action is forced onto the action bar with its icon; otherwise it
		// is removed from the inflated menu.
		if (shareOptionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A refresh animation asked for
		// before the menu existed is started now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class adds its common items and decides the return value.
		return super.addCommonMenuItems(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item. The check is redone each
				// time the menu opens, so it follows changes made from the indicator button.
				final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
				                                              ? R.id.shuffle_mode_off
				                                              : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				// OFF, and any value other than the two cases, checks repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always shows the no-current-track message and never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is stored first, so the list returns to the same row when
				// the expanded playlist is shown.
				saveListPosition();
				expandPlaylist();

				buildEventName();
				getString(R.string.Audio239948_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239948");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat items count as handled only with a playlist; without one the base class
				// receives them.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				// If the service has a track, the text is listening_to wrapped around its
				// now-playing text, skipped when empty or equal to no_track, with the source of a
				// URL item appended after a space. Otherwise the shown playlist's current item
				// goes through buildListeningText.
				String listeningText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
					    !trackTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackTitle);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (listeningText.length() > 0) {
							listeningText = listeningText + " ";
						}
						listeningText = listeningText + currentItem.source;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(currentPlaylist.getCurrentItem());
				}

				// An empty text falls back to listening_to with the title NowPlayingFormatter
				// gives for currentIndex.
				final String shareText = listeningText.length() == 0
				                         ? getString(R.string.listening_to,
				                                     NowPlayingFormatter.getTitle(this, currentIndex))
				                         : listeningText;
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false here, so super.onOptionsItemSelected is also called for the
				// shuffle items.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds the playlist shown here, whatever its playback state. Most
		// UI updates driven by the service are gated on this.
		return audioService != null && currentPlaylist != null &&
		       currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void populateContextMenu(final ContextMenu menu, final int trackIndex) {
		// Nothing is added for an invalid index. The header takes the item's title, or a generic
		// title when the item is null, and track info is offered only for a non-null item.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = currentPlaylist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a voice-capable device, which setAsRingtone checks
			// again.
			if (ringtoneEnabled && isVoiceCapable()) {
				menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}

			// Remote files are downloaded to the audio cache (then played, or only downloaded),
			// cancelled while queued or downloading and deleted from it once there.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// Without a bound cache service, the entries are chosen from CacheItem.empty().
				final CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
				if (cacheItem.saved) {
					menu.add(MENU_DELETE, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(MENU_DOWNLOAD_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		// An item id of -1 is not a track index, so the base class handles such items.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_TRACK_INFO: {
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// for dialog 3 reads it to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			}
			break;

			case MENU_RINGTONE: {
				if (ringtoneEnabled) {
					// Write-settings access is obtained first, then storage permission, and only
					// then is the sound set. A return from the settings screen continues the chain
					// in onActivityResult.
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_RINGTONE, position);
					}
					else {
						ensureWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
			}
			break;

			case MENU_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_NOTIFICATION, position);
					}
					else {
						ensureWriteSettingsPermission(REQUEST_NOTIFICATION, position);
					}
				}
			}
			break;

			case MENU_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_ALARM, position);
					}
					else {
						ensureWriteSettingsPermission(REQUEST_ALARM, position);
					}
				}
			}
			break;

			case MENU_SHARE: {
				if (shareEnabled) {
					// The share text comes from buildListeningText for the chosen item, with the
					// same NowPlayingFormatter fallback as the options-menu share.
					Intent intent = null;
					if (currentPlaylist != null) {
						final AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							final String listeningText = buildListeningText(audioItem);
							final String shareText = listeningText.length() == 0
							                         ? getString(R.string.listening_to,
							                                     NowPlayingFormatter.getTitle(this, currentIndex))
							                         : listeningText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
							               Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;

			case MENU_DOWNLOAD_PLAY: {
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT,
						// an existing PendingIntent for an equal Intent would otherwise be returned
						// with its old extras, such as the track index of an earlier download.
						// Both are immutable, as Android 12 and later require a mutability flag.
						final int intentId = RequestCodes.next();
						final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						// The PLAY intent carries the track index, player type 0, the playlist id,
						// the manager's action prefix and the title when non-empty. It is wrapped
						// in autoPlayIntent, which goes to the cache service together with the
						// download.
						final Playlist playlist = currentPlaylist;
						final String title = audioItem.title;

						final Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
						                                     null, this, AudioService.class);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
							                    playlist.id);
						}
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
						                    Audio239948_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
						}

						// Lets the AudioService reload the playlist after it starts the track.
						final Intent loadIntent =
								Audio239948_PlaylistManager.createLoadIntent(this, "Audio239948_playlist.json");
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
						                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

						final PendingIntent autoPlayIntent =
								PendingIntent.getService(this, intentId, playIntent, flags);
						// If the cache service is not bound, a DOWNLOAD intent with AUTOPLAY set
						// carries the same PendingIntent.
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.source, false, true, autoPlayIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
								                                         null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
								                        audioItem.source);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
								                        autoPlayIntent);
								startService(downloadIntent);
							}

							buildEventName();
							getString(R.string.Audio239948_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239948");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							               Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case MENU_DOWNLOAD: {
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A plain download uses the bound service directly or falls back to a
						// DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.source);
						}
						else {
							final Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
							                                         null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
							                        audioItem.source);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;

			case MENU_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound service; there is no intent fallback.
				if (currentPlaylist != null && audioCacheService != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.source);
					}
				}
			}
			break;

			case MENU_PLAY:
			case MENU_RESTART_TRACK: {
				// Play and restart both start the track from the beginning through playTrack.
				playTrack(position);

				buildEventName();
				getString(R.string.Audio239948_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239948");
			}
			break;

			case MENU_PAUSE: {
				// Pause and stop act only when the service holds this playlist and the index is
				// valid. The command itself carries no index and applies to whatever the service
				// is playing.
				if (audioService != null && currentPlaylist != null &&
				    currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
				    currentPlaylist.isValidIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;

			case MENU_STOP: {
				if (audioService != null && currentPlaylist != null &&
				    currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
				    currentPlaylist.isValidIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;

			case MENU_RESTART_TRACK_REPLACE: {
				if (audioService != null && currentPlaylist != null) {
					// For this playlist's own valid track, the service seeks to 0 and the cached
					// position is cleared. For any other case only the cached position is reset,
					// which needs the cache service. Rows are redrawn so their stored progress
					// updates.
					boolean refresh = false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
					    currentPlaylist.isValidIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(currentPlaylist.getSource(position), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(currentPlaylist.getSource(position), 0);
						refresh = true;
					}

					if (refresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case MENU_DELETE: {
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						// Deletes the cached file through the bound service, or through a DELETE
						// intent when unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.source);
						}
						else {
							final Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
							                                       null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
							                      audioItem.source);
							startService(deleteIntent);
						}
					}
				}
			}
			break;

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	private void ensureStoragePermission(final int permRequestCode, final int trackIndex) {
		// The pending values are stored first, so the rationale dialog and
		// onRequestPermissionsResult can finish the request for the same track.
		pendingPermissionRequest = permRequestCode;
		pendingTrackIndex = trackIndex;

		final int permissionCheck =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// If the user has denied before, a dialog explains the request, and OK asks again with
			// pendingPermissionRequest as the code. Cancel, back and any other button clear the
			// pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio239948.this,
								                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                  pendingPermissionRequest);
								return;

							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, buttonListener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this,
			                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                                  permRequestCode);
			return;
		}

		// Permission is already granted, so the sound is set at once and the pending values are
		// cleared.
		switch (permRequestCode) {
			case REQUEST_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener buttonListener,
	                                  final DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by the which argument.
		// Dismissing with back goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message)
		                             .setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
		                             .setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions,
	                                       final int[] grantResults) {
		// Only the first result is checked, since each request asks for the single storage
		// permission. The pending values are cleared afterwards for every request code, including
		// those passed to the base class.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The user either granted or denied permission. Clear the pending values.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	private void ensureWriteSettingsPermission(final int permRequestCode, final int trackIndex) {
		// Explains the need first. OK opens the system screen for this package, and
		// onActivityResult resumes with the stored type and track.
		pendingPermissionRequest = permRequestCode;
		pendingTrackIndex = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						return;

					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, buttonListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings check, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	void showTrackInfo(final AudioItem audioItem,
	                           final StreamMetadata metadata) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// Compares by identity with StreamMetadata.empty(), which is what
					// onPrepareDialog passes for a known bad source.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						final String endl = System.getProperty("line.separator");
						// For example, item title "News" and song title "Live" give "News", a
						// blank line, then "Live". An empty song title keeps just "News".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + endl + endl + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}

						trackInfoShoutcast =
								(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)) +
										endl + getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) +
										endl + getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) +
										endl + getString(R.string.metadata_max_listeners,
										metadata.maxListeners) +
										endl +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the view only while it is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The event records whether the source differs from the last failing status
					// page.
					if (isNewTrackHtml(audioItem.source)) {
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
	void stopTrackInfoProgressDialog() {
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
	void setAndSaveVisitAudio() {
		// Must run while pendingTrackItem still refers to the fetched item. The callbacks call it
		// after filling the fields and before showing the dialog.
		if (pendingTrackItem != null) {
			pendingTrackItem.artist = trackInfoArtist;
			pendingTrackItem.album = trackInfoAlbum;
			pendingTrackItem.year = trackInfoYear;
		}
		trackInfoTask = null;
		pendingTrackItem = null;
	}


	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void setTrackInfoDialogMessage() {
		// Needs trackInfoView, which exists only after onCreateDialog built dialog 2. An empty
		// title shows track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title.setText(trackInfoTitle);
				}
				else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

			// Each section (artist, album, year, stream status and description) shows its heading,
			// divider and text only when its field is non-empty, and is hidden otherwise, so a
			// reused dialog shows no leftovers.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}

			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcast =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied after layout through post, and only when
					// the description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		}
	}


	private boolean isNewTrackHtml(final String playUri) {
		// A null lastBadHtml makes every non-null source count as new; a null source never does.
		return playUri != null && !playUri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView. The managed dialog is created once
				// and reused, and onPrepareDialog refills it on each show.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// OK and cancel both mark the info as no longer shown, so
								// onSaveInstanceState stops storing its scroll offset.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case DIALOG_TRACK_INFO_PROGRESS: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Backing out cancels the running fetch and removes the dialog, so the
						// next showDialog builds a fresh one. Without a task, the dialog is only
						// cancelled.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
			}
			break;

			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			setTrackInfoDialogMessage();
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The fetch path follows the item type. A live stream queries its status page unless
			// the source failed before. An asset is opened from the APK's assets, and anything
			// else is read as a file path. Each task's callback later shows dialog 2.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewTrackHtml(audioItem.source)) {
						pendingTrackItem = audioItem;

						final MetadataFetchTask.ResultListener loadedListener = new TrackLoadCallback(this, audioItem);

						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(loadedListener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{audioItem.source});
						return;
					}

					// A stream whose status page failed earlier shows its own title and
					// description without a new request.
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				// Not a stream.
				pendingTrackItem = audioItem;

				final MetadataCallback loadedListener = new TrackInfoMetadataCallback(this, audioItem);

				if (audioItem.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(loadedListener);
					trackInfoTask = assetInfoTask;

					try {
						String assetPath = audioItem.source;
						final String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
						// A non-empty playlist folder prefixes the asset path; for example, folder
						// "audio" and source "a.mp3" give "audio/a.mp3".
						if (audioFolder != null && !"".equals(audioFolder)) {
							assetPath = audioFolder;
							assetPath += '/';
							assetPath += audioItem.source;
						}

						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					}
					catch (final IOException e) {
						// openFd fails for a missing or compressed asset. In that case the info
						// dialog shows what the item itself says.
						e.printStackTrace();

						if (handler != null) {
							handler.post(new TrackInfoErrorRunnable(this, audioItem));
						}
					}
					return;
				}

				// Any other item is read by FileInfoTask from its source string.
				final FileInfoTask fileInfoTask = new FileInfoTask(loadedListener);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{audioItem.source});
				return;
			}

			// A null pending item has nothing to fetch, so the progress dialog is removed and an
			// error toast is shown.
			if (handler != null) {
				handler.post(new UnableToGetInfoRunnable(this));
			}

			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			// Only the return from the write-settings screen is handled here; the base class still
			// sees every result.
			if (canWriteSettings()) {
				// User granted permission. Now prompt for OS storage permission.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				// User denied permission. Clear pending values.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isVoiceCapable() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as voice-capable. PHONE_TYPE_NONE marks a device
		// without a phone radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(final int trackIndex, final int type) {
		// Stops with a toast if external storage is not mounted, if there is no playlist, if the
		// item is missing, if it is a live stream, or if a ringtone is asked for on a device
		// without a phone radio. Otherwise SetRingtoneService receives the item, the playlist
		// folder and the type.
		final String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
			               Toast.LENGTH_LONG).show();
		}
		else if (currentPlaylist != null) {
			AudioItem audioItem = null;
			if (currentPlaylist.isValidIndex(trackIndex)) {
				audioItem = currentPlaylist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
					               getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
					               Toast.LENGTH_LONG).show();
					return;
				}

				if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					               Toast.LENGTH_LONG).show();
					return;
				}

				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
				                currentPlaylist.folder);
				intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
				               Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(final int type) {
		// Any other type throws. The callers only pass the three RingtoneManager types.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private String buildListeningText(final AudioItem audioItem) {
		// Extras in brackets list album, artist and year, separated by commas and skipping empty
		// ones; the uri follows after a space. For example, title T, album A, year Y and uri u.mp3
		// give T (A, Y) u.mp3. Without a title, only the uri is used. A non-empty result is
		// wrapped in listening_to.
		String listeningText = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String extraInfo = title;

				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					extraInfo += " (";
					if (hasAlbum) {
						extraInfo += album;
						if (hasArtist) {
							extraInfo += ", ";
							extraInfo += artist;
						}

						if (hasYear) {
							extraInfo += ", ";
							extraInfo += year;
						}
					}
					else if (hasArtist) {
						extraInfo += artist;

						if (hasYear) {
							extraInfo += ", ";
							extraInfo += year;
						}
					}
					else if (hasYear) {
						extraInfo += year;
					}

					extraInfo += ')';
				}

				// The source is appended only when isUrl reports a URL; for other items it is left
				// out.
				if (audioItem.isUrl()) {
					if (extraInfo.length() > 0) {
						extraInfo += ' ';
					}

					extraInfo += audioItem.source;
				}

				listeningText = extraInfo;
			}
			else {
				final String uri = audioItem.source;
				if (uri != null && uri.length() > 0) {
					listeningText = audioItem.source;
				}
			}
		}

		return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
	}

	@Override
	public void onClick(final View v) {
		// Each branch needs its own guards because the buttons can be pressed before the service
		// connects.
		if (v == null) {
			return;
		}

		Intent intent;

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands this playlist to the service and starts its current index, or
					// index 0 without a playlist.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
					                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

					startService(intent);

					buildEventName();
					getString(R.string.Audio239948_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239948");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// If the service holds this playlist, it moves to the previous track. Otherwise
				// only this playlist's index moves and the rows are redrawn; nothing plays.
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Shuffle toggles between two states, with a toast for each.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					               getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						              getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						              getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	private void startRefreshAnimation() {
		// With the menu item present, its action view is expanded at once. Before the menu exists,
		// the flag defers the start to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}

		startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void updatePlayerUi() {
		// The seek bar is looked up on each call. A layout without one skips the whole update, the
		// play and pause buttons included.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			// This layout does not have a progress bar
			return;
		}

		// The full player state is shown only when the service holds this playlist; otherwise the
		// controls are disabled and reset.
		if (audioService != null && isPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when its view was reset or no real title is showing,
				// so text from a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
				if (trackTitleView == null ||
				    statusText == null ||
				    statusText.equals(getString(R.string.no_track))) {

					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 shows 0 and 0:00. A duration of -1 likewise shows 0:00.
				final int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int nowPlayingTotalTime = audioService.getDuration();
				if (nowPlayingTotalTime != -1) {
					setTotalTime(TimeFormatter.format(nowPlayingTotalTime));
				}
				else {
					setTotalTime("0:00");
				}

				// Starts the once-a-second progress loop only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// The listener is set again on each call. Only changes made by the user seek, and only
			// when this playlist is playing; the time label follows the drag in every case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar,
				                                    final int progress,
				                                    final boolean fromUser) {

					if (fromUser && audioService != null) {
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts the playlist manager service to load the saved playlist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list.
		final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.action.LOAD",
		                                 null, this, Audio239948_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
		                "Audio239948_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
		                maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.action.SAVE",
		                           null, this, Audio239948_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
		                "Audio239948_playlist.json");
		// The playlist is placed in the manager's static slot before the SAVE intent is sent, so
		// it is already there when the service handles the request.
		Audio239948_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only when playback is running on this playlist; in every other case play
		// shows. The two buttons are never visible together.
		final boolean playingCurrentTrack = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingCurrentTrack) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrentTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				// SHUFFLE keeps the current drawable and tints it with the primary color. Any
				// other mode resets the drawable and uses the secondary color.
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				// An active repeat mode tints the icon with the primary color, and ONE_TRACK also
				// switches to the repeat-one drawable. OFF and unknown values use the plain
				// drawable with the secondary color.
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(final String msg) {
		// One Toast instance is kept and its text replaced, instead of a new Toast for each
		// message. Null or empty messages are ignored.
		if (msg == null || msg.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private void setTotalTime(final String timeLabel) {
		// The view is looked up once and cached. onStop does not clear it, unlike the seek bar and
		// the title view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeLabel);
		}
	}

	private void setCurrentTime(final String timeLabel) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeLabel);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is updated even without a title view, because onSaveInstanceState and the
		// title checks read it.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopTimeBlink() {
		// The label is made visible after stopping, so a stop during an off phase does not leave
		// it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFile(final String path) {
		// Maps the source to its cache path through the service and checks that the file exists.
		// The result is false when the service is unbound or the path is empty. It does file I/O,
		// and CacheSyncTask calls it on its worker thread.
		return audioCacheService != null && path != null && path.length() > 0 &&
		       new File(audioCacheService.getPath(path)).exists();
	}

	private void resetSeekBar() {
		// Looks up the seek bar again if onStop cleared it, then sets it and the time label to
		// zero.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Hands the newly loaded playlist to the AudioService, keeping the current track
	 * selected when the service is already playing the same playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// A null service playlist skips straight to setPlaylist. If the service's list is
		// identical to currentPlaylist, no index is carried over, though the player state still
		// is.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.validate();
				if (!audioServicePlaylist.isIdenticalTo(currentPlaylist)) {
					// A service playing a different playlist keeps it; the method returns without
					// calling setPlaylist.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = audioServicePlaylist.getCurrentIndex();
					// The service's own index is kept if it still points at the playing item.
					// Otherwise the playing item is searched in the new list, first as an item and
					// then by source. For example, an item at index 4 with one track inserted
					// before it is found at 5.
					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
					                                          audioService.getCurrentItem())) {
						final AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							index = newPlaylist.indexOf(currentAudioItem);
							if (index == -1) {
								index = newPlaylist.indexOfSource(currentAudioItem.source);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state, so the new list shows the same state.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String broadcast = intent.getAction();
			if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(broadcast)) {
			}
			else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(broadcast)) {
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the shown one, takes
	 * the stored modes and reaches the service, and NOT_LOADED starts an expansion. The refresh
	 * animation stops on results and on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final boolean updateServicePlaylist;
			final String broadcast = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(broadcast)) {
				// Decided before currentPlaylist is replaced: the service follows the new list if
				// it has none or holds the old one.
				updateServicePlaylist = audioService != null &&
				                        (audioService.getPlaylist() == null ||
				                         audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				// The stored modes override any mode saved with the loaded playlist.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio239948_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					// Now, refresh the playlist and update the display.
					refreshPlaylistView();
					updateModeIcons();

					// Only a load saves here; an expansion is saved by the manager itself, as
					// SAVE_AFTER_EXPANDING asks.
					savePlaylist();

					// This setPlaylist also covers the cases syncServicePlaylist leaves out, such
					// as a service with no playlist.
					if (updateServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlaylistPlaying() &&
					    audioService.getPlayerState() == AudioService.PlaybackState.Paused) {

						startTimeBlink();
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(broadcast)) {
				// The playlist needs to be expanded before it can be loaded.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(broadcast)) {
				updateServicePlaylist = audioService != null &&
				                        (audioService.getPlaylist() == null ||
				                         audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio239948_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					// Now, refresh the playlist and update the display.
					refreshPlaylistView();
					updateModeIcons();

					if (updateServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(broadcast)) {
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239948.PlaylistManager.broadcast.ERROR"
					.equals(broadcast)) {
				final String statusString =
						intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Any cache broadcast (status change, downloaded, deleted or loaded) redraws every row, since
	 * rows show each track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String broadcast = intent.getAction();
			if (!isPlaylistPlaying()) {
				// The broadcast is not about the playlist shown in this activity.
				return;
			}

			// The playback state arrives by name. After the switch, every row is redrawn, so the
			// playing row's marker follows the state.
			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(broadcast)) {
				final String stateString =
						intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the new title, shows the pause button and resets the time to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						// Stopped resets the seek bar and buttons, and blanks the title unless it
						// already reads no_track.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing runs a full update, which also restarts the progress loop.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						// Paused shows the play button and starts the time blink.
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(broadcast)) {
				// Moves the seek bar to the service's reported position and updates the label to
				// match.
				if (seekBar != null) {
					final int position =
							intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
				String nowPlayingText =
						intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and a title is
				// showing, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
				         audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
				         statusText != null &&
				         !statusText.equals(getString(R.string.no_track))) {

					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(broadcast)) {
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(broadcast)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorMsg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track flags with the files on disk and with the service's
	 * playback, on a worker thread, then redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio239948 activity;

		@Override
		protected final void onPostExecute(final Object result) {
			// The result is the Boolean from doInBackground. A cancelled task leaves the list as
			// it is.
			final Boolean cacheChanged = (Boolean) result;

			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] args) {
			final Playlist playlist = activity.currentPlaylist;
			boolean changed = false;

			// Needs the playlist and the cache service. Without the audio service, only the saved
			// flags are reconciled.
			if (playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another playlist, every item is compared against
					// AudioItem.empty() instead of the service's item.
					final boolean samePlaylist =
							activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentTrack =
							samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.currentPlaylist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						final AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							final String uri = audioItem.source;
							final boolean currentPlaying = audioItem.isSameItem(currentTrack);

							if (activity.audioCacheService.isLoaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A saved flag is dropped when caching is disabled or the file is
								// gone. A DOWNLOADED item becomes saved when the file exists and
								// caching is enabled, and otherwise READY.
								if (cacheItem.saved) {
									if (!(cacheEnabled && activity.isCachedFile(uri))) {
										// The cached file is gone.
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(uri)) {
										activity.audioCacheService.setSaved(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									changed = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued downloadable non-stream items
								// start downloading. Items still marked PLAYING or STREAMING that
								// the service is not playing become STOPPED.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.source);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
								          cacheState == CacheItem.CacheState.STREAMING) &&
								         (!samePlaylist || !currentPlaying)) {
									// The item is marked as playing but the service is not playing it.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The item the service is playing gets STREAMING or PLAYING from the
							// service, or PAUSED. In any other state it is left unchanged and does
							// not count as a change.
							if (samePlaylist && currentPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without the AudioService only the saved flags can be synced.
					final int trackCount = activity.currentPlaylist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						final AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							final String uri = audioItem.source;

							if (activity.audioCacheService.isLoaded(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.saved) {
									if (cacheEnabled && activity.isCachedFile(uri)) {
										continue;
									}
									activity.audioCacheService.setSaved(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFile(uri)) {
										activity.audioCacheService.setSaved(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// The flag is boxed, because this raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Static, holding the activity and the item explicitly. A successful status-page fetch goes
	 * through showTrackInfo, which posts to the main handler.
	 */
	static final class TrackLoadCallback implements MetadataFetchTask.ResultListener {

		final Audio239948 audio;
		final AudioItem item;

		TrackLoadCallback(final Audio239948 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onSuccess(final StreamMetadata metadata) {
			audio.showTrackInfo(item, metadata);
		}

		/**
		 * Only these two codes keep the URL in lastBadHtml; any other error is ignored.
		 */
		@Override
		public final void onError(final String url, final int status) {
			if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
					|| status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
				audio.lastBadHtml = url;
			}
		}
	}

	static final class TrackInfoMetadataCallback implements MetadataCallback {

		final Audio239948 audio;
		final AudioItem item;

		TrackInfoMetadataCallback(final Audio239948 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		/**
		 * The order matters. The progress dialog goes first, then the fields are blanked and
		 * filled. setAndSaveVisitAudio needs pendingTrackItem still set, and showingTrackInfo must
		 * be true before the view is filled and the dialog shown.
		 */
		@Override
		public final void onMetadataLoaded(final TrackMetadata metadata) {
			audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			audio.stopTrackInfoProgressDialog();
			audio.trackInfoTitle = item.title;
			if (metadata != null) {
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.setAndSaveVisitAudio();
			audio.showingTrackInfo = true;

			// Refreshes an existing dialog view. On the first show trackInfoView is still null,
			// and onPrepareDialog fills it instead.
			audio.setTrackInfoDialogMessage();

			audio.showDialog(DIALOG_TRACK_INFO);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Posted when the asset cannot be opened. It shows the item's own title and description with
	 * empty tags and logs the failure.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Audio239948 audio;
		final AudioItem item;

		TrackInfoErrorRunnable(final Audio239948 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			audio.stopTrackInfoProgressDialog();
			audio.setTrackInfoDialogMessage();

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.setAndSaveVisitAudio();
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
			Analytics.logEvent("Audio", "Show Track Info",
					"Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Posted when there is no item to fetch. It removes the progress dialog and shows a toast.
	 */
	final class UnableToGetInfoRunnable implements Runnable {
		final Audio239948 audio;

		UnableToGetInfoRunnable(final Audio239948 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			Toast.makeText(audio,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
}
