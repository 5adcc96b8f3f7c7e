/*
 * Shows one audio playlist as a list with transport controls, while playback runs in AudioService,
 * downloads in AudioCacheService, and playlist loading, expanding and saving in
 * Audio41088_PlaylistManager. The activity drives those services through start intents and bound
 * references, and hears back through local broadcasts handled by its inner receivers. onCreate
 * either builds the playlist straight from resource arrays or asks the manager to load it; onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters them.
 * The playlist field and the audioService reference are the shared state most methods test for
 * null, because the service arrives later through playerConnection and a managed playlist arrives
 * later through PlaylistManagerReceiver. Row context menus drive per-track actions such as
 * downloads, the track-info dialog and setting device sounds after a chain of permission requests.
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

public class Audio41088 extends AndromoActivity
		implements View.OnClickListener , PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean sActive = true;
	/**
	 * Static, so every instance of this activity shares one ActivityState; checkActivityState
	 * passes it this activity and the string "none".
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio41088_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Obtained in onCreate. onStart registers every receiver with it, so the receivers only hear
	 * broadcasts sent through LocalBroadcastManager inside this process; onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Starts at -1 and is handed to NowPlayingFormatter.getTitle when the share text would
	 * otherwise be empty.
	 */
	int selectedTrackIndex = -1;
	private int controlsBackgroundColor, accentColor, secondaryColor;
	private SeekBar seekBar;
	private TextView totalTimeView, currentTimeView, trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean canSetRingtone, canSetNotificationSound, canSetAlarmSound, canShare, showShareAction;
	/**
	 * A pending set-sound request. The code is the context-menu group (1 ringtone, 2 notification,
	 * 3 alarm) and the track is the row position; both are -1 when nothing is pending. They carry
	 * the request across the settings screen and the permission dialog, and across recreation
	 * through the PendingPermissionType and PendingPermissionTrack keys.
	 */
	private int permissionRequestCode, permissionTrackIndex;
	private PlayerType playerType;
	private Playlist playlist;
	/**
	 * serviceBindPending is raised when bindService is called, so onStart does not bind again
	 * before playerConnection reports. onStop unbinds when either flag is set and then clears
	 * both. cacheServiceBound takes the return value of bindService for the cache service.
	 */
	private boolean serviceBindPending, serviceBound, cacheServiceBound;
	private boolean timeBlinkOn;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it;
	 * showTrackInfo and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private MenuItem refreshMenuItem;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item; it is set for
	 * expandable playlists and saved in the bundle. autoStartPending, when set, makes
	 * updateAdapter or onServiceConnected start the first track.
	 */
	private boolean needRefreshAction, autoStartPending;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. Whichever of updateAdapter or
	 * onServiceConnected first sees both a playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex;
	/**
	 * Remembers a spinner request made while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can start the spinner once the menu exists.
	 */
	private boolean startProgressWhenReady;
	private int lastRotation;
	private Toast statusToast;
	/**
	 * Drives the current-time blink: its runnable flips currentTimeView between visible and
	 * invisible on each tick. It is started when this playlist is paused and stopped by
	 * startTimeBlink.
	 */
	private BlinkTimer blinker;
	private TrackInfoLoader cacheConnectionState;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	/**
	 * Item whose info is being fetched for the track-info dialog. It is saved as the
	 * GettingTrackInfo parcelable so a recreated activity knows a fetch was under way, and it is
	 * cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewTrackInfoUrl; volatile so a value written on one thread is visible to reads
	 * on another.
	 */
	volatile String lastInvalidInfoUrl;
	/**
	 * True while the track-info dialog is up. The trackInfo* strings below hold its content and
	 * are saved in the bundle so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Sets defaults before onCreate: no auto-play track, no pending permission request, ringtone,
	 * notification and alarm actions off, sharing on, and a stream player type. The blinker is
	 * built here so it exists before any receiver can start it.
	 */
	public Audio41088() {
		super();
		timeBlinkOn = false;
		secondaryColor = accentColor = -536870913;
		autoPlayTrackIndex = -1;
		lastRotation = -1;
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
		statusToast = null;
		canSetRingtone = canSetNotificationSound = canSetAlarmSound = false;
		canShare = true;
		showShareAction = true;
		playerType = PlayerType.STREAM;
		serviceBound = serviceBindPending = false;

		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// Each tick shows the view if the flag is set and hides it otherwise, then
					// flips the flag. Starting from false, the first tick hides the time and the
					// second shows it again.
					if (timeBlinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});
	}

	/**
	 * Works out the accent and secondary colors and tints the transport controls with them. A
	 * color of -1 takes the active color from the toolbar theme; when no toolbar theme is found,
	 * accentColor keeps whatever value it had. Play, pause, previous, next, the title and both
	 * times use the accent, while the shuffle and repeat indicators use the secondary color.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {        // To revert back to original color
			int theme = ThemeUtils.getThemeResourceId(
					this, R.attr.toolbar_theme);
			if (theme != 0) {
				int[] primaryColor = ThemeUtils.getToolbarColors(this, theme);
				accentColor = ThemeUtils.getActiveColor(primaryColor);
			}
		} else {
			accentColor = color;
		}

		// Secondary equals the accent unless a toolbar theme exists, in which case
		// ThemeUtils.getInactiveColor derives it from the toolbar colors and the accent.
		secondaryColor = accentColor;
		int theme = ThemeUtils.getThemeResourceId(
				this, R.attr.toolbar_theme);
		if (theme != 0) {
			int[] primaryColor = ThemeUtils.getToolbarColors(this, theme);
			secondaryColor = ThemeUtils.getInactiveColor(primaryColor, accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) text.setTextColor(accentColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) text.setTextColor(accentColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) text.setTextColor(accentColor);
	}

	/**
	 * A background color of -1 leaves the controls bar as it is. The accent is passed on
	 * unchanged, so -1 there also means the theme's own color.
	 */
	@Override
	protected final void applyColors(int color, int accentColor) {
		if (color != -1) {
			controlsBackgroundColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColorTheme(accentColor);
	}

	/**
	 * Lowercases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent;

		setActivityTitle(R.string.Audio41088_activity_title);

		// The controls bar is a ViewStub inflated here, before the button lookups below, which
		// would find nothing otherwise. With the inflated id set to NO_ID, the inflated root keeps
		// the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain this RecyclerView; it is used without a null check here and in
		// several later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote. A saved GettingTrackInfo item marks a fetch in
		// progress, which also changes the playlist load below. The status text is shown again at
		// once so the title survives rotation.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastInvalidInfoUrl = bundle.getString("LastBad7Html");

			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
			// -1 is the default for both, meaning no set-sound request was pending.
			permissionRequestCode = bundle.getInt("PendingPermissionType", -1);
			permissionTrackIndex = bundle.getInt("PendingPermissionTrack", -1);
		}

		// Autoplay may need to be delayed until the audio service is connected
		autoStartPending = false;

		// AutoPlayTrack names a row to start playing; it is -1 when the extra is absent.
		intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra(
					"AutoPlayTrack",
					-1);
			intent.getBooleanExtra(
					"fromNotification",
					false);
		}

		// There are three paths. If the manager is idle and the playlist is expandable, the saved
		// JSON is requested. If the manager is idle and the playlist is static, it is built here
		// from the resource arrays. If the manager is busy, the playlist arrives later through
		// PlaylistManagerReceiver.
		if (! Audio41088_PlaylistManager.isLoadingOrExpanding(this)) {    // Playlist manager is not busy
			playlistExpandable
					= Playlist.isExpandable(this,
					R.array.Audio41088_track_types,
					R.array.Audio41088_track_files);
			if (playlistExpandable) {
				// Playlist manager is not busy, playlist needs expanding
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS.
				long maxAge = 24 * 60 * 60 * 1000L;    // Max age is 1 day
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;            // Don't expand if retrieving track info
				}
				loadPlaylist(maxAge);
			} else {
				// Playlist manager is not busy, static playlist already in resources, so just load it now
				Playlist.PlaylistExpander expander
						= new Playlist.PlaylistExpander(this);
				// The same id string is given in expandPlaylist, so a static build and an expanded
				// build of this playlist carry one id.
				expander.id =
						"Audio41088/playlist_351664_214224_41088";
				Playlist.PlaylistExpander itemsExpander = expander.addTracks(this,
						R.array.Audio41088_track_files,
						R.array.Audio41088_track_titles,
						R.array.Audio41088_track_descriptions,
						R.array.Audio41088_track_types);
				itemsExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the audio preferences, so modes chosen earlier
				// apply to the freshly built playlist before updateAdapter binds it.
				itemsExpander.shuffleMode = getShuffleMode();
				itemsExpander.repeatMode = getRepeatMode();
				itemsExpander.ownerClass = getClass().getName();
				playlist = itemsExpander.build();
				updateAdapter();
			}
		} else {
			// Playlist manager is busy

			if (bundle == null) {
				// Only on a fresh start; with a bundle, the restored playlistExpandable and
				// needRefreshAction values are kept.
				playlistExpandable
						= Playlist.isExpandable(this,
						R.array.Audio41088_track_types,
						R.array.Audio41088_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While the manager is expanding, the spinner is requested now. If the menu is not
			// built yet, startRefreshSpinner only records the request.
			if (Audio41088_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

			// Volume keys adjust the music stream
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's colors; applyColors can replace them later.
		applyColorTheme(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to Audio Service
		if (! serviceBound && ! serviceBindPending) {
			// Binds only when the service is neither bound nor being bound. audioService stays
			// null until playerConnection.onServiceConnected runs, so everything before then works
			// without it.
			serviceBindPending = true;
			Intent audioIntent = new Intent(
					"com.example.dev18.hebrewaudiobible.audio.action.START",
					null, this, AudioService.class);
			audioIntent.putExtra(
					"com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
					0);
			bindService(
					audioIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// intializing broadcast receiver (if necessary)
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null. onStop
			// unregisters and nulls them, so each start/stop pair registers each receiver once.
			IntentFilter ifilter = new IntentFilter(
					"com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			ifilter.addAction(
					"com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			ifilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						ifilter);
			}
		}

		// initializing broadcast receiver for receiving if ringtone has been set
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter ifilter
			 		= new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// The flag takes bindService's return value, so it is true as soon as the bind is
			// accepted, before cacheConnection receives the service.
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// On a first start audioService is still null, so this shows the idle state;
		// onServiceConnected calls it again once the service is bound.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. EXPANDED reruns the expansion, SAVED
		// reloads the JSON file with a one-day max age, and any other status leaves the playlist
		// as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio41088_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;   // Max age is 1 day
				loadPlaylist(maxAge);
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
		// Records the scroll position, player state and current track before the activity leaves
		// the foreground; updateAdapter reads the position back.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Skips the save while the manager is already saving or expanding, so no second
			// request is queued behind it.
			if (! Audio41088_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// cancel(true) makes isCancelled() true, which ends the task's item loop early. A
		// cancelled AsyncTask gets onCancelled instead of onPostExecute.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding also covers a bind that is still pending. Clearing both flags lets the next
		// onStart bind afresh.
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again.
		// With seekBar null, progressUpdater stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and stops the blinker before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(
					"GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putString(
				"LastBad7Html",
				lastInvalidInfoUrl);

			// For saving state of dialog while it is being shown
		savedInstanceState.putBoolean(
				"ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing. Otherwise no
		// TrackInfoScrollY is written, and onCreate restores it as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString(
				"TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString(
				"TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString(
				"TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString(
				"TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString(
				"TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString(
				"TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean(
				"NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionType", permissionRequestCode);
		savedInstanceState.putInt("PendingPermissionTrack", permissionTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild this playlist from the resource arrays. A playlist carrying this
	 * activity's id and saved modes is first set as the manager's current playlist. The EXPAND
	 * intent then names the arrays and the JSON file, with SAVE_AFTER_EXPANDING set. The reply
	 * comes back as a PLAYLIST_EXPANDED broadcast, whose handler stops the spinner started here.
	 */
	private void expandPlaylist() {
			// Expand and save the playlist
		Intent refreshIntent = new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio41088_PlaylistManager.class);
		Playlist.PlaylistExpander expander
				= new Playlist.PlaylistExpander(
				this);
		expander.id =
				"Audio41088/playlist_351664_214224_41088";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio41088_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio41088_track_files);
		refreshIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio41088_track_titles);
		refreshIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio41088_track_descriptions);
		refreshIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio41088_track_types);
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41088_playlist.json");
		refreshIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);

		startRefreshSpinner();
	}

	/**
	 * Binds the playlist to the list and restores the saved scroll position. Once both the
	 * playlist and the service exist, it also starts any requested auto-play. The adapter is
	 * created once with this activity as both listeners; later calls only swap its playlist.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41088));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex comes from saveListState; it is 0 when nothing was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {     // Wait for the service to be connected
			return;
		}

		boolean playingPlaylist;
		// An AutoPlayTrack index wins over autoStartPending. Playback starts only if the service
		// is stopped, or is paused on another playlist. With index 3 and the service paused on
		// this same playlist, nothing plays, yet the index is still cleared, so it is tried only
		// once.
		if (autoPlayTrackIndex >= 0) {
			playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && ! playingPlaylist)) {
					// Play the selected item in the new playlist
				playTrackAt(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (autoStartPending) {
			playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && ! playingPlaylist)) {
					// Play the first item in the new playlist
				playTrackAt(0);
			}
		}
		autoStartPending = false;
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		eventName();
		getString(R.string.Audio41088_activity_title);
		Analytics.logEvent(
			"Audio",
			"Play",
			"Audio"
			+ "41088");
	}

	/**
	 * Moves the playlist's current index and, when the service is connected, asks it to play that
	 * row from the start. Without a service only the index changes. The item is looked up through
	 * the adapter, so a row the adapter cannot supply plays nothing.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		Intent intent;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
				// Tell the service to play the item on the adapter
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi rewrite the title from the
				// service's now-playing text.
				trackTitleView = null;
				// When not yet bound, the play intent itself is used to bind, and
				// onServiceConnected then refreshes the UI.
				if (! serviceBound) {
					serviceBindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Repeat and shuffle modes are kept in this named file under REPEAT_MODE and PLAYLIST_MODE.
	 * The list position is kept separately, in getPreferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
	 * icon and the preferences. The preferences are written with commit, so the next getRepeatMode
	 * reads the new value back. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Follows the same pattern as setRepeatMode, for shuffle. With SHUFFLE the local playlist is
	 * reshuffled on every call. The service's copy gets the mode and, per the comment below, a
	 * shuffle of its own only when its items differ.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode shuffle,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is only reshuffled if its tracks differ from the local list.
				// When the two are the same object, adopted in onServiceConnected, this avoids
				// shuffling twice.
				if (playlist != null ? ! audioPlaylist.hasSameItems(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffle);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			// The stored name must be a RepeatMode constant, as setRepeatMode writes it;
			// Enum.valueOf throws IllegalArgumentException otherwise. With no stored value, the
			// default name OFF is parsed.
			repeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null) {    // Preferences not retrieved
			// The playlist, then the service, then OFF are consulted only when no preferences
			// object is returned.
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			// Mirrors getRepeatMode: SEQUENTIAL is the default, and the stored PLAYLIST_MODE
			// string must name a ShuffleMode constant.
			shuffle = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {    // Preferences not retrieved
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Saves the first fully visible row, falling back to 0 when none is fully visible. If a
	 * playlist exists, it also saves its player state name and current index. Nothing is written
	 * when the layout manager is null.
	 */
	private void saveListState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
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

		// With the share action enabled it is shown in the toolbar with the share icon; otherwise
		// the item is removed.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when a refresh action is wanted, so
		// start/stopRefreshSpinner act on it. A spinner requested before the menu existed is
		// started now.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int shuffleId =
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem itemToCheck = shuffleSubMenu.findItem(shuffleId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				// Each repeat mode maps to its submenu entry; repeat_mode_off stays checked for
				// any other value.
				switch (getRepeatMode()) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemToCheck = repeatSubMenu.findItem(repeatId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Each case sets handled; items left unhandled go on to super in the return at the end.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				eventName();
				getString(R.string.Audio41088_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio41088");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			// handled stays false for both shuffle entries, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat entries are handled only when a playlist exists; without one, the item goes
			// to super unchanged.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Sharing prefers the service's now-playing text, skipping the no_track
				// placeholder, and adds the stream URL for URL items. It falls back to the
				// selected playlist item and then to NowPlayingFormatter.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& ! trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.source;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getShareText(playlist.getCurrentItem());
				}
				// When neither the service nor the playlist gave any text, the title
				// NowPlayingFormatter returns for selectedTrackIndex is used.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							NowPlayingFormatter.getTitle(this, selectedTrackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				// stop playback service
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound, a playlist exists and isSamePlaylist matches the two.
	 * Most UI updates use it to ignore state coming from other playlists.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * Builds a row's context menu. Each entry's group id names the action and its item id carries
	 * the row position, which onContextItemSelected reads back. Groups are 6 track info (only when
	 * the item exists), 1 ringtone (only on phones), 2 notification, 3 alarm and 4 share, each
	 * behind its flag, then the cache entries below. An invalid position or a null playlist gives
	 * an empty menu.
	 */
	@Override
	public final void populateContextMenu(
			ContextMenu menu, int position) {
		AudioItem item;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (canSetRingtone && isPhoneDevice()) {
						// Set ringtone to selected item
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotificationSound) {
						// Set notification sound to selected item
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
						// Set alarm sound to selected item
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
						// Share selected item
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}

				// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
				// cancelled while queued or downloading (13) and deleted from it once there (19).
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Without a bound cache service, CacheItem.empty() is used in its place to
					// choose the entries.
					CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
					if (cacheItem.saved) {
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
					} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in populateContextMenu; -1 goes to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Setting a sound is a chain. Without write-settings access, the settings screen is
			// offered first and onActivityResult resumes with the storage step. With access, the
			// storage permission is checked and setSoundFromTrack runs. The group code 1, 2 or 3
			// travels along as the request code.
			case 1:    // Set ringtone
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2:    // Set notification sound
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3:    // Set alarm sound
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4:    // Share track
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String shareText = getShareText(track);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										NowPlayingFormatter.getTitle(this, selectedTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// fetch that fills the info dialog.
			case 6:    // Show track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						pendingTrackInfoItem = track;
						showDialog(DIALOG_REFRESHING_TRACK_INFO);
					}
				}
				break;
			case 11:    // Download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable()
							&& ! track.type.isLiveStream()) {
						// Android treats PendingIntents with equal intents and the same request
						// code as one, so each PendingIntent here gets its own code from
						// RequestCodes.next().
						int requestCode = RequestCodes.next();
						// Both are immutable, as Android 12 and later require a mutability flag.
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						// Builds the play request for this row: track index, player type 0,
						// playlist id, the manager's action prefix, and the title when present. It
						// also carries a PendingIntent that sends the manager's load intent for
						// the JSON file.
						Playlist audioPlaylist = playlist;
						String streamTitle = track.title;
						Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							playIntent.putExtra(
									"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
									audioPlaylist.id);
						}
						playIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio41088_PlaylistManager.getActionPrefix());
						if (streamTitle != null && ! streamTitle.isEmpty()) {
							playIntent.putExtra(
									"com.example.dev18.hebrewaudiobible.extra.TITLE",
									streamTitle);
						}
						Intent loadIntent
								= Audio41088_PlaylistManager
								.createLoadIntent(
										this,
										"Audio41088_playlist.json");
						playIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										loadIntent,
										flags));
						PendingIntent autoPlayIntent
								= PendingIntent.getService(
										this,
										requestCode,
										playIntent,
										flags);
						if (autoPlayIntent != null) {
							// A bound cache service takes the download and the play PendingIntent
							// directly. Otherwise the same data goes to the cache service through
							// a DOWNLOAD intent with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.enqueueDownload(
										track.source,
										false,
										true,
										autoPlayIntent);
							} else {
								Intent intent
										= new Intent(
												"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra(
										"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
										track.source);
								intent.putExtra(
										"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(intent);
							}

							eventName();
							getString(R.string.Audio41088_activity_title);
							Analytics.logEvent(
								"Audio",
								"Play",
								"Audio"
								+ "41088");
						} else {
							// A null PendingIntent from getService ends here with a toast and no
							// download.
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:    // Download
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable()
							&& ! track.type.isLiveStream()) {
						// Download without playing: a direct call when bound, otherwise a DOWNLOAD
						// intent with AUTOPLAY false.
						if (cacheService != null) {
							cacheService.download(track.source);
						} else {
							Intent intent
									= new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									track.source);
							intent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:    // Cancel download
				if (playlist != null) {
					// Cancelling needs a bound cache service; there is no intent path for it.
					if (cacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							cacheService.cancelDownload(track.source);
						}
					}
				}
				break;
			case 14:    // Play item
				playTrackAt(position);
				eventName();
				getString(R.string.Audio41088_activity_title);
				Analytics.logEvent(
					"Audio",
					"Play",
					"Audio"
					+ "41088");
				break;
			case 15:    // Play item
				playTrackAt(position);
				eventName();
				getString(R.string.Audio41088_activity_title);
				Analytics.logEvent(
					"Audio",
					"Play",
					"Audio"
					+ "41088");
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; other rows are ignored.
			case 16:    // Pause the selected item if it is current
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent pauseIntent
							= new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:    // Stop the selected item if it is current
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For the current row, the service seeks to 0 and the cache's stored position is
			// reset. For any other row, only the stored position is reset, which needs the cache
			// service. Rows are redrawn only when something was reset.
			case 18:    // Rewind the selected item to the start
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getSource(position), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getSource(position), 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:    // Delete the cached file of the selected item
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(track.source);
						} else {
							Intent intent
									= new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									track.source);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private static final int REQUEST_SETTINGS_PERMISSION = 50;

	/**
	 * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the
	 * permission is requested, through an explanation dialog when Android suggests one. If it is
	 * granted, the sound is set at once and the pending state is cleared. The set-sound code
	 * doubles as the permission request code, so onRequestPermissionsResult can tell the three
	 * kinds apart.
	 */
	private void requestStoragePermission(int setSoundCode, int trackIndex) {
		permissionRequestCode = setSoundCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// No permission yet
				// Ask for permission and set storage based on response
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								// OK requests the permission with the stored code; Cancel, or any
								// other button, drops the pending request.
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio41088.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						setSoundCode);
			}
		} else {    // Have storage permission
			// Menu codes map to sound types for setSoundFromTrack: 1 to 1, 2 to 2 and 3 to 4.
			switch (setSoundCode) {
				case 1:
					setSoundFromTrack(trackIndex, 1);
					break;
				case 2:
					setSoundFromTrack(trackIndex, 2);
					break;
				case 3:
					setSoundFromTrack(trackIndex, 4);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons; the callers switch on the button id.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		// Request codes 1 to 3 are the set-sound codes passed by requestStoragePermission. Each
		// applies the same code-to-type mapping as there, and only when the first result is a
		// grant; a denial just ends the request.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(
							permissionTrackIndex,
							1);
				}
				break;
			}
			case 2 : {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(
							permissionTrackIndex,
							2);
				}
				break;
			}
			case 3 : {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(
							permissionTrackIndex,
							4);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes passed to super.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

		// Request settings permission required for setting device sounds

	private void requestSettingsPermission(int setSoundCode, int trackIndex) {
		// Stores the request, then offers the system write-settings screen for this package. Its
		// result arrives in onActivityResult under REQUEST_SETTINGS_PERMISSION, which continues
		// with the storage step.
		permissionRequestCode = setSoundCode;
		permissionTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
								startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Below Android 6.0 (API 23), write-settings access needs no runtime grant, so true is
	 * returned; from then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}


	/**
	 * Managed dialog ids: DIALOG_REFRESHING_TRACK_INFO is the progress dialog shown while info
	 * loads, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_REFRESHING_TRACK_INFO = 3;

	/**
	 * Called with a fetched item and its stream metadata. It clears the fetch state, then, on the
	 * handler's thread, replaces the progress dialog with the info dialog; onPrepareDialog then
	 * fills its views through refreshTrackInfoViews.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_REFRESHING_TRACK_INFO);
							String newline = System.getProperty("line.separator");
							// Null metadata, or the StreamMetadata.empty() value (compared by
							// reference), leaves only the item title. Otherwise the song title is
							// appended after a blank line and the stream fields become the status
							// block.
							if (metadata == null || metadata == StreamMetadata.empty()) {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							} else {
								if (metadata.getSongTitle().length() > 0) {
									trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								// The status block has one line each for: online when streamStatus
								// is non-zero, else offline; current and unique listeners; peak;
								// maximum; and bitrate.
								trackInfoShoutcast =
										getString(
												metadata.streamStatus != 0
														? R.string.metadata_status_online
														: R.string.metadata_status_offline)
										+ newline
										+ getString(R.string.metadata_current_listeners,
												metadata.currentListeners,
												metadata.uniqueListeners) + newline
										+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
										+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
										+ getString(R.string.metadata_bitrate, metadata.bitrate);
							}
							// Artist, album and year are blanked, so their sections stay hidden in
							// refreshTrackInfoViews.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);

							if (isNewTrackInfoUrl(item.source)) {
								Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
							} else {
								Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
							}
						}
					}
			);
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
		if (pendingTrackInfoItem != null) {
			pendingTrackInfoItem.artist = trackInfoArtist;
			pendingTrackInfoItem.album = trackInfoAlbum;
			pendingTrackInfoItem.year = trackInfoYear;
		}
		// With both references cleared no fetch is in progress, so onSaveInstanceState stops
		// saving GettingTrackInfo.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing.
	 */
	void refreshTrackInfoViews() {
		// Each section's heading, divider line and text are shown only for a non-empty value and
		// set to GONE otherwise. An empty title shows track_has_no_title instead.
		if (showingTrackInfo && trackInfoView != null) {
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text.setText(trackInfoTitle);
				} else {
					text.setText(getString(R.string.track_has_no_title));
				}
			}

			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable, after the new text
					// has been laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView
								.post(
										new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
					}
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastInvalidInfoUrl; null is never new. While
	 * lastInvalidInfoUrl is still null, any non-null URL counts as new.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		boolean url7delta = (url != null) && ! url.equals(lastInvalidInfoUrl);
		return url7delta;
	}

	/**
	 * Managed dialogs are created once per id until removeDialog is called, and onPrepareDialog
	 * runs before each showing. The info view is kept in trackInfoView for refreshTrackInfoViews
	 * and for scroll saving; OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflator = LayoutInflater.from(this);
				trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
				dialog
						= new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						).create();
				break;
			case DIALOG_REFRESHING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog aborts the fetch, forgets the item and removes
				// the dialog, so the next request builds a fresh one.
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_REFRESHING_TRACK_INFO);
								}
							}
						}
				);
				break;
			default:
				dialog
						= super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			refreshTrackInfoViews();
		} else if (id == DIALOG_REFRESHING_TRACK_INFO) {
			// Starts the fetch that matches the pending item. Live streams with a new URL use
			// MetadataFetchTask, while live streams whose URL equals lastInvalidInfoUrl are shown
			// at once with empty metadata. Assets use AssetInfoTask on an asset descriptor, and
			// all other items use FileInfoTask on their source. Each task's listener is built with
			// this activity and the item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoUrl(item.source)) {
							// Queue up the item in case of screen rotation
						pendingTrackInfoItem = item;
						trackInfoTask
								= new MetadataFetchTask(
										new Audio41088_TrackInfoResultListener(this, item)
								);
						((MetadataFetchTask) trackInfoTask).execute(item.source);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
						// Queue up the item in case of screen rotation
					pendingTrackInfoItem = item;

					final MetadataCallback infoListener =
							new Audio41088_TrackInfoMetadataCallback(this, item);
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(infoListener);
						try {
							String filename = item.source;
							final String audioFolder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist's folder when it has one: folder
							// "audio" and source "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && ! "".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							((AssetInfoTask) trackInfoTask).execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, a fallback runnable for the item is
							// posted instead of running a task.
							if (handler != null) {
								handler.post(new Audio41088_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						trackInfoTask = new FileInfoTask(infoListener);
						((FileInfoTask) trackInfoTask).execute(item.source);
					}
				}
			} else {
				// With no pending item, the unable-to-get-info runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio41088_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent intent) {
		// Back from the settings screen: if writing is still not allowed the request is dropped,
		// otherwise it continues with the storage step. For example, a ringtone request for row 5
		// that is now allowed calls requestStoragePermission(1, 5).
		if (requestCode == REQUEST_SETTINGS_PERMISSION) {
			if (! canWriteSettings()) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			} else if (permissionRequestCode != -1
					&& permissionTrackIndex != -1) {
				requestStoragePermission(permissionRequestCode, permissionTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
	 * TelephonyManager it is also treated as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean phoneDevice = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phoneDevice = false;
			} else {
				phoneDevice = true;
			}
		}
		return phoneDevice;
	}

	/**
	 * Starts SetRingtoneService for one row once its checks pass. External storage must be
	 * mounted, and a playlist and a valid row must exist. Live streams are refused, and a ringtone
	 * (type 1) is refused on devices that are not phones. The type here is the sound type 1, 2 or
	 * 4, not the menu code.
	 */
	private void setSoundFromTrack(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (! isPhoneDevice()
							&& (type == 1)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {    // No external storage
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only sound types 1, 2 and 4 have names; any other value, such as the alarm's menu code 3,
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String soundName = "";
		switch (type) {
			case 1:
				soundName = getString(R.string.ringtone);
				break;
			case 2:
				soundName = getString(R.string.notification_sound);
				break;
			case 4:
				soundName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundName;
	}

	/**
	 * Builds share text from an item: its title, then any of album, year and shoutcast (named
	 * book, chapter and verse here) in parentheses joined by ", ", then the source for URL items.
	 * Title "Genesis 1" with book "Torah", no chapter and verse "3" gives "Genesis 1 (Torah, 3)".
	 * An item without a title shares its source, and a null item gives "".
	 */
	private String getShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String book = item.album;
				String chapter = item.year;
				String verse = item.shoutcast;
				boolean book_present = (book != null && book.length() > 0);
				boolean chapter_present = (chapter != null && chapter.length() > 0);
				boolean verse_present = (verse != null && verse.length() > 0);
				if (book_present || chapter_present || verse_present) {
					title += " (";
					if (book_present) {
						title += book;
						if (chapter_present) {
							title += ", " + chapter;
						}
						if (verse_present) {
							title += ", " + verse;
						}
					} else if (chapter_present) {
						title += chapter;
						if (verse_present) {
							title += ", " + verse;
						}
					} else if (verse_present) {
						title += verse;
					}
					title += ")";
				}
				if (item.isUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.source;
				}
				shareText = title;
			} else {
				String uri = item.source;
				if (uri != null && uri.length() > 0) {
					shareText = item.source;
				}
			}
		}

		// A non-empty share text is wrapped in the listening_to string; an empty one stays empty.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Routes the transport buttons. Play, pause and stop need a bound service and do nothing
	 * without one.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			int id = view.getId();
			// Play hands the service this playlist and plays its current index from the start, or
			// index 0 when there is no playlist.
			if (id == R.id.play) {    // Play button pressed
				// Tell the service to play the current item of the playlist
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
							0);
					startService(intent);
					eventName();
					getString(R.string.Audio41088_activity_title);
					Analytics.logEvent(
						"Audio",
						"Play",
						"Audio"
						+ "41088");
				}
			} else if (id == R.id.pause) {    // Pause button pressed
				// Tell the service to pause
				if (audioService != null) {
					intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {    // Stop button pressed
				// Tell the service to stop
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {    // Previous track button pressed
				// When the service is playing this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// playing anything.
				if (isPlayingPlaylist()) {
					intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {    // Next track button pressed
				if (isPlayingPlaylist()) {
					intent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {    // Shuffle indicator button pressed
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {    // Repeat indicator button pressed
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
				switch (getRepeatMode()) {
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
				}
			}
		}
	}

	/**
	 * With the refresh item present, its action view is expanded as the spinner. Otherwise the
	 * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view when there is one, and drops any remembered request either way.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Receives the bound AudioService and brings the activity in line with it: a UI refresh,
	 * blinking if this playlist is paused, playlist sharing and any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder service) {
			// get service
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

            // Blink the clock while this playlist is paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState()
                    == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// When the service already holds this same playlist, the activity adopts the
					// service's object, so both work on one list. When the service's playlist is
					// null or empty, it receives the activity's instead.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// Use the audio service's copy of this playlist
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {    // If empty audio service playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// Auto-play here follows the same rule as in updateAdapter. A pending auto-start
				// plays track 0 without checking the service state.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}

			// Icons are refreshed from the stored modes now that the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared audio_cache.dat file, then has it merge in and delete
	 * this activity's own Audio41088_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// get service
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.mergeAndDeleteCache("Audio41088_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			cacheServiceBound = false;
			cacheConnectionState = null;
		}
	};

	/**
	 * Stops the blinker and leaves the current time visible, so a blink cannot end on the hidden
	 * phase. It does nothing until currentTimeView has been looked up.
	 */
	private void startTimeBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service, and acts only when the
	 * layout has a seek bar. When the service is not playing this playlist, the controls are reset
	 * to an idle state and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the title view is not cached yet, nothing
					// has been shown, or the no_track text is showing. Other text, such as an
					// error message, stays.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// -1 from the service means no position and is shown as 0:00; the same holds
					// for the duration below.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentPositionText =
								TimeFormatter.format(currentPosition);
						setCurrentTime(currentPositionText);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						String totalDurationText =
								TimeFormatter.format(totalDuration);
						setTotalTime(totalDurationText);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater re-posts itself every 1000 ms while the service keeps
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek; setProgress calls from the updater and
								// from broadcasts report fromUser as false and are ignored. The
								// time label follows a drag even if the service has moved to
								// another playlist.
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {    // Not playing this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service maps that name to.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
	 * service's list is not identical to the activity's but is the same playlist, the new list's
	 * current index is aligned with the service's current item. If the service's list is another
	 * playlist altogether, the method returns and the service keeps it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validate();
				if (! audioPlaylist.isIdenticalTo(playlist)) {
					if (! audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service list's own index is reused when it still points at the service's
					// current item. Otherwise the item is searched for in the new list, first with
					// indexOf and then with indexOfSource. For example, an index of -1 with the
					// item found at 6 makes 6 current. A null service item gives -1, which leaves
					// the new list's index untouched.
					if (currentIndex == -1
							|| ! AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem
								= audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex
										= newPlaylist.indexOfSource(serviceItem.source);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever the service has a playlist. The service then
				// gets the new list with a start position of 0.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player, for every playlist
	 * item. It returns a Boolean telling whether anything changed, and onPostExecute redraws the
	 * rows only for true and when the task was not cancelled. The loop checks isCancelled() on
	 * each item, so a cancel ends it early.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio41088 audio;

		@Override
		protected final Object doInBackground(
				Object[] params) {
			boolean updated = false;
			Playlist playlist = audio.playlist;
			if (playlist != null && audio.cacheService != null) {
				int itemCount = 0;
				boolean isPortable = CacheSettings.isEnabled();
				boolean autoStop = CacheSettings.isAutoDownloadEnabled();
				// With a service, saved items lose their saved status when caching is disabled or
				// the file is gone. DOWNLOADED items become saved if the file is present and READY
				// otherwise.
				if (audio.audioService != null) {
					boolean isPlaying
							= playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service is playing another list, isPlaying is false, so the
					// current-item branches below never apply.
					AudioItem currentItem
							= (isPlaying
							? audio.audioService.getCurrentItem()
							: AudioItem.empty());
					itemCount = playlist.size();
					for (int position = 0; position < itemCount; ++position) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String uri = item.source;
							boolean isCurrent = (item.isSameItem(currentItem));
							if (audio.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = audio.cacheService.getItem(uri);
								if (cacheItem.saved) {
										// Mark as not cached if the file is gone
									boolean present = (isPortable
											&& audio.isCachedFilePresent(uri));
									if (! present) {
										audio.cacheService.setSaved(uri,
												false);
										updated = true;
									}
								} else {
										// Downloaded: cached if the file is present, else reset
									if (cacheItem.state
											== CacheItem.CacheState.DOWNLOADED) {
										boolean present = (isPortable
												&& audio.isCachedFilePresent(uri));
										if (present) {
											audio.cacheService.setSaved(
													uri,
													true);
										} else {
											audio.cacheService.setStatus(
													uri,
													CacheItem.CacheState.READY);
										}
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// When CacheSettings.isAutoDownloadEnabled() is on, a QUEUED item
								// that is downloadable and not a live stream is passed to
								// download(). Otherwise a PLAYING or STREAMING record on any item
								// that is not the service's current one is reset to STOPPED.
								boolean cancelPlayRequest
										= (autoStop
										&& state == CacheItem.CacheState.QUEUED);
								if (cancelPlayRequest) {
									if (item.isDownloadable()
											&& ! item.type.isLiveStream()) {
										audio.cacheService.download(uri);
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (! (isPlaying && isCurrent)) {
											audio.cacheService.setStatus(
													uri,
													CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}
							// The current item of the playing list takes its state from the
							// service: STREAMING or PLAYING while it plays, PAUSED while it is
							// paused.
							if (isPlaying && isCurrent) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(
												uri,
												CacheItem.CacheState.STREAMING);
									} else {
										audio.cacheService.setStatus(
												uri,
												CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(
											uri,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {    //audioService == null
					// Without a service only the file checks run, and a saved item whose file is
					// present is skipped without marking a change.
					itemCount = playlist.size();
					for (int position = 0; position < itemCount; ++position) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String uri = item.source;
							if (audio.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = audio.cacheService.getItem(uri);
								if (cacheItem.saved) {
										// Mark as not cached if the file is gone
									boolean present = (isPortable
											&& audio.isCachedFilePresent(uri));
									if (present) {
										continue;
									} else {
										audio.cacheService.setSaved(
												uri,
												false);
									}
									updated = true;
								} else {
										// Downloaded: cached if the file is present, else reset
									if (cacheItem.state
											== CacheItem.CacheState.DOWNLOADED) {
										boolean present
												= (isPortable
												&& audio.isCachedFilePresent(uri));
										if (present) {
											audio.cacheService.setSaved(
													uri,
													true);
										} else {
											audio.cacheService.setStatus(
													uri,
													CacheItem.CacheState.READY);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (audio.playlist != null) {
				AudioCacheService service = audio.cacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (! isCancelled()) {
				if (updated && audio.recyclerView != null) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, but only while the service is playing this
	 * playlist; broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

				// If the intent doesn't apply to the audio playlist, exit
			if (! isPlayingPlaylist()) {
				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// string.
				AudioService.PlaybackState state
						= AudioService.PlaybackState.valueOf(stateName);
				// Preparing shows the title and the pause button and resets the position. Playing
				// refreshes everything, and Paused shows play and starts the blink. Stopped resets
				// the position and buttons and blanks the title unless it reads no_track. Rows are
				// redrawn after any state change.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						if (statusText != null
								&& ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition = intent.getIntExtra(
						"com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(seekPosition);
					String currentPositionText = TimeFormatter.format(seekPosition);
					setCurrentTime(currentPositionText);
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service is stopped and something other than
				// no_track is showing, the title is blanked instead of updated.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& ! statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * The action is not checked, so each of the four registered cache broadcasts redraws every
	 * row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
				// No feedback is shown
			} else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
				// No feedback is shown
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist with
	 * the stored modes, sync it to the service, rebind the list and refresh the icons. LOADED also
	 * saves it back to JSON and refreshes the playback UI, while EXPANDED stops the spinner.
	 * NOT_LOADED falls back to expanding from resources, and among the errors only ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so it compares the service's list with the
				// previous one. It is true when the service is bound and holds either no playlist
				// or that same playlist.
				boolean autoStart =
					audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist currentPlaylist
						= Audio41088_PlaylistManager
								.getCurrentPlaylist();
				// A null current playlist from the manager changes nothing.
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();    // Save to JSON file

					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
                    // Blink the clock while this playlist is paused
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getPlayerState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoStart =
						audioService != null
							&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist currentPlaylist = Audio41088_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// The STATUS extra must name a PlaylistStatus constant for valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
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
	 * Asks the manager to load the JSON file, passing maxAge as MAX_AGE_MILLISECS; its replies are
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
			// Send intent to Audio41088_PlaylistManager to load
			// the playlist
		Intent intent = new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.LOAD",
				null, this, Audio41088_PlaylistManager.class);
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41088_playlist.json");
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void savePlaylist() {
			// Send intent to Audio41088_PlaylistManager to save
			// the playlist
		Intent intent = new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio41088.PlaylistManager.action.SAVE",
				null, this, Audio41088_PlaylistManager.class);
		intent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41088_playlist.json");
		// The SAVE intent carries only the file name. The playlist reaches the manager through
		// setCurrentPlaylist, so it is set before the service is started.
		Audio41088_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when the player is playing and
	 * the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playerIsPlaying) {
		boolean isPlayingTrack
				= playerIsPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL, and any other value, tints the shuffle icon with the secondary color. SHUFFLE
	 * keeps the current drawable and tints it with the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * accent, and ALL_TRACKS the repeat icon in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already on screen instead
	 * of queuing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The time views are looked up once and cached; onStop clears only the seek bar and the title
	 * view.
	 */
	private void setTotalTime(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTime(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * statusText is stored even when no title view is found. It is saved in the bundle and
	 * compared against no_track elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the seek bar and time once a second while the service plays. The chain ends when the
	 * service stops playing, when audioService is null, or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int currentPosition;

			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}
}
