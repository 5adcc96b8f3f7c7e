/*
 * Runs a playlist screen: a RecyclerView lists the tracks, and the bound AudioService plays them.
 * The screen drives the service with start intents for play, pause, stop, next and previous, and
 * the service's local broadcasts update the seek bar, time labels, title and rows. The track list
 * either comes straight from resource arrays or, when expandable, is loaded, expanded and saved by
 * Audio239173_PlaylistManager, which hands the result over through its static current playlist and
 * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. AudioCacheService is started and bound for
 * per-track downloads, and its broadcasts redraw the rows. Bindings and the four receivers are set
 * up in onStart and released in onStop, and the service fields stay null until a connection
 * arrives, so most handlers test them first; shuffle and repeat modes live in a named preferences
 * file and are reread on each use.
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
 * Implements the adapter's row click and context-menu callbacks, and one OnClickListener serves
 * every control button, told apart by view id in onClick.
 */
public class Audio239173 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{

	private static boolean autoStart = true;
	/**
	 * Static, so it is shared by all instances of this activity; checkActivityState passes it to
	 * ActivityState.check.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; it stays null until
	 * the first connection arrives, so the UI paths test it before use.
	 */
	private AudioService audioService;
	protected LinearLayoutManager layoutManager;
	/**
	 * Read only by the share fallbacks, which pass it to NowPlayingFormatter.getTitle when no
	 * other text was built; this class leaves it at -1.
	 */
	int currentTrack = -1;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showToast reuses this one toast, so a new message replaces the text of the same toast.
	 */
	private Toast statusToast = null;
	/**
	 * Starting value only; applyThemeColor at the end of onCreate replaces both colors. Primary
	 * tints the active controls, secondary the inactive shuffle and repeat states.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioServiceBound turns true in onServiceConnected, and serviceBindRequested marks a
	 * bindService call still waiting for that. onStart checks both so it does not bind twice, and
	 * onStop unbinds when either is set, which also releases a bind that has not connected yet.
	 */
	private boolean audioServiceBound = false;
	private boolean serviceBindRequested = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * These gate the context-menu entries for groups 1 to 4 and are checked again in
	 * onContextItemSelected; with these starting values only the share entry passes.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by each tick of titleBlinker while paused, so the current-time label alternates
	 * between visible and invisible.
	 */
	private boolean titleBlinkOn = false;
	private BlinkTimer titleBlinker;
	private final Handler handler = new Handler();
	private Runnable progressUpdater;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
	 * consumes it and resets it to -1, so the extra starts playback at most once.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When set, track 0 plays as soon as the playlist and the service are both present; the same
	 * two places clear it.
	 */
	private boolean pendingPlaylistLoad;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Playlist playlist;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; it is set for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu replays it once the item is found. Saved and restored with the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheCallback;
	/**
	 * Last background color given to applyColors other than -1.
	 */
	private int controlsBackgroundColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with R.string.no_track to tell a real title from the placeholder, and it is
	 * saved and restored across recreation.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	/**
	 * True when the resource arrays describe a playlist the manager has to expand; only then are
	 * the load, save and refresh paths used.
	 */
	private boolean playlistExpandable;
	/**
	 * Pending sound action (1 ringtone, 2 notification, 3 alarm) and its track index while a
	 * permission dialog or screen is open; -1 means nothing is pending. Both go into the saved
	 * state, so the answer can still be applied if the activity was recreated meanwhile.
	 */
	private int pendingPermissionAction = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True while info dialog 2 is open; its OK button and cancel listener reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, kept so refreshTrackInfoViews can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view; saved, restored and applied again after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; onPrepareDialog reads it to start
	 * the fetch, and showTrackInfo, applyTrackInfo and the progress dialog's cancel listener clear
	 * it.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A source stored here is treated as having no usable metadata: isNewMetadata returns false
	 * for it, so onPrepareDialog skips the fetch. Marked volatile, so a value written on another
	 * thread is seen by reads on the UI thread.
	 */
	volatile String lastInvalidHtml;

	/**
	 * Both runnables are built here because they capture the instance fields they update.
	 */
	public Audio239173()
	{
		// Each BlinkTimer tick shows or hides the current-time label and then flips titleBlinkOn;
		// before the label is found a tick does nothing.
		titleBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run()
			{
				if(currentTimeView != null)
				{
					if(titleBlinkOn)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkOn = !titleBlinkOn;
				}
			}
		});
		// Polls the service once a second: it copies the position to the seek bar and time label,
		// then reposts itself with a 1000 ms delay only while the service reports playing, so
		// pausing or stopping ends the loop until updatePlaybackUi starts it again.
		progressUpdater = new Runnable() {
			@Override
			public final void run()
			{
				if(audioService != null)
				{
					if(seekBar != null)
					{
						int progress = audioService.getCurrentPosition();
						// -1 means the service has no position; the label then reads "0:00".
						if(progress != -1)
						{
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
						else
						{
							seekBar.setProgress(progress);
							setCurrentTimeText("0:00");
						}
						if(audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * The connection callback reconciles this screen's playlist with the one the service already
	 * holds before any autoplay starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service read from its serviceReference,
			// so the service has to hand out that binder type.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;
			// Refreshes the controls first, then starts the blink if the service is paused on this
			// same playlist.
			updatePlaybackUi();
			if(audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches ours replaces our object, so screen
				// and service share one instance with its current index and state; an empty or
				// missing one is replaced by ours. A non-empty playlist that does not match is
				// left alone, so playback of another list carries on.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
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
				if(autoPlayTrackIndex >= 0)
				{
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// playlist. Example: paused on this same playlist gives false and the paused
					// track is kept; stopped gives true and track autoPlayTrackIndex starts.
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						playTrackAt(autoPlayTrackIndex);
					}
					// Cleared whether or not playback started, so the intent extra is used once.
					autoPlayTrackIndex = -1;
					pendingPlaylistLoad = false;
				}
				else if(pendingPlaylistLoad)
				{
					playTrackAt(0);
					pendingPlaylistLoad = false;
				}
			}
			// The icons follow the stored modes, which the reconcile above does not change.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// Points the connected cache service at the shared cache file first, then passes the
			// per-activity file name to mergeAndDeleteCache.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio239173_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Marks the connection gone; audioCacheService itself keeps its last value.
			cacheServiceBound = false;
			cacheCallback = null;
		}
	};

	/**
	 * Receives AudioService broadcasts. Everything is ignored unless the service holds this
	 * screen's playlist, so another screen's playback leaves these controls as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingPlaylist())
			{
				return;
			}
			if("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be an exact PlaybackState constant name; Enum.valueOf
				// throws for any other string and for null.
				String stateText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(stateText))
				{
				// While a track prepares, its title is shown, true brings up the pause button, and
				// the position resets to zero.
				case Preparing:
					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtonVisible(true);
					stopTitleBlink();
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again here.
					if(seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setPlayButtonVisible(false);
					stopTitleBlink();
					// A stopped player leaves an empty title, except that the no-track placeholder
					// stays. Example: statusText "Psalm 1" becomes "", while the no_track string
					// is kept.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// Playing gets the full refresh, which also sets the maximum, the total time
					// and the one-second progress polling.
					updatePlaybackUi();
					setPlayButtonVisible(true);
					stopTitleBlink();
					break;

				case Paused:
					// Paused: the play button returns and the current-time label starts blinking.
					setPlayButtonVisible(false);
					startTitleBlink();
					break;

				default:
					break;
				}
				// Rows redraw after each state change so their per-track state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The extra's position goes to both the seek bar and the label; a missing
					// extra reads as 0.
					int progress = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}
			if("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty or null text becomes the no-track placeholder. Otherwise, while the
				// service is stopped, a real title is blanked as in the Stopped state. Example:
				// "Genesis 1" arriving while stopped shows "" unless the current title is the
				// placeholder.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// An action equal to ERROR always differs from TRACK_CHANGED, so this branch runs for
			// ERROR alone and TRACK_CHANGED changes nothing. The error message, when present,
			// replaces the title.
			if(!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Each cache broadcast (status change, downloaded, deleted, loaded) redraws every row, since
	 * the adapter shows each track's cache state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track entries with the files on disk and with the
	 * player's state on a background thread, reading and writing through its activity field, and
	 * reports whether anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio239173 activity;

		@Override
		protected final Object doInBackground(Object params[])
		{
			// Set whenever an entry is changed, so onPostExecute redraws rows only when needed.
			boolean modified = false;
			// Without a playlist or a cache service there is nothing to reconcile and the result
			// is false.
			if(activity.playlist == null || activity.audioCacheService == null)
			{
				if(activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			else
			{
				// Both cache settings are read once per run and applied to every item.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist a placeholder item stands in for the current one, and
					// the samePlaylist test below keeps status updates off all rows.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.source;
							boolean current = item.isSameItem(currentItem);
							// Only entries the cache service has loaded are reconciled; other
							// items are skipped.
							if(activity.audioCacheService.isLoaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved entry whose file is gone, or any saved entry while
								// caching is off, becomes unsaved. A finished download becomes
								// saved if its file exists and caching is on; otherwise it goes
								// back to READY.
								if(cacheItem.saved)
								{
									if(!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setSaved(uri, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
									modified = true;
								}
								// Queued items are downloaded when auto-download is on, except
								// items that cannot be downloaded and live streams. A row still
								// marked PLAYING or STREAMING that is not the service's current
								// item in this playlist is set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.source);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !current))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current item mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED when paused. A stopped player leaves its status as
							// it is and counts as no change.
							if(samePlaylist && current)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the saved and downloaded entries are checked
					// against their files; no playback status is touched.
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.source;
							if(activity.audioCacheService.isLoaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved entry with its file present needs no change. An unsaved
								// entry is examined only when DOWNLOADED; any other state is
								// skipped without counting a change.
								if(cacheItem.saved)
								{
									if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setSaved(uri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask can carry it to onPostExecute.
			Boolean result = new Boolean(modified);
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean)result;
			// A cancelled run, or one that changed nothing, leaves the rows as they are.
			if(!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		CacheUpdateTask()
		{
		}
	}

	/**
	 * Receives the playlist manager's results: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares against the old list.
				// It is true only when a service exists and either holds no playlist or holds one
				// matching the old list; a null service gives false.
				boolean playerPlaylistMatchesOld = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playerPlaylistMatchesOld = false;
				}
				// The current modes are captured before the swap and written onto the new list, so
				// a loaded or expanded playlist keeps the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through this static rather than in the broadcast;
				// a null result leaves the screen unchanged.
				Playlist updatedPlaylist = Audio239173_PlaylistManager.getCurrentPlaylist();
				if(updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded branch saves here; the expand request already asks for a
					// save after expanding.
					savePlaylist();
					// The service gets the new list directly when it held the old one or none at
					// all, with startPosition reset to 0.
					if(playerPlaylistMatchesOld)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if(audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
				return;
			}
			if("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playerPlaylistMatchesOld = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playerPlaylistMatchesOld = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio239173_PlaylistManager.getCurrentPlaylist();
				if(updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(playerPlaylistMatchesOld)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
				return;
			}
			// This condition reduces to the action being ERROR. The STATUS extra must be a
			// PlaylistStatus constant name; only ERROR_EXPANDING stops the spinner, and save and
			// load errors return with no change.
			if(!"com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local hides the statusText field inside this block.
				String statusText = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
					case ERROR_SAVING:
						return;

					case ERROR_LOADING:
						return;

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
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected final boolean checkActivityState()
	{
		return activityState.check(this, "none");
	}

	/**
	 * Returns "audio_event": the type name lower-cased plus a fixed suffix.
	 */
	private static String audioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio239173_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the controls stub is inflated before any button is looked up, the saved state
	 * is restored before the playlist source is chosen, and the theme colors come last, when every
	 * control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio239173_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			// Until the stub is inflated, the button lookups below and applyThemeColor find no
			// controls.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own root. applyColors
			// looks the controls up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton stop = (ImageButton)findViewById(R.id.stop);
		if(stop != null)
		{
			stop.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes do not change the RecyclerView's own size, so they do not
		// force a relayout of it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when the info dialog was showing or a fetch was in progress before recreation; the
		// playlist is then loaded with a maximum age of 0.
		boolean showTrackInfo;
		if(savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfo != null)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionAction = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}
		else
		{
			showTrackInfo = false;
		}
		Intent intent = getIntent();
		// Only a fresh start reads the extras, so a rotation does not replay the requested track.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlaylistLoad = false;
		// With the manager idle, an expandable playlist is loaded from its saved file with a
		// maximum age of DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 when track info was in use;
		// a fixed playlist is built at once from the four resource arrays.
		if(!Audio239173_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239173_track_types, R.array.Audio239173_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio239173/playlist_351664_214224_239173";
				expander = expander.addTracks(this, R.array.Audio239173_track_files, R.array.Audio239173_track_titles, R.array.Audio239173_track_descriptions, R.array.Audio239173_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the playlist. A fresh start still
			// needs the expandable flag for the menu, and an expansion in progress shows the
			// spinner.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239173_track_types, R.array.Audio239173_track_files);
			}
			if(Audio239173_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		// "window" is the value of Context.WINDOW_SERVICE.
		WindowManager windowManager = (WindowManager)getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColor for the toolbar theme's color.
		applyThemeColor(-1);
	}

	/**
	 * -1 takes the toolbar theme's active color, keeping the previous primaryColor when the theme
	 * has no toolbar attribute; any other value is used as it is, so opaque white, which is -1 as
	 * an ARGB int, selects the theme color. Secondary is the toolbar's inactive color derived from
	 * primary, or primary itself without a toolbar theme. Play, pause, previous, next, the title
	 * and both time labels get primary; shuffle and repeat get secondary.
	 */
	private void applyThemeColor(int themeColor)
	{
		if(themeColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if(timeCurrentView != null)
		{
			timeCurrentView.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if(timeTotalView != null)
		{
			timeTotalView.setTextColor(primaryColor);
		}
	}

	/**
	 * A background of -1 keeps the controls' current background; any other value is stored and
	 * painted on the music_controls layout. The theme color then goes to applyThemeColor.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int themeColor)
	{
		if(backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColor(themeColor);
	}

	/**
	 * Each guard pairs with a teardown in onStop, which nulls the receivers and clears the bound
	 * flags, so each start registers one of each again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!audioServiceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The START action with player type 0 goes to bindService, and the result is reported
			// through audioServiceConnection.
			Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			// The service is created if needed.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if(!cacheServiceBound)
		{
			// cacheServiceBound records that bindService accepted the request; audioCacheService
			// stays null until onServiceConnected runs.
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Before the first connection audioService is null, so this shows the idle state until
		// onServiceConnected refreshes again.
		updatePlaybackUi();
	}

	/**
	 * Back from the background, an expandable playlist is refreshed according to the manager's
	 * stored status: EXPANDED expands it again, SAVED reloads the file with a one-day maximum age,
	 * and any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus storedStatus = Audio239173_PlaylistManager.getStoredStatus(this);
			if(storedStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(storedStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Runs each time the screen leaves the foreground, storing the scroll and track position.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in
	 * this activity's own preferences (getPreferences with mode 0, MODE_PRIVATE);
	 * refreshPlaylistAdapter scrolls back to listIndex. commit writes synchronously before
	 * returning.
	 */
	private void savePlaylistPosition()
	{
		if(layoutManager == null)
			return;

		// NO_POSITION (no fully visible row) is stored as 0, so restore scrolls to the top.
		int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
		{
			firstCompletelyVisibleItem = 0;
		}
		SharedPreferences prefs = getPreferences(0);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", firstCompletelyVisibleItem);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding; then the cache task
	 * is cancelled, both bindings are released and all four receivers unregistered.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Audio239173_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Unbinds even when the connection never arrived, since bindService was called either way.
		if(audioServiceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if(audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared view references are looked up again later; a null trackTitleView also makes the
		// next updatePlaybackUi take the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh spinner and drops any pending spinner request.
		stopRefreshSpinner();
	}

	/**
	 * Cancels the info fetch and stops the blinker before the activity goes away, then drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		if (titleBlinker != null)
			titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. GettingTrackInfo is written only while a fetch is in
	 * progress; the scroll offset is read from the live info dialog when it is showing, otherwise
	 * the last known value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingPermissionAction);
		outState.putInt("PendingPermissionTrack", pendingTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Hands the manager an empty expander carrying the playlist id, modes and owner class through
	 * its static current playlist, then sends the resource array ids so the tracks are filled in
	 * and the result saved to the playlist file. The receiver stops the spinner started here on
	 * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239173_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239173/playlist_351664_214224_239173";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio239173_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239173_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239173_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239173_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239173_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239173_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the playlist, then scrolls to the
	 * saved listIndex (0 when none). With both a playlist and a service it consumes a pending
	 * autoplay request as onServiceConnected does; without one of them the request waits.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239173));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrackIndex >= 0)
			{
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as in onServiceConnected: stopped, or paused on another playlist.
				// Example: stopped with autoPlayTrackIndex 4 plays track 4; paused on this
				// playlist keeps the paused track.
				if(audioService.isStopped() || audioService.isPaused() && !sameQueue)
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				// With no autoplay index and no pending load there is nothing to start, and
				// pendingPlaylistLoad stays as it is.
				if(!pendingPlaylistLoad)
				{
					return;
				}
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !sameQueue)
				{
					playTrackAt(0);
				}
			}
			pendingPlaylistLoad = false;
		}
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back. Group 6 (track info) is added only for an existing item;
	 * groups 1 to 4 depend on the allowed flags, and a ringtone also on telephony.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem trackItem = playlist.getItem(trackIndex);
			if(trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
			// cancelled while queued or downloading (13) and deleted from it once there (19).
			if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
			{
				// With the cache service not bound, CacheItem.empty() stands in for the track's
				// entry.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(trackItem.source) : CacheItem.empty();
				if(cacheItem.saved)
				{
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
				else if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * A negative index from the adapter is ignored; otherwise the track plays and a Play event is
	 * logged.
	 */
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		if(trackIndex < 0)
		{
			return;
		}
		playTrackAt(trackIndex);
		audioEventName();
		getString(R.string.Audio239173_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239173");
	}

	/**
	 * Moves this playlist to the track, gives the service the playlist and sends a play intent
	 * with the index. If the service reference exists but is not bound, the same intent is also
	 * used to bind, and onServiceConnected then updates the UI; nothing is sent when the row or
	 * the service is missing.
	 */
	private void playTrackAt(int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Clearing the title view makes updatePlaybackUi take the title from the service.
			trackTitleView = null;
			if(!audioServiceBound)
			{
				serviceBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon and stores it; the stored
	 * value is what getRepeatMode returns later. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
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
		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the mode to this playlist, shuffling it when turned on, then to the service's
	 * playlist. The service list is shuffled separately only when its items differ from this
	 * playlist's, so a list holding the same items is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The stored name wins; a missing key reads as OFF, and a stored name that is not a RepeatMode
	 * constant makes valueOf throw. The playlist, service and OFF fallbacks are reached only if
	 * getPlayerPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode repeatMode;
		if(prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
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

	/**
	 * Same rule as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode;
		if(prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The share item is forced onto the action bar, or removed when sharing is off. The refresh
	 * item stays only when needRefreshAction is set, and a spinner request made before this point
	 * is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled)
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
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}

	/**
	 * Checks the radio items from the stored modes each time the menu opens, so they follow
	 * changes made with the control buttons. A RepeatMode other than ONE_TRACK and ALL_TRACKS
	 * checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resultItemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
				case ONE_TRACK:
					resultItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resultItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = subMenu.findItem(resultItemId);
				if(selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here; anything else also goes to super. Repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			audioEventName();
			getString(R.string.Audio239173_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio239173");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// The service's now-playing title is wrapped in R.string.listening_to and followed by the
		// source when the current item is a URL. Without a loaded track the playlist's current
		// item is described instead, and an empty result falls back to NowPlayingFormatter's
		// title. Example: title "T" on a URL item gives listening_to("T"), a space, then the
		// source.
		case R.id.share:
		{
			String shareText = "";
			if(audioService != null && audioService.hasTrack())
			{
				String trackName = audioService.getNowPlayingText();
				if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isUrl())
				{
					if(shareText.length() > 0)
					{
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.source;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeTrack(playlist.getCurrentItem());
			}
			String text = shareText.length() == 0
					? getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrack)) : shareText;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
			break;
		}

		// These report false, so super.onOptionsItemSelected also receives the item after the mode
		// changes.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if(audioService != null)
			{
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

	/**
	 * The test behind most service-driven UI: the service exists and holds a playlist matching
	 * this one.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Decodes the menu by group id, with the item id as track index. Group 6 shows progress dialog
	 * 3, whose onPrepareDialog starts the info fetch. Groups 1 to 3 need the write-settings grant,
	 * then storage permission, before setAsSound. Group 4 shares; 11 to 13 and 19 download, cancel
	 * or delete through the cache service; 14 to 18 play, pause, stop or rewind. Unknown groups go
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if(groupId == 6)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null)
				{
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		boolean changed = false;
		switch(groupId)
		{
		// Example for a ringtone: without the write-settings grant, requestWriteSettings(1, i)
		// opens the settings screen, onActivityResult then calls requestStorageAction(1, i), and
		// after the storage grant setAsSound runs with TYPE_RINGTONE.
		case 1:
			if(ringtoneAllowed)
			{
				if(canWriteSettings())
				{
					requestStorageAction(1, itemId);
					break;
				}
				requestWriteSettings(1, itemId);
			}
			break;

		case 2:
			if(notificationAllowed)
			{
				if(canWriteSettings())
				{
					requestStorageAction(2, itemId);
					break;
				}
				requestWriteSettings(2, itemId);
			}
			break;

		case 3:
			if(alarmAllowed)
			{
				if(canWriteSettings())
				{
					requestStorageAction(3, itemId);
					break;
				}
				requestWriteSettings(3, itemId);
			}
			break;

		case 4:
			if(shareAllowed)
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null)
					{
						String description = describeTrack(audioItem);
						String text = description.length() == 0
								? getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrack)) : description;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		case 11:
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Separate request codes keep the play and load PendingIntents from being
					// matched to each other. Both are immutable, as Android 12 and later require a
					// mutability flag.
					int requestCode = RequestCodes.next();
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
					// The play intent carries the track index, player type 0, the playlist id, the
					// manager's action prefix, the title when not empty, and a PendingIntent that
					// loads the saved playlist file.
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					if(currentPlaylist != null)
					{
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239173_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
					}
					Intent loadIntent = Audio239173_PlaylistManager.createLoadIntent(this, "Audio239173_playlist.json");
					playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, flags);
					if(service != null)
					{
						// When bound, the download is queued directly with the play PendingIntent;
						// otherwise a DOWNLOAD intent with AUTOPLAY true hands over the same
						// PendingIntent.
						if(audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.source, false, true, service);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}
						audioEventName();
						getString(R.string.Audio239173_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio239173");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Same two routes as group 11 without autoplay: a direct call when bound,
					// otherwise a DOWNLOAD intent with AUTOPLAY false.
					if(audioCacheService != null)
					{
						audioCacheService.download(audioItem.source);
					}
					else
					{
						Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
						downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if(playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.source);
				}
			}
			break;

		case 14:
			playTrackAt(itemId);
			audioEventName();
			getString(R.string.Audio239173_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio239173");
			break;

		case 15:
			playTrackAt(itemId);
			audioEventName();
			getString(R.string.Audio239173_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio239173");
			break;

		case 16:
			// Pause (16) and stop (17) act only when the row is the service's current track in
			// this playlist.
			if(audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if(audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18:
			// Rewinds the current track to 0 and clears its stored cache position; for another row
			// only the stored position is reset, which needs the cache service. Rows redraw only
			// after a change.
			if(audioService != null && playlist != null)
			{
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if(audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getSource(itemId), 0);
					}
					changed = true;
				}
				else if(audioCacheService != null)
				{
					audioCacheService.setPlaybackPosition(playlist.getSource(itemId), 0);
					changed = true;
				}
				if(changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Deletes the cached download directly when bound, or through a DELETE intent
			// otherwise.
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null)
				{
					if(audioCacheService != null)
					{
						audioCacheService.deleteDownload(audioItem.source);
					}
					else
					{
						Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
						startService(deleteIntent);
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
	 * Each failed check shows a toast and returns: external storage must be mounted, a playlist
	 * must exist, the index must be valid, the track must not be a live stream, and a ringtone
	 * needs telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioItem;
				if(playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				else
				{
					audioItem = null;
				}
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on devices without telephony.
					if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intentSetRingtone = new Intent(this, SetRingtoneService.class);
					intentSetRingtone.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intentSetRingtone.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intentSetRingtone.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intentSetRingtone);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * "phone" is Context.TELEPHONY_SERVICE, and phone type 0 is PHONE_TYPE_NONE. A missing
	 * TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Builds the share line. Example: title "T", artist "A", album empty, year "Y", with a URI
	 * gives "T (A, Y) <uri>". Album only gives "T (Al)". With no title, the URI alone is used. The
	 * result is wrapped in R.string.listening_to unless it is empty.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String s = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean foundArtist = artist != null && artist.length() > 0;
				boolean foundAlbum = album != null && album.length() > 0;
				boolean foundYear = year != null && year.length() > 0;
				// Without artist, album or year the parentheses are left out, so a plain title
				// stays "T".
				if(foundArtist || foundAlbum || foundYear)
				{
					String fullTitle = title + " (";
					if(foundArtist)
					{
						fullTitle = fullTitle + artist;
						if(foundAlbum)
						{
							fullTitle = fullTitle + ", " + album;
						}
						if(foundYear)
						{
							fullTitle = fullTitle + ", " + year;
						}
					}
					else if(foundAlbum)
					{
						fullTitle = fullTitle + album;
						if(foundYear)
						{
							fullTitle = fullTitle + ", " + year;
						}
					}
					else if(foundYear)
					{
						fullTitle = fullTitle + year;
					}
					title = fullTitle + ")";
				}
				// Only URL items get their source appended; an asset or file item gives the bare
				// title.
				s = audioItem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.source : title;
			}
			else
			{
				String uri = audioItem.source;
				if(uri != null && uri.length() > 0)
				{
					s = audioItem.source;
				}
			}
		}
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Records the pending action and track first, since the permission answer arrives later.
	 * Without the storage grant it shows a rationale or asks directly, using the action number as
	 * request code so onRequestPermissionsResult knows the sound type; with the grant it sets the
	 * sound at once and clears the pending values.
	 */
	private void requestStorageAction(int action, int trackIndex)
	{
		pendingPermissionAction = action;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio239173.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionAction);
							return;

						default:
							// The negative button drops the pending action.
							pendingPermissionAction = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionAction = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
			return;
		}
		switch(action)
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
		default:
			break;
		}
		pendingPermissionAction = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request codes 1 to 3 are the sound actions from requestStorageAction. The track comes from
	 * pendingTrackIndex, which survives recreation through the saved state. Both pending values
	 * are cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
			// An empty result array, as on an interrupted request, sets nothing.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionAction = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult reads the grant back with canWriteSettings rather than from
	 * the result code. The other button or a cancel drops the pending action.
	 */
	private void requestWriteSettings(int action, int trackIndex)
	{
		pendingPermissionAction = action;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
					startActivityForResult(intent, 50);
					return;

				default:
					pendingPermissionAction = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionAction = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; leaving
	 * the dialog without a button goes to the cancel listener.
	 */
	private void showPermissionRationale(String title, DialogInterface.OnClickListener grantClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, grantClickListener).setNegativeButton(android.R.string.cancel, grantClickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				// Continues to the storage step only when both pending values are still set.
				if(pendingPermissionAction != -1 && pendingTrackIndex != -1)
					requestStorageAction(pendingPermissionAction, pendingTrackIndex);
			}
			else
			{
				pendingPermissionAction = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Before API level M the WRITE_SETTINGS permission is granted at install time, so no runtime
	 * check is made.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Clears the task and item at once, then posts the dialog work to handler, which runs on the
	 * thread that built the activity. The posted step removes progress dialog 3, fills the fields,
	 * resets the scroll and shows dialog 2, whose onPrepareDialog fills the views. The analytics
	 * label depends on isNewMetadata.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		// Cleared first, so the progress dialog's cancel listener finds no task when the dialog is
		// removed.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if(handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if(isNewMetadata(audioItem.source))
					{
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
		// With no fetch in progress only the task reference is cleared.
		if(gettingTrackInfo != null)
		{
			gettingTrackInfo.artist = trackInfoArtist;
			gettingTrackInfo.album = trackInfoAlbum;
			gettingTrackInfo.year = trackInfoYear;
		}
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews()
	{
		if(!showingTrackInfo || trackInfoView == null)
			return;
		// A missing title shows R.string.track_has_no_title.
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if(titleText != null)
		{
			if(trackInfoTitle != null && trackInfoTitle.length() > 0)
			{
				titleText.setText(trackInfoTitle);
			}
			else
			{
				titleText.setText(getString(R.string.track_has_no_title));
			}
		}
		// Each optional section (artist, album, year, stream status, description) has a heading, a
		// divider and a text view; an empty or null value hides all three, and a value shows them
		// and sets the text.
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if(trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if(artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if(artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if(artistText != null)
			{
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if(artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if(artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if(albumHeading != null)
			{
				albumHeading.setVisibility(View.VISIBLE);
			}
			if(albumLine != null)
			{
				albumLine.setVisibility(View.VISIBLE);
			}
			if(albumText != null)
			{
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(albumHeading != null)
			{
				albumHeading.setVisibility(View.GONE);
			}
			if(albumLine != null)
			{
				albumLine.setVisibility(View.GONE);
			}
			if(albumText != null)
			{
				albumText.setVisibility(View.GONE);
			}
		}
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		if(trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if(yearHeading != null)
			{
				yearHeading.setVisibility(View.VISIBLE);
			}
			if(yearLine != null)
			{
				yearLine.setVisibility(View.VISIBLE);
			}
			if(yearText != null)
			{
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(yearHeading != null)
			{
				yearHeading.setVisibility(View.GONE);
			}
			if(yearLine != null)
			{
				yearLine.setVisibility(View.GONE);
			}
			if(yearText != null)
			{
				yearText.setVisibility(View.GONE);
			}
		}
		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if(shoutcastHeading != null)
			{
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if(shoutcastLine != null)
			{
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if(shoutcastText != null)
			{
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(shoutcastHeading != null)
			{
				shoutcastHeading.setVisibility(View.GONE);
			}
			if(shoutcastLine != null)
			{
				shoutcastLine.setVisibility(View.GONE);
			}
			if(shoutcastText != null)
			{
				shoutcastText.setVisibility(View.GONE);
			}
		}
		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		if(trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if(descriptionHeading != null)
			{
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if(descriptionLine != null)
			{
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if(descriptionText != null)
			{
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					// Restore the scroll position once the dialog content has been laid out
					scrollView.post(new Runnable() {
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
				// The description is the last section, so returning here skips nothing.
				return;
			}
		}
		else
		{
			if(descriptionHeading != null)
			{
				descriptionHeading.setVisibility(View.GONE);
			}
			if(descriptionLine != null)
			{
				descriptionLine.setVisibility(View.GONE);
			}
			if(descriptionText != null)
			{
				descriptionText.setVisibility(View.GONE);
			}
		}
		return;
	}

	/**
	 * False for a null source or one equal to lastInvalidHtml. Example: with lastInvalidHtml set
	 * to S, the source S gives false and any other source gives true.
	 */
	private boolean isNewMetadata(String uri)
	{
		return uri != null && !uri.equals(lastInvalidHtml);
	}

	/**
	 * Metadata other than the empty instance adds the song title after a blank line and builds a
	 * five-line status block: online or offline, current and unique listeners, peak, maximum and
	 * bitrate. Example: title "Radio" with song "Song" gives "Radio", two line separators, then
	 * "Song". Artist, album and year are blanked, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		// A reference comparison, so only the object StreamMetadata.empty() returns counts as no
		// metadata.
		if(metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// An empty song title leaves the item title alone.
			if(metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * False for a null or empty path and whenever the cache service is not bound; otherwise it
	 * asks the file system.
	 */
	private boolean cacheFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Dialog 2 shows the track info and keeps its view in trackInfoView; OK or cancel clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
	 * and removes the dialog, so the next showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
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
	 * Runs before every showing: dialog 2 is refilled from the fields, and dialog 3 starts the
	 * fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			refreshTrackInfoViews();
		}
		else if(id == 3)
		{
			final AudioItem audioItem = gettingTrackInfo;
			if(audioItem != null)
			{
				// A live stream gets its stream metadata fetched unless its source matches
				// lastInvalidHtml; then the info shows at once with empty metadata.
				if(audioItem.type.isLiveStream())
				{
					if(isNewMetadata(audioItem.source))
					{
						gettingTrackInfo = audioItem;
						MetadataFetchTask.ResultListener listener = new Audio239173_TrackInfoResultListener(this, audioItem);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] {audioItem.source});
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				gettingTrackInfo = audioItem;
				MetadataCallback listener = new Audio239173_TrackInfoMetadataCallback(this, audioItem);
				// Assets are read through a file descriptor from the asset manager; every other
				// item goes to FileInfoTask by its source.
				if(audioItem.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try
					{
						String uri = audioItem.source;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and source "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses "a.mp3" alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						// The info dialog then shows what the item itself says.
						e.printStackTrace();
						if(handler != null)
						{
							handler.post(new Audio239173_TrackInfoFallbackRunnable(this, audioItem));
						}
						return;
					}
				}
				FileInfoTask fileInfoTask = new FileInfoTask(listener);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[] {audioItem.source});
				return;
			}
			// With no item to describe, the progress dialog is removed and a toast says so.
			if(handler != null)
			{
				handler.post(new Audio239173_UnableToGetTrackInfoRunnable(this));
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		switch(type)
		{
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

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go through the service while it holds this playlist; otherwise
	 * they only move this playlist's index and redraw the rows. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);
				audioEventName();
				getString(R.string.Audio239173_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239173");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			if(isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			switch(getRepeatMode())
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				return;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * With the menu item present its action view is expanded now; otherwise the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view when present and drops any pending request either way.
	 */
	private void stopRefreshSpinner()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * seekBar is looked up anew on every call because onStop clears it; without a seek bar in the
	 * layout nothing is updated. When the service holds this playlist the bar is enabled, sized to
	 * the duration and moved to the position, with polling while playing. Otherwise the bar is
	 * disabled and zeroed, the title shows the no-track text, the blink stops and the rows redraw.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when no title view is cached or no real
					// title is shown, so a title set by a broadcast is kept. Example: a no_track
					// statusText is replaced, while "Genesis 2" with a cached view stays.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 from the service means unknown, and the label then reads "0:00"; the
					// duration below follows the same rule.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. A drag seeks the service only while it
				// holds this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				// True while playing shows the pause button.
				setPlayButtonVisible(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the playlist file with the given maximum age in milliseconds; the
	 * receiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes it call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.action.LOAD", null, this, Audio239173_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239173_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent that names the
	 * file is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239173.PlaylistManager.action.SAVE", null, this, Audio239173_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239173_playlist.json");
		Audio239173_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the service onto newPlaylist while keeping its track. When the service's list is not
	 * identical to the playlist field, which callers have already set to newPlaylist, and is not
	 * the same playlist, nothing is touched. For the same playlist the playing item is located in
	 * the new list: by the service's index while it still points at that item, otherwise by item
	 * and then by source. The player state is copied over and the service receives the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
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
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3 but item 3 is no longer the playing item;
					// finding the playing item at 5 in the new list makes 5 the current index,
					// provided isValidIndex accepts it.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if(currentAudioItem != null)
						{
							index = newPlaylist.indexOf(currentAudioItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfSource(currentAudioItem.source);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so the new list reports the same playing, paused or stopped state as the
				// service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// A service with no playlist gets the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The flag means playback is active: true shows the pause button and hides play, but only
	 * while the service holds this playlist; every other case shows play. Example: true while
	 * another screen's playlist plays still shows play.
	 */
	private void setPlayButtonVisible(boolean visible)
	{
		boolean paused = visible && isPlayingPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(paused)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(paused)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it primary; off, or any other mode, resets
	 * the shuffle drawable and tints it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistShuffle)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton == null)
			return;
		switch(playlistShuffle)
		{
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		case SHUFFLE:
			shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			return;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
	 * drawable. Active modes end up tinted primary and OFF secondary; for ALL_TRACKS the last
	 * setColorFilter call sets the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIcon == null)
			return;
		switch(repeatMode)
		{
		case OFF:
			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		case ONE_TRACK:
			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			return;
		case ALL_TRACKS:
			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			return;
		default:
			repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the single reused toast gets the text and is
	 * shown again.
	 */
	private void showToast(String s)
	{
		if(s != null && s.length() > 0)
		{
			if(statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null)
			{
				statusToast.setText(s);
				statusToast.show();
			}
		}
	}

	/**
	 * The label is looked up once and cached; if the layout lacks it the text is dropped.
	 */
	private void setTotalTimeText(String s)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTimeText(String s)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the title
	 * checks still see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Started for a paused player; state changes to Preparing, Playing or Stopped call
	 * stopTitleBlink.
	 */
	private void startTitleBlink()
	{
		if(titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeView is known; otherwise it stops the timer and forces the
	 * label visible, so a blink does not leave it hidden.
	 */
	private void stopTitleBlink()
	{
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
