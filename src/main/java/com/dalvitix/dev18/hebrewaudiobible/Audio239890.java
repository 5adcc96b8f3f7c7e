/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives two bound
 * services: AudioService for playback and AudioCacheService for downloading tracks. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded or expanded in
 * the background by Audio239890_PlaylistManager, whose broadcasts put the result back into the
 * screen, the service and the adapter. Bindings and four local broadcast receivers are set up in
 * onStart and undone in onStop, so audioService and audioCacheService can be null at many points
 * and most methods check for that first. A track's context menu can fetch track info through a
 * progress dialog and a metadata task, set the track as a system sound after a chain of permission
 * steps that carries pendingRequestType and pendingTrackIndex across dialogs and results, or
 * queue, cancel and delete cached downloads.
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
import android.graphics.Color;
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

import com.dalvitix.dev18.hebrewaudiobible.AndromoActivity.ActivityState;
import com.dalvitix.dev18.hebrewaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev18.hebrewaudiobible.CacheItem.CacheState;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.LoadMode;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces route the control bar buttons, long presses on rows
 * (populateContextMenu) and taps on rows (onTrackSelected) back into this activity.
 */
public class Audio239890
		extends	AndromoActivity
		implements
						View.OnClickListener,
						PlaylistAdapter.ContextMenuListener,
						PlaylistAdapter.ItemClickListener
	{
	private static boolean				firstRun = true;

	/**
	 * Static, so every instance of this screen shares one ActivityState; checkActivityState
	 * consults it.
	 */
	private static ActivityState		activityState = new ActivityState();

	/**
	 * Starts at -1 and is only read here, as the index passed to NowPlayingFormatter.getTitle when
	 * neither the service nor the playlist gives any share text.
	 */
	int									currentTrackIndex = -1;
	/**
	 * Track to play at once, taken from the starting intent's "AutoPlayTrack" extra; -1 means
	 * none. It is used once, by refreshAdapter or onServiceConnected, whichever finds a playlist
	 * and a connected service first, and is then reset to -1.
	 */
	private int							autoPlayTrack = -1;
	/**
	 * The sound type (a ringtone, notification or alarm group id) and track index of a
	 * set-as-sound request that is waiting on a permission; both are -1 when nothing is waiting.
	 * They are saved in the instance state so a request survives the activity being recreated
	 * while a system dialog or settings screen is open.
	 */
	private int							pendingRequestType = -1;
	private int	 						pendingTrackIndex = -1;

	private LocalBroadcastManager		localBroadcastManager;
	private View 						trackInfoView;
	private CacheSyncTask 				cacheSyncTask;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared against the no_track string to decide whether the title may
	 * be replaced.
	 */
	private String						statusText;
	private TextView					totalTimeView;
	private TextView					currentTimeView;
	private TextView					trackTitleView;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType					playerType = PlayerType.STREAM;
	private Playlist					playlist;
	private AudioService				audioService;
	private AudioCacheService			audioCacheService;
	private SeekBar						seekBar;
	private ImageButton					playButton;
	private ImageButton					pauseButton;
	/**
	 * One Toast reused by showToast, so a quick run of shuffle or repeat toggles replaces the text
	 * shown instead of queueing several toasts.
	 */
	private Toast						toast = null;

	private int							toolbarColor;
	/**
	 * Icon and text colors for the control bar; these semi-opaque white defaults hold until
	 * applyToolbarColors reads the theme.
	 */
	private int	 						primaryColor = 0xDFFFFFFF;
	private int 						secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. Keeping both lets onStart avoid a second bind while a connection is
	 * still pending, and lets onStop unbind even if the connection never arrived.
	 */
	private boolean 					serviceBound = false;
	private boolean						cacheBound;
	private boolean						bindRequested = false;
	/**
	 * These three start false and nothing here sets them, so the ringtone, notification and alarm
	 * context menu entries stay hidden; both share flags start true.
	 */
	private boolean						ringtoneAllowed = false;
	private boolean						notificationAllowed = false;
	private boolean						alarmAllowed = false;
	private boolean 					shareAllowed = true;
	private boolean						shareMenuAllowed = true;
	/**
	 * Flipped by each blinker tick, so the elapsed time alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean 					timeBlinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; the dialog
	 * work from metadata callbacks goes through it.
	 */
	private final Handler 				handler = new Handler();
	/**
	 * Each tick applies the current timeBlinkVisible value to the elapsed-time view and then
	 * inverts it; showTrackTitle stops the timer and leaves the view visible.
	 */
	private BlinkTimer					blinker = new BlinkTimer(new Runnable()
		{
		@Override
		public final void run()
			{
			if(currentTimeView != null)
				{
				if(timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private	int							rotation = -1;

	// Broadcast receivers
	private SetRingtoneReceiver			setRingtoneReceiver;
	private PlaylistManagerReceiver		playlistManagerReceiver;
	private AudioCacheServiceReceiver	audioCacheServiceReceiver;
	private AudioServiceReceiver		audioServiceReceiver;

	// Track info
	int									trackInfoScrollY;
	String								trackInfoTitle;
	String								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String								trackInfoDescription;
	AudioItem							pendingTrackItem;
	TrackInfoTask						infoTask;
	/**
	 * Volatile so a value written on one thread is visible to another; isNewInfoHtml compares a
	 * stream source against it, and it is kept across recreation under "LastBad7Html".
	 */
	volatile String						lastInfoHtml;

	// Progress indicator
	private MenuItem					refreshMenuItem;
	/**
	 * startProgressWhenReady records a request to show the refresh progress made before the
	 * options menu existed; onCreateOptionsMenu honours it. needRefreshAction decides whether the
	 * refresh menu item is kept at all.
	 */
	private boolean						startProgressWhenReady;
	private boolean						needRefreshAction;

	// Options and status indicators
	private boolean						playlistExpandable;
	/**
	 * When true, refreshAdapter or onServiceConnected starts track 0 of the new playlist; onCreate
	 * clears it.
	 */
	private boolean						playlistRefreshPending;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader				metadataFetcher;

	// UI widgets
	boolean								showingTrackInfo;
	protected RecyclerView				recyclerView;
	protected LinearLayoutManager		layoutManager;

	/**
	 * Delegates to the shared static state with the tag "none".
	 */
	@Override
	protected final boolean checkActivityState()
		{
		return activityState.check(this, "none");
		}

	@Override
	public final String[] getActivityClasses()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected final String getActivityTitle()
		{
		return getString(R.string.Audio239890_activity_title);
		}

	@Override
	protected final void setContentLayout()
		{
		setContentView(R.layout.audio_main);
		}

	/**
	 * Order matters here: the controls are inflated before any button is looked up, the
	 * RecyclerView and its layout manager exist before the playlist fills an adapter, and saved
	 * state is read before the playlist decision, which depends on showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Theme activity
		setActivityTitle(R.string.Audio239890_activity_title);

		// Inflate the control panel
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		// Layouts without the stub skip inflation; every later lookup of a control tolerates a
		// missing view.
		if(controls != null)
			{
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			controls.setInflatedId(View.NO_ID);

			View inflated = controls.inflate();

			if(inflated == null)
				{
				controls.setVisibility(View.GONE);
				}
			}

		// The buttons are cached in fields; updatePlayPauseButtons uses the same look-up-if-null
		// pattern.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);

		if(prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);

		if(next != null)
			next.setOnClickListener(this);

		ImageButton stop = (ImageButton)findViewById(R.id.stop);

		if(stop != null)
			stop.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)(findViewById(R.id.indicator_repeat));

		if(repeat != null)
			repeat.setOnClickListener(this);

		// No null check: the audio_main layout is expected to contain this view, and
		// refreshAdapter, playTrack and several handlers use it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore instance state
		boolean showingDialog = false;

		if(savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog is being restored if the info dialog was showing or if a fetch was pending
			// when the state was saved.
			showingDialog = showingTrackInfo;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if(pendingTrackItem != null)
				showingDialog = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts the last now-playing text back before the service connects and replaces it.
			if(statusText != null)
				{
				setTrackTitle(statusText);
				}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Restores a set-as-sound request that was waiting on a permission when the activity
			// was destroyed.
			pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
			}

		Intent startingIntent = getIntent();

		if(startingIntent != null)
			{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			// The value read is not kept.
			startingIntent.getBooleanExtra("fromNotification", false);
			}

		// Load or expand the playlist
		playlistRefreshPending = false;

		// If the playlist manager is already loading or expanding, its result will arrive as a
		// broadcast, so no new request is started.
		if(!Audio239890_PlaylistManager.isLoadingOrExpanding(this))
			{
			// Check whether playlist requires network expansion
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Audio239890_track_types,
					R.array.Audio239890_track_files);

			if(playlistExpandable)
				{
				needRefreshAction = true;
				// 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. When a dialog is being restored
				// the age passed is 0 instead.
				final long refreshAge = !showingTrackInfo && !showingDialog ? 86400000L : 0L;
				loadPlaylist(refreshAge); // file time to live = 24 hours if not viewing track info
				}
			else
				{
				// Build the playlist right away
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio239890/playlist_351664_214224_239890";
				expander = expander.addTracks(
					this,
					R.array.Audio239890_track_files,
					R.array.Audio239890_track_titles,
					R.array.Audio239890_track_descriptions,
					R.array.Audio239890_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so a rebuilt playlist keeps
				// the user's modes.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();

				// Fill the adapter from the playlist
				refreshAdapter();
				}
			}
		else
			{
			// Check whether playlist requires network connection
			if(savedInstanceState == null)
				{
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio239890_track_types,
						R.array.Audio239890_track_files);
				}

			// While an expansion is running, the refresh action is put back into its progress
			// state.
			if(Audio239890_PlaylistManager.isExpanding(this))
				stopRefreshProgress();
			}

		// Set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads layout
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Remember display rotation
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, so rotation stays -1 in that case.
		final Display display = windowManager.getDefaultDisplay();

		if(display != null)
			{
			rotation = display.getRotation();
			}

		// Apply colors
		applyToolbarColors(Color.WHITE);
		}

	/**
	 * Picks the primary color (theme's active color when bkColor is Color.WHITE, otherwise bkColor
	 * itself), derives the secondary color from the theme's inactive color, then tints the
	 * transport icons and time and title text with the primary color and the shuffle and repeat
	 * indicators with the secondary. updateShuffleIcon and updateRepeatIcon later re-tint those
	 * two indicators by mode.
	 */
	private void applyToolbarColors(int bkColor)
		{
		// Set primary color
		if(bkColor == Color.WHITE)
			{
			// No color specified, get it from the toolbar theme
			final int styleRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

			// A styleRes of 0 means the theme sets no toolbar style, and primaryColor keeps its
			// previous value.
			if(styleRes != 0)
				{
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, styleRes));
				}
			}
		else
			{
			primaryColor = bkColor;
			}

		// Set secondary color
		secondaryColor = primaryColor;

		final int styleRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

		if(styleRes != 0)
			{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, styleRes), primaryColor);
			}

		// Set icon colors
		final ImageView play = (ImageView)findViewById(R.id.play);

		if(play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView pause = (ImageView)findViewById(R.id.pause);

		if(pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Color text
		final TextView title = (TextView)findViewById(R.id.track_title);

		if(title != null)
			title.setTextColor(primaryColor);

		final TextView currentTimeText = (TextView)findViewById(R.id.time_current);

		if(currentTimeText != null)
			currentTimeText.setTextColor(primaryColor);

		final ImageView prev = (ImageView)findViewById(R.id.prev);

		if(prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView next = (ImageView)findViewById(R.id.next);

		if(next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView shuffle = (ImageView)(findViewById(R.id.indicator_shuffle));

		if(shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView repeat = (ImageView)(findViewById(R.id.indicator_repeat));

		if(repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final TextView totalTimeText = (TextView)findViewById(R.id.time_total);

		if(totalTimeText != null)
			totalTimeText.setTextColor(primaryColor);
		}

	/**
	 * bkColor paints the control bar only when it is not Color.WHITE; iconColor goes to
	 * applyToolbarColors, where Color.WHITE again means "use the theme".
	 */
	@Override
	protected final void applyColors(int bkColor, int iconColor)
		{
		if(bkColor != Color.WHITE)
			{
			toolbarColor = bkColor;

			// Set control bar color
			final LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);

			if(controlBar != null)
				controlBar.setBackgroundColor(toolbarColor);
			}

		applyToolbarColors(iconColor);
		}

	/**
	 * Builds the lower-cased word "audio" followed by "_event".
	 */
	private static String eventName()
		{
		return "Audio".toLowerCase() + "_event";
		}


	/**
	 * Everything started here is paired with teardown in onStop, and each step is guarded so a
	 * repeated onStart does not bind or register twice.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind the audio service
		if(!serviceBound && !bindRequested)
			{
			// Set before bindService so the guard holds while the connection is still pending.
			bindRequested = true;
			final Intent intent =
				new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected in
			// audioConnection receives it.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}

		// Attach audio service receiver
		if(audioServiceReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			// The filter listens only on the app-local broadcast manager, so only broadcasts sent
			// through LocalBroadcastManager reach these receivers.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		// Attach set ringtone receiver
		if(setRingtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}

		// Attach playlist manager receiver
		if(playlistManagerReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}

		// Start and attach the cache service: downloads outlive this screen, and its broadcasts
		// refresh the rows, which show each track's cache state
		if(!cacheBound)
			{
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// cacheBound takes bindService's result so a failed bind is not unbound later; the
			// connection callback sets it true again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
			}

		// Attach audio cache service receiver
		if(audioCacheServiceReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}

		// Initialize controls
		updateControls();
		}

	/**
	 * Only an expandable playlist needs attention when coming back: an EXPANDED status starts a
	 * fresh expansion, a SAVED status reloads the saved file with the 24-hour age limit, and any
	 * other status leaves the current playlist alone.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if(playlistExpandable)
			{
			// Resume ads
			AdManager.refresh();

			final PlaylistStatus status = Audio239890_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}

			if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
			}
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/**
	 * Writes the scroll position and playback state to preferences each time the screen loses
	 * focus, so they persist even if onStop never runs.
	 */
	@Override
	protected void onPause()
		{
		super.onPause();

		// Save state
		savePlaylistState();

		retainingInstance = false;
		}

	@Override
	public final void refreshAds()
		{
		super.refreshAds();

		// Reload the ads
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		}


	/**
	 * Order: the playlist is saved and the sync task cancelled while the service references are
	 * still usable, then the services are unbound and the receivers unregistered, so no broadcast
	 * reaches a stopped screen.
	 */
	@Override
	protected void onStop()
		{
		super.onStop();

		// Save playlist
		if(playlistExpandable && !Audio239890_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel cache sync
		if(cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		// Unbind audio service
		if(serviceBound || bindRequested)
			{
			// Unbinds even if only a bind was requested, which also cancels a pending connection;
			// audioService itself is kept until onDestroy.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			}

		// Unattach audio service receiver
		if(audioServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		// Unattach set ringtone receiver
		if(setRingtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}

		// Unattach playlist manager receiver
		if(playlistManagerReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}

		// Detach the cache service
		if(cacheBound)
			{
			unbindService(cacheConnection);
			cacheBound = false;
			}

		// Unattach audio cache service receiver
		if(audioCacheServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
			}

		// Reset UI variables
		trackTitleView = null;
		seekBar = null;

		// Reset the refresh action view
		startRefreshProgress();
		}

	/**
	 * The info task is cancelled before super.onDestroy so its callback no longer runs against
	 * this activity; the blinker is stopped so its timer no longer touches the destroyed views.
	 */
	@Override
	protected void onDestroy()
		{
		// Cancel any outstanding tasks
		if(infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}

		// Clear track info variable
		pendingTrackItem = null;

		// Release reference to audio service
		audioService = null;

		if(blinker != null)
			blinker.stop();
		super.onDestroy();
		}

	// Set while the instance is retained across a configuration change
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		// Marks that this instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * The keys written here must match the ones onCreate reads; the dialog's scroll position is
	 * read from its ScrollView only while the dialog is showing, otherwise the last stored
	 * trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		// Dialog variables
		if(pendingTrackItem != null)
			{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
			}

		outState.putString("LastBad7Html", lastInfoHtml);

		// Show track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
				{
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

		// Other variables
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingRequestType);
		outState.putInt("PendingPermissionTrack", pendingTrackIndex);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	/*********************************************************************************************
	 * Playlist management methods
	 *********************************************************************************************/

	private void loadPlaylist(long maxFileAgeMilliSecs)
		{
		// Start IntentService for playlist background load operation
		Intent intent =
			new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.action.LOAD",
				null,
				this,
				Audio239890_PlaylistManager.class);

		intent.putExtra(
			"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239890_playlist.json");

		intent.putExtra(
			"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxFileAgeMilliSecs);

		startService(intent);
		}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist before the service starts; the order of these two steps
	 * matters.
	 */
	private void savePlaylist()
		{
		// Start IntentService for playlist background save operation
		Intent intent =
			new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.action.SAVE",
				null,
				this,
				Audio239890_PlaylistManager.class);

		intent.putExtra(
			"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239890_playlist.json");

		Audio239890_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
		}

	/**
	 * Builds an expander with no tracks, only the id, modes and owner class, and hands it to the
	 * manager as the base playlist. The manager fills it from the same four resource arrays
	 * onCreate uses, saves it (SAVE_AFTER_EXPANDING) and replies with PLAYLIST_EXPANDED. The
	 * application context is used so the intent does not hold this activity.
	 */
	private void expandPlaylist()
		{
		// Start IntentService for playlist background expand operation
		Intent intent =
			new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio239890_PlaylistManager.class);

		// Fill the playlist expander
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio239890/playlist_351664_214224_239890";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio239890_PlaylistManager.setCurrentPlaylist(expander.build());

		// Fill the intent with filenames to expand
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239890_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239890_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239890_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239890_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239890_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the expansion
		startService(intent);

		// Turn on the progress view
		stopRefreshProgress();
		}

	/**
	 * Attaches a PlaylistAdapter on first use and afterwards only swaps its playlist, scrolls to
	 * the saved first-visible row, and then may start playback. A pending autoplay track is played
	 * when the service is stopped, or paused on a different playlist; for example with
	 * autoPlayTrack 3 and a stopped service, track 3 starts and autoPlayTrack returns to -1.
	 */
	private void refreshAdapter()
		{
		// Fill adapter from playlist
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
			{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,  // ContextMenuListener
					this,  // ItemClickListener
					playlist,
					R.layout.audio_list_row_audio239890));
			}
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if(adapter != null)
				adapter.setPlaylist(playlist);
			}

		// Scroll to saved index
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
			{
			// Read from the activity-private preferences that savePlaylistState writes, not from
			// the named file getPrefs opens.
			final int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
			}

		if(playlist != null && audioService != null)
			{
			if(autoPlayTrack >= 0)
				{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if((audioService.isStopped()) ||
					(audioService.isPaused() && !samePlaylist))
					{
					playTrack(autoPlayTrack);
					}

				// Reset autoplay flag
				autoPlayTrack = -1;
				}
			else
				{
				// Without an autoplay track or a pending refresh there is nothing to start.
				if(!playlistRefreshPending)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if((audioService.isStopped()) ||
					(audioService.isPaused() && !samePlaylist))
					{
					playTrack(0);
					}
				}

			playlistRefreshPending = false;
			}
		}


	/*********************************************************************************************
	 * ItemClickListener method
	 *********************************************************************************************/
	@Override
	public final void onTrackSelected(int index)
		{
		if(index < 0)
			return;

		// User clicked a track, go there
		playTrack(index);

		// Report play to analytics
		eventName();
		getString(R.string.Audio239890_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239890");
		}

	/**
	 * Moves the playlist's current index, then starts playback only when the adapter has an item
	 * at that index and the service is connected. The service gets the whole playlist, a start
	 * position of 0 and no resume, and the track index travels in the intent. If the service is
	 * not bound yet the same intent is used to bind it, otherwise the controls refresh at once.
	 */
	private void playTrack(int index)
		{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter, so the index must be an adapter position; with no
		// adapter nothing plays.
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =
			playlistAdapter != null ?
				(AudioItem)playlistAdapter.getItem(index) :
				null;

		if(item != null && audioService != null)
			{
			Intent intent;

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			intent = new Intent(
				audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null; // force title text update
			if(!serviceBound)
				{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			else
				updateControls();
			}
		}


	/*********************************************************************************************
	 * Preference utility methods
	 *********************************************************************************************/

	private SharedPreferences getPrefs()
		{
		SharedPreferences prefs = null;

		prefs =
			getSharedPreferences(
				"com.example.dev18.hebrewaudiobible.AudioActivity",
					Context.MODE_PRIVATE);

		return prefs;
		}

	/**
	 * Applies the mode to the service and the playlist, tints the icon, stores the mode name under
	 * REPEAT_MODE with a synchronous commit, and shows a toast only for non-empty text. Menu
	 * selections pass null, so only the button shows a toast.
	 */
	private void setRepeatMode(
		RepeatMode			mode,
		String				toastText)
		{
		if(audioService != null)
			{
			audioService.setRepeatMode(mode);
			}

		if(playlist != null)
			{
			playlist.repeatMode = mode;
			}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();

		if(prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
				{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if(toastText != null && toastText.length() > 0)
			{
			showToast(toastText);
			}
		}

	/**
	 * Shuffles the activity's playlist and, separately, the service's playlist; the service's is
	 * shuffled only when hasSameItems reports it does not match the activity's, and always when
	 * there is no activity playlist. Then it tints the icon, stores the mode under PLAYLIST_MODE
	 * and toasts non-empty text.
	 */
	private void setShuffleMode(
		ShuffleMode			mode,
		String				toastText)
		{
		if(playlist != null)
			{
			playlist.shuffleMode = mode;

			if(mode == ShuffleMode.SHUFFLE)
				{
				playlist.shuffle();
				}
			}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = mode;

			if(mode == ShuffleMode.SHUFFLE)
				{
				if(playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)
					{
					servicePlaylist.shuffle();
					}
				}
			}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();

		if(prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
				{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}

		if(toastText != null && toastText.length() > 0)
			{
			showToast(toastText);
			}
		}

	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf either returns a constant or throws, so the
	 * fallback to the playlist, then the service, then OFF is reached only when no preferences
	 * object is returned.
	 */
	private RepeatMode getRepeatMode()
		{
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if(prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if(mode == null)
			{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
			}

		return mode;
		}

	/**
	 * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
		{
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if(prefs != null)
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		if(mode == null)
			{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
			}

		return mode;
		}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), plus
	 * the playlist's player state name and current index. refreshAdapter reads listIndex back when
	 * it next fills the list.
	 */
	private void savePlaylistState()
		{
		if(layoutManager != null)
			{
			// Get scroll offset
			int firstVisible =	layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

			// Get preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
				{
				// Save shared preferences
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
					{
					editor.putInt("listIndex", firstVisible);

					if(playlist != null)
						{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}

					editor.commit();
					}
				}
			}
		}

	/*********************************************************************************************
	 * Options menu handlers
	 *********************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share menu item as an action
		if(shareMenuAllowed)
			{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
					{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh action is kept only when the playlist needs it
		if(needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady)
				stopRefreshProgress();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.addCommonMenuItems(inflater, menu);
		}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * stored preferences rather than any cached state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Update shuffle mode submenu
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if(item != null)
			{
			SubMenu shuffleSubmenu = item.getSubMenu();

			if(shuffleSubmenu != null)
				{
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;

				MenuItem selectedItem = shuffleSubmenu.findItem(itemId);

				if(selectedItem != null)
					selectedItem.setChecked(true);
				}
			}

		// Update repeat mode submenu
		item = menu.findItem(R.id.repeat_mode);

		if(item != null)
			{
			SubMenu repeatSubmenu = item.getSubMenu();

			if(repeatSubmenu != null)
				{
				// OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
				// off entry.
				int itemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode)
					{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
					}

				MenuItem selectedItem = repeatSubmenu.findItem(itemId);

				if(selectedItem != null)
					selectedItem.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// Handle item selection
		boolean handled = false;

		// A case that leaves handled false also passes the item to the superclass at the end.
		switch(item.getItemId())
			{
			// Repeat entries take effect only when a playlist exists; without one they fall
			// through to the superclass.
			case R.id.repeat_mode_off:
				if(playlist != null)
					{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					}

				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
					{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
					{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					}

				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved first so the refreshed list can return to it.
			case R.id.refresh:
				// Refresh the playlist
				savePlaylistState();
				expandPlaylist();

				// Report to analytics
				eventName();
				getString(R.string.Audio239890_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239890");
				Analytics.logEvent("Audio", "Refresh", null);

				handled = true;
				break;

			case R.id.stop:
				// Stop playback
				if(audioService != null)
					{
					Intent intent;

					intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

					startService(intent);
					}

				handled = true;
				break;

			// The share text is built from the best source available: the service's now-playing
			// text plus the track's URL when the service holds a track; otherwise the playlist's
			// current item through getListeningToText; and, if both give nothing, the listening_to
			// string around NowPlayingFormatter's title. For now-playing text T and a URL item
			// with source S the result is listening_to(T) followed by a space and S.
			case R.id.share:
				// Get content description for the current track
				String listeningToText = "";

				if(audioService != null && audioService.hasTrack())
					{
					String nowPlayingText = audioService.getNowPlayingText();

					// The no_track placeholder is never shared as if it were a title.
					if(nowPlayingText != null &&
						nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track)))
						{
						listeningToText = getString(R.string.listening_to, nowPlayingText);
						}

					// Add the link to the track
					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null && currentItem.isUrl())
						{
						if(listeningToText.length() > 0)
							listeningToText += " ";

						listeningToText += currentItem.source;
						}
					}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					{
					listeningToText = getListeningToText(playlist.getCurrentItem());
					}

				if(listeningToText.length() == 0)
					{
					listeningToText = getString(
						R.string.listening_to,
						NowPlayingFormatter.getTitle(this, currentTrackIndex));
					}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(shareIntent);

				handled = true;
				break;

			default:
				break;
			}

		// Unhandled items go to the superclass, which can hold the common menu entries added in
		// onCreateOptionsMenu.
		return handled ? handled : super.onOptionsItemSelected(item);
		}


	/*********************************************************************************************
	 * Context Menu handler
	 *********************************************************************************************/

	private boolean isPlaylistPlaying()
		{
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		}


	/**
	 * Each entry's item id is the track index and its group id is the action, which
	 * onContextItemSelected decodes. Entries appear only for a valid index.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
		{
		if(playlist != null && playlist.isValidIndex(index))
			{
			AudioItem item = playlist.getItem(index);

			if(item != null)
				{
				menu.setHeaderTitle(item.title);

				// Show track info (metadata)
				menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// A ringtone needs a phone; hasTelephony also counts a device as having one when no
			// TelephonyManager is available.
			if(ringtoneAllowed && hasTelephony())
				{
				menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
				}

			if(notificationAllowed)
				{
				menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
				}

			if(alarmAllowed)
				{
				menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
				}

			if(shareAllowed)
				{
				menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
				}

			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once
			// there (19).
			if(item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
				// With no cache service connected an empty CacheItem is used, so the download
				// entries are offered.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();

				if(cacheItem.saved)
					{
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
					}
				else if(cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING)
					{
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
				else
					{
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}

	/**
	 * The item id holds the track index and the group id the action; an id of -1 comes from a menu
	 * not built by populateContextMenu and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		int index = item.getItemId();

		if(index == -1)
			return super.onContextItemSelected(item);

		int type = item.getGroupId();

		if(type == TRACK_INFO_GROUP_ID)
			{
			// Track info
			if(playlist != null)
				{
				AudioItem audioItem = playlist.getItem(index);

				if(audioItem != null)
					{
					audioItem.type.isLiveStream();
					// Only the item is recorded here; onPrepareDialog picks it up and starts the
					// fetch when the progress dialog appears.
					pendingTrackItem = audioItem;
					showDialog(PROGRESS_DIALOG);
					}
				}

			return true;
			}

		switch(type)
			{
			// Set track as ringtone
			case RINGTONE_GROUP_ID:
				// Two permissions are needed in turn: the system write-settings permission first,
				// then storage. requestWriteSettingsPermission leads back through onActivityResult
				// to checkStoragePermissionAndSet, which calls applySound.
				if(ringtoneAllowed)
					{
					if(canWriteSettings())
						checkStoragePermissionAndSet(RINGTONE_GROUP_ID, index);
					else
						requestWriteSettingsPermission(RINGTONE_GROUP_ID, index);
					}
				break;

			// Set track as notification
			case NOTIFICATION_GROUP_ID:
				if(notificationAllowed)
					{
					if(canWriteSettings())
						checkStoragePermissionAndSet(NOTIFICATION_GROUP_ID, index);
					else
						requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, index);
					}
				break;

			// Set track as alarm
			case ALARM_GROUP_ID:
				if(alarmAllowed)
					{
					if(canWriteSettings())
						checkStoragePermissionAndSet(ALARM_GROUP_ID, index);
					else
						requestWriteSettingsPermission(ALARM_GROUP_ID, index);
					}
				break;

			// Share track
			case SHARE_GROUP_ID:
				if(shareAllowed)
					{
					Intent shareIntent = null;

					if(playlist != null)
						{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
							{
							// Uses any album, artist and year that applyTrackInfo stored on the
							// item after an earlier info fetch.
							String nowPlayingText =
								getListeningToText(audioItem);

							if(nowPlayingText.length() == 0)
								{
								nowPlayingText = getString(
									R.string.listening_to,
									NowPlayingFormatter.getTitle(
										this,
										currentTrackIndex));
								}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
						else
							{
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
							}
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

					if(shareIntent != null)
						{
						startActivity(shareIntent);
						}
					}
				break;

			// Download track, then play it
			case CACHE_GROUP_ID:
				if(playlist != null)
					{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream())
						{
						Intent serviceIntent;
						// Separate request codes from RequestCodes.next keep the play and load
						// PendingIntents from being matched to each other or to older ones.
						int requestCode = RequestCodes.next();
						// Both PendingIntents are immutable, as Android 12 and later require a
						// mutability flag.
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Create play pending intent
						serviceIntent =
							new Intent(
								"com.example.dev18.hebrewaudiobible.audio.action.PLAY",
								null,
								this,
								AudioService.class);

						serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

						if(currentPlaylist != null)
							{
							serviceIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
							}

						serviceIntent.putExtra(
							"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio239890_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty())
							{
							serviceIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.extra.TITLE", title);
							}

						// Create load pending intent to reload a saved playlist after caching
						Intent loadIntent = Audio239890_PlaylistManager.createLoadIntent(this,
							"Audio239890_playlist.json");

						serviceIntent.putExtra(
							"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								flags));

						//  Create service pending intent
						PendingIntent pendingIntent =
							PendingIntent.getService(
								this,
								requestCode,
								serviceIntent,
								flags);

						if(pendingIntent != null)
							{
							// A connected cache service takes the request directly; otherwise the
							// same download, autoplay flag and follow-up intent are sent to the
							// service by an intent.
							if(audioCacheService != null)
								{
								audioCacheService.enqueueDownload(
									audioItem.source,	// url
									false,	// overwrite
									true,	// autoplay
									pendingIntent);	// intent to run after download
								}
							else
								{
								Intent cacheIntent =
									new Intent(
										"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									audioItem.source);

								cacheIntent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
									true);

								cacheIntent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
									pendingIntent);

								startService(cacheIntent);
								}

							// Report play to analytics
							eventName();
							getString(R.string.Audio239890_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239890");
							}
						else
							{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							}
						}
					}
				break;

			// Fetch track
			case CACHE_FETCH_GROUP_ID:
				if(playlist != null)
					{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream())
						{
						if(audioCacheService != null)
							{
							audioCacheService.download(audioItem.source);
							}
						else
							{
							Intent cacheIntent =
								new Intent(
									"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra(
								"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
								audioItem.source);

							cacheIntent.putExtra(
								"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
								false);

							startService(cacheIntent);
							}
						}
					}
				break;

			// Cache cancel
			case CACHE_CANCEL_GROUP_ID:
				if(playlist != null && audioCacheService != null)
					{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null)
						{
						audioCacheService.cancelDownload(audioItem.source);
						}
					}
				break;

			// Play track
			case PLAY_GROUP_ID:
			case PLAY_IN_PLAYLIST_GROUP_ID:
				playTrack(index);

				// Report play to analytics
				eventName();
				getString(R.string.Audio239890_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239890");
				break;

			// Pause track
			case PAUSE_GROUP_ID:
				if(audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					}
				break;

			// Stop track
			case STOP_GROUP_ID:
				if(audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					}
				break;

			// Restart track from the beginning
			case RESTART_GROUP_ID:
				if(audioService != null && playlist != null)
					{
					boolean changed = false;

					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getSource(index), 0);

						changed = true;
						}
					else if(audioCacheService != null)
						{
						audioCacheService.setProgress(playlist.getSource(index), 0);
						changed = true;
						}

					if(changed)
						{
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

						if(recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				break;

			// Delete from cache
			case DELETE_GROUP_ID:
				if(playlist != null)
					{
					AudioItem audioItem = playlist.getItem(index);

					if(audioItem != null)
						{
						if(audioCacheService != null)
							{
							audioCacheService.deleteDownload(audioItem.source);
							}
						else
							{
							Intent cacheIntent =
								new Intent(
									"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra(
								"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
								audioItem.source);

							startService(cacheIntent);
							}
						}
					}
				break;

			default:
				return super.onContextItemSelected(item);
			}

		return true;
		}

	/**
	 * The request is recorded first, because the permission answer can arrive asynchronously.
	 * Without storage permission it either shows a rationale dialog whose OK button asks again or
	 * asks straight away, using the sound type as the request code so onRequestPermissionsResult
	 * knows which sound to set. With permission it applies the sound now and clears the pending
	 * pair.
	 */
	private void checkStoragePermissionAndSet(int requestType, int soundIndex)
		{
		pendingRequestType = requestType;
		pendingTrackIndex = soundIndex;

		if(ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED)
			{
			// Permission is not granted, should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
						{
						switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Try to request permission again
								ActivityCompat.requestPermissions(Audio239890.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing abandons the request, so a later answer
								// has nothing pending.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						}
					};
				showPermissionDialog(msg, listener, cancelListener);
				return;
				}

			// No explanation needed, request the permission;
			// the result comes back in onRequestPermissionsResult
			ActivityCompat.requestPermissions(
				this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestType);
			return;
			}

		// Already has permission, do operation
		switch(requestType)
			{
			case RINGTONE_GROUP_ID:
				applySound(soundIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_GROUP_ID:
				applySound(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_GROUP_ID:
				applySound(soundIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

		// Reset request id
		pendingRequestType = -1;
		pendingTrackIndex = -1;
		}

	/**
	 * One click listener serves both buttons and tells them apart by the which value; dismissing
	 * through back or outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(
		String msg,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
			{
			new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
			}


	/**
	 * The request code is the sound type passed to requestPermissions, so RINGTONE, NOTIFICATION
	 * and ALARM group ids map to the matching RingtoneManager type. The track index comes from
	 * pendingTrackIndex, which survives recreation through the instance state. The pending pair is
	 * cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
			{
			switch(requestCode)
				{
				case RINGTONE_GROUP_ID:
					{
					// If request is cancelled, the result arrays are empty.
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					}

				case NOTIFICATION_GROUP_ID:
					{
					// If request is cancelled, the result arrays are empty.
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					}

				case ALARM_GROUP_ID:
					{
					// If request is cancelled, the result arrays are empty.
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
					}

				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}

			// Reset request parameters
			pendingRequestType = -1;
			pendingTrackIndex = -1;
			}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package. Its return comes through onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, where the storage step continues.
	 */
	private void requestWriteSettingsPermission(int requestType, int soundIndex)
		{
		pendingRequestType = requestType;
		pendingTrackIndex = soundIndex;

		final String msg = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
				{
				switch(which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Start system settings activity for result
						final Intent settingsIntent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
						startActivityForResult(settingsIntent,
							REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
				}
			};
		showPermissionDialog(msg, listener, cancelListener);
		}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it reports true.
	 */
	private boolean canWriteSettings()
		{
		boolean canWrite;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
		}


	/*********************************************************************************************
	 * Track info Dialog Methods
	 *********************************************************************************************/
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;

		switch(id)
			{
			case TRACK_INFO_DIALOG:
					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);

					dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
									{
									showingTrackInfo = false;
									}
								})
							.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
								@Override
								public void onCancel(DialogInterface dialog)
									{
									showingTrackInfo = false;
									}
								})
							.create();
				break;

			// Cancelling the progress dialog aborts a running fetch and discards the dialog, so
			// the next request builds a fresh one; with no task running the cancel only closes it.
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						if(infoTask != null)
							{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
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
	 * Runs each time a managed dialog is shown. For the progress dialog it starts the right
	 * metadata task for pendingTrackItem, and each task's listener later leads to the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG)
			{
			refreshTrackInfoViews();
			}
		else if(id == PROGRESS_DIALOG)
			{
			final AudioItem audioItem = pendingTrackItem;

			if(audioItem != null)
				{
				// Streaming items are handled separately
				if(audioItem.type.isLiveStream())
					{
					// A stream whose source matches lastInfoHtml is not fetched again; the dialog
					// shows with empty metadata instead.
					if(!isNewInfoHtml(audioItem.source))
						{
						showTrackInfo(audioItem, StreamMetadata.empty());
						}
					else
						{
						pendingTrackItem = audioItem;

						// Create listener for streaming metadata task
						MetadataFetchTask.ResultListener streamListener = new Audio239890_TrackInfoResultListener(this, audioItem);

						// Create streaming metadata task
						MetadataFetchTask mdTask = new MetadataFetchTask(streamListener);
						infoTask = mdTask;
						mdTask.execute(new String[]{ audioItem.source });
						}
					}
				else // local asset or file
					{
					pendingTrackItem = audioItem;

					// Create listener for asset/file metadata task
					MetadataCallback fileListener = new Audio239890_TrackInfoMetadataCallback(this, audioItem);

					if(audioItem.isAsset())
						{
						// Create asset task
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						infoTask = assetTask;

						try
							{
							// Get file path from audio item
							String assetPath = audioItem.source;
							String playlistFolder = playlist != null ? playlist.folder : null;

							if(playlistFolder != null && !"".equals(playlistFolder))
								assetPath = playlistFolder + "/" + assetPath;

							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
							}
						catch(IOException ioEx)
							{
							ioEx.printStackTrace();

							// Show what the item itself says
							if(handler != null)
								{
								// The dialog work is posted rather than done directly, so it runs
								// after onPrepareDialog returns instead of while the dialog is
								// being prepared.
								handler.post(new Audio239890_TrackInfoFallbackRunnable(this, audioItem));
								}
							}
						}
					else
						{
						// Create file task
						FileInfoTask fileTask = new FileInfoTask(fileListener);
						infoTask = fileTask;
						fileTask.execute(new String[]{ audioItem.source });
						}
					}
				}
			else
				{
				// With no pending item nothing can be fetched.
				if(handler != null)
					{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed once preparation finishes, and a toast tells why.
					handler.post(new Audio239890_UnableToGetTrackInfoRunnable(this));
					}

				// Report to analytics
				Analytics.logEvent(
					"Audio", "Show Track Info", "Error (AudioItem null)");
				}
			}
		}

	/**
	 * Blanks the track-info fields before a task's result fills them.
	 */
	void clearTrackInfo()
		{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
		}

	/**
	 * Ends the task and keeps the tags it found with its item, where the share text reads them.
	 */
	void applyTrackInfo()
		{
		if(pendingTrackItem != null)
			{
			pendingTrackItem.artist = trackInfoArtist;
			pendingTrackItem.album = trackInfoAlbum;
			pendingTrackItem.year = trackInfoYear;
			}

		infoTask = null;
		pendingTrackItem = null;
		}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; the
	 * track info dialog is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews()
		{
		// Each of the five sections (artist, album, year, shoutcast, description) shows its
		// heading, divider and text only when its field is non-empty and hides all three
		// otherwise; the title always shows, falling back to track_has_no_title.
		if(showingTrackInfo && trackInfoView != null)
			{
			// Set title text
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

			if(title != null)
				{
				if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
					title.setText(trackInfoTitle);
					}
				else
					{
					title.setText(getString(R.string.track_has_no_title));
					}
				}

			// Set artist text
			View		artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View		artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView 	artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
				if(artistHeader != null)
					{
					artistHeader.setVisibility(View.VISIBLE);
					}

				if(artistLine != null)
					{
					artistLine.setVisibility(View.VISIBLE);
					}

				if(artist != null)
					{
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if(artistHeader != null)
					{
					artistHeader.setVisibility(View.GONE);
					}

				if(artistLine != null)
					{
					artistLine.setVisibility(View.GONE);
					}

				if(artist != null)
					{
					artist.setVisibility(View.GONE);
					}
				}

			// Set album text
			View		albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View		albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView 	album = (TextView)trackInfoView.findViewById(R.id.album_text);

			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
				if(albumHeader != null)
					{
					albumHeader.setVisibility(View.VISIBLE);
					}

				if(albumLine != null)
					{
					albumLine.setVisibility(View.VISIBLE);
					}

				if(album != null)
					{
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if(albumHeader != null)
					{
					albumHeader.setVisibility(View.GONE);
					}

				if(albumLine != null)
					{
					albumLine.setVisibility(View.GONE);
					}

				if(album != null)
					{
					album.setVisibility(View.GONE);
					}
				}

			// Set year text
			View		yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View		yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView 	year = (TextView)trackInfoView.findViewById(R.id.year_text);

			if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
				if(yearHeader != null)
					{
					yearHeader.setVisibility(View.VISIBLE);
					}

				if(yearLine != null)
					{
					yearLine.setVisibility(View.VISIBLE);
					}

				if(year != null)
					{
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if(yearHeader != null)
					{
					yearHeader.setVisibility(View.GONE);
					}

				if(yearLine != null)
					{
					yearLine.setVisibility(View.GONE);
					}

				if(year != null)
					{
					year.setVisibility(View.GONE);
					}
				}

			// Set shoutcast text
			View		shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View		shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView 	shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
				if(shoutcastHeader != null)
					{
					shoutcastHeader.setVisibility(View.VISIBLE);
					}

				if(shoutcastLine != null)
					{
					shoutcastLine.setVisibility(View.VISIBLE);
					}

				if(shoutcast != null)
					{
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if(shoutcastHeader != null)
					{
					shoutcastHeader.setVisibility(View.GONE);
					}

				if(shoutcastLine != null)
					{
					shoutcastLine.setVisibility(View.GONE);
					}

				if(shoutcast != null)
					{
					shoutcast.setVisibility(View.GONE);
					}
				}

			// Set description text
			View 		descHeader = trackInfoView.findViewById(R.id.description_heading);
			View 		descLine = trackInfoView.findViewById(R.id.description_line);
			TextView 	desc = (TextView)trackInfoView.findViewById(R.id.description_text);

			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
				if(descHeader != null)
					{
					descHeader.setVisibility(View.VISIBLE);
					}

				if(descLine != null)
					{
					descLine.setVisibility(View.VISIBLE);
					}

				if(desc != null)
					{
					desc.setText(trackInfoDescription);
					desc.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					if(scrollView != null)
						{
						// Posted so the scroll is applied after the new text has been laid out;
						// scrolling earlier could be clamped to the old content height.
						scrollView.post(
							new Runnable()
							{
							@Override
							public void run()
								{
								scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			else
				{
				if(descHeader != null)
					{
					descHeader.setVisibility(View.GONE);
					}

				if(descLine != null)
					{
					descLine.setVisibility(View.GONE);
					}

				if(desc != null)
					{
					desc.setVisibility(View.GONE);
					}
				}
			}
		}

	/**
	 * True when infoHtml is non-null and differs from lastInfoHtml; a null infoHtml is never new.
	 */
	private boolean	isNewInfoHtml(String infoHtml)
		{
		return infoHtml != null && !infoHtml.equals(lastInfoHtml);
		}

	/**
	 * Called from a metadata listener, so it clears the task references at once and posts the
	 * dialog work to the handler. The posted code closes the progress dialog, fills the info
	 * fields and shows the info dialog; md may be null or the shared empty instance, which give
	 * the same plain result.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata md)
		{
		// Release local references
		infoTask = null;
		pendingTrackItem = null;

		// Display track info in dialog
		if(handler != null)
			{
			handler.post(
				new Runnable()
				{
				@Override public void run()
					{
					// Close progress dialog
					removeDialog(PROGRESS_DIALOG);

					// Get streaming metadata fields
					if(md != null && md != StreamMetadata.empty())
						{
						// Get line separator
						String lineSep = System.getProperty("line.separator");

						// Set main metadata fields
						if(md.getSongTitle().length() > 0)
							{
							// With item title "Psalm 1" and stream song title "Live", the title
							// becomes "Psalm 1", two line separators, then "Live".
							trackInfoTitle = audioItem.title + lineSep + lineSep + md.getSongTitle();
							}
						else
							{
							trackInfoTitle = audioItem.title;
							}

						// Set shoutcast metadata fields
						trackInfoShoutcast =
							getString(
								md.streamStatus != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
								lineSep +
								getString(
									R.string.metadata_current_listeners,
									md.currentListeners,
									md.uniqueListeners) +
								lineSep +
								getString(
									R.string.metadata_peak_listeners,
									md.peakListeners) +
								lineSep +
								getString(
									R.string.metadata_max_listeners,
									md.maxListeners) +
								lineSep +
								getString(
									R.string.metadata_bitrate,
									md.bitrate);
						}
					else
						{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
						}

					// Set non-streaming fields
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// Report to analytics
					if(isNewInfoHtml(audioItem.source))
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				});
			}
		}

	/**
	 * On return from the write-settings screen the grant is checked again; if granted and a
	 * request is pending, the flow continues with the storage permission step, otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
			{
			if(canWriteSettings())
				{
				if(pendingRequestType != -1 && pendingTrackIndex != -1)
					checkStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
				}
			else
				{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * A missing TelephonyManager is treated as having telephony; only a phone type of NONE rules
	 * it out.
	 */
	private boolean hasTelephony()
		{
		final TelephonyManager telManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and (for ringtones only) the device is a phone; each failure
	 * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
	 * and the RingtoneManager type, and reports back through the broadcasts SetRingtoneReceiver
	 * listens for.
	 */
	private void	applySound(int soundIndex, int type)
		{
		// Set track as phone ringtone, notification sound, or alarm
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			if(playlist != null)
				{
				AudioItem audioItem =
					playlist.isValidIndex(soundIndex) ?
						playlist.getItem(soundIndex) :
						null;

				if(audioItem != null)
					{
					if(!audioItem.type.isLiveStream())
						{
						if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
							{
							// Create intent
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

							// Start the SetRingtone service
							startService(intent);
							}
						else
							{
							// Can't set ringtones on non-telephony devices
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
							}
						}
					else
						{
						String typeLabel = getTypeLabel(type);
						String msg =
							getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
				else
					{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			String typeLabel = getTypeLabel(type);
			String msg =
				getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Accepts only the three RingtoneManager types that applySound is given; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
		{
		String typeLabel;

		switch(type)
			{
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
	 * Builds "title (album, artist, year)" from whichever tags are non-empty, adds the source for
	 * URL items, and wraps the result in listening_to. For title "T", album "A", no artist, year
	 * "Y" it gives "T (A, Y)". With no title the source alone is used, and with neither it returns
	 * an empty string, which callers replace with their own fallback.
	 */
	private String getListeningToText(AudioItem item)
		{
		String listeningToText = "";

		if(item != null)
			{
			String itemTitle = item.title;

			if(itemTitle != null && itemTitle.length() > 0)
				{
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				// Add any available metadata fields
				if(hasAlbum || hasArtist || hasYear)
					{
					listeningToText = itemTitle + " (";

					if(hasAlbum)
						{
						listeningToText += itemAlbum;

						// If a track has an artist, list that too
						if(hasArtist)
							listeningToText += ", " + itemArtist;

						// If a track has a year, list that too
						if(hasYear)
							listeningToText += ", " + itemYear;
						}
					else if(hasArtist)
						{
						// no album, just artist
						listeningToText += itemArtist;

						// If a track has a year, list that too
						if(hasYear)
							listeningToText += ", " + itemYear;
						}
					else if(hasYear)
						{
						// no album or artist, just year
						listeningToText += itemYear;
						}

					listeningToText += ")";
					}
				else
					{
					listeningToText = itemTitle;
					}

				// If the item has a URL, append the URL on the end
				if(item.isUrl())
					{
					// Don't append whitespace if there's no item title text
					if(listeningToText.length() > 0)
						listeningToText += " ";

					listeningToText += item.source;
					}
				}
			else if(item.source != null && item.source.length() > 0)
				{
				listeningToText = item.source;
				}
			}

		// The text is wrapped in listening_to only when it is not empty.
		return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
		}

	/*********************************************************************************************
	 * OnClickListener method
	 *********************************************************************************************/
	@Override
	public void onClick(View v)
		{
		if(v == null)
			return;

		int id = v.getId();
		Intent intent;

		if(id == R.id.play)
			{
			if(audioService != null)
				{
				// The service is given this playlist and starts the current track from 0, or track
				// 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

				intent.putExtra(
					"com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

				startService(intent);

				// Report play to analytics
				eventName();
				getString(R.string.Audio239890_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239890");
				}
			}
		else if (id == R.id.pause)
			{
			if(audioService != null)
				{
				intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);
				}
			}
		else if (id == R.id.stop)
			{
			if(audioService != null)
				{
				intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);
				}
			}
		else if (id == R.id.prev)
			{
			if(isPlaylistPlaying())
				{
				intent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);
				}
			else if(playlist != null)
				{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();

				}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else if (id == R.id.next)
			{
			if(isPlaylistPlaying())
				{
				intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());

				startService(intent);
				}
			else if(playlist != null)
				{
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
				}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else if (id == R.id.indicator_shuffle)
			{
			// Toggles between SEQUENTIAL and SHUFFLE using the stored mode.
			if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		else if (id == R.id.indicator_repeat)
			{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
			// mode.
			switch(getRepeatMode())
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}


	/*********************************************************************************************
	 * Utility methods
	 *********************************************************************************************/

	private void stopRefreshProgress()
		{
		// Get the refresh menu item
		if(refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			}
		else
			{
			// Start progress as soon as the menu item gets created
			startProgressWhenReady = true;
			}
		}

	/**
	 * Collapses the progress view back to the plain refresh item and drops any deferred request.
	 */
	private void startRefreshProgress()
		{
		// Get the refresh menu item
		if(refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

		startProgressWhenReady = false;
		}


	/**
	 * Syncs the seek bar, time labels, title and play/pause buttons with the service. They are
	 * live only when the connected service holds this playlist; otherwise everything is reset to
	 * the idle "no track" state and the rows are redrawn.
	 */
	private void updateControls()
		{
		// Initialize UI elements with current status
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
			{
			if(audioService != null && isPlaylistPlaying())
				{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
					{
					// Max and progress share the service's duration and position units, and
					// TimeFormatter turns the same values into text.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was reset, no status exists or it
					// still shows no_track, so a title set by a broadcast is not overwritten.
					if(trackTitleView == null ||
						statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						{
						setTrackTitle(audioService.getNowPlayingText());
						}

					int currentPosition = audioService.getCurrentPosition();

					if(currentPosition != -1)
						{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
						}
					else
						{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						}

					int totalDuration = audioService.getDuration();

					if(totalDuration != -1)
						{
						setTotalTime(TimeFormatter.format(totalDuration));
						}
					else
						{
						setTotalTime("0:00");
						}

					if(audioService.isPlaying())
						{
						// Starts the one-second progressUpdater loop, which keeps rescheduling
						// itself while the service plays.
						seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				else
					{
					seekBar.setProgress(0);
					}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
						// Only user drags seek, and only while this playlist is the service's;
						// progress set from code does not seek.
						if(fromUser && audioService != null)
							{
							if(isPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
							}
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				}
			else
				{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTrackTitle();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
				}
			}

		}

	/**
	 * Shows exactly one of play and pause; pause shows only when playing is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
		{
		final boolean isPlayerPlaying = playing && isPlaylistPlaying();

		// Initialize mode buttons
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			{
			if(isPlayerPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			{
			if(isPlayerPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	/**
	 * SHUFFLE only tints the current drawable with the primary color; the other modes restore the
	 * shuffle drawable in the secondary color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
		{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(button != null)
			{
			switch(shuffleMode)
				{
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					button.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the repeat drawable,
	 * primary-tinted when on and secondary-tinted when off.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
		{
		ImageView button = (ImageView)(findViewById(R.id.indicator_repeat));

		if(button != null)
			{
			switch(repeatMode)
				{
				case ONE_TRACK:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
		{
		if(text != null && text.length() > 0)
			{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
				{
				toast.setText(text);
				toast.show();
				}
			}
		}

	private void setTotalTime(String text)
		{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
		}

	private void setCurrentTime(String text)
		{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
		}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String title)
		{
		statusText = title;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			{
			trackTitleView.setText(title);
			}
		}

	// Stops the blinking of the current time and leaves it visible
	private void showTrackTitle()
		{
		if(blinker != null && currentTimeView != null)
			{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	/**
	 * True only with a connected cache service and a non-empty path whose cache file exists on
	 * disk.
	 */
	private boolean checkCacheFile(String filePath)
		{
		return audioCacheService != null &&
			filePath != null &&
			filePath.length() > 0 &&
			new File(audioCacheService.getPath(filePath)).exists();
		}

	// Points the audio service at a freshly loaded playlist, keeping its current track
	private void updateServicePlaylist(Playlist newPlaylist)
		{
		if(audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
				{
				Playlist.validate();

				if(!servicePlaylist.isIdenticalTo(playlist))
					{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the item at that index is the one
					// actually playing; otherwise the playing item is searched for.
					if(trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null)
							{
							// Find this track in the new playlist, by item then by URI
							trackIndex = newPlaylist.indexOf(currentItem);

							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOfSource(currentItem.source);
							}
						else
							{
							trackIndex = -1;
							}
						}

					// A track that is no longer in the new playlist leaves its current index
					// unchanged.
					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
					}

				// Mirror the playback state on the new playlist
				newPlaylist.playerState = audioService.getPlayerState();
				}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
			}
		}

	/*******************************************************
	 * Asynchronous Tasks
	 ******************************************************/
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
		{
		Audio239890			activity;	// activity object reference

		@Override
		protected final Boolean doInBackground(Object[] args)
			{
			boolean result = false;

			if(activity.playlist != null && activity.audioCacheService != null)
				{
				// Get user's cache preferences
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoLoad = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
					{
					// Get current play state and item
					boolean isPlaylistPlaying =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem =
						isPlaylistPlaying ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int trackCount = activity.playlist.size();
					result = false;

					// isCancelled is checked on every pass, so the cancel from onStop ends the
					// loop early.
					for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
						{
						AudioItem item = activity.playlist.getItem(trackIndex);

						if(item != null)
							{
							String itemUrl = item.source;
							boolean isCurrentItem = item.isSameItem(currentItem);

							if(activity.audioCacheService.isLoaded(itemUrl))
								{
								// Get cached item
								CacheItem cachedItem = activity.audioCacheService.getItem(itemUrl);

								// A saved record whose file is gone, or whose caching is disabled,
								// loses its saved mark.
								if(cachedItem.saved)
									{
									// Clear bookmark if file has been deleted
									if(!(cacheEnabled && activity.checkCacheFile(itemUrl)))
										{
										activity.audioCacheService.setSaved(itemUrl, false);
										result = true;
										}
									}
								else if(cachedItem.state == CacheState.DOWNLOADED)
									{
									// Remove cache item if file has been deleted
									if(cacheEnabled && activity.checkCacheFile(itemUrl))
										activity.audioCacheService.setSaved(itemUrl, true);
									else
										activity.audioCacheService.setStatus(itemUrl, CacheState.READY);

									result = true;
									}

								CacheState state = cachedItem.state;

								// If auto download is on, download queued items
								if(autoLoad && state == CacheState.QUEUED)
									{
									if(item.isDownloadable() && !item.type.isLiveStream())
										{
										activity.audioCacheService.download(item.source);
										}
									}

								// Manage abandoned play states
								else if(
									(state == CacheState.PLAYING ||
										state == CacheState.STREAMING) &&
										(!isPlaylistPlaying || !isCurrentItem))
									{
									activity.audioCacheService.setStatus(itemUrl, CacheState.STOPPED);
									result = true;
									}
								}

							// Set state for items being played
							if(isPlaylistPlaying && isCurrentItem)
								{
								if(activity.audioService.isPlaying())
									{
									if(activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(itemUrl, CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(itemUrl, CacheState.PLAYING);
									}
								else
									{
									if(!activity.audioService.isPaused())
										continue;

									activity.audioCacheService.setStatus(itemUrl, CacheState.PAUSED);
									}

								result = true;
								}
							}
						}
					}
				else
					{
					// Check cached files and reset bookmark statuses
					int trackCount = activity.playlist.size();
					result = false;

					for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
						{
						AudioItem item = activity.playlist.getItem(trackIndex);

						if(item != null)
							{
							String itemUrl = item.source;

							if(activity.audioCacheService.isLoaded(itemUrl))
								{
								CacheItem cachedItem = activity.audioCacheService.getItem(itemUrl);

								if(cachedItem.saved)
									{
									// Remove bookmark if file has been deleted
									if(cacheEnabled && activity.checkCacheFile(itemUrl))
										continue;

									activity.audioCacheService.setSaved(itemUrl, false);
									}
								else
									{
									// Remove cache item if file has been deleted
									if(cachedItem.state != CacheState.DOWNLOADED)
										continue;

									if(cacheEnabled && activity.checkCacheFile(itemUrl))
										activity.audioCacheService.setSaved(itemUrl, true);
									else
										activity.audioCacheService.setStatus(itemUrl, CacheState.READY);
									}

								result = true;
								}
							}
						}
					}
				}
			else if(activity.playlist != null)
				{
				AudioCacheService service = activity.audioCacheService;
				}

			return new Boolean(result);
			}

		@Override
		protected final void onPostExecute(Boolean result)
			{
			// Refresh the UI
			if(!isCancelled() && result.booleanValue() && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
				}
			}

		@Override
		protected final void onCancelled()
			{
			}
		}


	/*********************************************************************************************
	 * Event Handlers (Receivers)
	 *********************************************************************************************/
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			if(recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so another screen's playback
	 * does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if(!isPlaylistPlaying())
				return;

			// Check player event type
			if("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
				{
				String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state string.
				switch(PlaybackState.valueOf(stateString))
					{
					case Preparing:
						// Set status and display track number
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Switch to pause button
						updatePlayPauseButtons(true);

						// Preparing, Stopped and Playing stop the pause blink and leave the time
						// visible; only Paused starts it.
						showTrackTitle();

						// Reset time indicators
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// Reset time elapsed and seek bar
						if(seekBar == null)
							{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

						// Switch from pause button to play button
						updatePlayPauseButtons(false);

						showTrackTitle();

						// A real title is blanked when playback stops, while the no_track
						// placeholder is left in place.
						if(statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							{
							setTrackTitle("");
							}
						break;

					case Playing:
						// Update player indicators and time displays
						updateControls();

						// Switch to pause button
						updatePlayPauseButtons(true);

						showTrackTitle();
						break;

					case Paused:
						// Switch from pause button to play button
						updatePlayPauseButtons(false);

						// Blink the time indicator
						if(blinker != null)
							{
							blinker.start();
							}
						break;

					default:
						break;
					}

				// Trigger a refresh on the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
				{
				// Update seek bar and time elapsed indicator
				if(seekBar != null)
					{
					final int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					}
				}
			else if("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				// Set status and display track number
				String nowPlayingText =
						intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");

				// While the service is stopped, incoming text blanks the title unless no_track is
				// showing; empty or missing text shows no_track.
				if(nowPlayingText != null && nowPlayingText.length() != 0)
					{
					if(audioService != null &&
						audioService.getPlayerState() == PlaybackState.Stopped &&
							statusText != null)
						{
						if(!statusText.equals(getString(R.string.no_track)))
							{
							nowPlayingText = "";
							}
						}
					}
				else
					{
					nowPlayingText = getString(R.string.no_track);
					}

				setTrackTitle(nowPlayingText);
				}
			else if("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
				{
				String errorMessage =
					intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");

				if(errorMessage != null)
					{
					// Show the error as the now playing text
					setTrackTitle(errorMessage);
					}
				}
			}
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				}
			else if("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces this one and
	 * is synced with the service and adapter; a missing saved file leads to an expansion; and an
	 * expansion error clears the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			// Check playlist manager event type
			if("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the old version of this one.
				boolean autoplay = audioService != null ?
					audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio239890_PlaylistManager.getCurrentPlaylist();

				if(currentPlaylist != null)
					{
					playlist = currentPlaylist;
					// The stored shuffle and repeat modes override the ones read from the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service's playlist and current track
					updateServicePlaylist(playlist);

					// Fill the adapter with the new playlist
					refreshAdapter();

					// Initialize the mode indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save new playlist
					savePlaylist();

					if(autoplay)
						{
						// Update the audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}

					// Update the UI controls
					updateControls();

					// Blink the time indicator while paused
					if(audioService != null && isPlaylistPlaying() &&
						audioService.getPlayerState() == PlaybackState.Paused)
						{
						if(blinker != null)
							{
							blinker.start();
							}
						}
					}
				}
			else if("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// Build a new playlist if there isn't a valid one cached on disk
				expandPlaylist();
				}
			else if("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean autoplay = audioService != null ?
					audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio239890_PlaylistManager.getCurrentPlaylist();

				if(currentPlaylist != null)
					{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service's playlist and current track
					updateServicePlaylist(playlist);

					// Fill the adapter with the new playlist data
					refreshAdapter();

					// Initialize the mode indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(autoplay)
						{
						// Update the audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}
					}

				// Loading has finished, reset the refresh action view
				startRefreshProgress();
				}
			else if("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if("com.dalvitix.dev18.hebrewaudiobible.Audio239890.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String playlistStatus =
					intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");

				if(playlistStatus != null)
					{
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

					// Save and load errors leave the UI alone; only an expansion error collapses
					// the progress view.
					switch(status)
						{
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							startRefreshProgress();
							break;

						default:
							break;
						}
					}
				}
			}
		}

	/*********************************************************************************************
	 * Service Connections
	 *********************************************************************************************/

	private ServiceConnection audioConnection =
		new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			// If the service already holds a non-empty version of this playlist, the activity
			// adopts that instance so both share the current index and state; otherwise the
			// service is given the activity's playlist. A pending autoplay track or a pending
			// refresh then starts playback.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Initialize and sync UI controls with service
			updateControls();

			// Blink the time indicator while paused
			if(audioService != null &&
				isPlaylistPlaying() &&
				audioService.getPlayerState() == PlaybackState.Paused)
				{
				if(blinker != null)
					blinker.start();
				}

			if(playlist != null && audioService != null)
				{
				// Sync the service with the activity's playlist
				Playlist servicePlaylist = audioService.getPlaylist();

				if(servicePlaylist != null && servicePlaylist.size() != 0)
					{
					if(playlist.isSamePlaylist(servicePlaylist))
						{
						// Use the playlist the service already has in memory
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						// Notify the adapter about the changes to its playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if(adapter != null)
							{
							adapter.setPlaylist(servicePlaylist);
							}
						}
					}
				else
					{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					}

				if(autoPlayTrack >= 0)
					{
					if((audioService.isStopped()) ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						{
						playTrack(autoPlayTrack);
						}
					autoPlayTrack = -1;
					playlistRefreshPending = false;
					}
				else if(playlistRefreshPending)
					{
					// Start playing the fresh playlist
					playTrack(0);
					playlistRefreshPending = false;
					}
				}

			// Initialize mode buttons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
			}
		};

	// Serves the asynchronous Cache Service connection
	private ServiceConnection cacheConnection =
		new ServiceConnection()
			{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
				{
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;

				// Points the cache service at the shared audio_cache.dat record file, then calls
				// mergeAndDeleteCache with this screen's own cache file.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteCache("Audio239890_cache.dat");
				}

			@Override
			public void onServiceDisconnected(ComponentName name)
				{
				cacheBound = false;
				metadataFetcher = null;
				}
			};


	/*********************************************************************************************
	 * Runnables
	 *********************************************************************************************/
	// Updates UI controls when track is playing
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			// Update UI controls while player is playing
			if(audioService != null)
				{
				if(seekBar != null)
					{
					int currentPosition = audioService.getCurrentPosition();

					if(currentPosition != -1)
						{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
						}
					else
						{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
						}

					// If player is still running, update again in 1 second
					if(audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	@Override
	protected final String getActivityType()
		{
		return "Audio";
		}

	/*********************************************************************************************
	 * Constants
	 *********************************************************************************************/

	/**
	 * Playlist track context menus group and other ids
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION =		50;
	private static final int RINGTONE_GROUP_ID =							1;
	private static final int NOTIFICATION_GROUP_ID =						2;
	private static final int ALARM_GROUP_ID =								3;
	private static final int SHARE_GROUP_ID =								4;
	private static final int TRACK_INFO_GROUP_ID =							6;
	private static final int CACHE_GROUP_ID =								11;
	private static final int CACHE_FETCH_GROUP_ID =							12;
	private static final int CACHE_CANCEL_GROUP_ID =						13;
	private static final int PLAY_GROUP_ID =								14;
	private static final int PLAY_IN_PLAYLIST_GROUP_ID =					15;
	private static final int PAUSE_GROUP_ID =								16;
	private static final int STOP_GROUP_ID =								17;
	private static final int RESTART_GROUP_ID =								18;
	private static final int DELETE_GROUP_ID =								19;

	// Ids for dialogs
	private static final int TRACK_INFO_DIALOG =							2;
	private static final int PROGRESS_DIALOG =								3;
 }
