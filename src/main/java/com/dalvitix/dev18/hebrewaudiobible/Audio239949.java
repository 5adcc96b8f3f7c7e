/*
 * Runs a playlist screen: a RecyclerView of tracks plus a transport bar, wired to AudioService for
 * playback and AudioCacheService for downloads, both bound in onStart and unbound in onStop
 * together with four local broadcast receivers. The playlist is either built from resource arrays
 * or loaded and expanded by Audio239949_PlaylistManager, whose broadcasts replace the shared
 * playlist field. On connection the screen adopts the player's equivalent playlist, or hands over
 * its own when the player has none. Player broadcasts drive the seek bar, title and rows, and
 * track details flow from the context menu through pendingItem and progress dialog 3 into info
 * dialog 2.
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
 * The adapter is constructed with this activity three times, so row taps arrive in onTrackSelected
 * and long presses in populateContextMenu, while the transport buttons share onClick.
 */
public class Audio239949 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean initialized = true;
	/**
	 * Static, so it is shared by every instance of this screen; checkActivityState passes it this
	 * activity and the fixed "none" key.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, and comparing it with the no_track string decides whether updateControls and the
	 * Stopped broadcast overwrite the title.
	 */
	private String statusText;

	// Audio service
	private AudioService audioService;
	/**
	 * Receivers are created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so null means "not registered" and repeated starts do not register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	// Cache service
	private boolean cacheBound;
	/**
	 * cacheBound holds bindService's return value, so it is true while the bind is still pending;
	 * onStop unbinds only when it is set. cacheService stays null until the connection arrives,
	 * and the download and delete paths fall back to start intents while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled with interruption in onStop and then dropped, so onPostExecute skips its adapter
	 * refresh.
	 */
	private Audio239949.CacheUpdateTask cacheUpdateTask;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view, read from the live view in
	 * onSaveInstanceState and reapplied by a posted scrollTo when the description section is
	 * filled.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of info dialog 2. Each is saved in the bundle, and an empty or null
	 * value hides its heading, separator line and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means progress dialog 3 is up or about to be.
	 * It is parcelled into the bundle, and a restored one forces a zero max age when the playlist
	 * is loaded.
	 */
	AudioItem pendingItem;
	/**
	 * Running detail fetch, cancelled in onDestroy or when the progress dialog is cancelled, and
	 * cleared once a result is delivered.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a live stream's source in isNewTrackUrl: a matching source skips the
	 * metadata fetch and shows the item's own text. Saved in the bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays name tracks that need expansion by the playlist manager. It
	 * keeps the refresh menu item, makes onRestart reload or re-expand, and makes onStop save the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track plays once both the playlist and the player are available;
	 * whichever of the connection callback or refreshAdapter sees both first clears it.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Set while the framework asks for a retained instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The menu item
	private MenuItem refreshMenuItem;

	/**
	 * Request to show the refresh spinner that arrived before the menu item existed;
	 * onCreateOptionsMenu consumes it. Saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is meant to be visible; the dialog's OK button and cancel clear it,
	 * and a saved true value makes the playlist load with a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * The screen's playlist. It may be swapped for the player's equivalent instance on connection,
	 * and is replaced by each LOADED or EXPANDED broadcast.
	 */
	private Playlist playlist;
	private TrackInfoLoader cacheSession;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to NowPlayingFormatter.getTitle to build share text when no other text could be made.
	 */
	int currentIndex = -1;

	/**
	 * Permission flow in progress: type 1 is ringtone, 2 notification sound, 3 alarm sound, and -1
	 * means none. Both values are saved in the bundle so the flow survives the trip to the system
	 * write-settings screen and back.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	// To show volume message toast
	private Toast toast = null;

	/**
	 * Replaced by applyThemeColor when a toolbar theme resolves or an explicit accent is given.
	 * primaryColor tints active controls; secondaryColor tints shuffle and repeat in their
	 * inactive state.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * binding is set when bindService is called and is not cleared on connection; onStop unbinds
	 * when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean binding = false;

	/**
	 * Gate both the context-menu entries and the handling of their groups, so a disabled feature
	 * stays inert even if a stale menu item fires.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;

	private boolean shareOptionEnabled = true;

	/**
	 * Alternates on each blinker tick, so the position text shows on one tick and hides on the
	 * next.
	 */
	private boolean blinkVisible = false;

	// Handler to help execute runnables on the UI thread
	private final Handler handler = new Handler();

	// Cache the device rotation
	private int rotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * consumed once, by the connection callback or refreshAdapter, whichever first has both a
	 * playlist and a player.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bound in onStart and playTrack with BIND_AUTO_CREATE; the connection is where the screen and
	 * player reconcile their playlists.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder binder) {
			// The binder is this app's ServiceBinder, whose reference is read with get(); later
			// steps guard against audioService being null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();
			// If the player has paused our playlist, start blinking the position right away
			if (audioService != null && isPlaylistActive()
					&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the player has no playlist, give it ours; if it holds an equivalent one,
			// adopt the player's playlist instead.
			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					// An equivalent playlist already in the player replaces ours, so the screen
					// and player share one object and the adapter shows the player's current index
					// and order. Resume is turned off and the start position reset.
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				} else {
					// The player has no playlist or an empty one, so it receives ours. A player
					// holding a different, non-empty playlist is left alone.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				// An autoplay request starts its track only when the player is stopped, or paused
				// on some other playlist. Example: "AutoPlayTrack" 3 while the player is paused on
				// this playlist plays nothing, yet the request is still cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			// Recolors shuffle and repeat icons from the stored modes now that the player may hold
			// different ones.
			updateSelectionState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder binder) {
			// Same ServiceBinder pattern as the player; cacheBound is set again here for a bind
			// made elsewhere.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Points the service at the shared "audio_cache.dat" and passes this screen's own
			// cache file name to mergeAndDeleteCache.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio239949_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			// cacheService keeps its last value, so null checks alone do not show that the service
			// went away.
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Timer to blink current position text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTime, so ticks before the first time
			// update do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling refresher: it re-posts itself every 1000 ms while the player reports
	 * playing, so the chain ends by itself on pause or stop and updateControls restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the player has no position yet, shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Delegates to the shared static state with the key "none".
	 */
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
		return getString(R.string.Audio239949_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores saved UI state, then chooses the playlist source.
	 * Without a running playlist manager it either starts an async load of an expandable playlist
	 * or builds a static one from the resource arrays; with a running manager it reuses the
	 * manager's last playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239949_activity_title);

		// The controls layout is inflated into the stub; setInflatedId(NO_ID) lets the inflated
		// root keep the id from its own layout. A failed inflate hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because setPlayPauseVisible swaps their visibility
		// on each state change.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton stop = (ImageButton) findViewById(R.id.stop);
		if (stop != null) {
			stop.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo;
		// Restores the info dialog fields, spinner flags and pending permission pair written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch that was in progress counts as showing track info, so the playlist
			// below loads with a zero max age.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the player connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		} else {
			restoringTrackInfo = false;
		}
		// The "fromNotification" extra is read but not kept.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;
		// Manager not running: the screen decides for itself whether the arrays describe an
		// expandable playlist.
		if (!Audio239949_PlaylistManager.isActive(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio239949_track_types,
				R.array.Audio239949_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Expand list async
				long maxAge = 1000 * 60 * 60 * 24;
				// The default max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. Showing or
				// restoring track info passes 0 instead.
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Static playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The fixed id lets isSamePlaylist match this playlist against the copy held by
				// the player.
				expander.id = "Audio239949/playlist_351664_214224_239949";
				Playlist.PlaylistExpander configured = expander.addTracks(this,
					R.array.Audio239949_track_files,
					R.array.Audio239949_track_titles,
					R.array.Audio239949_track_descriptions,
					R.array.Audio239949_track_types);
				configured.loadMode = Playlist.LoadMode.AUTOMATIC;
				configured.shuffleMode = getShuffleMode();
				configured.repeatMode = getRepeatMode();
				configured.ownerClass = getClass().getName();
				playlist = configured.build();
				refreshAdapter();
			}
		} else {
			// Manager already running: start from the playlist it last published; the loaded or
			// expanded result arrives later through PlaylistManagerReceiver.
			playlist = Audio239949_PlaylistManager.getLastPlaylist();
			if (playlist != null) {
				refreshAdapter();
			}
			// On a fresh start the flags are recomputed from the arrays; after recreation they
			// keep their restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239949_track_types,
						R.array.Audio239949_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Await callback from the playlist manager, which is already working
			if (Audio239949_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Volume buttons should adjust audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	/**
	 * A color of -1 takes the active color of the toolbar theme; any other value is used as given.
	 * If no theme resolves and -1 is passed, primaryColor keeps its previous value.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// Take the color from the toolbar theme
			int themeRef = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeRef));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor falls back to primaryColor and is replaced by the theme's inactive color
		// when a toolbar theme exists.
		secondaryColor = primaryColor;
		int themeRef = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(
				ThemeUtils.getToolbarColors(this, themeRef), primaryColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.pause);
		if (stopIcon != null) {
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTitle = (TextView) findViewById(R.id.track_title);
		if (currentTitle != null) {
			currentTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
		// recolor them by mode.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * color -1 leaves the controls background unchanged; accent goes to applyThemeColor, where -1
	 * again means the theme color.
	 */
	@Override
	protected final void applyColors(int color, int accent) {
		if (color != -1) {
			controlsColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColor(accent);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player once per start, registers the receivers and starts and binds the cache
	 * service. updateControls at the end uses whatever audioService holds; before the first
	 * connection it is null and the controls show the idle state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackSource = PodcastPreferences.getPlayerType(this);
		// binding prevents a second bindService call while the first connection is still pending.
		if (!serviceBound) {
			if (!binding) {
				binding = true;
				Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
					this, AudioService.class);
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Player broadcasts for state, now-playing text, position, track change and errors.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// The service is started before it is bound, so unbinding in onStop does not end
			// downloads.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Refreshes controls straight away, ahead of the asynchronous service connection.
		updateControls();
	}

	/**
	 * Reloads or re-expands an expandable playlist depending on the playlist manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio239949_PlaylistManager.getStoredStatus(this);
			// EXPANDED re-runs the expansion from the resource arrays; SAVED reloads the saved
			// file with a one-day max age (86,400,000 ms). Other statuses leave the playlist as it
			// is.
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

	/**
	 * Stores list position and playback state each time the screen leaves the foreground, for
	 * refreshAdapter to read back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Tears down what onStart set up: saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache task, unbinds both services, unregisters all
	 * receivers and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping the save while the manager is busy avoids queueing a second write over one in
		// progress.
		if (playlistExpandable && playlist != null) {
			if (!Audio239949_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Unbinds when bound or still binding, so a connection that has not yet arrived is
		// released too.
		if (serviceBound || binding) {
			unbindService(playerConnection);
			serviceBound = false;
			binding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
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
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Forgetting the title view makes the next updateControls rewrite the title, and the seek
		// bar is re-found there.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	/**
	 * Cancels any info fetch and stops the blinker, so no callback or tick reaches this destroyed
	 * activity's fields.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Records that the instance is being retained before returning the superclass value.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Save UI state changes to the savedInstanceState.
	 * This bundle will be passed to onCreate if the process is
	 * killed and restarted. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// key is written and onCreate reads its default of 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
		savedInstanceState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * "Audio239949_playlist.json". The result comes back as a PLAYLIST_EXPANDED broadcast handled
	 * by PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio239949_PlaylistManager.class);
		// Publishes a playlist with the fixed id and current modes but no tracks added, so the
		// manager's last playlist carries this configuration while expansion runs.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239949/playlist_351664_214224_239949";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio239949_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio239949_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio239949_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio239949_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio239949_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239949_playlist.json");
		// The manager saves after expanding, so the EXPANDED handler does not save again.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Installs or updates the adapter, scrolls to the saved list position and starts an autoplay
	 * track or the first track when requested.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		// The adapter is created once; later calls only swap its playlist so the RecyclerView
		// keeps its state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239949));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Auto-scroll list to saved location
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// "listIndex" is written by savePlaybackState; with none stored the list starts at row 0.
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0 /* defValue: Top */);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Start the requested track, or the first one, unless the player is busy with this playlist
		if (playlist != null && audioService != null) {
			// Same rule as the connection callback: play only if the player is stopped or paused
			// on another playlist, and clear the request either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstOnLoad) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			// Reached on every path after the early return, so a load that arrives later does not
			// restart playback.
			playFirstOnLoad = false;
		}
	}

	/**
	 * Negative indices, which the adapter may use for "no row", are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		String eventName = getEventName();
		String activityTitle = getString(R.string.Audio239949_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239949");
	}

	/**
	 * Marks the track current first so its row highlights even if the player is unavailable. With
	 * a player it hands over the playlist, sends a play request with the index and rebinds when
	 * not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// Set current track so that the indicator is highlighted
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item comes from the adapter; when the index has no item nothing is sent to the
		// player.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				// The play action and service class come from the player itself, and the index
				// travels as the TRACK_INDEX extra.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// Binding with the same intent makes the connection callback refresh controls
				// later; when bound they are refreshed here.
				if (!serviceBound) {
					binding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from getPreferences, which
	 * is per activity class and holds the list position.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the player and playlist, updates the icon and stores "REPEAT_MODE". A
	 * null or empty toast shows nothing; menu selections pass null and button taps pass a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null) {
			if (toast.length() > 0) {
				showToast(toast);
			}
		}
	}

	/**
	 * Applies the mode to both playlists, updates the icon and stores "PLAYLIST_MODE"; a toast is
	 * shown under the same rule as setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only switching to SHUFFLE reorders; switching to SEQUENTIAL just changes the mode
			// field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the very instance adopted in onServiceConnected, it was
				// just shuffled above. hasSameItems decides whether a second shuffle is skipped.
				boolean isDuplicate = false;
				if (playlist != null) {
					isDuplicate = playerPlaylist.hasSameItems(playlist);
				}
				if (!isDuplicate) {
					playerPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null) {
			if (toast.length() > 0) {
				showToast(toast);
			}
		}
	}

	/**
	 * Prefers the stored preference, defaulting to OFF, then the playlist, then the player.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		// Try to load configured value
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// An unrecognized stored name makes valueOf throw IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		// Try to load playlist value
		if (mode == null) {
			// Because getString supplies a default, mode is null here only when the preferences
			// object itself is null.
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
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		// Try to load configured value
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Try to load playlist value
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
	 * Stores the first fully visible row as "listIndex", with the playlist's player state and
	 * current index. Example: row 7 fully visible at the top stores 7, and refreshAdapter later
	 * scrolls back to 7.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, such as an empty list, row 0 is stored.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows share as an action button or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; the common menu items are added by the superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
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

		// Caching the item lets startRefreshing expand its action view; a deferred request from
		// before the menu existed is honored now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}

	/**
	 * Checks the radio item that matches the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem checkItem = shuffleModeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				// Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
				// and any other mode keeps repeat_mode_off.
				Playlist.RepeatMode mode = getRepeatMode();
				int checkItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkItem = repeatModeMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * found true ends handling here; otherwise the superclass gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				found = true;
				break;
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getString(R.string.Audio239949_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239949");
				Analytics.logEvent("Audio", "Refresh", null);
				found = true;
				break;
			}
			// Without a playlist the repeat items stay unhandled and fall through to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					found = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					found = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					found = true;
				}
				break;
			// Share text prefers the player's now-playing title plus the source of a URL item,
			// then the playlist's current item via buildNowPlayingText, then NowPlayingFormatter.
			// Example: player title "Genesis 1" on a non-URL item gives listening_to("Genesis 1").
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText += getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.source;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the player has no track, so a selection made without playback
					// can still be shared.
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Final fallback when neither source produced text.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
						NowPlayingFormatter.getTitle(this, currentIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				found = true;
				break;
			}
			// The shuffle items leave found false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop the service
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				found = true;
				break;
			default:
				break;
		}
		// A handled item returns true without consulting the superclass.
		return found || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the player holds a playlist that isSamePlaylist matches with ours; most
	 * controls and broadcasts are gated on this.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for one row: the group id encodes the action and the item id
	 * carries the row index, which onContextItemSelected reads back.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int longpressIndex) {
		// Add menu items depending on what kind of item is in the playlist
		if (playlist != null) {
			if (playlist.isValidIndex(longpressIndex)) {
				AudioItem item = playlist.getItem(longpressIndex);
				// Track info (group 6) is offered only for a resolved item.
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, longpressIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Ringtone is offered only when the device reports a phone radio.
				if (ringtoneEnabled) {
					if (hasPhoneRadio()) {
						menu.add(1, longpressIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, longpressIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, longpressIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextEnabled) {
					menu.add(4, longpressIndex, 0, R.string.audio_context_menu_share);
				}
				// Remote files are downloaded to the audio cache (11 then plays it, 12 only
				// downloads), cancelled while queued or downloading (13) and deleted from it once
				// there (19).
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Without a bound cache service, CacheItem.empty() decides which download
					// entries appear.
					CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
					if (cacheItem.saved) {
						menu.add(19, longpressIndex, 0, R.string.audio_context_menu_delete_download);
					} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, longpressIndex, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(11, longpressIndex, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, longpressIndex, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	/**
	 * Reads the row index from the item id and the action from the group id; group 6 opens track
	 * info, the rest are dispatched below. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int id = item.getGroupId();
			// Every group other than 6 takes this branch.
			if (id != 6) {
				Intent sendIntent = null;
				boolean updateIcon = false;
				switch (id) {
					// Groups 1 to 3 first need system settings to be writable, then storage
					// permission; both paths end in setAudioAsSound.
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(1, index);
							} else {
								requestWriteSettingsPermission(1, index);
							}
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(2, index);
							} else {
								requestWriteSettingsPermission(2, index);
							}
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(3, index);
							} else {
								requestWriteSettingsPermission(3, index);
							}
						}
						break;
					// Shares the long-pressed row's own text rather than the track being played.
					case 4:
						// Share
						if (shareContextEnabled) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem != null) {
									String nowPlayingText = buildNowPlayingText(audioItem);
									if (nowPlayingText.length() == 0) {
										nowPlayingText = getString(R.string.listening_to,
											NowPlayingFormatter.getTitle(this, this.currentIndex));
									}
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
							}
						}
						break;
					default:
						switch (id) {
							case 11:
								// Download, then play
								if (playlist != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
										// A fresh request code per download keeps this
										// PendingIntent from replacing another that differs only
										// in extras.
										int requestCode = RequestCodes.next();
										// Both are immutable, as Android 12 and later require a
										// mutability flag.
										int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

										// Pending intent to start track playing
										Playlist currentPlaylist = playlist;
										String trackTitle = track.title;
										// The play request names the track, player type, source
										// playlist id, manager action prefix and title, so the
										// cache service can start playback once the download
										// completes.
										Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
											null, this, AudioService.class);
										playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
										playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											// keep track of where it came from
											playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
											Audio239949_PlaylistManager.getActionPrefix());
										if (trackTitle != null && !trackTitle.isEmpty()) {
											playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
										}
										// Intent to load the saved playlist
										Intent loadIntent = Audio239949_PlaylistManager.createLoadIntent(
											this, "Audio239949_playlist.json");
										// The load intent also takes a fresh request code.
										// Otherwise it would be matched against other
										// service PendingIntents that share its request code.
										playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

										// Pending intent sent by the cache service once the download finishes
										PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
										if (pendingIntent != null) {
											// A bound cache service takes the request directly;
											// otherwise an explicit DOWNLOAD start intent carries
											// the same source and autoplay PendingIntent.
											if (cacheService != null) {
												cacheService.enqueueDownload(track.source, false, true, pendingIntent);
											} else {
												Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
												downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
												downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
												startService(downloadIntent);
											}
											String eventName = getEventName();
											String activityTitle = getString(R.string.Audio239949_activity_title);
											Analytics.logEvent("Audio", "Play", "Audio239949");
										} else {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										}
									}
								}
								break;
							case 12:
								// Download
								if (playlist != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.download(track.source);
										} else {
											Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
											downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
											startService(downloadIntent);
										}
									}
								}
								break;
							// Cancelling needs the bound service; there is no start-intent
							// fallback.
							case 13:
								if (playlist != null && cacheService != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null) {
										cacheService.cancelDownload(track.source);
									}
								}
								break;
							case 14: {
								// Play
								playTrack(index);
								String eventName = getEventName();
								String activityTitle = getString(R.string.Audio239949_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio239949");
								break;
							}
							case 15: {
								// Play
								playTrack(index);
								String eventName = getEventName();
								String activityTitle = getString(R.string.Audio239949_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio239949");
								break;
							}
							// Pause and stop act only when the row is the current track of the
							// playlist the player holds.
							case 16:
								// Pause
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index)) {
									audioService.startPosition = 0;
									audioService.setResumePlayback(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
								break;
							case 17:
								// Stop
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index)) {
									audioService.startPosition = 0;
									audioService.setResumePlayback(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
								break;
							// Rewinds the playing row through the player and also resets the
							// cache's stored position, so a non-playing row can be reset too; rows
							// are redrawn to show the new position.
							case 18:
								// Rewind to the start
								if (audioService != null && playlist != null) {
									if (playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(index)) {
										audioService.startPosition = 0;
										audioService.setResumePlayback(false);
										audioService.seekTo(0);
										if (cacheService != null) {
											cacheService.setPlaybackPosition(playlist.getSource(index), 0);
										}
										updateIcon = true;
									} else if (cacheService != null) {
										cacheService.setPlaybackPosition(playlist.getSource(index), 0);
										updateIcon = true;
									}
									if (updateIcon) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;
							// Delete uses the bound service or an explicit DELETE start intent.
							case 19:
								// Delete
								if (playlist != null) {
									AudioItem track = playlist.getItem(index);
									if (track != null) {
										if (cacheService != null) {
											cacheService.deleteDownload(track.source);
										} else {
											Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
											startService(deleteIntent);
										}
									}
								}
								break;
							default:
								// Unknown groups go to the superclass.
								return super.onContextItemSelected(item);
						}
						break;
				}
			} else if (playlist != null) {
				// Track info
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					// pendingItem is read by onPrepareDialog for dialog 3, which starts the fetch.
					pendingItem = track;
					showDialog(3);
				}
			}
			// Any menu item with a row index counts as handled, even when its feature is disabled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending type and row, then asks for storage permission using the type (1 to 3)
	 * as request code, so onRequestPermissionsResult can tell the sound kinds apart. With the
	 * permission already granted the sound is set at once and the pending pair cleared.
	 */
	private void requestStoragePermission(int permissionType, int listIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = listIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.
					shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When a rationale is due, the request waits for OK; Cancel or dismissing clears the
			// pending pair.
			if (showRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio239949.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override public final void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// The result arrives in onRequestPermissionsResult, which reads the row from
				// pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			// Types other than 1 to 3 do nothing but still clear the pending pair.
			switch (permissionType) {
				case 1: setAudioAsSound(listIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAudioAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAudioAsSound(listIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			// Reset pending
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, so listeners switch on the button value.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, onClick)
					.setNegativeButton(android.R.string.cancel, onClick)
					.setOnCancelListener(onCancel)
					.create().show();
	}

	/**
	 * Request codes 1 to 3 set a ringtone, notification or alarm sound when the first result is
	 * granted; other codes go to the superclass. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionType, String permissions[], int[] grantResults) {
		switch (permissionType) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					permissionType, permissions, grantResults);
				break;
		}
		// Clearing here ends the flow even when permission was denied.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the pending pair, then offers to open the system write-settings screen for this
	 * package; onActivityResult with request code 50 continues the flow.
	 */
	private void requestWriteSettingsPermission(int permissionType, int listIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = listIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// A negative answer or cancel clears the pending pair and ends the
							// flow.
							Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
							Audio239949.this.startActivityForResult(i, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override public final void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void clearDialogTrackInfo() {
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
	void setDialogTrackInfo() {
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
	void setDialogDismissHandler() {
		// Views are filled only while the dialog is meant to show; otherwise the fields are left
		// for later.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				TextView dataView = null;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View sep	 = trackInfoView.findViewById(R.id.artist_line);
				dataView	 = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections follows one pattern: non-empty text shows the heading,
				// separator and text, while empty or null hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoArtist);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				sep		= trackInfoView.findViewById(R.id.album_line);
				dataView	= (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoAlbum);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				sep		= trackInfoView.findViewById(R.id.year_line);
				dataView	= (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoYear);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}
				heading	 = trackInfoView.findViewById(R.id.shoutcast_heading);
				sep		= trackInfoView.findViewById(R.id.shoutcast_line);
				dataView	= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoShoutcast);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				sep		= trackInfoView.findViewById(R.id.description_line);
				dataView	= (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoDescription);
						dataView.setVisibility(View.VISIBLE);
						// Restore the scroll position once laid out
						final ScrollView scroller = (ScrollView)trackInfoView.
														findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable()
							{
								@Override public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}
			}
		}
	}


	/**
	 * True only for a non-null source that differs from lastBadHtml. Example: with lastBadHtml
	 * "a", source "b" gives true and source "a" gives false; a null source gives false.
	 */
	private boolean isNewTrackUrl(String url) {
		boolean isNew = false;
		if (url != null) {
			isNew = !url.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Delivers stream details, possibly from a background thread: the task fields are cleared at
	 * once, and the dialog work is posted to the handler so it runs on the thread that created the
	 * activity.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		// The posted runnable drops progress dialog 3, fills the fields and shows dialog 2.
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override public final void run() {
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					// StreamMetadata.empty() is compared by identity, so only that shared instance
					// counts as "no metadata".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
											 newLine +
											 getString(R.string.metadata_current_listeners,
												 metadata.currentListeners, metadata.uniqueListeners) +
											 newLine +
											 getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
											 newLine +
											 getString(R.string.metadata_max_listeners, metadata.maxListeners) +
											 newLine +
											 getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The logged label depends on isNewTrackUrl for the item's source.
					if (isNewTrackUrl(item.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Dialog 2 shows track info from a layout kept in trackInfoView; dialog 3 is the indeterminate
	 * progress shown while details load.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch(dialogId) {
			case 2:
				// Kept in a field so setDialogDismissHandler can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								 .setTitle(R.string.track_info_dialog_title)
								 .setView(trackInfoView)
								 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								 {
									 @Override public final void onClick(DialogInterface dialog,
										 int whichButton) {
										 showingTrackInfo = false;
									 }
								 })
								 .setOnCancelListener(new DialogInterface.OnCancelListener()
								 {
									 @Override public final void onCancel(DialogInterface dialog) {
										 showingTrackInfo = false;
									 }
								 })
								 .create();
				break;
			case 3:
				// Cancelling cancels the running task and removes the dialog, so the next
				// showDialog(3) creates and prepares it again, starting a new fetch.
				ProgressDialog p = new ProgressDialog(this);
				dialog = p;
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				p.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog) {
						// With no task running, cancelling leaves pendingItem and the dialog as
						// they are.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including dialogs restored after recreation, so
	 * showing dialog 3 with a restored pendingItem starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2:
				setDialogDismissHandler();
				break;
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream metadata unless isNewTrackUrl rejects the source,
					// in which case the item's own text is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewTrackUrl(item.source)) {
							pendingItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new TrackFetchCallback(this, item));
							infoTask = task;
							task.execute(new String[]{item.source});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						MetadataCallback listener = new TrackInfoMetadataCallback(this, item);
						// Non-stream items read tags from a bundled asset or from their source
						// path, reporting to one shared callback.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String path = item.source;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and source "a.mp3" open "audio/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								if (handler != null) {
									handler.post(new TrackInfoFallbackTask(this, item));
								}
							}
						} else {
							// Non-asset sources are passed to FileInfoTask as strings.
							FileInfoTask task = new FileInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.source});
						}
					}
				} else {
					// No pending item: the progress dialog is removed and an error toast shown.
					if (handler != null) {
						handler.post(new TrackInfoErrorToast(this));
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen: if settings are now writable
	 * and a pending pair exists, the flow moves on to storage permission, otherwise the pair is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 &&
							pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage and a valid row; live streams are refused. The work goes to
	 * SetRingtoneService with the item, playlist folder and RingtoneManager type, and its result
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setAudioAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					} else {
						// Without a phone radio, only the ringtone type is refused; notification
						// and alarm sounds proceed.
						if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent =
								new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getTypeLabel(type);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, typeLabel),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Title "T", artist "A", no album and year "Y" give "T (A, Y)". A shareable URL follows after
	 * a space. Without a title the URI alone is used, or "" when it is empty. A non-empty
	 * result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText += " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlayingText += album;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.source;
				}
			} else {
				nowPlayingText = item.source;
				if (nowPlayingText == null || nowPlayingText.length() <= 0) {
					nowPlayingText = "";
				} else {
					nowPlayingText = item.source;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Dispatches transport-bar taps by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Plays the playlist's current index, or 0 without a playlist, after handing the
				// playlist to the player.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = getEventName();
					String activityTitle = getString(R.string.Audio239949_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239949");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the player holds this playlist, previous and next go to the player;
				// otherwise only the playlist cursor moves and rows are redrawn, without starting
				// playback.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise sets
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and drops any deferred request.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the player. When the player is
	 * not on this playlist, it shows the idle state instead.
	 */
	private void updateControls() {
		// Re-found on each call because onStop drops the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is rewritten only when the view is not cached, no status is known,
					// or it shows no_track, so error text set by broadcasts is kept.
					if (trackTitleView == null || statusText == null ||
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
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the one-second refresher while playing; it stops itself when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the player holds this playlist; the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Make sure current track is in service before trying to seek
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				// Idle state: disabled bar, zeroed times, play visible, no_track title, blinker
				// stopped with the time shown, and rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load "Audio239949_playlist.json" unless it is older than the given age
	 * in milliseconds. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long expiration) {
		Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.action.LOAD", null,
			this, Audio239949_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239949_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(loadIntent);
	}

	/**
	 * Saves the current playlist through the manager to "Audio239949_playlist.json".
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.action.SAVE", null,
			this, Audio239949_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239949_playlist.json");
		// The manager saves the playlist published in its static slot, so it must be set before
		// the SAVE request is started.
		Audio239949_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Pause is visible only when asked and the player holds this playlist; play is visible
	 * otherwise.
	 */
	private void setPlayPauseVisible(boolean visible) {
		boolean playing = visible && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the drawable and use the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolors, keeping the current drawable.
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable and
	 * differ in color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			switch (mode) {
				case OFF:
					repeatToggle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatToggle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatToggle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatToggle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatToggle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatToggle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Redraws both mode icons from the stored modes.
	 */
	private void updateSelectionState() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Reuses one Toast instance, so rapid taps replace its text instead of creating new toasts;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The view is looked up once and cached.
	 */
	private void setTotalTime(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	private void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	/**
	 * statusText is updated before the view lookup, so the text is saved even when the view is
	 * missing.
	 */
	private void setTrackTitle(String trackTitleString) {
		statusText = trackTitleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitleString);
		}
	}

	// Stops the position blinker and leaves the position text visible
	private void startTitleBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reports "Audio" as the activity type.
	 */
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
			if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Replaces the playlist when the manager finishes loading or expanding, keeping the user's
	 * repeat and shuffle modes and the player's current track where possible.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The player gets the new playlist when it has none or holds an equivalent one, so
				// a different playlist already playing is left alone.
				boolean forceReady = false;
				if (audioService != null) {
					Playlist actual = audioService.getPlaylist();
					if (actual == null || actual.isSamePlaylist(playlist)) {
						forceReady = true;
					}
				}
				// Modes are read before the swap so the stored preferences carry over to the
				// loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio239949_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Try to keep the same item current if it's feasible to do so.
					mergeLoaded(playlist);
					refreshAdapter();
					updateSelectionState();
					// A loaded playlist is saved again, carrying the current index and modes.
					savePlaylist();
					// forceReady is set only when audioService was non-null, so dereferencing it
					// here is guarded.
					if (forceReady) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// A player paused on this playlist blinks its position, as on connection.
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy or too old: rebuild it by expanding.
				expandPlaylist();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean forceReady = false;
				if (audioService != null) {
					Playlist actual = audioService.getPlaylist();
					if (actual == null || actual.isSamePlaylist(playlist)) {
						forceReady = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio239949_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Try to keep the same item current if it's feasible to do so.
					mergeLoaded(playlist);
					refreshAdapter();
					updateSelectionState();
					if (forceReady) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion finished, so the spinner stops even if no playlist was published.
				stopRefreshing();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239949.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only an expansion error stops the spinner; valueOf throws on a status name
					// it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Hands the loaded playlist to the player while keeping its current track. By this point
		 * the field playlist already refers to loaded.
		 */
		private void mergeLoaded(Playlist loaded) {
			if (audioService != null && loaded != null) {
				Playlist actual = audioService.getPlaylist();
				if (actual != null) {
					Playlist.validate();
					// Identical playlists skip the index search; a player playlist that is not the
					// same playlist leaves the player untouched.
					if (!actual.isIdenticalTo(playlist)) {
						if (!actual.isSamePlaylist(loaded)) {
							return;
						}
						// The player's index is reused when its item is still the player's current
						// item; otherwise the current item is searched in loaded, first as an item
						// and then by source. Example: index -1 with the current source at
						// position 5 of loaded gives 5.
						int currentIndex = actual.getCurrentIndex();
						if (currentIndex == -1
								|| !AudioItem.areSame(actual.getItem(currentIndex), audioService.getCurrentItem())) {
							// Find the currently playing item by item or URL
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = loaded.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = loaded.indexOfSource(currentItem.source);
								}
							} else {
								currentIndex = -1;
							}
						}
						// An index that is not valid in loaded leaves its current index unchanged.
						if (loaded.isValidIndex(currentIndex)) {
							loaded.setCurrentIndex(currentIndex);
						}
					}
					// The player's state is copied so the row indicator matches what is playing.
					loaded.playerState = audioService.getPlayerState();
				}
				audioService.setPlaylist(loaded);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Any cache broadcast redraws every row, since rows show each track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors player broadcasts onto the controls, but only while the player holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context c, Intent i) {
			String intentAction = i.getAction();
			// Broadcasts about another playlist are ignored.
			if (!isPlaylistActive()) return;

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
				String statusString = i.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				i.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
				switch (state) {
					// Preparing shows the new title and pause button and resets the position to
					// "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and time and blanks the title unless it already shows
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						setPlayPauseVisible(true);
						startTitleBlink();
						break;
					// Paused shows play and starts the position blink.
					case Paused:
						setPlayPauseVisible(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws rows so the playing indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// The position comes from the SEEK_POSITION extra, 0 when absent.
				if (seekBar != null) {
					int pos = i.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = i.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, other text is blanked unless the title
				// already shows no_track.
				if (nowPlayingText == null ||
							nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
										!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// Nothing to do
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(intentAction)) {
				// Error text replaces the title until the next title update.
				String message = i.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the player's state in the background,
	 * returning whether anything changed. activity must be assigned before execute, since
	 * doInBackground reads it unchecked.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio239949 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean performedUpdate = (Boolean)result;
			if (!isCancelled()) {
				if (performedUpdate) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean performedUpdate = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// cacheEnabled comes from isEnabled and autoDownload from
				// isAutoDownloadEnabled. Only the latter gates queued downloads.
				final boolean cacheEnabled = CacheSettings.isEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a player, entries are also matched against what is playing; without one
				// only the file checks run.
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() stands in as the current item.
					final AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.source;
							final boolean isCurrent = item.isSameItem(currentItem);
							if (activity.cacheService.isLoaded(key)) {
								final CacheItem info = activity.cacheService.getItem(key);
								// A saved entry whose file is missing, or any saved entry while
								// caching is disabled, is marked unsaved.
								if (info.saved) {
									// Saved track: make sure the file is still there
									boolean isFileOkay = false;
									if (cacheEnabled) {
										if (activity.cacheService != null) {
											if (info.fileName != null && info.fileName.length() > 0) {
												File f = new File(activity.cacheService.
														getPath(key));
												if (f.exists()) {
													isFileOkay = true;
												}
											}
										}
									}
									if (!isFileOkay) {
										activity.cacheService.setSaved(key, false);
										performedUpdate = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									// Not saved, but downloaded
									boolean isCacheOkay = false;
									if (cacheEnabled) {
										if (activity.cacheService != null) {
											if (info.fileName != null && info.fileName.length() > 0) {
												File f = new File(activity.cacheService.
														getPath(key));
												if (f.exists()) {
													isCacheOkay = true;
												}
											}
										}
									}
									// A downloaded entry is promoted to saved when its file
									// exists; otherwise it goes back to READY.
									if (isCacheOkay) {
										activity.cacheService.setSaved(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.READY);
									}
									performedUpdate = true;
								}
								final CacheItem.CacheState downloadStatus = info.state;
								// With auto-download on, queued downloadable items that are not
								// live streams start downloading.
								if (autoDownload && downloadStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.source);
										}
									}
								} else if (downloadStatus == CacheItem.CacheState.PLAYING ||
												  downloadStatus == CacheItem.CacheState.STREAMING) {
									// Marked as playing, but it is not the current track
									boolean isWrong = false;
									// An entry marked PLAYING or STREAMING that is not the
									// player's current item is reset to STOPPED.
									if (!isCurrentPlaylist) {
										isWrong = true;
									} else if (!isCurrent) {
										isWrong = true;
									}
									if (isWrong) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										performedUpdate = true;
									}
								}
							}
							// The player's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (isCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									performedUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									performedUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the saved and downloaded file checks run.
					final int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.source;
							if (activity.cacheService.isLoaded(key)) {
								final CacheItem info = activity.cacheService.getItem(key);
								if (info.saved) {
									// Saved item: make sure the file is still there
									boolean isFileOkay = false;
									if (cacheEnabled) {
										if (activity.cacheService != null) {
											if (info.fileName != null && info.fileName.length() > 0) {
												File f = new File(activity.cacheService.
														getPath(key));
												if (f.exists()) {
													isFileOkay = true;
												}
											}
										}
									}
									if (!isFileOkay) {
										activity.cacheService.setSaved(key, false);
										performedUpdate = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCacheOkay = false;
									if (cacheEnabled) {
										if (activity.cacheService != null) {
											if (info.fileName != null && info.fileName.length() > 0) {
												File f = new File(activity.cacheService.
														getPath(key));
												if (f.exists()) {
													isCacheOkay = true;
												}
											}
										}
									}
									if (isCacheOkay) {
										activity.cacheService.setSaved(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.READY);
									}
									performedUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean result reaches onPostExecute.
			return new Boolean(performedUpdate);
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Receives tags for a non-stream item: removes the progress dialog, fills the fields, null
	 * tags becoming empty strings, and shows dialog 2.
	 */
	final class TrackInfoMetadataCallback implements MetadataCallback {
	    final Audio239949 owner;
	    final AudioItem item;
	    TrackInfoMetadataCallback(Audio239949 owner, AudioItem item) { this.owner = owner; this.item = item; }

	    @Override
	    public final void onMetadataLoaded(TrackMetadata metaData) {
	        owner.removeDialog(3);
	        owner.clearDialogTrackInfo();
	        owner.trackInfoTitle = item.title;
	        if (metaData != null) {
	            owner.trackInfoArtist = metaData.artist;
	            owner.trackInfoAlbum = metaData.album;
	            owner.trackInfoYear = metaData.year;
	        } else {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoYear = "";
	        }
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        // Runs after the fields are set so the item keeps the new artist, album and year for
	        // share text; it also ends the fetch.
	        owner.setDialogTrackInfo();
	        owner.showingTrackInfo = true;
	        owner.setDialogDismissHandler();
	        owner.showDialog(2);
	        Analytics.logEvent("Audio",
	                "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * Shown when the asset could not be opened: title and description only, with empty tags.
	 */
	final class TrackInfoFallbackTask implements Runnable {
	    final Audio239949 owner;
	    final AudioItem item;
	    TrackInfoFallbackTask(Audio239949 owner, AudioItem item) { this.owner = owner; this.item = item; }

	    @Override
	    public final void run() {
	        owner.removeDialog(3);
	        owner.clearDialogTrackInfo();
	        owner.setDialogDismissHandler();
	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.setDialogTrackInfo();
	        owner.showingTrackInfo = true;
	        // Showing dialog 2 prepares it again, which fills the views from the fields set here.
	        owner.showDialog(2);
	        Analytics.logEvent("Audio",
	                "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * Removes the progress dialog and shows a long toast when there was no item to describe.
	 */
	final class TrackInfoErrorToast implements Runnable {
	    final Audio239949 owner;
	    TrackInfoErrorToast(Audio239949 owner) { this.owner = owner; }

	    @Override
	    public final void run() {
	        owner.removeDialog(3);
	        Toast.makeText(
	                owner, R.string.unable_to_get_track_info,
	                Toast.LENGTH_LONG).show();
	    }
	}
}
