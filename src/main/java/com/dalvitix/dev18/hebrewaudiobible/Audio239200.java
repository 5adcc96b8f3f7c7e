/*
 * Shows one audio playlist in a RecyclerView under a player bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * at once from four resource arrays or, when those resources describe an expandable list, loaded,
 * expanded and saved as a JSON file by the Audio239200_PlaylistManager service, whose results come
 * back as local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers four broadcast receivers, and onStop saves the playlist and undoes that binding and
 * registration, so the receiver fields and bound flags are null or false between those calls. Taps
 * on the bar, the options menu and each row's context menu become intents or direct calls to the
 * services, while shuffle and repeat choices persist in shared preferences and the track-info
 * dialog and the set-as-sound permission steps run over fields kept across configuration changes.
 */
package com.dalvitix.dev18.hebrewaudiobible;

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
 * The PlaylistAdapter is built with this activity for all three of its listener arguments, so its
 * callbacks land in onTrackSelected and populateContextMenu; onClick serves the player bar's
 * buttons and tells them apart by view id.
 */
public class Audio239200 extends AndromoActivity
					implements View.OnClickListener,
							   PlaylistAdapter.ContextMenuListener,
							   PlaylistAdapter.ItemClickListener {

	private static boolean startupDone = true;
	/**
	 * Static, so one ActivityState is shared by every instance of this activity;
	 * checkActivityState passes it this activity together with the fixed key "none".
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean retainingInstance;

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
		return getString(R.string.Audio239200_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		// onCreate dereferences the RecyclerView with id recycler without a null check, so this
		// layout must provide it; the player bar comes from the music_controls stub and every
		// lookup of its views allows for it being absent.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	// The main list view.
	protected RecyclerView recyclerView;

	// The list layout manager.
	protected LinearLayoutManager layoutManager;

	// The menu item to display while fetching the playlist.
	private MenuItem refreshMenuItem;

	// Set to true if startRefreshAnimation() was called but there was not yet a menu
	// for the activity. It is handled when onCreateOptionsMenu() is called.
	private boolean startProgressWhenReady;

	// True if the options menu should contain a refresh menu item; false otherwise.
	private boolean needRefreshAction;

	// True if the playlist resources describe an expandable playlist.
	boolean playlistExpandable;

	// True if the first track should start playing once the playlist is ready.
	private boolean startPlayPending;

	// The list of tracks shown by this activity.
	private Playlist playlist;

	/**
	 * Cleared to null when the cache service disconnects.
	 */
	private TrackInfoLoader pendingCacheRequest;

	/**
	 * Replaced in each onStart with the value PodcastPreferences holds, so this initial STREAM
	 * only lasts until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Passed to NowPlayingFormatter.getTitle to build the fallback share text when no other text
	 * is available; -1 is its initial value.
	 */
	int selectedIndex = -1;

	// Handles to the audio time, seek bar, and buttons that change in real-time depending
	// on what is playing.
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Flipped on each blink tick; it names the visibility the current-time view gets on the next
	 * tick, not the one it has now.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the looper of the thread that built it, the UI
	 * thread; the track-info code uses it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Rotation of the default display, read in onCreate; -1 means it has not been read.
	 */
	private int lastRotation = -1;

	// Primary text/icon color for the player controls.
	private int primaryColor = -536870913;

	// Secondary text/icon color for the player controls.
	private int secondaryColor = -536870913;

	/**
	 * Together these stop a second bindService from onStart while one is pending:
	 * bindingInProgress is set just before binding, serviceBound when onServiceConnected runs, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Kept after onStop and after a disconnect and nulled only in onDestroy, so a non-null
	 * reference here does not prove the service is bound.
	 */
	private AudioService audioService;

	// The receiver for AudioService broadcast intents.
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Holds the result of bindService in onStart and is set again on connection; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Every receiver here registers through this in-process manager, so each hears only broadcasts
	 * sent through LocalBroadcastManager inside the app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Set to true if "Set as Ringtone", etc. is enabled; false otherwise.
	private boolean ringtoneEnabled = false;
	/**
	 * Like ringtoneEnabled, these gate context-menu groups 2 and 3 and their handlers; while all
	 * three stay false no set-as-sound entry is added to the menu.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	// Set to true if sharing is enabled for the individual tracks; false otherwise.
	private boolean shareEnabled = true;

	// Set to true if the share item is shown in the options menu; false otherwise.
	private boolean shareMenuEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first, because the receivers registered in onStart go through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239200_activity_title);

		// Initialize the player buttons and views.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub exists only while uninflated; inflating replaces it in the hierarchy with the
		// music_controls layout, and a null result hides the stub instead.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The null checks let these buttons be looked up once; updatePlayPauseButtons later uses
		// the same lazy lookup.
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

		// Prev, next and stop are not kept in fields, because onClick tells them apart by view id.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the repeat and shuffle indicators.
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize the list view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes do not change the RecyclerView's own size, which lets it
		// skip a full layout pass when rows update.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the state saved by onSaveInstanceState().
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote, under the same keys. trackInfoPending ends up
		// true when the info dialog was open or when a fetch was in flight, shown by a saved
		// GettingTrackInfo item.
		if (savedInstanceState != null) {
			// "Show Track Info" related.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Initialize the now playing status string.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Action bar related.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// -1 in either means no set-as-sound request is waiting for a permission.
			pendingGroup = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingItemId = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}
		else {
			trackInfoPending = false;
		}

		// Track to play automatically, e.g. when started from a notification.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; a value of 0 or more is consumed once, by
			// refreshPlaylistView or by onServiceConnected, whichever runs first with both the
			// playlist and the service available.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlayPending = false;

		// When the manager service is not active, this activity builds or requests the playlist
		// itself; when it is, the manager already holds the playlist or is still producing it.
		if (!Audio239200_PlaylistManager.isActive(this)) {
			// Initialize the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239200_track_types,
														     R.array.Audio239200_track_files);
			// An expandable list is not built here; it is requested from the manager through
			// loadPlaylist and arrives in PlaylistManagerReceiver.
			if (playlistExpandable) {
				// This will turn into refresh menu item that indicates downloading in progress.
				needRefreshAction = true;

				// Load the playlist immediately if track info is being shown; otherwise only
				// if it is older than a day.
				long delayMillisecs = 0L;
				// Example: a fresh start with no dialog and no pending fetch passes 86400000 ms as
				// the age limit; with track info showing or pending, 0 is passed instead.
				if (!showingTrackInfo) {
					if (!trackInfoPending) {
						delayMillisecs = 86400000L;
					}
				}
				loadPlaylist(delayMillisecs);
			}
			else {
				// A plain list is built synchronously from the file, title, description and type
				// arrays and shown at once, with no manager involved.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio239200/playlist_351664_214224_239200";
				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
						R.array.Audio239200_track_files,
						R.array.Audio239200_track_titles,
						R.array.Audio239200_track_descriptions,
						R.array.Audio239200_track_types);
				// Modes come from the stored preferences, not from the resources, so the last
				// shuffle and repeat choices apply to a freshly built list.
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = this.getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// The playlist is held by the playlist manager.
			if (savedInstanceState == null) {
				// Only on a fresh start; after a configuration change the flags restored from the
				// bundle stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio239200_track_types,
															     R.array.Audio239200_track_files);
				// This will turn into refresh menu item that indicates downloading in progress.
				needRefreshAction = playlistExpandable;
			}

			// While the manager works, only the animation starts; the finished list reaches this
			// activity through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
			if (Audio239200_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
			else {
				// Otherwise the manager's finished playlist is shown now.
				playlist = Audio239200_PlaylistManager.getPlaylist();
				refreshPlaylistView();
			}
		}

	    // Set the volume control keys to control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ads.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Get the initial orientation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the controls' color from the toolbar theme.
		applyThemeColors(-1);
	}


	// Background color of the player controls.
	private int controlsBackgroundColor;

	/**
	 * Applies the colors of the current color scheme to the player controls.
	 *
	 * @param backgroundColor background color of the player controls, or -1 to keep it
	 * @param controlsColor color for the player icons and text, or -1 to take it from the theme
	 */
	@Override
	protected final void applyColors(int backgroundColor, int controlsColor) {

		// -1 leaves the bar's background as it is; any other value is stored and painted on the
		// music_controls layout when that view exists.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout playerControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControlsView != null) {
				playerControlsView.setBackgroundColor(controlsBackgroundColor);
			}
		}

		// Icons and text are recolored in both cases, with -1 again meaning the theme's color.
		applyThemeColors(controlsColor);
	}


	/**
	 * Sets primaryColor and secondaryColor, then paints the player bar: play, pause, prev, next,
	 * title and both times in primaryColor, the shuffle and repeat indicators in secondaryColor.
	 * Example: with a toolbar theme and -1 passed, primary is the theme's active color and
	 * secondary the inactive color derived from it; with no toolbar theme attribute (id 0),
	 * primary keeps its previous value and secondary equals primary.
	 */
	private void applyThemeColors(int actionBarColor) {

		if (actionBarColor == -1) {
			// Take the color from the toolbar theme.
			int groupAttrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (groupAttrId != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, groupAttrId));
			}
		}
		else {
			primaryColor = actionBarColor;
		}
		secondaryColor = primaryColor;

		int groupAttrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (groupAttrId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, groupAttrId), primaryColor);
		}

		// Color the various icons and text views.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// secondaryColor is the off look for these two; updateShuffleIndicator and
		// updateRepeatIndicator repaint them according to the current modes.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Yields "audio_event", the lowercased type name plus a suffix.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a change made while this activity was stopped takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if necessary.
		if (!serviceBound && !bindingInProgress) {
			// Set before binding, so a second onStart does not bind again before the connection
			// arrives or onStop resets the flag.
			bindingInProgress = true;
			// PLAYER_TYPE 0 is sent with the bind, as with the play intents built in onClick and
			// in the download-and-play entry.
			Intent bindIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive track and state change notifications from the AudioService.
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters it and sets the field back to null, so registration happens once per
			// start.
			IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take its
		// requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// cacheBound takes bindService's result: when binding fails it stays false, onStop
			// skips the unbind, and the next onStart tries again.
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

		// Set up the UI based on the current state of things.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable list is rechecked against the manager's status on restart; a plain
		// list is left as it was built.
		if (playlistExpandable) {
			AdManager.refresh();

			// Check whether the playlist manager has expanded or saved the playlist.
			PlaylistStatus status = Audio239200_PlaylistManager.getStatus(this);
			// EXPANDED asks the manager for a fresh expansion and skips the load.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			// SAVED reloads the file; any other status leaves the current list as it is.
			if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is more than 24 hours old.
				long timeoutMilliSecs = 86400000L;
				loadPlaylist(timeoutMilliSecs);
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs in every onPause, so the list position is stored even if the activity is never
		// resumed.
		savePlaybackState();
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

		// Save the playlist if it is expandable and the playlist manager is not saving it.
		if (playlistExpandable) {
			if (!Audio239200_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling makes the scan's onPostExecute skip the row refresh, since it checks
		// isCancelled.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbind the service if it is connected to this activity or a bind is pending.
		if (serviceBound || bindingInProgress) {
			// The service is unbound when connected or while a bind is pending, and both flags
			// are reset so onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		// Unregister the receivers.
		if (audioServiceReceiver != null) {
			// Each receiver is unregistered and its field nulled so the next onStart registers a
			// new one.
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

		// These cached views are looked up again by refreshPlaybackUi and setTrackTitle after the
		// next start.
		trackTitleView = null;
		seekBar = null;

		// With its receiver gone, the manager's broadcast that would end the animation can no
		// longer arrive, so it is stopped here.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {

		// Cancels a track-info fetch still in progress and drops its item.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Only the reference is dropped here; the unbinding already happened in onStop.
		audioService = null;

		// Stops the blink ticks, which would otherwise keep toggling the current-time view.
		if (blinkTask != null) {
			blinkTask.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// State of the "Track Info" dialog.
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * Compared against an item's source by isNewMetadata; volatile, so a value written on one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved in onSaveInstanceState and applied after layout by
	 * refreshTrackInfoViews.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; onCreate also reads
	 * it to pass an age limit of 0 to loadPlaylist.
	 */
	boolean showingTrackInfo;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is written only while a fetch is pending, and onCreate reads its presence as a
		// pending fetch.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// Action bar icons.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingGroup);
		outState.putInt("PendingPermissionTrack", pendingItemId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Everything is restored in onCreate().
	}

	// Receives the results of the playlist manager's load, expand and save requests.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the manager's five actions. LOADED and EXPANDED both install the manager's
		 * playlist with the stored modes, hand it to the service and refresh the list; only LOADED
		 * also saves it and refreshes the player bar, while SAVED does nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			boolean restart;

			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, since it compares the service's queue
				// with the list shown until now: true when the service has no queue or is playing
				// that same list.
				restart = audioService != null
								&& (audioService.getPlaylist() == null
											|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from preferences, so the stored choices override whatever the loaded
				// file carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio239200_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service, keeping its current track when the
					// service plays the same list.
					syncServicePlaylist(playlist);

					// Refresh the Playlist UI with the new playlist.
					refreshPlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back through the manager.
					savePlaylist();

					// The service was on the previous copy of this list or had none, so it now
					// gets the new one from position 0.
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// A paused session of this list restarts the blinking time after the refresh.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that came back without a list is followed by an expansion from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				restart = audioService != null
								&& (audioService.getPlaylist() == null
											|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio239200_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the Playlist UI with the new playlist.
					refreshPlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; valueOf throws IllegalArgumentException for
				// a name PlaylistStatus does not have.
				String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING stops the refresh animation; saving and loading errors
					// return and leave it as it is.
					switch (status) {
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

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

	// Hands a newly loaded playlist to the audio service, keeping the track that is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the new list to the playlist field first, so the identity check
		// below compares the service's queue with the new list. Example: the queue's current index
		// is 4 and its item 4 is the service's current item, so the new list gets index 4; if item
		// 4 differs, the service's item is searched in the new list by item and then by source,
		// and a miss gives -1, which leaves the new list's index unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist queue = audioService.getPlaylist();
			if (queue != null) {
				Playlist.validate();
				if (!queue.isIdenticalTo(playlist)) {
					if (!queue.isSamePlaylist(newPlaylist)) {
						// A queue from a different list is left alone, and the new list is not
						// handed to the service.
						return;
					}
					int currentTrackIndex = queue.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(queue.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfSource(currentItem.source);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied even when the queue is identical, so the list carries
				// the service's state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Also reached when the service has no queue yet; the service then starts from
			// position 0 of the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Replaces the manager's playlist with an empty shell carrying this list's id and stored
	 * modes, then sends EXPAND with the ids of the four resource arrays, the file name and a
	 * save-after-expanding flag; PlaylistManagerReceiver handles the resulting broadcasts.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager service to expand the playlist.
		String filename = "Audio239200_playlist.json";

		Intent serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.action.EXPAND", null,
											  getApplicationContext(), Audio239200_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio239200/playlist_351664_214224_239200";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = this.getClass().getName();
		// Stored before startService, so it is in place by the time the service handles the
		// intent.
		Audio239200_PlaylistManager.setPlaylist(playlistExpander.build());

		int playlistTracksResId = R.array.Audio239200_track_files;
		serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", playlistTracksResId);

		int playlistTitlesResId = R.array.Audio239200_track_titles;
		serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", playlistTitlesResId);

		int playlistDescriptionsResId = R.array.Audio239200_track_descriptions;
		serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
																											playlistDescriptionsResId);

		int playlistTrackTypesResId = R.array.Audio239200_track_types;
		serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
																											 playlistTrackTypesResId);

		serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		// With this flag set the manager is asked to save after expanding; the receiver's EXPANDED
		// branch issues no save of its own.
		serviceIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// Start the refresh animation.
		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the RecyclerView, scrolls back to the saved row and, once the
	 * service is connected, starts a waiting auto-play. With no RecyclerView it does nothing.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls only swap its playlist and keep the
		// adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio239200));
		}
		else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		// Restore the list position.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Row index stored by savePlaybackState in this activity's own preferences, which are
			// separate from the mode preferences in getPrefs; 0 when none was stored.
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start a pending automatic playback.
		if (playlist != null && audioService != null) {

			// Example: AutoPlayTrack 3 with the service stopped plays track 3; with the service
			// paused on this same list nothing starts, but the index is still cleared so it is not
			// tried again.
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Nothing is waiting, so the method ends here without touching startPlayPending.
				if (!startPlayPending) {
					return;
				}

				boolean isPlayingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSameList)) {
					playTrack(0);
				}
			}

			startPlayPending = false;
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventPrefix();
		getString(R.string.Audio239200_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239200");
	}

	// Track that automatically starts playing when the playlist is loaded (for example,
	// from a notification).
	private int autoPlayTrackIndex = -1;

	// Plays a specific track in the track list.
	private void playTrack(int trackIndex) {
		// The current index moves even when playback cannot start, because the service is null or
		// the adapter has no item at that index.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (audioListAdapter != null) {
			selectedItem = (AudioItem) audioListAdapter.getItem(trackIndex);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				// The service gets this list and starts from position 0 with resume turned off,
				// before the play intent is sent.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);

				// The play action and TRACK_INDEX travel by intent; the service is started as well
				// as bound, so it keeps running when this activity unbinds.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulled so setTrackTitle looks the view up again.
				trackTitleView = null;

				// Bind to the service if not already bound to it.
				if (!serviceBound) {
					// With the reference still held but the binding gone, as after onStop or a
					// disconnect, a new bind is made with the play intent, and the bar refresh
					// waits for onServiceConnected.
					bindingInProgress = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Cache-state scan run by MetadataLoadTask; onStop cancels it and clears the field.
	 */
	private MetadataLoadTask metadataTask;

	// Brings the cache state of the playlist's tracks up to date.
	final class MetadataLoadTask extends AsyncTask {

		/**
		 * Runs on a worker thread and walks every track with a cache entry: a saved entry whose
		 * file is gone, or any saved entry while caching is disabled, is marked unsaved, and a
		 * DOWNLOADED entry becomes saved if its file exists, else READY. The result is true when
		 * any entry was updated, and onPostExecute then refreshes all rows.
		 */
		@Override
		protected Object doInBackground(Object[] params) {

			boolean status = false;

			// Without a playlist or a bound cache service the scan is skipped and false is
			// returned.
			if (playlist != null && audioCacheService != null) {

				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isPlayingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the empty item is compared instead of
					// the service's current item.
					AudioItem audioItem = isPlayingSameList ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					status = false;
					// The loop checks isCancelled on every step, so cancelling from onStop ends
					// the scan at the next track.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.source;
							boolean sameTrack = trackItem.isSameItem(audioItem);

							if (audioCacheService.isLoaded(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								if (item.saved) {
									// The saved file must still exist.
									boolean present = false;
									if (cacheEnabled) {
										present = audioCacheService != null && item.fileName != null && item.fileName.length() > 0
														&& new File(audioCacheService.getPath(uri)).exists();
									}
									if (!present) {
										audioCacheService.setSaved(uri, false);
										status = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean present = false;
									if (cacheEnabled) {
										present = audioCacheService != null && item.fileName != null && item.fileName.length() > 0
														&& new File(audioCacheService.getPath(uri)).exists();
									}
									if (present) {
										audioCacheService.setSaved(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									status = true;
								}

								CacheItem.CacheState cacheStatus = item.state;
								// With auto-download on, a QUEUED entry starts downloading here,
								// but only for a downloadable track that is not a live stream.
								if (downloadQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										audioCacheService.download(trackItem.source);
									}
								}
								else if (cacheStatus == CacheItem.CacheState.PLAYING
													 || cacheStatus == CacheItem.CacheState.STREAMING) {
									// Clear the playing state of tracks that are no longer playing.
									if (!(isPlayingSameList && sameTrack)) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										status = true;
									}
								}
							}

							// Update the playing track status.
							if (isPlayingSameList && sameTrack) {
								// The service's current track gets STREAMING or PLAYING while
								// playing and PAUSED while paused; in any other state its entry is
								// left as it is.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									status = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									status = true;
								}
							}
						}
					}
				}
				else {
					// Without the player service only the saved and downloaded flags are
					// reconciled; no playing status is set or cleared.
					int trackCount = playlist.size();
					status = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.source;
							if (audioCacheService.isLoaded(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								if (item.saved) {
									boolean present = false;
									if (cacheEnabled) {
										present = audioCacheService != null && item.fileName != null
														&& item.fileName.length() > 0
														&& new File(audioCacheService.getPath(uri)).exists();
									}
									if (!present) {
										audioCacheService.setSaved(uri, false);
										status = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean present = false;
									if (cacheEnabled) {
										present = audioCacheService != null && item.fileName != null
														&& item.fileName.length() > 0
														&& new File(audioCacheService.getPath(uri)).exists();
									}
									if (present) {
										audioCacheService.setSaved(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									status = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}

			return new Boolean(status);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object status) {

			// Runs on the UI thread; rows refresh only when the scan was not cancelled and updated
			// something.
			if (!isCancelled()) {
				if ((Boolean) status) {
					if (recyclerView != null) {
						RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	// *********************************************************************************************
	//
	// Start of "Remember where you were" code.
	//
	// *********************************************************************************************

	private SharedPreferences getPrefs() {
		// Named from the package plus ".AudioActivity", so REPEAT_MODE and PLAYLIST_MODE live
		// outside this activity's own getPreferences file and are shared with any code opening the
		// same name.
		String prefsName = getApplicationContext().getPackageName() + ".AudioActivity";
		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}

	// Toast used to report mode changes.
	private Toast toast = null;

	/**
	 * Applies the mode to the service and this list, repaints the indicator, stores the name under
	 * REPEAT_MODE with a synchronous commit, and shows the message unless it is null or empty; the
	 * options menu passes null, the indicator button a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Refresh the repeat mode indicator.
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode change.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * On SHUFFLE this list is reshuffled at once, then the service's queue gets the same mode; the
	 * mode name is stored under PLAYLIST_MODE and the message shown as in setRepeatMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist queue = audioService != null ? audioService.getPlaylist() : null;
		if (queue != null) {
			queue.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// A queue holding the same items as this list is not shuffled again; with no list
				// in this activity the queue is always shuffled.
				if (playlist != null ? !queue.hasSameItems(playlist) : true) {
					queue.shuffle();
				}
			}
		}

		// Refresh the shuffle mode indicator.
		updateShuffleIndicator(shuffleMode);

		// Save the playlist mode change.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored name, OFF by default. valueOf throws IllegalArgumentException on an unknown
	 * stored name, and the fallbacks to the playlist or the service run only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
								 prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				repeatMode = (audioService != null) ? audioService.getRepeatMode()
									 : Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
								  prefs.getString("PLAYLIST_MODE",
														  Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				shuffleMode = (audioService != null) ? audioService.getShuffleMode()
									  : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// *********************************************************************************************
	//
	// End of "Remember where you were" code.
	//
	// *********************************************************************************************

	// Saves the list position and the playlist's state.
	private void savePlaybackState() {
		int listIndex;

		if (layoutManager != null) {

			// Example: with row 3 partly scrolled off and row 4 fully visible, 4 is stored;
			// NO_POSITION, as with an empty list, becomes 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player state and current index are stored only when a playlist exists;
					// without a layout manager nothing is saved at all.
					if (playlist != null) {
						editor.putString("playerState",
														 playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// ++++++++++++++++++++++++++++++++++++ Options menu ++++++++++++++++++++++++++++++++++++++++++
	// --------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps refreshMenuItem only when a refresh action is wanted, and starts an animation that
		// was requested before the menu existed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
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

		return super.addCommonMenuItems(inflater, menu);
	}

	// Called whenever the options menus pops up.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the submenu item for the shuffle mode.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		// Runs each time the menu is shown, so the radio checks follow the stored modes, including
		// changes made with the indicator buttons.
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				// Any mode but SEQUENTIAL checks the on item.
				int id = getPlaylistMode()
								 == Playlist.ShuffleMode.SEQUENTIAL
								 ? R.id.shuffle_mode_off
								 : R.id.shuffle_mode_on;
				MenuItem checkItem = submenu.findItem(id);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		// Check the submenu item for the repeat mode.
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// ONE_TRACK and ALL_TRACKS map to their own items; OFF and any other mode check
				// the off item.
				switch (repeatMode) {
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
				MenuItem checkItem = submenu.findItem(id);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		int selectedItemId = item.getItemId();
		switch (selectedItemId) {
			case R.id.refresh:
				// The list position is stored before a new expansion replaces the list, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();

				getEventPrefix();
				getString(R.string.Audio239200_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239200");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.share:
				String aboutText = "";
				// Share text comes from the service when it has a track. Example: now-playing text
				// "Song" on a URL item gives the listening_to text for "Song", a space and the
				// item's source; a now-playing text equal to no_track is skipped, leaving the
				// source alone.
				if (audioService != null && audioService.hasTrack()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0
							&& !statusText.equals(getString(R.string.no_track))) {
						aboutText = getString(R.string.listening_to, statusText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (aboutText.length() > 0) {
							aboutText += " ";
						}
						aboutText += currentItem.source;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is formatted by
					// getNowPlayingText.
					aboutText = getNowPlayingText(playlist.getCurrentItem());
				}
				// Still empty, the listening_to text is built from selectedIndex.
				if (aboutText.length() == 0) {
					aboutText = getString(R.string.listening_to,
							NowPlayingFormatter.getTitle(this, selectedIndex));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, aboutText);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				// This entry only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch (item.getItemId()) {
					case R.id.repeat_mode_single:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						break;

					case R.id.repeat_mode_all:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						break;
				}

				// Without a playlist the repeat choice is not applied, and the item falls through
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on)
																						 ? Playlist.ShuffleMode.SHUFFLE
																						 : Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				// Shuffle is applied but reported as not handled, so the superclass sees the item
				// as well.
				handled = false;
				break;

			default:
				handled = false;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	// --------------------------------------------------------------------------------------------
	// ++++++++++++++++++++++++++++++++++++ Context menu +++++++++++++++++++++++++++++++++++++++++++
	// --------------------------------------------------------------------------------------------

	// True if the audio service is playing this activity's playlist.
	private boolean isPlayingCurrentPlaylist() {
		// Gates the broadcast handling, the seek bar and the play/pause buttons; false whenever
		// the service or the list is missing.
		return (audioService != null
							&& playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int itemId) {

		// An index outside the list adds nothing to the menu.
		if (playlist == null || !playlist.isValidIndex(itemId)) {
			return;
		}

		// Each entry's group id names the action and its item id carries the track index, which is
		// how onContextItemSelected recovers both.
		AudioItem item = playlist.getItem(itemId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add the other optional entries.
		if (ringtoneEnabled && isPhoneDevice()) {
			// Ringtone only on devices that isPhoneDevice accepts, which includes a missing
			// TelephonyManager.
			menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}

		// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
		// cancelled while queued or downloading (13) and deleted from it once there (19).
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service, CacheItem.empty() is read, so the choice rests on
			// that item's saved flag and state.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
			if (cacheItem.saved) {
				menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
			}
			else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
			}
			else {
				menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, itemId, 0, R.string.audio_context_menu_download);
			}
		}
	}

	// The menu group and item waiting for a permission.
	private int pendingGroup = -1;
	/**
	 * Kept in the bundle across configuration changes; they carry the choice through the settings
	 * screen and the permission dialog, and -1 means none.
	 */
	private int pendingItemId = -1;

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:  // Show Track Info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						trackInfoItem = selectedItem;
						// The item is stored before dialog 3 is shown, because onPrepareDialog
						// reads trackInfoItem to choose and start the fetch.
						showDialog(3);
					}
				}
				break;

			case 1: // Set as ringtone
				if (ringtoneEnabled) {
					// Write-settings comes first: when already allowed, the storage permission
					// step runs at once; otherwise the settings screen is offered, and
					// onActivityResult continues under request code 50.
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;

			case 2: // Set as notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;

			case 3: // Set as alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;

			case 4: // Share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String aboutText = getNowPlayingText(selectedItem);
							if (aboutText.length() == 0) {
								aboutText = getString(R.string.listening_to,
										NowPlayingFormatter.getTitle(this,
												selectedIndex));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, aboutText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 11:  // Cache: play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

						// Have the cache service download the track (if necessary) and then play it.
						// Both PendingIntents are immutable, as Android 12 and later require a
						// mutability flag.
						int reqCode = RequestCodes.next();
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						Playlist currentPlaylist = playlist;

						String selectedTitle = selectedItem.title;
						Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
												this, AudioService.class);
						// TRACK_INDEX is the row's index in this list; the playlist id and the
						// manager's action prefix travel with it.
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
																	currentPlaylist.id);
						}
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
																Audio239200_PlaylistManager.getActionPrefix());
						if (selectedTitle != null && !selectedTitle.isEmpty()) {
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE",
																	selectedTitle);
						}
						// A second PendingIntent carries the manager's load intent for the
						// playlist file, with its own request code.
						Intent queryPlaylistIntent = Audio239200_PlaylistManager.createLoadIntent(this, "Audio239200_playlist.json");
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), queryPlaylistIntent, flags));

						PendingIntent reply = PendingIntent.getService(this, reqCode, playIntent, flags);
						if (reply != null) {
							// When bound, the cache service is called directly; otherwise it is
							// started with a DOWNLOAD intent that carries the same PendingIntent
							// as AUTOPLAY_INTENT.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selectedItem.source, false, true, reply);
							}
							else {
								Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selectedItem.source);
								intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", reply);
								startService(intent);
							}

							getEventPrefix();
							getString(R.string.Audio239200_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239200");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:  // Cache: download for later
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Download only: the same direct-or-intent choice as above, with AUTOPLAY
						// false and no PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.source);
						}
						else {
							Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selectedItem.source);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.source);
					}
				}
				break;

			case 14:
				// Groups 14 and 15 both play the chosen track and log the same event.
				playTrack(itemId);

				getEventPrefix();
				getString(R.string.Audio239200_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239200");
				break;

			case 15:
				playTrack(itemId);

				getEventPrefix();
				getString(R.string.Audio239200_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239200");
				break;

			case 16: // Pause
				// Pause, like stop below, applies only when the chosen row is the current track of
				// the list the service is playing.
				if (audioService != null && playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case 18: // Reset playback point
				if (audioService != null && playlist != null) {

					boolean changed = false;

					// Move the playback point in the player if this is the playing track, and
					// in the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// The playing track is sought back to 0 in the player and its stored
						// position cleared; another track only has its stored position reset,
						// which needs the cache service.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getSource(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getSource(itemId), 0);
						changed = true;
					}
					if (changed) {
						// Rows refresh only when a position was actually reset.
						RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:  // Cache: delete cache file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(selectedItem.source);
						}
						else {
							Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selectedItem.source);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its checks made it do nothing.
		return true;
	}

	private void requestStoragePermission(int group, int itemId) {

		// Save the group and item for when the permission is granted.
		pendingGroup = group;
		// Recorded first, because the grant may arrive later through onRequestPermissionsResult or
		// the dialog listeners.
		pendingItemId = itemId;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Three outcomes: already granted runs setAsSound at once; when a rationale is due it is
		// shown first; otherwise the system prompt opens with the group as request code.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the group, 1 to 3, which
										// onRequestPermissionsResult maps back to a sound type.
										ActivityCompat.requestPermissions(Audio239200.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingGroup);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Refusing the rationale drops the pending request.
										pendingGroup = -1;
										pendingItemId = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGroup = -1;
								pendingItemId = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		}
		else {
			// Example: group 2 with the permission already granted sets the track as the
			// notification sound.
			switch (pendingGroup) {
				case 1:
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	private void showPermissionRationale(String rationale,
										 DialogInterface.OnClickListener positiveListener,
										 DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, so each listener tells the buttons apart by
		// which; dismissing the dialog otherwise goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// Request codes 1, 2 and 3 are the groups sent by requestStoragePermission; a grant sets
		// the pending track as ringtone, notification or alarm sound, and a denial does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after every result, including codes passed to the superclass.
		pendingGroup = -1;
		pendingItemId = -1;
	}

	private void requestWriteSettingsPermission(int group, int itemId) {

		// Save the group and item for when the permission is granted.
		pendingGroup = group;
		pendingItemId = itemId;

		// Always shows the rationale first; OK opens the system page for this package, and the
		// result returns to onActivityResult as request code 50.
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Let the user allow the app to change system settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Returns true if the app can change system settings; always true before Marshmallow.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

		// Clearing these marks the fetch as finished before the dialog work runs.
		trackInfoTask = null;
		trackInfoItem = null;

		// The dialog work is posted to the handler, so it runs on the UI thread even when this is
		// called from a fetch callback.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is the progress dialog shown while fetching.
					removeDialog(3);
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// Example: item title "Intro" and song title "Live" give "Intro", a blank
						// line, then "Live"; an empty song title leaves just "Intro".
						if (metadata.getSongTitle().length() > 0) {
							trackTitle = item.title + newline + newline + metadata.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}
						// Five lines joined by the line separator: online when streamStatus is
						// non-zero, else offline, then current listeners, peak, maximum and
						// bitrate.
						trackShoutcast = getString(
								metadata.streamStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
							+ newline + getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// These stay empty here, so refreshTrackInfoViews hides their sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Showing dialog 2 leads to onPrepareDialog, which fills its views.
					Audio239200.this.showDialog(2);

					// The logged label depends on whether the source differs from lastBadHtml.
					if (isNewMetadata(item.source)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null source or one equal to lastBadHtml; while lastBadHtml is null, any non-null
	 * source counts as new.
	 */
	private boolean isNewMetadata(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the track info and dialog 3 the fetch progress; other ids go to the
		// superclass.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so refreshTrackInfoViews and
				// onSaveInstanceState can reach it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
										 .setTitle(R.string.track_info_dialog_title)
										 .setView(trackInfoView)
										 .setPositiveButton(android.R.string.ok,
											 new DialogInterface.OnClickListener() {
												 @Override
												 public final void onClick(DialogInterface dialog, int which) {
													 // Both ways of closing end showingTrackInfo, so
													 // state saved afterwards no longer marks the dialog
													 // as showing.
													 showingTrackInfo = false;
												 }
											 })
										 .setOnCancelListener(
											 new DialogInterface.OnCancelListener() {
												 @Override
												 public final void onCancel(DialogInterface dialog) {
													 showingTrackInfo = false;
												 }
											 })
										 .create();
				break;
			case 3:
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog aborts a running fetch and removes the
						// dialog; with no task it does nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void clearTrackInfo() {
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = "";
		trackDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
	 */
	void applyTrackInfo() {
		// Only artist, album and year are copied to the item; its title and description stay as
		// they were.
		if (trackInfoItem != null) {
			trackInfoItem.artist = trackArtist;
			trackInfoItem.album = trackAlbum;
			trackInfoItem.year = trackYear;
		}
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {

		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}

		// Track title.
		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		// A null or empty title shows the track_has_no_title text instead.
		if (textView != null) {
			if (trackTitle != null && trackTitle.length() > 0) {
				textView.setText(trackTitle);
			}
			else {
				textView.setText(getString(R.string.track_has_no_title));
			}
		}

		// Artist.
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		// Each section below shows its heading, line view and text only when its value is
		// non-empty, and hides all three otherwise.
		if (trackArtist != null && trackArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Album.
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackAlbum != null && trackAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Year.
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackYear != null && trackYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Shoutcast data.
		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackShoutcast != null && trackShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.GONE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Description.
		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackDescription != null && trackDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackDescription);
				textView.setVisibility(View.VISIBLE);

				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the scroll is applied after the view has been laid out with the
					// new text.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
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
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled on every showing; dialog 3 starts the fetch for trackInfoItem.
		if (id == 2) {
			refreshTrackInfoViews();
		}
		else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// The fetcher depends on the item: a non-live asset is read from the app's assets,
				// any other non-live source as a file, a live stream with a source unequal to
				// lastBadHtml through MetadataFetchTask, and any other live stream is shown from
				// its own fields.
				if (!item.type.isLiveStream()) {
					trackInfoItem = item;
					MetadataCallback listener = new Audio239200_TrackInfoMetadataCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						// The task is stored so the progress dialog's cancel and onDestroy can
						// cancel it.
						trackInfoTask = assetInfoTask;
						try {
							String path = item.source;
							String audioMediaDir = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and source "track.mp3" open
							// "audio/track.mp3"; a null or empty folder leaves the source as it
							// is.
							if (audioMediaDir != null && !("".equals(audioMediaDir))) {
								path = audioMediaDir + "/" + path;
							}
							// openFd throws IOException when the asset is missing or stored
							// compressed. The catch below shows what the item itself says.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							if (handler != null) {
								handler.post(new Audio239200_TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.source});
					}
				}
				else if (isNewMetadata(item.source)) {
					trackInfoItem = item;

					MetadataFetchTask.ResultListener listener = new Audio239200_TrackInfoResultListener(this, item);
					MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
					trackInfoTask = metadataFetchTask;
					metadataFetchTask.execute(new String[]{item.source});
				}
				else {
					showTrackInfo(item, StreamMetadata.empty());
				}
			}
			else {
				// A missing item posts an error runnable to the UI thread instead of starting a
				// fetch.
				if (handler != null) {
					handler.post(new Audio239200_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code of the write-settings screen; the outcome is read from
		// canWriteSettings, not from resultCode.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continue with the storage permission for the pending request.
				if (pendingGroup != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingGroup, pendingItemId);
				}
			}
			else {
				// Without the setting, the waiting request is dropped.
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no phone radio reports PHONE_TYPE_NONE; a null manager is treated as a
		// phone.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Sets a track as ringtone, notification sound or alarm sound.
	private void setAsSound(int itemId, int type) {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted; each failed check below ends with a message naming the
		// reason.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {

				AudioItem selectedItem = null;
				if (playlist.isValidIndex(itemId)) {
					selectedItem = playlist.getItem(itemId);
				}
				if (selectedItem != null) {
					if (!selectedItem.type.isLiveStream()) {
						// The ringtone type also needs a phone; notification and alarm sounds do
						// not.
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}

						// The item, the list's folder and the type are handed to
						// SetRingtoneService as extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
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
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Valid types are TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String about;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				about = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				about = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				about = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return about;
	}

	/**
	 * For title "Track", album "Album" and artist "Artist", with no year and no URL, this gives
	 * "Track (Album, Artist)" inside the listening_to string. With an empty title the URI is used
	 * instead. With neither a title nor a URI, the result is empty.
	 */
	private String getNowPlayingText(AudioItem selectedItem) {

		String aboutText = "";

		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {

				// Build the title with album, artist and year.
				String album = selectedItem.album;
				String artists = selectedItem.artist;
				String year = selectedItem.year;

				boolean appendAlbum = album != null && album.length() > 0;
				boolean appendArtists = artists != null && artists.length() > 0;
				boolean appendYear = year != null && year.length() > 0;
				// Example: title "Track" with only year "2001" gives "Track (2001)"; with artist
				// "A" and year "2001" it gives "Track (A, 2001)".
				if (appendAlbum || appendArtists || appendYear) {
					title += " (";
					if (appendAlbum) {
						title += album;
						if (appendArtists) {
							title += ", " + artists;
						}
						if (appendYear) {
							title += ", " + year;
						}
					}
					else if (appendArtists) {
						title += artists;
						if (appendYear) {
							title += ", " + year;
						}
					}
					else if (appendYear) {
						title += year;
					}
					title += ")";
				}

				// Track URL.
				if (selectedItem.isUrl()) {
					// For URL items the source is appended after a space.
					if (title.length() > 0) {
						title += " ";
					}
					title += selectedItem.source;
				}

				aboutText = title;
			}
			else {
				// With no title the source is used as is, with no album, artist or year added.
				String path = selectedItem.source;
				if (path != null && path.length() > 0) {
					aboutText = selectedItem.source;
				}
			}
		}
		// A non-empty result is passed through listening_to; an empty one stays empty.
		if (aboutText.length() > 0)
			aboutText = getString(R.string.listening_to, aboutText);
		return aboutText;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Updates the player bar from the service's broadcasts: state changes drive the buttons,
		 * time and blinking, position changes move the seek bar, and text changes replace the
		 * title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore events if this activity's playlist is not the one being played.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {

					case Preparing:
						// Preparing shows the new title and the pause button and resets the time
						// to 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinkingTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// Playing runs a full refresh, which also restarts the once-a-second
						// progress updates.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinkingTime();
						break;

					case Paused:
						// Paused shows the play button and starts the blinking time.
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					case Stopped:
						// Stopped looks the seek bar up again when onStop had cleared it, then
						// resets it and the time.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						// Reset the elapsed time and the seek bar.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						startBlinkingTime();

						// The title is blanked unless it already reads no_track.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change refreshes all rows, so each row's playing state follows the
				// service.
				RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.notifyDataSetChanged();
				}
			}

			else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

				// Positions are shown only once the seek bar has been found.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text while stopped becomes empty unless the
				// current title is unset or reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Handled through the state change broadcast.
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; an error without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache broadcast, whatever its action, refreshes all rows.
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

	// Makes the current time blink while playback is not running.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Without a current-time view the tick does nothing, and blinkVisible keeps its value.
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

	// Connection to the audio service.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			// The service instance is taken from the ServiceBinder's serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// The bar is refreshed before the playlists are reconciled below.
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				// A paused session of this list starts the blinking.
				if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// If the service already holds the same list, this activity adopts the service's copy
			// so both share one object; if it holds nothing, it gets this list; a different
			// non-empty list is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist queue = audioService.getPlaylist();
				if (queue != null && queue.size() != 0) {
					// Use the service's copy if it holds the same playlist.
					if (playlist.isSamePlaylist(queue)) {
						playlist = queue;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(queue);
						}
					}
				}
				else {
					// The service has no playlist yet; give it this one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// A pending auto-play starts here, as in refreshPlaylistView, only when the service
				// is stopped, or paused on another list. The index and the flag are cleared so the
				// track is not started a second time.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					startPlayPending = false;
				}
				else if (startPlayPending) {
					playTrack(0);
					startPlayPending = false;
				}
			}

			// The indicators repaint from the stored modes once the service is known.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService still points at the old instance.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239200_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The flag is cleared so onStop does not unbind and the next onStart binds again.
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	// Updates the seek bar and the current time every second while playing.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 sets the bar to -1, which SeekBar clamps to its minimum,
					// and shows 0:00.
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Reposts itself every 1000 ms only while playing; the loop ends when playback
					// stops or when onStop clears seekBar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio239200.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// -----------------------------------------------------------------------------------------
	// Utility functions.
	// -----------------------------------------------------------------------------------------

	// Starts the refresh item's progress animation, or defers it until the menu exists.
	private void startRefreshAnimation() {
		// Expanding the item's action view runs the animation; without the item yet,
		// onCreateOptionsMenu starts it later from the flag.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Stops the refresh item's progress animation.
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both cases so a menu created later does not start the animation.
		startProgressWhenReady = false;
	}

	// Updates the seek bar, times, title and buttons of the player widget.
	private void refreshPlaybackUi() {

		// Looked up on every call, because onStop clears the cached field; if the view is absent
		// nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Active path: this list is playing, so the bar shows its duration, position, title
			// and buttons and wires the seek listener; otherwise the idle path below runs.
			if (audioService != null && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was not cached, no title is set, or
					// it reads no_track, so a title set by a broadcast survives.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 shows 0:00.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress loop while playback runs.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek when the user moves the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list plays; the time label
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle path: disabled bar at zero, play button, 0:00 times, no_track title, time shown
			// steadily, rows refreshed.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			startBlinkingTime();

			RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.notifyDataSetChanged();
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		String playlistFilename = "Audio239200" + "_playlist.json";
		Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.action.LOAD",
				null, this, Audio239200_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
		// The age limit in milliseconds goes to the manager; PlaylistManagerReceiver handles the
		// outcome.
		loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Saves the playlist to disk.
	 */
	private void savePlaylist() {
		String filename = "Audio239200_playlist.json";
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239200.PlaylistManager.action.SAVE",
				null, this, Audio239200_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
		// The list is handed to the manager before the SAVE intent, which carries only the file
		// name.
		Audio239200_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Shows the pause button while playing, otherwise the play button.
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause is shown only when playing and the service plays this list; in every other case
		// play is shown.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any
			// other mode reset the shuffle drawable in secondaryColor.
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK gets the repeat-one icon and ALL_TRACKS the repeat icon, both in
			// primaryColor; OFF shows the repeat icon in secondaryColor.
			switch (repeatMode) {
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one already created
			// rather than adding another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {

		// Looked up once and cached; onStop does not clear the time views, unlike the title view
		// and seek bar.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// The text just above the media control panel.
	private String statusText;

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing, so onSaveInstanceState and the
		// no_track checks see the latest title.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void startBlinkingTime() {
		// Ends the blinking and leaves the current time visible, once the current-time view has
		// been looked up, which setCurrentTimeText does.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this list to the service and plays its current index, or 0 without a
				// list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int itemId = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemId);
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getString(R.string.Audio239200_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239200");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service only while it plays this list; otherwise they move
			// this list's own current index and refresh the rows, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
			// mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message
			// for each step.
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
