/*
 * Runs a playlist screen that plays tracks through a bound AudioService and follows downloads
 * through a started and bound AudioCacheService, turning their local broadcasts into updates of a
 * track list, seek bar, play and pause buttons and title. The playlist is built from resource
 * arrays in onCreate or, when expandable, is loaded and expanded by Audio239950_PlaylistManager,
 * whose broadcasts swap in the new list and hand it to the service through syncServicePlaylist.
 * Shuffle and repeat modes are kept in shared preferences and carry over into each new list.
 * Bindings and receivers are set up in onStart and released in onStop.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio239950 extends com.dalvitix.dev18.hebrewaudiobible.AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	private static boolean resumable = true;
	/**
	 * Static, so every instance of this screen shares one state object; checkActivityState hands
	 * it to its check method with the key "none".
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
	/**
	 * Background of the inflated music controls; applyColors sets it only when the background
	 * color it receives is not white.
	 */
	private int controlsColor;
	/**
	 * Last text given to setTrackTitle, saved in the bundle under StatusText. Several paths
	 * compare it with the no_track string to decide whether a title may be blanked or replaced by
	 * the service's now-playing text.
	 */
	private String statusText;

	/**
	 * Filled by playbackConnection from the binder's serviceReference and null until the first
	 * connection, so callers test it before use; onDestroy clears it.
	 */
	private com.dalvitix.dev18.hebrewaudiobible.AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return in onStart and from the connection callbacks; it guards
	 * unbindService in onStop so the cache connection is released once per bind.
	 */
	private boolean cacheBound;
	private com.dalvitix.dev18.hebrewaudiobible.AudioCacheService cacheService;
	private TrackInfoLoader cacheInfo;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Obtained in onCreate, before onStart registers the four receivers on it, so those receivers
	 * only get broadcasts sent inside this process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * onStop cancels it with interruption and drops the reference, so a sync cannot outlive the
	 * stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track index handed to NowPlayingFormatter.getTitle when a share message would otherwise be
	 * empty.
	 */
	int currentIndex = -1;
	/**
	 * Sound type of a request waiting on a permission: 1 ringtone, 2 notification, 3 alarm,
	 * matching the context menu groups; -1 means nothing pending. It is also the permission
	 * request code and is kept across recreation in the bundle.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position of the pending sound request, -1 when none; stored under
	 * PendingPermissionTrack so the request survives a rotation while a permission screen is up.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Kept between calls so showToast reuses one toast and rapid mode changes replace its text
	 * instead of queueing several toasts.
	 */
	private android.widget.Toast toast = null;
	/**
	 * applyColorTheme replaces both colors in onCreate; primary tints play, pause, previous, next,
	 * the title and the times, secondary tints the shuffle and repeat icons while those modes are
	 * off.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is undone too, and
	 * onStart skips binding while either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu; with these values the ringtone, notification and alarm
	 * entries are not added and the share entry is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share menu item is pinned to the action bar with its share icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Toggled on each titleBlinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity; showTrackInfo and the fallback runnables use it to touch dialogs there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start from the AutoPlayTrack intent extra, -1 when none. refreshAdapter or
	 * onServiceConnected consumes it once and resets it to -1 whether or not playback started.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True when the resource arrays describe a playlist that Playlist.isExpandable accepts; it
	 * selects the manager load and expand path, keeps the refresh action, and is saved in the
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once the service and adapter are ready; onCreate sets it false and
	 * each consumer clears it after one attempt.
	 */
	private boolean autoStartFirst;
	/**
	 * List shown by the adapter. It is replaced by manager broadcasts and, when the service
	 * already holds the same playlist, by the service's own object so both sides share one
	 * instance.
	 */
	private com.dalvitix.dev18.hebrewaudiobible.Playlist playlist;

	protected android.support.v7.widget.RecyclerView recycler;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	/**
	 * Records that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu starts the spinner when it finds this set, and it is kept across
	 * recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Cached views; onStop clears seekBar and trackTitleView so they are looked up again, and a
	 * null trackTitleView lets updateControls take the service's now-playing text.
	 */
	private android.widget.SeekBar seekBar;
	private android.widget.TextView currentTimeView;
	private android.widget.TextView totalTimeView;
	private android.widget.TextView trackTitleView;

	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;

	/**
	 * True while the info dialog (id 2) is showing; OK or cancel clears it, and it is saved so the
	 * dialog's contents can be restored after recreation.
	 */
	boolean showingTrackInfo;
	private android.view.View trackInfoView;
	/**
	 * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState and
	 * reapplied after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the contents of the info dialog; they are filled by showTrackInfo or the
	 * metadata callbacks and saved in the bundle one key each.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; it is parcelled under GettingTrackInfo, and its presence
	 * on recreation makes onCreate ask the manager for a fresh load with a zero maximum age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Fetch now running for the info dialog; cancelling the progress dialog or destroying the
	 * activity cancels it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Source last reported as lacking a status page; isNewHtmlUrl compares against it so that
	 * source is not fetched again. Volatile so a write from the callback's thread is seen by later
	 * reads on other threads.
	 */
	volatile String lastInvalidHtmlUrl;
	private boolean retainingConfig;

	/**
	 * Refresh menu item, or null before the menu is created or when the refresh entry was removed;
	 * the spinner helpers expand or collapse its action view.
	 */
	private android.view.MenuItem refreshItem;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; saved in the bundle alongside
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Turns AudioService broadcasts into UI changes, but only while the service holds this
	 * screen's playlist, so events from another playlist, or any that arrive before binding, leave
	 * the controls alone.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is no PlaybackState
				// constant and NullPointerException when the state extra is missing.
				switch (AudioService.PlaybackState.valueOf(playbackStateString))
				{
				// On stop the title is blanked unless it already shows the no_track text, so a
				// stale track name or error does not linger while the "no track" text stays.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// updateControls reloads duration and position from the service and, while it
				// plays, schedules progressUpdater for the once-a-second refresh.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				// While preparing, the pause button already shows, because
				// updatePlayPauseButtons(true) finds this playlist on the service, and the
				// position is zeroed for the new track.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// A paused track is marked by blinking the current-time view until another state
				// stops the blink.
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}

				// Every state change rebinds all rows so they redraw against the new playback
				// state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as getDuration, which updateControls used
					// for the bar's maximum; it defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. A non-empty text is blanked instead
				// when the service is stopped and a title other than no_track is showing, matching
				// the Stopped branch above.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Any of the four cache broadcasts (status change, downloaded, deleted, loaded) rebinds every
	 * row; there is no per-row lookup, so the whole list redraws.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (recycler != null && recycler.getAdapter() != null)
			{
				recycler.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the results the playlist manager broadcasts: a loaded or expanded list replaces the
	 * local one, a failed load starts an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Stays true only when the service exists and holds no other playlist; in that case
			// the new list is also set directly as the service's track list below.
			boolean playing = true;

			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// see if we are playing the current playlist
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
					{
						playing = false;
					}
				}
				else
				{
					playing = false;
				}

				// get the modes from the current playlist that we are about to replace
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the loaded playlist
				Playlist loadedPlaylist = Audio239950_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					// set it as our local playlist
					playlist = loadedPlaylist;

					// set the modes from the old playlist into the new one
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The field was assigned first, so syncServicePlaylist compares the service's
					// list with the new list and keeps the service's current track selected in it.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back here; the expanded branch below does not
					// save because expandPlaylist asked the manager to save after expanding.
					savePlaylist();

					// set the track list
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// update the UI
					updateControls();
					// updateControls does not restart the paused blink, so it is started here when
					// the service sits paused on this playlist.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
						{
							startTitleBlink();
						}
					}
				}
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// see if we are playing the current playlist
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
					{
						playing = false;
					}
				}
				else
				{
					playing = false;
				}

				// get the modes from the current playlist that we are about to replace
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the loaded playlist
				Playlist loadedPlaylist = Audio239950_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					// set it as our local playlist
					playlist = loadedPlaylist;

					// set the modes from the old playlist into the new one
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// set the track list
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops after any expansion result, even when the manager's slot held
				// no playlist.
				hideRefreshAction();
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect, stopping the spinner; a status name that is
				// no PlaylistStatus constant makes valueOf throw.
				String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and the service's
	 * playback state in the background, then rebinds all rows on the main thread when any record
	 * was written.
	 */
	final class CacheSyncTask extends android.os.AsyncTask
	{
		Audio239950 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// When cacheEnabled is false, the file check is skipped. Every record
				// marked downloaded then loses the flag, and every DOWNLOADED record drops back to
				// NONE.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, playingTrack is AudioItem.empty()
					// and playingPlaylist is false, so any record still marked PLAYING or
					// STREAMING is set to STOPPED below.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked for each item so a cancel from onStop ends the loop between
						// items instead of after the whole list.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							// Cache records are keyed by the item's source string.
							String key = item.source;

							boolean playingCurrent = item.isSameItem(playingTrack);
							if (activity.cacheService.isLoaded(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);
								// A saved record keeps its flag only while caching is on and the
								// file exists. An unsaved DOWNLOADED record becomes saved when its
								// file exists and otherwise falls back to READY.
								if (cacheItem.saved)
								{
									if (!(cacheEnabled && activity.cacheFileExists(key)))
									{
										activity.cacheService.setSaved(key, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && activity.cacheFileExists(key))
										{
											activity.cacheService.setSaved(key,
													true);
										}
										else
										{
											activity.cacheService.setStatus(key, CacheItem.CacheState.READY);
										}
										changed = true;
									}
								}

								CacheItem.CacheState oldState = cacheItem.state;

								// With auto-download on, a record waiting in QUEUED is started
								// here, but only for downloadable items that are not live streams.
								if (autoDownload && oldState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.source);
									}
								}
								else if ((oldState == CacheItem.CacheState.PLAYING ||
										oldState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !playingCurrent))
								{
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item takes its status from the service:
							// STREAMING or PLAYING while it plays, PAUSED while paused, even when
							// no cache record was loaded for it.
							if (playingPlaylist && playingCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; the continue statements skip the
					// changed flag when nothing was written for an item.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.source;
							if (activity.cacheService.isLoaded(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.saved)
								{
									if (cacheEnabled && activity.cacheFileExists(key))
									{
										continue;
									}
									activity.cacheService.setSaved(key, false);
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && activity.cacheFileExists(key))
										{
											activity.cacheService.setSaved(key, true);
										}
										else
										{
											activity.cacheService.setStatus(key, CacheItem.CacheState.READY);
										}
									}
									else
									{
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed because the task is untyped; onPostExecute casts it back.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task's result is ignored, so no rows are rebound after cancellation.
			if (!isCancelled() && changed.booleanValue())
			{
				if (activity.recycler != null)
				{
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio239950_activity_title);
	}

	@Override
	protected final boolean checkActivityState()
	{
		return activityState.check(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers every receiver through this manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239950_activity_title);

		// inflate the music controls
		android.view.ViewStub viewStub = (android.view.ViewStub) findViewById(R.id.music_controls);
		// The controls come from a ViewStub; NO_ID keeps the id the inflated layout declares
		// itself, which applyColors later looks up to color its background. A failed inflation
		// hides the stub.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(android.view.ViewStub.NO_ID);

			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility on every state change.
		if (playButton == null)
		{
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		android.widget.ImageButton ib = (android.widget.ImageButton) findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (android.widget.ImageButton) findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (android.widget.ImageButton) findViewById(R.id.stop);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		recycler = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		// Row updates do not change the list's own size, so the view can skip relayout of itself
		// when the adapter changes.
		recycler.setHasFixedSize(true);

		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean showingTrackInfoOnCreate = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtmlUrl = savedInstanceState.getString("LastBad7Html");
			// A parcelled item means a track-info fetch was under way; it sets
			// showingTrackInfoOnCreate, which makes the load below use a zero maximum age.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				showingTrackInfoOnCreate = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// The -1 defaults mean no sound request was waiting on a permission.
			pendingRingtoneType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		android.content.Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartFirst = false;
		// While the manager is still working, a new request is not started: a fresh creation only
		// computes whether the list is expandable, and the spinner shows when an expansion is
		// running.
		if (Audio239950_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio239950_track_types,
						R.array.Audio239950_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio239950_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239950_track_types,
					R.array.Audio239950_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age goes to the manager as MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, one day, or 0 when track info was showing or being fetched.
				loadPlaylist(
						showingTrackInfo || showingTrackInfoOnCreate ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// A list that cannot be expanded is built here from the four resource arrays with
				// the stored modes, without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio239950/playlist_351664_214224_239950";
				expander = expander.addTracks(this, R.array.Audio239950_track_files,
						R.array.Audio239950_track_titles,
						R.array.Audio239950_track_descriptions,
						R.array.Audio239950_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		android.widget.LinearLayout contentAdLayout = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		android.view.WindowManager windowManager = (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
		android.view.Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// White tells applyColorTheme to take its colors from the toolbar theme.
		applyColorTheme(android.graphics.Color.WHITE);
	}

	// a color of WHITE (-1) means: take the colors from the toolbar theme
	private void applyColorTheme(int color)
	{
		// With white and no toolbar theme, primaryColor keeps its current value; secondary starts
		// as primary and becomes the theme's inactive color when a toolbar theme exists.
		if (color == android.graphics.Color.WHITE)
		{
			int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				int[] toolbarColors = ThemeUtils.getToolbarColors(this, toolbarThemeId);
				primaryColor = ThemeUtils.getActiveColor(toolbarColors);
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			int[] toolbarColors = ThemeUtils.getToolbarColors(this, toolbarThemeId);
			secondaryColor = ThemeUtils.getInactiveColor(toolbarColors, primaryColor);
		}

		android.widget.ImageView iv;

		iv = (android.widget.ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (android.widget.ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		android.widget.TextView tv = (android.widget.TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		tv = (android.widget.TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		iv = (android.widget.ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (android.widget.ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		tv = (android.widget.TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(int bgColor, int fgColor)
	{
		// A white background leaves the controls' background unchanged, while the foreground is
		// always passed on, where white again means theme colors.
		if (bgColor != android.graphics.Color.WHITE)
		{
			controlsColor = bgColor;
			android.widget.LinearLayout llayout = (android.widget.LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null)
			{
				llayout.setBackgroundColor(controlsColor);
			}
		}

		applyColorTheme(fgColor);
	}

	private static String getEventKey()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0; onServiceConnected then fills
		// audioService and refreshes the controls.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			android.content.Intent intent = new android.content.Intent("com.example.dev18.hebrewaudiobible.audio.action.START",
					null, this, com.dalvitix.dev18.hebrewaudiobible.AudioService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so registrations stay paired across start and stop.
		if (audioServiceReceiver == null)
		{
			android.content.IntentFilter filter =
					new android.content.IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			android.content.IntentFilter filter =
					new android.content.IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			android.content.IntentFilter filter =
					new android.content.IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!cacheBound)
		{
			// The service is started as well as bound, so it keeps running after unbinding;
			// cacheBound records whether the bind call succeeded.
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, android.content.Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			android.content.IntentFilter filter = new android.content.IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Usually runs before the connection arrives and shows the no-track state until
		// onServiceConnected calls it again.
		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Receivers were unregistered while stopped, so a result the manager finished meanwhile is
		// read from its stored status: an expanded list is expanded again, a saved one is loaded
		// with a one-day maximum age.
		if (playlistExpandable)
		{
			// Check if PlaylistManager is already done or failed
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio239950_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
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

		// Saves the scroll position and the current track on every pause, so refreshAdapter can
		// scroll back to it.
		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		android.widget.LinearLayout contentAdLayout = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is written on stop unless the manager is already saving or expanding, which
		// would write it itself.
		if (playlistExpandable && !Audio239950_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// Also runs when a bind is still pending, which cancels that request; both flags reset
			// so onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cleared so the next updateControls looks the views up again and retakes the title from
		// the service.
		trackTitleView = null;
		seekBar = null;

		// stop the refresh action animation
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// The blink timer is stopped before the activity goes so it no longer toggles the time
		// view.
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInvalidHtmlUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionType", pendingRingtoneType);
		savedInstanceState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to load the JSON playlist file; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.LOAD", null,
				this, Audio239950_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239950_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.SAVE", null,
				this, Audio239950_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239950_playlist.json");
		// The list goes into the manager's static slot before the service starts, so the manager
		// finds it when handling SAVE.
		Audio239950_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239950.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio239950_PlaylistManager.class);
		// Builds a list with no tracks that carries only id, load mode, modes and owner; the
		// manager fills it from the resource ids below and saves it, then broadcasts
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239950/playlist_351664_214224_239950";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist expanderPlaylist = expander.build();
		Audio239950_PlaylistManager.setPlaylist(expanderPlaylist);

		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239950_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239950_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239950_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239950_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239950_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	private void refreshAdapter()
	{
		if (recycler == null)
		{
			return;
		}

		// The adapter is created once and later only given the new list, so its row layout and
		// listeners stay in place.
		if (recycler.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio239950);
			recycler.setAdapter(adapter);
		}
		else
		{
			// reload the adapter
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// scroll to the last position where we were
		android.content.SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
		if (audioPrefs != null)
		{
			int listIndex = audioPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// An explicit autoplay track wins over autoStartFirst. Either starts only when the
			// service is stopped, or paused on another playlist; both flags are cleared after one
			// attempt even when nothing played.
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartFirst = false;
			}
			else if (autoStartFirst)
			{
				boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsPlaying))
				{
					playTrack(0);
				}
				autoStartFirst = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indices, such as a missing adapter position, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventKey();
		getString(R.string.Audio239950_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239950");
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The index is set first so the service receives the list with the chosen track
			// current.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		// Nothing happens until both an adapter row and the service exist; the play intent carries
		// the index and resets the start position.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so updateControls takes the service's now-playing text instead of keeping
			// the old title.
			trackTitleView = null;

			// Bind to the service
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
				{
					startTitleBlink();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no or an empty list receives this screen's list, so playback can
				// resume from it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// restore the service's playlist after the service comes back
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else
				{
					// if it is the same list, use the service's copy as our local playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// As in refreshAdapter, a pending autoplay starts only when the service is
				// stopped, or paused on another playlist.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartFirst = false;
				}
				else if (autoStartFirst)
				{
					playTrack(0);
					autoStartFirst = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Points the service at the shared cache file and passes this screen's own cache file
			// name to mergeAndDeleteCache.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio239950_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position is kept
	 * separately in getPreferences.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it with commit,
	 * which writes synchronously; a toast shows only for non-empty feedback.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	/**
	 * Switching to SHUFFLE reorders the local list and, when the service holds a different copy,
	 * that copy as well; switching to SEQUENTIAL only sets the flag on each.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// if they are different copies, shuffle it
					if (!servicePlaylist.isIdenticalTo(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			// OFF is the default; a stored name that is no RepeatMode constant makes valueOf throw
			// rather than fall back.
			repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			// SEQUENTIAL is the default; the playlist and service fallbacks below are reached only
			// when the preferences object is null.
			mode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState()
	{
		if (layoutManager == null)
		{
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION means no item is fully visible, for example in an empty list, and is stored as 0.
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}
		SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
		if (audioPrefs != null)
		{
			android.content.SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					// Also stores the playlist's player state name and current track next to the
					// scroll position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			android.view.MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only when needed; a spinner requested before the menu existed
		// starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		android.view.MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			android.view.SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item; for repeat, any mode
				// other than ALL_TRACKS or ONE_TRACK checks the off item.
				Playlist.ShuffleMode mode = getShuffleMode();
				android.view.MenuItem modeItem = submenu.findItem(
						mode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		android.view.MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			android.view.SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				android.view.MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		int id = item.getItemId();
		boolean consumed = false;

		switch (id)
		{
		case R.id.goto_current_track:
		{
			android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// consumed stays false for both shuffle items, so the base activity also receives
			// them.
			consumed = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		}
		case R.id.refresh:
		{
			// Saves the scroll position before expanding so refreshAdapter returns to it once the
			// new list arrives.
			savePlaylistState();
			expandPlaylist();
			getEventKey();
			getString(R.string.Audio239950_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio239950");
			Analytics.logEvent("Audio", "Refresh", null);
			consumed = true;
			break;
		}
		case R.id.share:
		{
			String message = "";

			// The share text prefers the service's now-playing title and appends the track's
			// source when it is a URL, separated by one space; otherwise the local current item is
			// described, and as a last resort the formatter's title.
			if (audioService != null && audioService.hasTrack())
			{
				String songTitle = audioService.getNowPlayingText();
				if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, songTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += currentItem.source;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0)
			{
				message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentIndex));
			}

			android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);

			consumed = true;
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		}
		}
		if (consumed)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void populateContextMenu(android.view.ContextMenu menu, int position)
	{
		// Group ids select the action and item ids carry the position, which onContextItemSelected
		// reads back; invalid positions get no menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && canSetRingtone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only
			// downloads), cancelled while queued or downloading (13) and deleted from it once
			// there (19).
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
				if (cacheItem.saved)
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		// The item id is the playlist position; -1 and unknown groups go to the base activity.
		int position = menuItem.getItemId();
		if (position != -1)
		{
			int groupId = menuItem.getGroupId();
			Intent intent = null;

			switch (groupId)
			{
			case 1: // ringtone
				if (ringtoneEnabled)
				{
					// For the three sound types, the write-settings permission is checked first,
					// then storage permission, before the sound is set.
					if (canWriteSettings())
					{
						handleStoragePermission(1, position);
					}
					else
					{
						handleWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(2, position);
					}
					else
					{
						handleWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(3, position);
					}
					else
					{
						handleWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4: // share
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String message = buildNowPlayingText(item);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentIndex));
							}

							intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(Audio239950.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio239950.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6: // show track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						pendingTrackItem = item;
						showDialog(3); // getting track info
					}
				}
				break;
			case 11: // cache start playback when downloaded
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// queue the download and playback
						String key = item.source;
						// Each PendingIntent gets its own request code. PendingIntent matching
						// ignores extras, so intents differing only in extras would otherwise
						// resolve to the same one. Both are immutable, as Android 12 and later
						// require a mutability flag.
						int requestCode = RequestCodes.next();
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
						Playlist alarmPlaylist = playlist;
						Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
						if (alarmPlaylist != null)
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", alarmPlaylist.id);
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio239950_PlaylistManager.getActionPrefix());
						String playTitle = item.title;
						if (playTitle != null && !playTitle.isEmpty())
						{
							playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", playTitle);
						}
						// A second pending intent, with its own request code, carries the
						// manager's load request for the playlist file inside the play intent.
						Intent loadIntent = Audio239950_PlaylistManager.createLoadIntent(this,
								"Audio239950_playlist.json");
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

						if (playPendingIntent != null)
						{
							// download through the cache service, which starts playback when done
							if (cacheService != null)
							{
								cacheService.enqueueDownload(key, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", key);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);

								startService(downloadIntent);
							}

							getEventKey();
							getString(R.string.Audio239950_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239950");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: // cache queue download
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item.source);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
							// queue the download, but don't autoplay
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: // cache queue cancel
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						cacheService.cancelDownload(item.source);
					}
				}
				break;
			}
			case 14:
			case 15: // play this track now
				playTrack(position);
				getEventKey();
				getString(R.string.Audio239950_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239950");
				break;
			case 16: // pause the current track
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: // stop the current track
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: // reset the playback position
			{
				if (audioService != null && playlist != null)
				{
					boolean needsNotify = false;
					// For the service's current track the service also seeks to 0; for any other
					// track only the stored position is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getSource(position), 0);
						}

						needsNotify = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPlaybackPosition(playlist.getSource(position), 0);
						needsNotify = true;
					}
					if (needsNotify)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // cache remove
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteDownload(item.source);
						}
						else
						{
							Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);

							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}

			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Remembers the request, then asks for storage permission with the sound type as request code,
	 * which onRequestPermissionsResult matches; with permission already granted the sound is set
	 * at once and the pending values cleared.
	 */
	private void handleStoragePermission(int ringtoneType, int trackPosition)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackPosition;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted; should we show reason?
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation, then request permission if accepted; canceling clears the pending action
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							android.support.v4.app.ActivityCompat.requestPermissions(com.dalvitix.dev18.hebrewaudiobible.Audio239950.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);

							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				android.support.v4.app.ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
			case 1:
				setSystemSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener that tells them apart by the button constant; cancelling
		// the dialog calls the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types from handleStoragePermission; the pending
		// values are cleared for every code, including those passed to the base activity.
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
			{
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
			{
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
			{
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void handleWriteSettingsPermission(int ringtoneType, int trackPosition)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackPosition;

		// Show an explanation; canceling clears the pending action
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				// Opens the system screen for this package's write-settings permission with
				// request code 50, which onActivityResult checks.
				case DialogInterface.BUTTON_POSITIVE:
					// bring up the "special permission" screen for our app
					android.content.Intent intent = new android.content.Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					android.net.Uri uri = android.net.Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible");
					intent.setData(uri);
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before Android 6.0 the permission is granted at install, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		return canWriteSettings;

	}
	/**
	 * Called from the fetch callbacks; the dialog work is posted to the handler so it runs on the
	 * handler's thread after the progress dialog's current message.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3); // getting track info

				// An empty or missing result shows only the item's title; otherwise a non-empty
				// song title is appended after two line separators, and five status lines fill the
				// stream section.
				if (metadata == null || metadata == StreamMetadata.empty())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					String lineSeparator = System.getProperty("line.separator");

					if (metadata.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ lineSeparator +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ lineSeparator +
							getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ lineSeparator +
							getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = item.description;

				trackInfoScrollY = 0; // scrollview position

				showingTrackInfo = true;
				showDialog(2);

				// The analytics label depends on whether the source was earlier recorded as
				// lacking a status page.
				if (isNewHtmlUrl(item.source))
				{
					Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
				}
				else
				{
					Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void resetTrackInfoState()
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
	void refreshTrackInfoViews()
	{
		if (pendingTrackItem != null)
		{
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
	void hideTrackInfoViews()
	{
		// Each section's heading, divider and text show only for a non-empty value and are hidden
		// otherwise; the scroll position is restored only when a description is present.
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					tv.setText(trackInfoTitle);
				}
				else
				{
					tv.setText(getString(R.string.track_has_no_title));
				}
			}
			android.view.View view;
			TextView textView;

			view = trackInfoView.findViewById(R.id.artist_heading);
			android.view.View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(android.view.View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(android.view.View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(android.view.View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			}
			else
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(android.view.View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (view != null)
				{
					view.setVisibility(android.view.View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(android.view.View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// restore the scroll position once the text has been laid out
						scrollView.post(new Runnable()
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
				if (view != null)
				{
					view.setVisibility(android.view.View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(android.view.View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(android.view.View.GONE);
				}
			}
		}
	}


	/**
	 * False for null and for the source last recorded as invalid, which makes onPrepareDialog skip
	 * the network fetch for it.
	 */
	private boolean isNewHtmlUrl(String htmlUrl)
	{
		return htmlUrl != null && !htmlUrl.equals(lastInvalidHtmlUrl);
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id)
	{
		android.app.Dialog dialog = null;

		switch(id)
		{
		case 2:
			// The inflated view is kept in trackInfoView so hideTrackInfoViews and
			// onSaveInstanceState can reach its children.
			trackInfoView = android.view.LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the fetch, forgets the item and removes
					// the dialog so the next request builds it afresh.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final android.app.Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		case 2:
			// Showing dialog 2 again refreshes its views from the current fields.
			hideTrackInfoViews();
			break;
		case 3:
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams fetch stream metadata unless the source is known to lack a status
				// page, in which case the dialog opens with empty metadata.
				if (item.type.isLiveStream())
				{
					if (isNewHtmlUrl(item.source))
					{
						pendingTrackItem = item;
						MetadataFetchTask.ResultListener streamCallback = new TrackInfoLoadCallback(this, item);
						MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.source });
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
					break;
				}

				pendingTrackItem = item;
				MetadataCallback callback = new TrackMetadataCallback(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String trackUrl = item.source;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path gets the playlist folder as prefix: folder "audio" and
						// source "a.mp3" open "audio/a.mp3".
						if (folder != null && !"".equals(folder))
						{
							trackUrl = folder + "/" + item.source;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUrl) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// If the asset cannot be opened, the info dialog shows what the item itself
						// says.
						if (handler != null)
						{
							handler.post(new TrackInfoFallbackRunnable(this, item));
						}
					}
				}
				else
				{
					FileInfoTask fetchTask = new FileInfoTask(callback);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] { item.source });
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Code 50 is the write-settings screen; with the permission now granted the pending sound
		// request continues with the storage check, otherwise it is dropped.
		if (requestCode == 50)
		{
			// if we have permission, try again
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canSetRingtone()
	{
		boolean canSetRingtone = true;
		android.telephony.TelephonyManager tm =
				(android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// A device reporting PHONE_TYPE_NONE cannot take a ringtone; a missing telephony service
		// counts as able.
		if (tm != null && tm.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_NONE)
		{
			// devices without a phone cannot set a ringtone
			canSetRingtone = false;
		}
		return canSetRingtone;
	}

	private void setSystemSound(int trackPosition, int type)
	{
		String storageState = Environment.getExternalStorageState();

		// Needs mounted external storage, a valid position and a non-live item; the ringtone type
		// is refused on devices without a phone, and the work itself goes to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackPosition))
				{
					item = playlist.getItem(trackPosition);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									android.widget.Toast.LENGTH_LONG).show();
							return;
						}
						android.content.Intent intent = new android.content.Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else
					{
						String message = getString(R.string.unable_to_set_live_stream, getMediaTypeName(type));
						android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
							android.widget.Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getMediaTypeName(type));
			android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	private String getMediaTypeName(int type)
	{
		String name;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by this screen have names; any other type
			// throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private String buildNowPlayingText(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String songTitle = item.title;
			if (songTitle != null && songTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Tags are added in brackets, separated by commas: title "T", artist "A" and year
				// "Y" give "T (A, Y)", then a space and the source when the item is a URL; without
				// a title the source alone is used.
				if (hasArtist || hasAlbum || hasYear)
				{
					songTitle += " (";
					if (hasArtist)
					{
						songTitle += artist;
						if (hasAlbum)
						{
							songTitle += ", " + album;
						}
						if (hasYear)
						{
							songTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						songTitle += album;
						if (hasYear)
						{
							songTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						songTitle += year;
					}
					songTitle += ")";
				}
				if (item.isUrl())
				{
					if (songTitle.length() > 0)
					{
						songTitle += " ";
					}
					songTitle += item.source;
				}
				message = songTitle;
			}
			else
			{
				// no title, use the url instead
				String urlString = item.source;
				if (urlString != null && urlString.length() > 0)
				{
					message = item.source;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string; an empty result stays empty so
		// callers can fall back.
		message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
		return message;
	}

	// implement View.OnClickListener
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play starts the playlist's current index, or 0 without a playlist, after
					// handing the list to the service.
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getString(R.string.Audio239950_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239950");
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service is not on this playlist, previous and next only move the local
				// selection and redraw the rows.
				if (isPlayingPlaylist())
				{
					android.content.Intent intent = new android.content.Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist())
				{
					android.content.Intent intent = new android.content.Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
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
				break;
			case R.id.indicator_repeat:
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				break;
			}
		}
	}

	// manage the refresh action animation
	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updateControls()
	{
		seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		// Without a service on this playlist, the controls show a disabled zeroed bar, the play
		// button, zero times and the no_track title.
		if (audioService == null || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The service's now-playing text replaces the title only when the view was cleared or
			// the title shows no_track, so an error or blank title set by a broadcast is kept.
			if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekbarPosition = audioService.getCurrentPosition();
			if (seekbarPosition != -1)
			{
				seekBar.setProgress(seekbarPosition);
				setCurrentTime(TimeFormatter.format(seekbarPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if(duration != -1)
			{
				setTotalTime(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTime("0:00");
			}

			// While playing, progressUpdater runs one second later and reposts itself each second
			// while the service keeps playing.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, and only while the service holds this playlist; the time
				// text follows the thumb either way.
				if (fromUser)
				{
					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar == null)
			{
				return;
			}
			// A position of -1 is written to the bar as is, while the time text shows 0:00.
			int pos = audioService.getCurrentPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean loaded = false;
		// The pause button shows only when playing and the service holds this playlist; in every
		// other case the play button shows.
		if (isPlaying)
		{
			loaded = isPlayingPlaylist();
		}
		if (playButton == null)
		{
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (!loaded)
			{
				playButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(android.view.View.GONE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (loaded)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		android.widget.ImageButton ib = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			// SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other
			// mode reset the drawable and tint it secondary.
			switch (mode)
			{
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				ib.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		android.widget.ImageView iv = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS get the primary
			// tint, OFF and others the secondary.
			switch (repeatMode)
			{
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(com.dalvitix.dev18.hebrewaudiobible.ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; ticks do nothing until
	 * the view has been looked up.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
				{
					currentTimeView.setVisibility(android.view.View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(android.view.View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void stopTitleBlink()
	{
		// Stops only once the time view exists, and leaves it visible so a blink cannot end on the
		// hidden phase.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}

	private boolean cacheFileExists(String filename)
	{
		// True only with a bound cache service, a non-empty key and an existing file at the path
		// the service gives for that key.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getPath(filename)).exists();
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// hand the given playlist to the service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the playlist field before calling, so playlist and newPlaylist are the
		// same object here.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					// A service holding a different playlist returns early, keeping its own list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is searched in the new list by identity,
					// then by source, and -1 leaves the selection alone.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfSource(currentItem.source);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before it becomes the
				// service's list.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Routes stream metadata results to showTrackInfo and records sources without a status page in
	 * lastInvalidHtmlUrl, so later requests for them skip the fetch.
	 */
	static final class TrackInfoLoadCallback implements MetadataFetchTask.ResultListener {
		final Audio239950 audio; 
		final AudioItem item;
		TrackInfoLoadCallback(Audio239950 audio, AudioItem item){
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onSuccess(final StreamMetadata result) {
			audio.showTrackInfo(item, result);
		}
		@Override
		public final void onError(
				String url,
				int status) {
			if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST
				|| status == MetadataFetchTask.ERROR_NO_STATUS_PAGE
			) {
				audio.lastInvalidHtmlUrl = url;
			}
		}
	}

	static final class TrackMetadataCallback implements MetadataCallback {
		final Audio239950 audio; 
		final AudioItem item;
		TrackMetadataCallback(Audio239950 audio, AudioItem item){
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// Removes the progress dialog, fills the fields from the item and any tags, copies the
			// tags into the item and ends the fetch through refreshTrackInfoViews, then shows
			// dialog 2.
			audio.removeDialog(3);
			audio.resetTrackInfoState();
			audio.trackInfoTitle = item.title;
			if (metadata!=null){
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
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.hideTrackInfoViews();
			audio.showDialog(2);
			Analytics.logEvent(
					"Audio",
					"Show Track Info",
					"MediaMetadata");
		}
	}

	final class TrackInfoFallbackRunnable implements Runnable {
		final Audio239950 audio; 
		final AudioItem item;
		TrackInfoFallbackRunnable(Audio239950 audio, AudioItem item){
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void run() {
			// hideTrackInfoViews runs before the fields are set, but showDialog(2) prepares the
			// dialog again, which refills the views with the item's title and description.
			audio.removeDialog(3);
			audio.resetTrackInfoState();
			audio.hideTrackInfoViews();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.logEvent(
					"Audio",
					"Show Track Info",
					"Error (AssetFileDescriptor)");
		}
	}

	final class UnableToGetTrackInfoRunnable implements Runnable {
		final Audio239950 audio; 
		UnableToGetTrackInfoRunnable(Audio239950 audio){
			this.audio = audio;
		}
		@Override
		public final void run() {
			// Used when no item was pending: removes the progress dialog and reports that track
			// info could not be fetched.
			audio.removeDialog(3);
			android.widget.Toast.makeText(
					audio, 
					R.string.unable_to_get_track_info,
					android.widget.Toast.LENGTH_LONG).show();
		}
	}
}
