/*
 * Shows one fixed playlist as a list of rows with a playback bar, and drives playback through a
 * bound AudioService while a started and bound AudioCacheService handles downloads. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio239932_PlaylistManager, whose local broadcasts replace it and hand it on to the audio
 * service. onStart binds both services and registers four local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so service callbacks only reach a started screen. Row
 * context menus route by group id to sound-setting, sharing, track-info and cache actions.
 * Permission requests and track-info fetches keep their state in fields that are saved and
 * restored across recreation.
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
import android.content.res.Resources;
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
 * Takes clicks from the control-bar buttons through onClick, and row callbacks from
 * PlaylistAdapter: onTrackSelected for taps and populateContextMenu for long presses.
 */
public class Audio239932 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Only passed to NowPlayingFormatter.getTitle to build fallback share text when no other text
	 * could be made; it starts at -1.
	 */
	int	playingIndex = -1;

	/**
	 * Set from bindService's return value in onStart before the connection arrives, and again in
	 * onServiceConnected; it is cleared on disconnect and in onStop. onStart and onStop test it to
	 * avoid binding or unbinding twice.
	 */
	private boolean		cacheBound;
	private SetRingtoneReceiver	setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;

	@Override
	protected final String getActivityType()
		{ return "Audio"; }

	private static boolean			sFirstRun = true;
	private static AndromoActivity.ActivityState	activityState = new AndromoActivity.ActivityState();

	@Override
	protected final boolean checkActivityState()
		{ return activityState.check(this, "none"); }

	@Override
	public final String[] getActivityClasses()
	{
		Resources	res;
		String[]	names;

		res = getResources();
		names = res.getStringArray(R.array.activity_000_classes);
		return names;
	}

	@Override
	protected final String getActivityTitle()
		{ return getString(R.string.Audio239932_activity_title); }

	/**
	 * Set when the player connection arrives and cleared only in onDestroy, so it can outlive the
	 * binding; every use in this class checks it for null first.
	 */
	private AudioService		audioService;
	private AudioCacheService	audioCacheService;
	private AudioServiceReceiver	audioServiceReceiver;
	private AudioCacheServiceReceiver	audioCacheServiceReceiver;

	/**
	 * Cancelled with interruption and dropped in onStop, so a late result is not applied to a
	 * stopped screen.
	 */
	private CacheRefreshTask	cacheTask;

	/**
	 * Reconciles each row's cache entry with the files on disk and with the player's state in the
	 * background, then refreshes the list on the main thread if anything changed. The activity
	 * field must be assigned before execute, because doInBackground reads it without a check.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
	{
		Audio239932		activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist		playlist;
			int			numTracks;
			int			i;
			String			filename;
			boolean			onServicePlaylist;
			boolean			matchesCurrentTrack;
			AudioItem		item, curTrack;
			boolean			changed, cacheEnabled, queueEnabled;
			CacheItem		cacheItem;
			CacheItem.CacheState	state;
			AudioCacheService	cache;

			changed = false;
			// Both the playlist and the cache service are read through the activity; without
			// either one the task does nothing and reports no change.
			playlist = this.activity.playlist;

			if (playlist != null && this.activity.audioCacheService != null)
			{
				cache = this.activity.audioCacheService;
				// The two cache settings are read once per run, so a setting changed mid-run takes
				// effect on the next run.
				cacheEnabled = CacheSettings.isEnabled();
				queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null)
				{
					// curTrack is the service's current item only when the service plays this same
					// playlist; otherwise it is an empty item, so no row counts as the current
					// track.
					onServicePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					curTrack = onServicePlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					numTracks = playlist.size();
					// Cancellation ends the loop early, and the result then covers only the rows
					// already processed.
					for (i = 0; i < numTracks && !isCancelled(); i++)
					{
						item = playlist.getItem(i);
						if (item == null) continue;

						filename = item.source;
						matchesCurrentTrack = item.isSameItem(curTrack);

						// Rows unknown to the cache skip the reconciliation, but the current-track
						// block below still runs for them.
						if (cache.isLoaded(filename))
						{
							cacheItem = cache.getItem(filename);
							if (cacheItem.saved)
							{
								// A saved entry loses its saved mark when caching is off or its
								// file is no longer on disk.
								if (!(cacheEnabled && activity.cachedFileExists(filename)))
								{
									cache.setSaved(filename, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download becomes saved when caching is on and the
								// file exists; otherwise it returns to READY, so it can be
								// downloaded again.
								if (cacheEnabled && activity.cachedFileExists(filename))
									cache.setSaved(filename, true);
								else
									cache.setStatus(filename, CacheItem.CacheState.READY);
								changed = true;
							}

							state = cacheItem.state;

							// With auto download on, a queued row starts downloading unless it is
							// not downloadable or is a live stream.
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !(item.type.isLiveStream()))
									cache.download(item.source);
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!onServicePlaylist || !matchesCurrentTrack))
							{
								cache.setStatus(filename, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Only the current item can be playing/paused/etc.
						if (onServicePlaylist && matchesCurrentTrack)
						{
							// The current row copies the service's state: STREAMING or PLAYING
							// while it plays, PAUSED while paused; a stopped service leaves the
							// row's state as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									cache.setStatus(filename, CacheItem.CacheState.STREAMING);
								else
									cache.setStatus(filename, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								cache.setStatus(filename, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					} // for
				}
				// Refresh item cache without regard for the playback state
				else
				{
					numTracks = playlist.size();

					// Without a player only the saved and downloaded marks are reconciled, since
					// no row can be current.
					for (i = 0; i < numTracks && !isCancelled(); i++)
					{
						item = playlist.getItem(i);
						if (item == null) continue;

						filename = item.source;

						if (cache.isLoaded(filename))
						{
							cacheItem = cache.getItem(filename);

							if (cacheItem.saved)
							{
								// An entry that is still valid is skipped before the changed flag
								// is set, so an untouched list causes no refresh.
								if (cacheEnabled && activity.cachedFileExists(filename))
									continue;
								cache.setSaved(filename, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cachedFileExists(filename))
									cache.setSaved(filename, true);
								else
									cache.setStatus(filename, CacheItem.CacheState.READY);
							}
							changed = true;
						}
					} // for
				}
			}
			else if (this.activity.playlist != null)
			{
				cache = this.activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean		changed;
			RecyclerView	recyclerView;
			RecyclerView.Adapter adapter;

			changed = (Boolean) result;
			// A cancelled task's result is dropped, and the whole adapter is refreshed only when
			// at least one entry changed.
			if (!isCancelled())
			{
				if (changed)
				{
					recyclerView = activity.recyclerView;
					if (recyclerView != null)
					{
						adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean			serviceBound;
	private boolean			serviceStarted;

	private ServiceConnection	playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder			binder;
			Playlist			servicePlaylist;

			binder = (ServiceBinder) service;
			// The binder holds a reference to the service, and audioService may still be null
			// after this; the null checks below allow for that.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Make sure UI is updated
			updateControls();

			if (audioService != null)
			{
				// Restarts the blinking time display when the service was left paused on this
				// playlist while the screen was away.
				if (isServiceOnPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this playlist, starting from the beginning and
				// without resuming, but nothing is played here.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// When the service already plays this playlist, the activity switches to the
					// service's own instance, so both share one current index and state, and the
					// rows show that instance.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra. It is used once
				// and then reset to -1, so a later reconnect does not play it again.
				// refreshAdapter may use it first if the service is already bound. As there, it
				// never interrupts playback of this playlist.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Send the settings for shuffle/repeat last, once the playlist is set
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection	cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder	binder;

			binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is chosen first, and then this screen's own cache file is
			// passed to mergeAndDeleteCache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239932_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// trackInfoCache is dropped with the cache binding.
			trackInfoCache = null;
		}
	};

	private Playlist		playlist;

	/**
	 * A value of -1 means no request is pending. Otherwise these hold a sound request (1 ringtone,
	 * 2 notification, 3 alarm) and its row while the settings screen or permission dialog is open;
	 * both are saved in instance state.
	 */
	private int			pendingRequestCode = -1, pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType		playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so a new message replaces the text of the one showing
	 * instead of queueing another.
	 */
	private Toast			toast = null;

	/**
	 * primaryColor tints the active controls and lit indicators, and secondaryColor the unlit
	 * shuffle and repeat indicators; applyToolbarColors sets both.
	 */
	private int			audioBarColor, primaryColor = -536870913, secondaryColor = -536870913;

	/**
	 * Non-null while a track-info fetch is running for this item; it is saved as a parcelable, and
	 * its presence on restore means a fetch was under way.
	 */
	AudioItem			trackInfoItem;

	private ImageButton		playButton, pauseButton;
	private SeekBar			seekBar;
	private TextView		currentTimeView, totalTimeView, titleView;

	/**
	 * The texts shown in the track-info dialog; they are saved and restored so a recreated dialog
	 * shows the same content and scroll offset.
	 */
	String				trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String				trackInfoShoutcast, trackInfoDescription;
	int				trackInfoScrollY;
	boolean				showingTrackInfo;

	/**
	 * The dialog's content view, inflated in onCreateDialog; refreshTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View			trackInfoView;

	private static final String	LAST_BAD7_HTML_KEY = "LastBad7Html";

	/**
	 * Source of the last live stream whose fetch returned empty metadata, so the same page is not
	 * fetched again. It is volatile, so a write from a fetch callback is seen by later reads on
	 * another thread.
	 */
	volatile String			lastBadHtml;

	private TrackInfoLoader		trackInfoCache;

	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask			infoTask;

	private static final String	GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String	SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String	TRACK_INFO_DIALOG_TITLE_KEY = "TrackInfoTitle";
	private static final String	TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String	TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String	TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String	TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String	TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String	TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY"
			;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ViewStub stub;

		boolean gettingTrackInfo;
		Intent intent;

		// Must be set here, because onStart registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239932_activity_title);

		// The control bar comes from a stub. With NO_ID the inflated root keeps the id its own
		// layout gives it instead of taking one from the stub.
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View content = stub.inflate();
			if (content == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached so updatePlayPauseButtons can toggle them without
		// a lookup; the other buttons only need their listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev;
		prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);

		ImageButton next;
		next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);

		ImageButton stop;
		stop = (ImageButton) findViewById(R.id.stop);
		if (stop != null) stop.setOnClickListener(this);

		ImageButton shuffle;
		shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);

		ImageButton repeat;
		repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView = recyclerView;

		// Rows do not change the list's own size, so the RecyclerView can skip relayout of itself
		// when the adapter changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		showingTrackInfo = false;
		gettingTrackInfo = false;

		// On recreation the dialog, fetch, refresh and permission state come back from the bundle;
		// a saved fetch item turns gettingTrackInfo on.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			gettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_DIALOG_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// The last title is shown again at once, before the player reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_KEY);
			pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, which means no auto play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the playlist manager is already loading or expanding, no new request is sent; its
		// broadcast delivers the playlist later.
		if (!(Audio239932_PlaylistManager.isLoadingOrExpanding(this)))
		{
			// A fixed playlist is built at once from the resource arrays; an expandable one has to
			// go through the playlist manager.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio239932_track_types,
				R.array.Audio239932_track_files);

			if (!playlistExpandable)
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio239932/playlist_351664_214224_239932";
				expander = expander.addTracks(this,
					R.array.Audio239932_track_files,
					R.array.Audio239932_track_titles,
					R.array.Audio239932_track_descriptions,
					R.array.Audio239932_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// The new playlist takes the shuffle and repeat modes stored in preferences.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				// The list fills at once; any auto play waits until the service is connected.
				refreshAdapter();
			}
			else
			{
				// Makes onCreateOptionsMenu keep the refresh action, which only expandable
				// playlists have.
				needRefreshAction = true;

				// Accept a day-old saved playlist unless track info is being restored
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Decided afresh only on a first start; on recreation the flags come from the
				// bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239932_track_types,
						R.array.Audio239932_track_files);
			}

			if (Audio239932_PlaylistManager.isExpanding(this))
				startRefreshing();
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		WindowManager winMgr;
		Display display;
		winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = winMgr.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Color.WHITE asks applyToolbarColors for the toolbar theme's colors.
		applyToolbarColors(Color.WHITE);
	}

	// Color.WHITE (-1) means: take the color from the toolbar theme
	private void applyToolbarColors(int color)
	{
		if (color == Color.WHITE)
		{
			// Without a toolbar theme, primaryColor keeps its previous value, which at first is
			// the field's initial value.
			int colorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (colorId != 0)
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, colorId));
		}
		else
			primaryColor = color;

		// The inactive color falls back to the active one when no toolbar theme is found.
		secondaryColor = primaryColor;

		int colorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (colorId != 0)
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, colorId), primaryColor);

		ImageView	view;

		// Play, pause, previous, next, the title and both times use the active color; the shuffle
		// and repeat indicators start inactive until their update methods relight them.
		view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView;
		trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(primaryColor);

		TextView timeView;
		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null)
			timeView.setTextColor(primaryColor);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final void applyColors(int barColor, int color)
	{
		// A white bar color leaves the control bar's background unchanged; the text color is
		// handed on, where white again means the theme's color.
		if (barColor != Color.WHITE)
		{
			audioBarColor = barColor;
			LinearLayout layout;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(audioBarColor);
		}

		applyToolbarColors(color);
	}

	private static String buildEventName()
		{ return "Audio".toLowerCase() + "_event"; }

	@Override
	protected void onStart()
	{
		super.onStart();

		Intent serviceIntent;
		IntentFilter intentFilter;

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted marks a bind already requested, so a second onStart before the connection
		// arrives does not bind twice. The player is only bound here; playTrackAt starts it with
		// startService, which keeps it running after the screen unbinds.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters it and sets it to null,
		// so the next onStart registers it again.
		if (audioServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound)
		{
			serviceIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null,
					this, AudioCacheService.class);
			startService(serviceIntent);
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Shows the no-track state until the player connection arrives and updates the bar again.
		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		PlaylistStatus status;

		// Only expandable playlists are refreshed on return: an EXPANDED status starts a new
		// expansion, SAVED reloads a saved file up to a day old, and any other status changes
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			status = Audio239932_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and the current track each time the screen leaves the front.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio239932_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			// Cancelling here keeps a late cache result off a stopped screen.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending counts too, because bindService registers the connection as soon as
		// it is called.
		if (serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropped so both views are looked up again after a restart; this also stops
		// progressUpdater at its next null check.
		titleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onDestroy()
	{
		// A running track-info fetch is cancelled so its result does not reach a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (titleBlinker != null) titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is being recreated with a retained instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while a fetch is running; on restore its presence alone decides
		// gettingTrackInfo.
		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);

		outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		View scrollView;
		if (showingTrackInfo)
		{
			// The scroll offset is read from the live dialog only while it is showing; otherwise
			// nothing is written, and restore then uses 0.
			scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_DIALOG_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(EXPANDABLE_PLAYLIST_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
		// Keeps a pending sound request across recreation, so a result from the settings screen
		// can still be applied.
		outState.putInt("PendingPermissionType", pendingRequestCode);
		outState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		Intent                          intent;

		// The expansion request goes to the playlist manager with the application context, so it
		// does not depend on this activity.
		intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio239932_PlaylistManager.class);
		// The expander gets only the id, load mode, shuffle and repeat modes and owner class; it
		// is stored as the manager's current playlist before the service is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239932/playlist_351664_214224_239932";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio239932_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		// The resource array ids travel as extras rather than their contents.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio239932_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio239932_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio239932_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio239932_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239932_playlist.json");
		// The expanded playlist is also saved to the JSON file, so a later start can load it
		// instead of expanding again.
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshing();
	}

	private void refreshAdapter()
	{
		if (this.recyclerView == null)
			return;

		PlaylistAdapter adapter;

		// The adapter is created once; later calls give the existing adapter the new playlist.
		if (this.recyclerView.getAdapter() == null)
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio239932));
		else
		{
			adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs;

		int listIndex = 0;

		// Restore the previously saved scroll position
		prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the first row saved by savePosition; with nothing stored the list starts at
			// row 0.
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist == null || audioService == null)
		{
			// Nothing to auto play until the service is connected
		}
		else if (autoPlayTrackIndex >= 0)
		{
			boolean matchesServicePlaylist;
			matchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// The auto-play request never cuts into this playlist's own playback: a stopped
			// service plays the track, a service paused on another playlist plays it, and a
			// service paused on this playlist is left alone. The request is used up either way.
			if (audioService.isStopped() ||
				(audioService.isPaused() && !matchesServicePlaylist))
			{
				playTrackAt(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			boolean matchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !matchesServicePlaylist))
				playTrackAt(0);
			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrackAt(position);

		buildEventName();
		getString(R.string.Audio239932_activity_title);
		Analytics.logEvent(getActivityType(), "Play", "Audio239932");
	}

	// Play the requested track from the current list
	private void playTrackAt(int position)
	{
		AudioItem item;
		PlaylistAdapter adapter;

		// The local index moves first, so it stays moved even when the adapter or service is
		// missing below.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

		if (item == null)
			return;
		else if (audioService == null)
			return;

		// The whole playlist goes to the service with a fresh start position and no resume, so the
		// track begins at 0.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setResumePlayback(false);

		// Sent with startService, so the service keeps playing after this screen unbinds; the
		// service supplies the play action string.
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);

		startService(intent);

		// Force the title view to be looked up again
		titleView = null;

		// If the service isn't connected, bind to it again
		if (!serviceBound)
		{
			serviceStarted = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateControls();
		}
	}

	private SharedPreferences getPrefs()
		{ return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE); }

	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		// The mode goes to the service, the local playlist, the icon and preferences in that
		// order; commit writes it at once.
		if (audioService != null)
			audioService.setRepeatMode(repeat);

		if (playlist != null)
			playlist.repeatMode = repeat;

		updateRepeatIcon(repeat);

		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so only the indicator button shows a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		Playlist servicePlaylist;

		if (playlist != null)
		{
			// Turning shuffle on reorders the local playlist at once.
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only re-shuffle if the service playlist differs from the local one
				if (playlist == null || !servicePlaylist.hasSameItems(playlist))
					servicePlaylist.shuffle();
			}
		}

		// The icon and stored mode change even when no playlist exists yet.
		updateShuffleIcon(shuffle);

		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs;
		Playlist.RepeatMode repeat;

		prefs = getPrefs();
		// valueOf throws IllegalArgumentException for a stored name that is not a mode. With
		// nothing stored, the default name gives OFF, so the fallback chain below runs only when
		// getPrefs returns null.
		repeat = prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) :
			null;
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}

		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs;
		Playlist.ShuffleMode shuffle;

		prefs = getPrefs();

		// Works like getRepeatMode: nothing stored gives SEQUENTIAL, and the playlist, service and
		// default fallbacks run only without preferences.
		shuffle = prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;

		if (shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			int firstPosition;
			// NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
			firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;

			SharedPreferences prefs;
			prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor;
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					// The player state and current index are stored only when a playlist exists;
					// the scroll position is always stored.
					if (playlist != null)
					{
						editor.putString("playerState",
							playlist.playerState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		MenuItem item;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

			// When enabled, share always shows as an action in the bar; otherwise the item is
			// removed.
			if (shareMenuEnabled)
			{
				item = menu.findItem(R.id.share);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (item != null)
					{
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else
				menu.removeItem(R.id.share);

			// The refresh action exists only for expandable playlists. A refresh started before
			// the menu existed set startProgressWhenReady, and its spinner starts now.
			if (needRefreshAction)
			{
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (startProgressWhenReady)
					startRefreshing();
			}
			else
			{
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}

		return super.addCommonMenuItems(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleTopMenuItem, shuffleItem;
		MenuItem repeatTopMenuItem, repeatItem;
		SubMenu shuffleSubMenu, repeatSubMenu;
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;
		int shuffleResId, repeatResId;

		shuffleTopMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleTopMenuItem != null)
		{
			shuffleSubMenu = shuffleTopMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				shuffle = getShuffleMode();
				shuffleResId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				shuffleItem = shuffleSubMenu.findItem(shuffleResId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		repeatTopMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatTopMenuItem != null)
		{
			repeatSubMenu = repeatTopMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				repeat = getRepeatMode();
				// Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the "off" item.
				switch (repeat)
				{
				case ALL_TRACKS: repeatResId = R.id.repeat_mode_all; break;
				case ONE_TRACK: repeatResId = R.id.repeat_mode_single; break;
				default: repeatResId = R.id.repeat_mode_off; break;
				}
				repeatItem = repeatSubMenu.findItem(repeatResId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
			// The scroll position is stored before expanding, because refreshAdapter restores it
			// once the expanded playlist arrives.
			savePosition();
			expandPlaylist();

			buildEventName();
			getString(R.string.Audio239932_activity_title);
			Analytics.logEvent(getActivityType(), "Refresh", "Audio239932");
			Analytics.logEvent(getActivityType(), "Refresh", null);
			handled = true;

			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu need a loaded playlist; without one the item goes on to
			// the base class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			handled = true;
			break;
		case R.id.share:
		{
			String content;

			AudioItem nowPlaying = null;
			content = "";

			if (audioService != null && audioService.hasTrack())
			{
				content = audioService.getNowPlayingText();

				if (content == null || content.length() <= 0 ||
					content.equals(getString(R.string.no_track)))
				{
					content = "";
				}
				else
				{
					content = getString(R.string.listening_to, content);
				}

				nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null)
				{
					if (nowPlaying.isUrl())
					{
						if (content.length() > 0) content += " ";
						content += nowPlaying.source;
					}
				}
			}
			else if (playlist != null)
			{
				// Without a service track, the local current item is described through
				// getListeningText.
				if (playlist.getCurrentIndex() != -1)
				{
					content = getListeningText(playlist.getCurrentItem());
				}
			}

			// If neither source gave text, NowPlayingFormatter builds a title from playingIndex.
			if (content.length() == 0)
			{
				content = getString(R.string.listening_to,
					NowPlayingFormatter.getTitle(this, playingIndex));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(intent);

		}
		handled = true;
		break;
		default:
			handled = false;
			break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	private boolean isServiceOnPlaylist()
		{ return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position)
	{
		AudioItem item;

		// An unknown row index gets an empty menu.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		if ((item = playlist.getItem(position)) != null)
		{
			contextMenu.setHeaderTitle(item.title);

			// Track info
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtone and other sounds
		if (ringtoneEnabled && hasTelephony())
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		// Share
		if (shareEnabled)
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);

		// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
		// cancelled while queued or downloading (13) and deleted from it once there (19).
		if (item != null && item.isDownloadable() && !item.type.isLiveStream())
		{
			// Without the cache service an empty entry is used, which is neither saved nor queued,
			// so both download items are offered.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
			if (cacheItem.saved)
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else
			{
				contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex, rc;

		// The item id is the row position set in populateContextMenu; -1 marks an item this class
		// did not add.
		trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		rc = 0;

		Intent intent = null;
		Intent queueIntent;

		AudioItem audioItem;

		switch (item.getGroupId())
		{
		case 1:
			if (!ringtoneEnabled) break;

			// Every sound type needs write-settings access first; without it the request is parked
			// and the system settings screen is offered.
			if (canWriteSettings())
				handleRingtoneRequest(1, trackIndex);
			else
				requestWriteSettings(1, trackIndex);
			break;
		case 2:
			if (!notificationEnabled) break;

			if (canWriteSettings())
				handleRingtoneRequest(2, trackIndex);
			else
				requestWriteSettings(2, trackIndex);
			break;
		case 3:
			if (!alarmEnabled) break;

			if (canWriteSettings())
				handleRingtoneRequest(3, trackIndex);
			else
				requestWriteSettings(3, trackIndex);
			break;
		case 4:
			if (!shareEnabled) break;

			// Shares the row's listening text, falling back to the formatter's title when the row
			// yields none.
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String text;
					text = getListeningText(audioItem);

					if (text.length() == 0)
					{
						text = getString(R.string.listening_to,
							NowPlayingFormatter.getTitle(this, this.playingIndex));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

			if (intent != null)
				startActivity(intent);
			break;
		case 6:
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					this.trackInfoItem = audioItem;
					// Dialog 3 is the progress dialog; onPrepareDialog reads trackInfoItem and
					// starts the fetch.
					showDialog(3);
				}
			}
			break;
		case 11:
			// Download and play
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable())
				{
					boolean streaming;

					streaming = audioItem.type.isLiveStream();

					if (!streaming)
					{
						int requestCode;
						PendingIntent pendingIntent;
						Intent loadPlaylistIntent;
						int loadRequestCode;

						// Each PendingIntent gets its own code from RequestCodes.next. Two
						// PendingIntents with the same code and equal intents would resolve to one
						// shared PendingIntent. Both are immutable, as Android 12 and later require
						// a mutability flag.
						requestCode = RequestCodes.next();
						// FLAG_IMMUTABLE exists from API 23, so older systems pass no flags.
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

						Playlist playlist = this.playlist;
						String title = audioItem.title;

						// The play intent carries enough to rebuild the playlist after the
						// download: the track index, playlist id, manager prefix, the title, and a
						// pending intent that loads the saved JSON file.
						Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio239932_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);

						loadPlaylistIntent = Audio239932_PlaylistManager.createLoadIntent(this, "Audio239932_playlist.json");
						loadRequestCode = RequestCodes.next();
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, flags));
						pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

						if (pendingIntent != null)
						{
							// When bound, the download is queued directly with the pending play
							// intent; otherwise the same request goes as a DOWNLOAD intent with
							// the autoplay extras.
							if (audioCacheService != null)
								audioCacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
							else
							{
								queueIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
									audioItem.source);
								queueIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
									true);
								queueIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(queueIntent);
							}

							buildEventName();
							getString(R.string.Audio239932_activity_title);
							Analytics.logEvent(getActivityType(), "Play", "Audio239932");
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case 12:	// Queue
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable())
				{
					boolean streaming;

					streaming = audioItem.type.isLiveStream();

					if (!streaming)
					{
						// Downloads without playing, directly when bound or through a DOWNLOAD
						// intent with autoplay off.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.source);
						else
						{
							queueIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							queueIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

							startService(queueIntent);
						}
					}
				}
			}
			break;
		case 13:	// Cancel download
			// Cancelling needs the bound cache service; otherwise nothing happens.
			if (this.playlist != null && audioCacheService != null)
			{
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.source);
			}
			break;
		case 14:
		{
			playTrackAt(trackIndex);

			buildEventName();
			getString(R.string.Audio239932_activity_title);
			Analytics.logEvent(getActivityType(), "Play", "Audio239932");
			break;
		}
		case 15:
		{
			playTrackAt(trackIndex);

			buildEventName();
			getString(R.string.Audio239932_activity_title);
			Analytics.logEvent(getActivityType(), "Play", "Audio239932");
			break;
		}
		case 16:
		{
			if (audioService != null && playlist != null)
			{
				// Pause the currently playing item
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}

			break;
		}
		case 17:
		{
			if (audioService != null && playlist != null)
			{
				// Stop the currently playing item
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}

			break;
		}
		case 18:	// Restart from the beginning
			if (this.audioService != null && playlist != null)
			{
				// For the current track this seeks to 0 and clears the cached position; for
				// another row only the cached position is cleared. Either change sets rc to 1 so
				// the rows refresh.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					this.audioService.startPosition = 0;
					this.audioService.setResumePlayback(false);
					this.audioService.seekTo(0);

					if (this.audioCacheService != null)
						this.audioCacheService.setPlaybackPosition(playlist.getSource(trackIndex), 0);

					rc = 1;
				}
				else if (this.audioCacheService != null)
				{
					this.audioCacheService.setPlaybackPosition(playlist.getSource(trackIndex), 0);
					rc = 1;
				}

				if (rc == 1)
				{
					RecyclerView.Adapter adapter;

					adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}

			break;
		case 19:	// Delete the downloaded file
			if (this.playlist != null)
			{
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Deletes directly when bound; otherwise a DELETE intent starts the cache
					// service with the file's source.
					if (audioCacheService != null)
					{
						audioCacheService.deleteDownload(audioItem.source);
					}
					else
					{
						queueIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
						startService(queueIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every known group reports the item handled, even when its checks left nothing to do.
		return true;
	}

	/**
	 * The track-info dialog id; the loading progress dialog uses the literal id 3.
	 */
	private static final int DLG_TRACK_INFO = 2;

	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String  EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Consumed by refreshAdapter and onServiceConnected, which then play track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * True for expandable playlists; keeps the refresh action in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh starts before the menu item exists; onCreateOptionsMenu starts the
	 * spinner and clears it.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;

	/**
	 * Track index from the "AutoPlayTrack" extra; -1 means none or already used.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Mirrors the title text set through setTrackTitle; compared against the no_track string to
	 * tell a real title from the placeholder.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;

	private MenuItem refreshMenuItem;

	private int rotation = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These flags gate both the context-menu items and their handlers; ringtone, notification and
	 * alarm are off, share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean cachedFileExists(String path)
	{
		// A null or empty path gives false without touching the disk; otherwise the cache service
		// turns the source into the file path that is checked.
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getPath(path)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// When the service already holds the activity's current playlist, no index is
				// copied. A different logical playlist makes the method return, leaving the
				// service on its own playlist.
				if (!servicePlaylist.isIdenticalTo(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept if it still points at the service's current
					// item; otherwise the item is searched for in the new playlist, first as the
					// same item and then by source. Example: a playing item with source "a.mp3"
					// found at row 2 makes 2 the new index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfSource(current.source);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's player state, so the rows show the right
				// state at once.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only update the UI if the service's playlist is shown in this activity
			if (!Audio239932.this.isServiceOnPlaylist())
				return;

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String typeString;
				typeString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// A missing state extra or a name that is not a state makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(typeString))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (Audio239932.this.seekBar != null)
						Audio239932.this.seekBar.setProgress(0);
					// Preparing resets the bar to the start of the new track and shows its title.
					setCurrentTime("0:00");
					break;

				case Playing:
					// updateControls resets the duration and schedules progressUpdater again for
					// the new playback.
					updateControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Stopped:
					if (Audio239932.this.seekBar == null)
					{
						// The seek bar may have been dropped in onStop, so it is looked up again
						// here.
						Audio239932.this.seekBar = (SeekBar)
							Audio239932.this.findViewById(R.id.seekbar);
					}
					if (Audio239932.this.seekBar != null)
						Audio239932.this.seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// Clears a real title on stop but keeps the no_track placeholder.
					if (Audio239932.this.statusText != null &&
						!(Audio239932.this.statusText.equals(
						Audio239932.this.getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (Audio239932.this.titleBlinker != null)
						Audio239932.this.titleBlinker.start();
					break;

				default:
					break;
				}
				// Every state change refreshes all rows, since each row shows its playback state.
				RecyclerView.Adapter adapter = Audio239932.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored until updateControls has found the seek bar.
				if (Audio239932.this.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					Audio239932.this.seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText;
				nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder. A real text that arrives while the service
				// is stopped and a real title is showing blanks the title, as the Stopped case
				// does.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
					(Audio239932.this.statusText != null &&
					!Audio239932.this.statusText.equals(Audio239932.this.getString(R.string.no_track))))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);

				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
			{
				String message;

				message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");

				// Error messages replace the track title; a broadcast without one changes nothing.
				if (message != null)
					setTrackTitle(message);

				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();

			if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();

			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean servicePlaylistEqual;
				Playlist refreshedPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// Only sync the service playlist if the service has none or the same one
				servicePlaylistEqual = (audioService != null) &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes come from preferences, so whatever modes the loaded playlist carried are
				// replaced by the stored ones.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				refreshedPlaylist = Audio239932_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null)
				{
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode	= shuffleMode;

					// The new playlist goes to the service before the rows refresh, so the rows
					// already see the service's index and state.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is written back right away with its current modes.
					savePlaylist();

					// This test was made against the playlist shown before the replacement.
					if (servicePlaylistEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null && Audio239932.this.isServiceOnPlaylist() &&
						audioService.getPlayerState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is built again from the resources.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean servicePlaylistEqual;
				Playlist refreshedPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// Only sync the service playlist if the service has none or the same one
				servicePlaylistEqual = (audioService != null) &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				refreshedPlaylist = Audio239932_PlaylistManager.getCurrentPlaylist();
				if (refreshedPlaylist != null)
				{
					playlist = refreshedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode	= shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// No save here: the expansion request already asked the manager to save its
					// result.
					if (servicePlaylistEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshing();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status;
				String stringValue;

				stringValue = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (stringValue != null)
				{
					// valueOf throws for a status name it does not know; only an expanding error
					// stops the spinner.
					status = PlaylistStatus.valueOf(stringValue);
					switch (status)
					{
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default: break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any cache broadcast refreshes every row, since rows show each track's cache state.
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void loadTrackInfo(final AudioItem item,
		final StreamMetadata metadata)
	{
		// Fetch state is cleared before the result is posted, so cancelling the progress dialog
		// later no longer finds a running task.
		this.infoTask = null;
		this.trackInfoItem = null;

		if (handler != null)
		{
			// The handler was created with the activity, so the update runs on the main thread
			// whatever thread delivered the metadata.
			handler.post(
			new Runnable()
			{
				@Override
				public void run()
				{
					String lineSeparator = System.getProperty("line.separator");

					// Removes the progress dialog before the info dialog is shown.
					Audio239932.this.removeDialog(3);

					if (metadata != null && metadata != StreamMetadata.empty())
					{
						// With a song title the heading gets two lines: for example item "Station"
						// and song "Song" give "Station", a blank line, then "Song".
						if (metadata.getSongTitle().length() > 0)
						{
							Audio239932.this.trackInfoTitle = item.title +
								lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else
						{
							Audio239932.this.trackInfoTitle = item.title;
						}

						// Five lines: online or offline from the stream status, then current and
						// unique listeners, peak, maximum and bitrate.
						Audio239932.this.trackInfoShoutcast =
							getString(metadata.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
							lineSeparator +
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) +
							lineSeparator +
							getString(R.string.metadata_max_listeners,
								metadata.maxListeners) +
							lineSeparator +
							getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					else
					{
						Audio239932.this.trackInfoTitle = item.title;
						Audio239932.this.trackInfoShoutcast = "";
					}

					Audio239932.this.trackInfoArtist = "";
					Audio239932.this.trackInfoAlbum = "";
					Audio239932.this.trackInfoYear = "";
					Audio239932.this.trackInfoDescription = item.description;
					Audio239932.this.trackInfoScrollY = 0;
					Audio239932.this.showingTrackInfo = true;
					Audio239932.this.showDialog(DLG_TRACK_INFO);

					// onSuccess stores an empty result's source in lastBadHtml before calling
					// here, so an empty result is logged as invalid.
					if (isNewTrackHtml(item.source))
						Analytics.logEvent(getActivityType(), "Show Track Info", "Valid 7.html");
					else
						Analytics.logEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
				}
			}
			);
		}
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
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
	 * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
	 */
	void applyTrackInfo()
	{
		if (trackInfoItem != null)
		{
			trackInfoItem.artist = trackInfoArtist;
			trackInfoItem.album = trackInfoAlbum;
			trackInfoItem.year = trackInfoYear;
		}
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; the
	 * dialog is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews()
	{
		TextView view;
		View line, heading;

		// Does nothing unless the info is meant to be showing and the dialog view exists.
		if (showingTrackInfo && trackInfoView != null)
		{
			view = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (view != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					view.setText(trackInfoTitle);
				else
					view.setText(getString(R.string.track_has_no_title));
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			view = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section shows its heading, divider and text only when its text is
			// non-empty, and hides all three otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			view = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			view = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			view = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after layout, when the description's height
					// is known.
					if (scrollView != null)
						scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, Audio239932.this.trackInfoScrollY); } });
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewTrackHtml(String html)
		{ return html != null && !html.equals(lastBadHtml); }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DLG_TRACK_INFO:

			Dialog dialog;

			// Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach the
			// dialog's views.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
						{ showingTrackInfo = false; }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
						{ showingTrackInfo = false; }
				}).create();

			return dialog;

		case 3:
			ProgressDialog progressDialog;

			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops a running fetch and removes the dialog; with no task the
					// dialog stays.
					if (infoTask != null)
					{
						infoTask.cancel(true);

						infoTask = null;
						trackInfoItem = null;

						Audio239932.this.removeDialog(3);
					}
				}
			}
			);

			return dialog;

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DLG_TRACK_INFO)
		{
			// The dialog is refilled each time it is prepared, since a reused dialog keeps its old
			// views.
			refreshTrackInfoViews();
		}
		else if (id == 3)
		{
			// A missing item means the fetch cannot start, so the user sees an error and the event
			// is logged.
			final AudioItem item = trackInfoItem;
			if (item == null)
			{
				if (handler != null)
				{
					handler.post
					(
						new Runnable()
						{
							@Override
							public final void run()
							{
								Toast.makeText(Audio239932.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
					);
				}

				Analytics.logEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");

				return;
			}

			// Live streams get their info from the server's 7.html page
			if (item.type.isLiveStream())
			{
				// Only a source not known to give empty metadata is fetched; a repeat of that
				// source shows its info with empty metadata at once.
				if (isNewTrackHtml(item.source))
				{
					trackInfoItem = item;

					MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener()
					{
						@Override
						public void onSuccess(StreamMetadata metadata)
						{
							// Remember a page without usable info so it is not fetched again
							if (metadata == StreamMetadata.empty())
								lastBadHtml = item.source;
							loadTrackInfo(item, metadata);
						}

						@Override
						public void onError(String url, int status)
						{
						}
					});
					this.infoTask = streamTask;
					streamTask.execute(new String[] { item.source });
					return;
				}

				loadTrackInfo(item, StreamMetadata.empty());
				return;
			}

			trackInfoItem = item;

			// Assets and other files share one callback that fills the fields and shows the
			// dialog.
			MetadataCallback listener = new TrackInfoMetadataCallback(this, item);

			if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				this.infoTask = assetTask;
				try
				{
					String filename, folderName;

					filename = item.source;
					// Asset paths are relative to the playlist's folder when one is set, for
					// example "folder/track.mp3". Without a loaded playlist there is no folder.
					folderName = playlist != null ? playlist.folder : null;
					if (folderName != null && !("".equals(folderName)))
						filename = folderName + "/" + filename;
					// openFd throws IOException when the asset cannot be opened as a file
					// descriptor; the fetch state is then cleared and the user sees an error.
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
				}
				catch (IOException e)
				{
					e.printStackTrace();

					infoTask = null;
					trackInfoItem = null;

					if (handler != null)
					{
						handler.post
						(
							new Runnable()
							{
								@Override
								public final void run()
								{
									Toast.makeText(Audio239932.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							}
						);
					}
				}
				return;
			}

			// Any other source is read by its source string.
			FileInfoTask fileTask = new FileInfoTask(listener);
			this.infoTask = fileTask;
			fileTask.execute(new String[] { item.source });
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code requestWriteSettings uses for the system settings screen. If
		// access was granted, the parked request continues; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasTelephony()
	{
		TelephonyManager	tm;

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only a phone type of NONE counts
		// as none.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setAsSound(int trackIndex, int type)
	{
		AudioItem item;

		// Setting a sound needs mounted external storage, a valid row, an item that is not a live
		// stream, and telephony for a ringtone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
				else if (item.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent;

					// The service gets the item, the playlist's folder and the sound type.
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		// Only the three RingtoneManager types have names; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private String getListeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String	series, book, rav;
				boolean	hasSeries, hasBook, hasRav;

				series = item.album;
				book = item.artist;
				rav = item.year;

				hasSeries = series != null && series.length() > 0;
				hasBook = book != null && book.length() > 0;
				hasRav = rav != null && rav.length() > 0;

				// Album, artist and year that are present are added after the title, comma-separated
				// in that order. For example "T", "S" and "R" with no artist give "T (S, R)".
				if (hasSeries || hasBook || hasRav)
				{
					title += " (";

					if (hasSeries)
					{
						title += series;
						if (hasBook) title += ", " + book;
						if (hasRav) title += ", " + rav;
					}
					else if (hasBook)
					{
						title += book;
						if (hasRav) title += ", " + rav;
					}
					else if (hasRav)
					{
						title += rav;
					}

					title += ")";
				}

				// URL items have their source added after the title and any details.
				if (item.isUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.source;
				}

				text = title;
			}
			else
			{
				// Without a title, the uri is used. A null item or an empty uri gives an empty
				// text.
				String filename = item.source;
				if (filename != null && filename.length() > 0)
					text = item.source;
			}
		}

		// Non-empty text is wrapped in the listening_to string; otherwise the result is empty,
		// which callers use to choose a fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void handleRingtoneRequest(int requestCode, int trackIndex)
	{
		// Pending request
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog asks first; OK sends the system request with the parked code,
			// and Cancel or dismissing drops it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio239932.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// The request code is 1, 2 or 3, so onRequestPermissionsResult can tell which
				// sound type to set.
				ActivityCompat.requestPermissions(Audio239932.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// With permission already granted the sound is set at once and the parked request is
			// cleared.
			switch (requestCode)
			{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
		DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener)
	{
		 // One listener serves both buttons and tells them apart by the button it receives.
		 new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, actionListener)
			.setNegativeButton(android.R.string.cancel, actionListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The parked request is cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		// Pending request
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showPermissionRationale(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent;

						// Opens the system's write-settings page for this package;
						// onActivityResult continues with code 50.
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;
		canWrite = true;
		// Permission model not implemented until 6.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id;
		id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands the service this playlist, starting at its current index or 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
				getString(R.string.Audio239932_activity_title);
				Analytics.logEvent(getActivityType(), "Play", "Audio239932");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// local index moves and nothing plays.
			if (isServiceOnPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			else if (playlist != null)
			{
				// Go to the previous track in the local playlist
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isServiceOnPlaylist())
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			else if (playlist != null)
			{
				// Go to the next track in the local playlist
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode;

			repeatMode = getRepeatMode();
			// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default: break;
			}
		}
	}

	private void startRefreshing()
	{
		if (refreshMenuItem != null)
		{
			// With the menu item present the spinner starts now; otherwise the flag defers it to
			// onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			this.startProgressWhenReady = false;
		}
		else
			this.startProgressWhenReady = true;
	}

	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		this.startProgressWhenReady = false;
	}

	private void updateControls()
	{
		// The seek bar is looked up on each call, since onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Without the service on this playlist the bar is reset: no seeking, zero times, the
			// placeholder title and a full row refresh.
			if (audioService == null || !isServiceOnPlaylist())
			{
				// No service on this playlist: no seeking, no track title or times
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				// The seek bar runs from 0 to the track's duration, and progress is the position
				// in the same units.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached or nothing but the
				// placeholder is showing.
				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position;
				position = audioService.getCurrentPosition();
				// A position or duration of -1 shows "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				position = audioService.getDuration();
				if (position != -1)
					setTotalTime(TimeFormatter.format(position));
				else
					setTotalTime("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener
			(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this playlist; the
						// time text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isServiceOnPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
						{}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
						{}
				}
			);

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long maxFileAgeMillis)
	{
		Intent intent;
		intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.action.LOAD", null,
			this, Audio239932_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239932_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxFileAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239932.PlaylistManager.action.SAVE", null,
			this, Audio239932_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
			"Audio239932_playlist.json");

		Audio239932_PlaylistManager.setCurrentPlaylist(Audio239932.this.playlist);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while this playlist is playing; otherwise play shows, so one of the two
		// is visible.
		boolean show = playing && isServiceOnPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// SHUFFLE keeps the current drawable and only lights it with the active color.
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// Only repeat-one uses its own drawable; OFF and ALL_TRACKS share one and differ by
			// color.
			case ONE_TRACK:
				imageView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;
		// The toast is created once with empty text and then reused.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String text)
	{
		// The view is looked up lazily and cached; a missing view ignores the text.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer
	(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					// Each run flips the visibility of the current time; titleBlinkOn holds the
					// state for the next run.
					if (titleBlinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		}
	);

	private boolean titleBlinkOn;

	private void setTrackTitle(String text)
	{
		// statusText is updated even when no title view exists, so later checks see the latest
		// text.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void stopTitleBlink()
	{
		// The time is made visible again, so a blink stopped mid-cycle does not leave it hidden.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with the activity on its thread, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The loop ends once the service or the seek bar is gone.
			if (audioService == null)
				return;

			SeekBar seekBar;
			int position;

			if ((seekBar = Audio239932.this.seekBar) != null)
			{
				position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// The next tick is scheduled one second later only while playing, so pausing or
				// stopping ends the loop.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Fills the track-info fields from a file or asset's tags and shows the info dialog; it holds
	 * an explicit activity reference because the class is static.
	 */
	static final class TrackInfoMetadataCallback implements MetadataCallback {
		final Audio239932 activity;
		final AudioItem audioItem;

		TrackInfoMetadataCallback(Audio239932 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onMetadataLoaded(final TrackMetadata metadata) {
			// dialog 3: loading track info
			activity.removeDialog(3);

			// The fields are blanked first, so nothing from an earlier item remains; missing
			// metadata leaves artist, album and year empty.
			activity.clearTrackInfo();

			activity.trackInfoTitle = audioItem.title;

			if(metadata != null) {
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}

			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;

			// Ends the fetch and stores the tags on the item before the dialog is shown, so share
			// text built from the item includes them.
			activity.applyTrackInfo();
			activity.showingTrackInfo = true;
			activity.refreshTrackInfoViews();

			activity.showDialog(DLG_TRACK_INFO);
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
}
