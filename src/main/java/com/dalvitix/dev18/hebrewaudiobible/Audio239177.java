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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio239177 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private int controlsBackgroundColor;
	/**
	 * Background pass that brings the cache service's per-URL records in line with the playlist
	 * and the audio service. It clears cached flags whose files are gone and promotes finished
	 * downloads. It also requeues queued downloads when auto-download is on and sets the PLAYING,
	 * STREAMING, PAUSED and STOPPED marks. The activity field must be set before execute, because
	 * every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio239177 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast cannot see null. Redraw only
			// when the pass changed a record and the list still exists.
			Boolean needRefresh = ((Boolean) result).booleanValue();
			if (!this.isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh = false;

			// Both the playlist and the cache service are needed. Otherwise nothing is checked and
			// the result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCachedFiles = CacheSettings.isEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, currentTrack is AudioItem.empty(), so no
					// item in this list counts as current.
					boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();

					// isCancelled is checked for every item, so onStop's cancel(true) ends the
					// pass early. Records already updated stay updated.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.source;

							boolean isCurrent = audioItem.isSameItem(currentTrack);

							if (activity.audioCacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A cached record stays cached only when keeping cache files is
								// enabled and its file still exists on disk. Otherwise the flag is
								// cleared.
								if (cacheItem.saved) {
									boolean needDelete = true;
									if (keepCachedFiles) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getPath(url);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												needDelete = false;
											}
										}
									}
									if (needDelete) {
										activity.audioCacheService.setSaved(url, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needDelete = true;
									if (keepCachedFiles) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getPath(url);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												needDelete = false;
											}
										}
									}
									if (!needDelete) {
										activity.audioCacheService.setSaved(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
									}
									needRefresh = true;
								}

								// Queued items are handed back to the downloader only with
								// auto-download on, and only for cacheable tracks that are not
								// streams. A PLAYING or STREAMING mark on any track other than the
								// service's current one is reset to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.source);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
												|| state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentList || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							// Runs whether or not the URL already has a cache record. A stopped
							// service leaves the current track's mark as it is.
							if (playingCurrentList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service, only the file checks run and play-state marks are
					// left untouched.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.source;
							if (activity.audioCacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									boolean needDelete = true;
									if (keepCachedFiles) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getPath(url);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												needDelete = false;
											}
										}
									}
									if (needDelete) {
										activity.audioCacheService.setSaved(url, false);
									}
									else {
										// Still cached with its file present: nothing changed, so
										// no refresh is flagged.
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needReclaim = true;
									if (keepCachedFiles) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getPath(url);
											File cacheFile = new File(filePath);
											if (cacheFile.exists()) {
												needReclaim = false;
											}
										}
									}
									if (needReclaim) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.READY);
									}
									else {
										activity.audioCacheService.setSaved(url, true);
									}
								}
								else {
									// Records in any other state are not touched by this pass.
									continue;
								}
								// Reached only when a record above was changed.
								needRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return Boolean.valueOf(needRefresh);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	private String statusText;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	private Playlist playlist;
	/**
	 * Passed to ShareText.getDefaultText. It stays -1 unless set elsewhere.
	 */
	int currentTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * From the "AutoPlayTrack" extra. -1 means none, and it is reset to -1 once the request has been
	 * used.
	 */
	private int autoPlayTrackIndex = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingAudioItem;
	private TrackInfoLoader pendingLoadTask;
	TrackInfoTask pendingInfoTask;
	volatile String lastFailedInfoUrl;
	private Toast toast = null;
	/**
	 * Codes 1 to 3 serve both as permission request codes and as the selector for ringtone,
	 * notification or alarm. 50 is kept apart so onActivityResult can recognise the return from
	 * the system settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * One of the REQUEST_CODE_WRITE_EXTERNAL_STORAGE* values while a sound request is in flight,
	 * -1 otherwise.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Holds a track index, not a RingtoneManager type. -1 means nothing pending.
	 */
	private int pendingRingtoneType = -1;
	private static boolean sFirstLaunch = true;
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * White with alpha 0xdf (223 of 255, about 87 % opaque). Used until applyColorTheme sets the
	 * real colors.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239177_activity_title);

		// NO_ID lets the inflated root keep its own id. The stub leaves the hierarchy when
		// inflated, so this block only runs on a fresh content view.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// These lookups are cached for updatePlayPauseButtons, which reuses the fields.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Listen to the shuffle and repeat indicators
		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// audio_main must contain the recycler. It is not null-checked here, and later methods
		// call getAdapter on it directly.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean forceReload = false;

		// Keys must match onSaveInstanceState. A pending track-info request forces the playlist to
		// be reloaded with a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				forceReload = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {
			// Defaults to -1 when the extra is absent.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load the playlist
		autoPlayPending = false;
		// Three paths. With no playlist in the manager, an expandable list loads asynchronously
		// and any other list is built now from the resource arrays. When the manager already holds
		// a list, the field is taken from it, and the manager's broadcasts update it.
		if (!Audio239177_PlaylistManager.isActive(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239177_track_types, R.array.Audio239177_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMS;
				if (forceReload || showingTrackInfo) {
					// Used while restoring a pending info request or an open info dialog.
					maxAgeMS = 0L;
				}
				else {
					maxAgeMS = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylist(maxAgeMS);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio239177/playlist_351664_214224_239177";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio239177_track_files, R.array.Audio239177_track_titles,
						R.array.Audio239177_track_descriptions, R.array.Audio239177_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start recomputes these. After recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio239177_track_types, R.array.Audio239177_track_files);
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio239177_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				refreshPlaylistAdapter();
			// If the menu does not exist yet, showRefreshProgress only records the request for
			// onCreateOptionsMenu.
			if (Audio239177_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshProgress();
			}
		}

		// When this activity is resumed, "media volume" is adjusted rather than ring tone volume (hardware)
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the text color from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected final void applyColors(int backColor, int textColor) {
		// -1 means "no color given" for both arguments. Because -1 is the int value of opaque
		// white (0xFFFFFFFF), opaque white can never be set explicitly through this method.
		if (backColor != -1) {
			controlsBackgroundColor = backColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColorTheme(textColor);
	}

	/**
	 * Primary is the contrast color of the toolbar's primary color. Secondary is derived from
	 * both, or equals primary when the theme has no toolbar attribute. The shuffle and repeat
	 * indicators start in secondary.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			int colorTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, colorTheme));
			}
		}
		else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int colorTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, colorTheme), primaryColor);
		}

		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// serviceStartRequested stops a second bind while the first is still pending. onStop
		// clears both flags after unbinding.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once here and unregistered in onStop, so broadcasts only
		// arrive between start and stop.
		if (audioServiceReceiver == null) {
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
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Refresh the UI
		refreshPlaybackUi();
	}
	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand the playlist?
		if (playlistExpandable) {
			AdManager.refresh();

			// EXPANDED asks the manager to expand again. SAVED reloads the file with a one-day max
			// age. Other statuses do nothing.
			PlaylistStatus playlistStatus = Audio239177_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Stores the list scroll position, player state and current index in the activity
		// preferences.
		savePlaybackState();
		// Set back to true by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && playlist != null) {
			// Save the playlist unless it is being expanded
			if (!Audio239177_PlaylistManager.isExpanding(this)) {
				savePlaylist();
			}
		}

		// Stops the cache pass. The task checks isCancelled between items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Flags are reset so the next onStart binds again.
		if (serviceBound || serviceStartRequested) {
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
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
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropped so later updates look the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}


	@Override
	protected void onDestroy() {
		// Cancelled so a finished load does not try to show the info dialog.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingAudioItem = null;
		if (titleBlinker != null)
			titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The scroll offset is written only while the info dialog is showing. Otherwise onCreate
		// falls back to 0.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastFailedInfoUrl);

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
		outState.putInt("PendingPermissionType", pendingPermissionType);
		outState.putInt("PendingPermissionTrack", pendingRingtoneType);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio239177_PlaylistManager.class);

		// The path and modes must match those used in onCreate. This list is handed to the manager
		// before the expand service starts.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio239177/playlist_351664_214224_239177";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClass = this.getClass().getName();
		Audio239177_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio239177_track_files);
		expandIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio239177_track_titles);
		expandIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio239177_track_descriptions);
		expandIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio239177_track_types);
		expandIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239177_playlist.json");
		// Asks the manager to write the expanded list to the same file that loadPlaylist and
		// savePlaylist use.
		expandIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		this.startService(expandIntent);

		showRefreshProgress();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created once; after that only its playlist is swapped.
		if (adapter == null) {
			PlaylistAdapter playListAdapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio239177);
			recyclerView.setAdapter(playListAdapter);
		}
		else {
			PlaylistAdapter playListAdapter = (PlaylistAdapter) adapter;
			if (playListAdapter != null) {
				playListAdapter.setPlaylist(playlist);
			}
		}

		// Get the previous index (if any)
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		// listIndex is written by savePlaybackState and defaults to the top row.
		if (prefs != null) {
			int defaultIndex = 0;
			int listIndex = prefs.getInt("listIndex", defaultIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto play selected?
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(serviceList);

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. A service paused on this same list is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					this.playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				// Start playing the first track
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(serviceList);

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getString(R.string.Audio239177_activity_title);
		Analytics.logEvent(getActivityType(), "Play", "Audio239177");
	}

	/**
	 * The index moves on the local list first, so the service receives the list already pointing
	 * at the chosen track. Without an adapter item or a bound service, nothing is started.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);

			if (audioItem != null) {
				// Start playing
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
					this.startService(intent);

					// Cleared so the next setTrackTitle looks the view up again.
					trackTitleView = null;

					// If the service is not bound yet, the same intent binds it, and
					// onServiceConnected refreshes the UI.
					if (!serviceBound) {
						serviceStartRequested = true;
						this.bindService(
										intent,
										audioServiceConnection,
										Context.BIND_AUTO_CREATE);
					}
					else {
						refreshPlaybackUi();
					}
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service, the list and the indicator. The enum name is stored under
	 * REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showThisMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save it
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (showThisMessage != null && showThisMessage.length() > 0) {
			showToast(showThisMessage);
		}
	}
	/**
	 * Shuffling happens here when the mode is switched on. The name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showThisMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			// Shuffle it if it does not reference the same list
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist = playlist != null ? serviceList.hasSameItems(playlist) : false;
				if (!samePlaylist) {
					serviceList.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save it
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (showThisMessage != null && showThisMessage.length() > 0) {
			showToast(showThisMessage);
		}
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// RepeatMode constant, so enum names must stay stable. With preferences present the
			// result is never null, and the fallbacks below only run without preferences.
			String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(saved);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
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
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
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

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION (-1) when no row is fully visible, which is stored as row 0.
			int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = completelyVisible != RecyclerView.NO_POSITION ? completelyVisible : 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share menu item
		if (shareMenuAllowed) {
			// Make it the primary action
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Set the image specifically
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean mifi = super.addCommonMenuItems(menuInflater, menu);
		return mifi;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				shuffleMenuItem = shuffleMenu.findItem(shuffleMenuItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: {
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					}
					default: {
						break;
					}
				}
				repeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio239177_activity_title);
				Analytics.logEvent(getActivityType(), "Refresh", "Audio239177");

				Analytics.logEvent(getActivityType(), "Refresh", null);

				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				// Without a playlist the repeat items stay unhandled and go on to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			// While media is open, the share text is the now-playing text plus a shareable URL.
			// Otherwise it describes the local list's current track. The default text is used when
			// both give nothing.
			case R.id.share: {
				String message = "";
				boolean isPlaying = audioService != null && audioService.hasTrack();
				if (isPlaying) {
					// Put together a message
					String displayName = audioService.getNowPlayingText();
					if (displayName != null && displayName.length() > 0
							&& !displayName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, displayName);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (currentTrack.isUrl()) {
							if (message.length() > 0) {
								message += " ";
							}
							String url = currentTrack.source;
							message += url;
						}
					}
				}
				else if (playlist != null) {
					// -1 means no current track in the local list.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem track = playlist.getCurrentItem();
						message = this.describeTrack(track);
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
				}

				// Share it
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(intent);

				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		isPlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingPlaylist;
	}

	/**
	 * The group id encodes the action and the item id carries the track index.
	 * onContextItemSelected decodes the same numbers: 1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 track info. Keep both in step.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex) {
		boolean validTrack = playlist != null && playlist.isValidIndex(trackIndex);
		if (validTrack) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (hasPhoneService()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
			// cancelled while queued or downloading (13) and deleted from it once there (19).
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
				if (cacheItem.saved) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The track index comes back as the item id. AdapterView.INVALID_POSITION is -1, and such
		// items go straight to super.
		int trackIndex = item.getItemId();
		if (trackIndex != AdapterView.INVALID_POSITION) {
			int menuGroupId = item.getGroupId();
			switch (menuGroupId) {
				case 1: {
					if (ringtoneAllowed) {
						// Write-settings access comes first. Without it, the request code and
						// track index wait in the pending fields until the settings screen
						// returns.
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, trackIndex);
						}
						else {
							requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, trackIndex);
						}
					}
					break;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
						}
						else {
							requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
						}
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
						}
						else {
							requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
						}
					}
					break;
				}
				case 4: {
					if (shareAllowed) {
						String message = "";
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								message = this.describeTrack(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingAudioItem must be set before showDialog(3). onPrepareDialog
							// reads it for dialog 3 to start loading the info, and with a null
							// item it only closes the dialog again.
							pendingAudioItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								boolean isStream = audioItem.type.isLiveStream();
								if (!isStream) {
									// Download first, then play. The cache service receives a
									// PendingIntent that starts this track in AudioService from
									// the playlist named by PLAYLIST_ID, together with a second
									// PendingIntent that can reload the playlist file.
									int alarmId = RequestCodes.next();
									String title = audioItem.title;
									Intent playIntent = new Intent(
										"com.example.dev18.hebrewaudiobible.audio.action.PLAY",
										null,
										this,
										AudioService.class);
									playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra(
										"com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
										0);
									if (playlist != null) {
										playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
									}
									playIntent.putExtra(
										"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
										Audio239177_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
									}
									Intent loadPlaylistIntent =
											Audio239177_PlaylistManager.createLoadIntent(this, "Audio239177_playlist.json");
									// Each PendingIntent gets its own request code from
									// RequestCodes.next(). Android treats PendingIntents with
									// equal intents and equal request codes as one, which would
									// let a later download reuse an earlier play intent's extras.
									// Both are immutable, as Android 12 and later require a
									// mutability flag.
									int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
									playIntent.putExtra(
											"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(
													this, RequestCodes.next(), loadPlaylistIntent, flags));
									PendingIntent pendingPlayIntent = PendingIntent
											.getService(this, alarmId, playIntent, flags);
									if (pendingPlayIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(audioItem.source, false, true, pendingPlayIntent);
										}
										else {
											// Without a bound cache service, the same download
											// request is sent as a started-service intent.
											Intent cacheIntent = new Intent(
												"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
											cacheIntent.putExtra(
												"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
												audioItem.source);
											cacheIntent.putExtra(
												"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
												true);
											cacheIntent.putExtra(
													"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
													pendingPlayIntent);
											this.startService(cacheIntent);
										}

										getEventName();
										getString(R.string.Audio239177_activity_title);
										Analytics.logEvent(getActivityType(), "Play", "Audio239177");
									}
									else {
										Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								boolean isStream = audioItem.type.isLiveStream();
								if (!isStream) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.source);
									}
									else {
										Intent cacheIntent = new Intent(
											"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
										cacheIntent.putExtra(
											"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
											audioItem.source);
										cacheIntent.putExtra(
											"com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
											false);
										this.startService(cacheIntent);
									}
								}
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.source);
						}
					}
					break;
				}
				case 14: {
					playTrack(trackIndex);

					getEventName();
					getString(R.string.Audio239177_activity_title);
					Analytics.logEvent(getActivityType(), "Play", "Audio239177");
					break;
				}
				case 15: {
					playTrack(trackIndex);

					getEventName();
					getString(R.string.Audio239177_activity_title);
					Analytics.logEvent(getActivityType(), "Play", "Audio239177");
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						boolean serviceIsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (serviceIsCurrentList && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean serviceIsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (serviceIsCurrentList && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				}
				// Rewinds the live player only when this track is the service's current track on
				// this same list. The stored playback position is reset to 0 in either case
				// whenever the cache service is bound.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean serviceIsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean refresh = false;
						if (serviceIsCurrentList && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getSource(trackIndex), 0);
							}
							refresh = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getSource(trackIndex), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(audioItem.source);
							}
							else {
								Intent cacheIntent = new Intent(
									"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra(
									"com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									audioItem.source);
								this.startService(cacheIntent);
							}
						}
					}
					break;
				}
				// Unknown groups return super's result directly and skip the handled = true below.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Stores the request code and track index so the asynchronous paths can finish the job: the
	 * rationale dialog, onRequestPermissionsResult and onActivityResult. Every path that ends
	 * without setting a sound puts both back to -1.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingRingtoneType = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener
						= new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Request permission from the user
								ActivityCompat.requestPermissions(
										Audio239177.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};
				showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {// Permission has already been granted
			switch (requestCode) {
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM: {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingRingtoneType = -1;
		}
	}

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
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code alone decides the sound type. An empty grantResults counts as denied.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Pending state is cleared for every request code, including those passed on to super.
		pendingPermissionType = -1;
		pendingRingtoneType = -1;
	}
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingRingtoneType = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener
				= new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Before Android M, write-settings access is granted at install, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this one are ignored entirely.
			final boolean validPlaylist = isPlayingPlaylist();
			if (!validPlaylist) {
				return;
			}
			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant, so the service must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}
						updatePlayPauseButtons(true);
						startTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();

						break;
					}
					// Paused is the only state that starts the blinker. The others call
					// startTitleBlink, which stops it and leaves the time visible.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					case Stopped: {
						// onStop clears seekBar, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// The title is cleared unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until refreshPlaybackUi has found the seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String specificText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. While the service is stopped, real
				// text is blanked unless the title already shows the placeholder.
				if (specificText == null || specificText.length() == 0) {
					specificText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlayerState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							specificText = "";
						}
					}
				}
				setTrackTitle(specificText);
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the audio service playing our playlist?
				boolean playingCurrentService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// playingCurrentService was computed above against the old list, before the field
				// is replaced below. A service holding no list at all also counts as playing ours.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio239177_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					// Refresh the UI
					refreshPlaylistAdapter();
					updateModeIndicators();

					// The loaded list is written back at once through the manager.
					savePlaylist();

					// Pass the new playlist to the audio service
					if (playingCurrentService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				hideRefreshProgress();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the audio service playing our playlist?
				boolean playingCurrentService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio239177_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					// Refresh the UI
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (playingCurrentService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager delivered no playlist.
				hideRefreshProgress();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validate();
				// Callers pass the playlist field itself, so playlist and newPlaylist are the same
				// list here. The current index is only adjusted when the service holds a different
				// copy of the same playlist; an unrelated service list makes the method return
				// without handing anything over.
				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's index if it still points at the item being played.
					// Otherwise look the playing item up in the new list, first as an item and
					// then by URL. A result of -1 leaves the new list's index unchanged.
					int location = serviceList.getCurrentIndex();
					if (location == -1 || !AudioItem.areSame(serviceList.getItem(location), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							location = newPlaylist.indexOf(nowPlaying);
							if (location == -1) {
								location = newPlaylist.indexOfSource(nowPlaying.source);
							}
						}
						else {
							location = -1;
						}
					}
					if (newPlaylist.isValidIndex(location)) {
						newPlaylist.setCurrentIndex(location);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached when the service has no list or shares this playlist. In both cases the new
			// list replaces the service's list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A null URL is never new. While lastFailedInfoUrl is null, any non-null URL counts as new.
	 */
	private boolean isNewBadPage(String url) {
		boolean isNew = false;
		if (url != null) {
			String lastUrl = lastFailedInfoUrl;
			isNew = !url.equals(lastUrl);
		}
		return isNew;
	}

	/**
	 * Clears the pending request at once, then swaps the progress dialog for the info dialog on
	 * the main thread. The handler was created with the activity on the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		pendingInfoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// builds a fresh one through onCreateDialog.
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewBadPage(audioItem.source)) {
						Analytics.logEvent(getActivityType(), "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// A blank line separates the item title from the stream's song title, e.g. "A" and
				// "B" give "A\n\nB".
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// Five lines: online or offline (streamStatus 0 means offline), current and unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	protected Dialog onCreateDialog(int progressId) {
		Dialog dialog = null;
		// Id 2 is the track info dialog and id 3 is the progress dialog. These ids must match
		// every showDialog and removeDialog call.
		switch (progressId) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(Audio239177.this);
				// trackInfoView belongs to the dialog built here. onPrepareDialog fills it, and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(Audio239177.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling only has an effect while a load is pending. It drops the task and
				// item so a late result is not shown.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(progressId);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void stopGettingTrackInfo() {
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
	void createTrackInfoDialog() {
		if (pendingAudioItem != null) {
			pendingAudioItem.artist = trackInfoArtist;
			pendingAudioItem.album = trackInfoAlbum;
			pendingAudioItem.year = trackInfoYear;
		}
		pendingInfoTask = null;
		pendingAudioItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void hideSleepInfo() {
		// Set the info fields
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title = trackInfoTitle;
				if (title != null && title.length() > 0) {
					titleText.setText(title);
				}
				else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			String artist = trackInfoArtist;
			if (artist != null && artist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			String album = trackInfoAlbum;
			if (album != null && album.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(album);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			String year = trackInfoYear;
			if (year != null && year.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(year);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			String shoutcast = trackInfoShoutcast;
			if (shoutcast != null && shoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(shoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			String description = trackInfoDescription;
			if (description != null && description.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(description);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout. The saved offset is only
						// restored when a description is shown.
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
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section is shown only when its text is non-empty and hidden entirely otherwise.
		if (id == 2) {
			hideSleepInfo();
		}
		else if (id == 3) {
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				// Streams fetch live metadata only for a URL that isNewBadPage accepts. Otherwise
				// the dialog opens at once with empty metadata.
				boolean cachedFileOnly = audioItem.type.isLiveStream();
				if (cachedFileOnly) {
					if (isNewBadPage(audioItem.source)) {
						// Start getting the current metadata
						pendingAudioItem = audioItem;
						MetadataFetchTask.ResultListener loader = new Audio239177_TrackInfoResultListener(this, audioItem);
						MetadataFetchTask fetchTask = new MetadataFetchTask(loader);
						pendingInfoTask = fetchTask;
						String url = audioItem.source;
						fetchTask.execute(new String[] {url});
					}
					else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else {
					pendingAudioItem = audioItem;
					MetadataCallback loader = new Audio239177_TrackInfoMetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(loader);
						pendingInfoTask = infoTask;
						try {
							String url = audioItem.source;
							String folderName = playlist != null ? playlist.folder : null;
							String mediaUrl;
							// Assets are opened relative to the playlist folder when one is set,
							// e.g. folder "f" and URL "a.mp3" give "f/a.mp3".
							if (folderName != null && !"".equals(folderName)) {
								mediaUrl = folderName + "/" + url;
							}
							else {
								mediaUrl = url;
							}
							infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(mediaUrl)});
						} catch (IOException e) {
							// A missing asset shows what the item itself says, through the handler
							// instead of from inside onPrepareDialog.
							e.printStackTrace();

							if (handler != null) {
								handler.post(new Audio239177_TrackInfoFallbackRunnable(this, audioItem));
							}
						}
					}
					else {
						FileInfoTask infoTask = new FileInfoTask(loader);
						pendingInfoTask = infoTask;
						String path = audioItem.source;
						infoTask.execute(new String[] {path});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Audio239177_UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen. If access was granted, the stored request
		// continues on to the storage permission; if not, it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// Check whether we have the needed permission.
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
					requestStorageAndSet(pendingPermissionType, pendingRingtoneType);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// PHONE_TYPE_NONE marks a device without a phone radio. Without a TelephonyManager, a
			// radio is assumed.
			int phoneType = telephonyManager.getPhoneType();
			hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhoneService;
	}

	private void setAsSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted. Stream tracks cannot be set as a sound, and a ringtone
		// needs a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				boolean validTrack = playlist.isValidIndex(trackIndex);
				if (validTrack) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					boolean isStream = audioItem.type.isLiveStream();
					if (isStream) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							// Start the service to set the ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService gets the item, its folder and the RingtoneManager
							// type. Results come back as broadcasts to SetRingtoneReceiver.
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws. Callers here
	 * pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts: artist "A" with year "Y"
	 * gives "T (A, Y)", and album "B" alone gives "T (B)". A shareable URL follows after a space.
	 * Without a title the URL stands alone.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				message = title;
				if (audioItem.isUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					String url = audioItem.source;
					message += url;
				}
			}
			else {
				String url = audioItem.source;
				if (url != null && url.length() > 0) {
					message = audioItem.source;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to text. Nothing found gives "".
		if (message.length() > 0)
			message = getString(R.string.listening_to, message);
		return message;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			String nowPlaying = null;
			int viewId = v.getId();
			// The current index of the local list is sent, or 0 when there is no list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio239177.this, audioService.getClass());
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio239177_activity_title);
					Analytics.logEvent(getActivityType(), "Play", "Audio239177");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						Audio239177.this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio239177.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// Previous and next drive the service only when it plays this list. Otherwise they
				// move the local index and redraw.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio239177.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio239177.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					nowPlaying = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, nowPlaying);
				}
				else {
					nowPlaying = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, nowPlaying);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						nowPlaying = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, nowPlaying);
						break;
					}
					case ONE_TRACK: {
						nowPlaying = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, nowPlaying);
						break;
					}
					case ALL_TRACKS: {
						nowPlaying = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, nowPlaying);
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239177_activity_title);
	}

	/**
	 * Without a menu item, the request is remembered in startProgressWhenReady and applied in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Since we have bound to a explicit service that we know
			// is running in our own process, we can cast its IBinder to a
			// concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Adopts the service's list when it is a non-empty copy of this playlist. Otherwise
			// the local list is pushed to the service.
			serviceBound = true;

			// Try to resume playback animation and track position
			refreshPlaybackUi();

			// Paused on our playlist?
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Replace our local playlist with the one from the service
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// Send the list to the audio service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// The auto-play request is consumed by whichever runs first with both a playlist
				// and a bound service: this callback or refreshPlaylistAdapter. Each resets the
				// request so the track starts once.
				if (autoPlayTrackIndex >= 0) {
					// Start track playback, as refreshPlaylistAdapter does, only if nothing else plays
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Start playing the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called when the connection with the service disconnects accidentally
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Since we have bound to a explicit service that we know
			// is running in our own process, we can cast its IBinder to a
			// concrete class and directly access it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Both indexes are loaded on every connection: the shared one first, then the one for
			// this activity.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239177_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called when the connection with the service disconnects accidentally
			cacheServiceBound = false;
			pendingLoadTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Toggles visibility on each tick, starting from whatever titleBlinkVisible holds.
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

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms while playing. The chain ends when playback stops or
			// seekBar is cleared in onStop.
			if (audioService != null) {
				if (seekBar != null) {
					final int playPosition = audioService.getCurrentPosition();
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormatter.format(playPosition));
					}
					else {
						seekBar.setProgress(playPosition);
						setCurrentTime("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * maxAge is in milliseconds. The file name must match the one used for saving and expanding.
	 */
	private void loadPlaylist(long maxAge) {
		// Get our intent to load the playlist
		Intent loadIntent = new Intent(
			"com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.action.LOAD",
			null,
			this,
			Audio239177_PlaylistManager.class);
		loadIntent.putExtra(
			"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239177_playlist.json");
		loadIntent.putExtra(
			"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);

		this.startService(loadIntent);
	}

	private void savePlaylist() {
		// Pass the playlist to the playlist manager
		Intent saveIntent = new Intent(
				"com.dalvitix.dev18.hebrewaudiobible.Audio239177.PlaylistManager.action.SAVE",
				null,
				this,
				Audio239177_PlaylistManager.class);
		saveIntent.putExtra(
				"com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239177_playlist.json");
		// The manager holds the list before the save service starts.
		Audio239177_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	private void refreshPlaybackUi() {
		// Reset our play, pause, and seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean use = isPlayingPlaylist();
			// With no service, or a service playing another list, the controls are disabled and
			// reset to the no-track state.
			if (audioService == null || !use) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				boolean isMediaOpen = audioService.hasTrack();
				if (!isMediaOpen) {
					seekBar.setProgress(0);
				}
				else {
					int maximum = audioService.getDuration();
					seekBar.setMax(maximum);

					// The title is replaced only when no view is cached, no text is set, or the
					// placeholder is showing, so error text survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}

					// Start the progress indicator
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				// A new listener is set on every refresh. User drags seek only when the service
				// plays this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								boolean use = isPlayingPlaylist();
								if (use) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only while this list is playing.
		boolean use = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (use) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (use) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			Resources res = getResources();
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE keeps the current drawable and only changes the tint.
				case SHUFFLE: {
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			Resources res = getResources();
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void setTrackTitle(String title) {
		// statusText is kept even without a view, so it is saved and restored with the instance
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Stops the blinking and leaves the current time visible
	private void startTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
