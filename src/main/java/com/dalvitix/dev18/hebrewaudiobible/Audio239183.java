/*
 * Shows a list of audio tracks above a bar of playback controls, and drives two bound services: an
 * audio service that plays the tracks and a cache service that downloads them. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by a separate playlist manager service, whose local broadcasts hand the result back
 * through a static slot on that manager. When the audio service connects, the playlist is given to
 * it or taken from it. Service state reaches the screen through inner broadcast receivers that
 * onStart registers and onStop unregisters, along with the service bindings. Context-menu actions
 * are dispatched on the menu group id and cover ringtones (behind a settings-then-storage
 * permission chain), sharing, track info dialogs and cache downloads. Shuffle and repeat modes are
 * stored in shared preferences and copied into the playlist and the service.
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

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for the playlist adapter, which is why refreshAdapter passes this three
 * times.
 */
public class Audio239183 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean sInitialized = true;
	/**
	 * Static, so every instance shares it; checkActivityState consults it.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

	/** Broadcasting */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created and registered in onStart only while null, then unregistered and nulled in onStop,
	 * so each start registers it exactly once.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** States */
	int playingIndex = -1;

	/** Service sync */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and before onServiceConnected arrives. With serviceBound it
	 * stops onStart from binding twice, and it tells onStop that unbindService is still needed
	 * when the connection has not yet been delivered.
	 */
	private boolean serviceStarting = false;

	/** Broadcast receivers */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field follows the same rule as audioCacheServiceReceiver: non-null exactly
	 * while registered with the local broadcast manager.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Main views */
	protected RecyclerView playlistView;
	/**
	 * Used twice: savePlaylistPosition stores its first completely visible row under listIndex,
	 * and refreshAdapter scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, and
	 * refreshPlaybackUi treats a null view as a reason to rewrite the title from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up again by each refreshPlaybackUi call and set to null in onStop, so progressUpdater
	 * and the position broadcast skip seekbar work until the next refresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Only written by applyColors(int, int) when it is given a colour other than -1; it then
	 * paints the inflated control bar.
	 */
	private int backgroundColor;
	/**
	 * These starting values last only until applyColors runs at the end of onCreate. The primary
	 * colour tints play, pause, prev, next, the time labels and active mode indicators; the
	 * secondary colour tints inactive indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * The last text handed to setTrackTitle, kept even when the view is missing. It is saved with
	 * the instance state, and several handlers compare it with no_track to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;

	/** Actionbar */
	private boolean needRefreshAction;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation itself. needRefreshAction decides whether that item stays in the
	 * menu at all.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null whenever the refresh action was removed from the menu, in which case starting or
	 * stopping the animation only updates startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/** Feature flags */
	private boolean shareActionAllowed = true;

	/** Progress */
	private boolean blinkState = false;
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that builds the
	 * activity; track-info callbacks use it to run dialog work there.
	 */
	private final Handler uiHandler = new Handler();

	/** Track info */
	boolean showingTrackInfo;
	/**
	 * Inflated only when dialog 2 is first created, so until then updateTrackInfoViews and
	 * onSaveInstanceState skip all view work.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings are filled by showTrackInfo or TrackInfoErrorRunnable, shown by
	 * updateTrackInfoViews, and saved and restored with the instance state, so an open info dialog
	 * keeps its text across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it only while
	 * the dialog is showing, and updateTrackInfoViews reapplies it through a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * A track source equal to this value is treated by isNewInfoUrl as having no metadata to
	 * fetch. It is restored from the bundle key LastBad7Html, and it is volatile so a write from
	 * another thread is seen on the UI thread.
	 */
	volatile String lastInvalidInfoUrl;

	/** Track whose info is being fetched */
	AudioItem pendingTrackInfoItem;

	/** Background tasks */
	TrackInfoTask trackInfoTask;
	/**
	 * Cancelled with interruption and set to null in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoCallback;

	/** Ringtone */
	private boolean ringtoneAllowed = false;

	/** Notification */
	private boolean notificationAllowed = false;

	/** Alarm */
	private boolean alarmAllowed = false;

	/** Share */
	private boolean shareAllowed = true;

	/** Playlist */
	private Playlist playlist;
	/**
	 * True when the playlist comes through the playlist manager. It decides whether onRestart
	 * reloads or re-expands the list and whether onStop saves it, and it is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by onServiceConnected and refreshAdapter: while it is true, whichever of them runs with
	 * both a playlist and a service starts track 0 and then clears it.
	 */
	private boolean playlistLoadPending;

	/** Service connections */
	private AudioService audioService;
	/**
	 * audioCacheBound takes the return value of bindService in onStart, so a bind that fails
	 * leaves it false and the next onStart tries again; onServiceDisconnected also clears it.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;

	/** Other */
	private Toast toastMessage = null;
	/**
	 * Replaced in each onStart with the value stored by PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * pendingRequestType holds the context-menu action (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestItem the track index while the permission prompts and the settings screen run;
	 * -1 in either means nothing is pending. Both are saved in the instance state, so a request
	 * survives recreation during a prompt.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;

	// Lifecycle
	private boolean retainingConfig;
	/**
	 * Captured from the default display at the end of onCreate; -1 remains when no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means none. It is cleared once the request has
	 * been used.
	 */
	private int autoPlayTrack = -1;

	// ----------------------------------------------------------
	// Audio service events

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The service instance comes out of the binder's stored reference; every later step checks
		// audioService for null before using it.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;
			// The controls are refreshed first, so they show the service's state before the
			// playlist handover below changes anything.
			refreshPlaybackUi();

			// A service that is paused on this playlist makes the current-time label blink,
			// matching what the Paused broadcast does.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}

			/** Playlist switching */
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: a service with no tracks receives this list; a service holding the
				// same playlist is followed, so this screen uses the service's copy with its
				// current index and state; a service playing some other list is left alone and
				// keeps playing it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist; give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The service has the same playlist; use the service's copy
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					// Update the adapter
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Playback?
				if (autoPlayTrack >= 0) {
					// An explicit start track wins over a pending load, and both pending flags are
					// cleared once it is used. It plays only if the service is stopped or paused on
					// another playlist.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					// Example: an intent with AutoPlayTrack 3 and a stopped service plays track 3.
					// Clearing it here means a later reconnection after onStop and onStart does
					// not start track 3 again.
					autoPlayTrack = -1;
					playlistLoadPending = false;
				} else if (playlistLoadPending) {
					playTrack(0);
					playlistLoadPending = false;
				}
			}

			// The indicators are redrawn once the service is known, because the mode getters fall
			// back to the service's modes when no preference value is found.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Binding here only makes the service reachable; it does not trigger a cache scan.
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			audioCacheBound = true;

			/** Load the cache */
			final String cacheFilename = "audio_cache.dat";
			// The shared cache file is selected before mergeAndDeleteCache is given the file named
			// after this activity, so the selection is in place before anything is merged.
			audioCacheService.setCurrentFile(cacheFilename);
			audioCacheService.mergeAndDeleteCache("Audio239183_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The track-info loader is dropped with the cache service it was attached to.
			trackInfoCallback = null;
		}
	};

	// ----------------------- Receivers ------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// shouldUpdateService is computed before the playlist field is replaced, so it
			// compares the service with the old list: true when a service exists and either has no
			// playlist or has the same playlist. Example: a service playing another screen's list
			// gives false, and that list is not replaced below.
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldUpdateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// The current modes are read before the swap, so the loaded list takes the user's
				// present shuffle and repeat settings instead of whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Audio239183_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over into the new
					// list when the service holds the same playlist, and leaves the service
					// untouched when it holds a different one.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager, with the modes just
					// applied.
					savePlaylist();

					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays, which later
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED except that nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding; the spinner stops
				// whether or not a playlist came back.
				boolean shouldUpdateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Audio239183_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant. Of the error kinds, only a failed expansion has UI to
				// undo, the running spinner.
				String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Any of the four cache actions registered in onStart redraws every row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show each track's cache state
			if (playlistView != null && playlistView.getAdapter() != null)
				playlistView.getAdapter().notifyDataSetChanged();
		}
	}

	/** Playback */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts are ignored while the service plays some other list, so the controls
			// follow the service only for this screen's playlist.
			if (!isPlayingPlaylist())
				return;

			if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
				// Enum.valueOf throws for a missing or unknown state string, so the service must
				// always send a state name with STATE_CHANGED.
				String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
				intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// While preparing, the pause button is shown and any pause blink is stopped,
					// and the bar and the current time are reset to zero for the new track.
					case Preparing:

						// Set up labels
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayButtonsVisible(true);
						startBlinking();

						// Clear UI
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;

					// The seekbar field may be null after onStop, so it is looked up again before
					// being reset.
					case Stopped:
						// Reset progress bar
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						// Update play/pause buttons
						setPlayButtonsVisible(false);
						startBlinking();

						// Clear the title unless it already shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					// refreshPlaybackUi sets the seekbar range and title and starts the one-second
					// progressUpdater loop while the service is playing.
					case Playing:

						// Set up labels and seekbar range
						refreshPlaybackUi();
						setPlayButtonsVisible(true);
						startBlinking();

						break;

					// The play button returns, and the current time keeps blinking until
					// startBlinking stops it.
					case Paused:

						// Update play/pause buttons
						setPlayButtonsVisible(false);

						// Blink the time
						if (progressBlinker != null)
							progressBlinker.start();

						break;

					default:
						break;
				}

				// Every row is redrawn after any state change, so the list shows the new playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {

				// Update progress bar
				if (seekBar != null) {
					// The position is in the same unit as getDuration, which refreshPlaybackUi
					// uses as the seekbar maximum, so it can be applied to the bar directly.
					int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

				/** Update text */
				String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A text that arrives while the service is stopped
				// blanks the title unless it already shows no_track, the same rule as the Stopped
				// case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)) {

				// Nothing to do here
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(intentAction)) {
				// Service errors reuse the title line; a missing message leaves the title as it
				// was.
				String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/** Cache sync */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs. doInBackground reads the activity's fields from the
		 * background thread without any locking.
		 */
		Audio239183 activity;

		/**
		 * Reconciles each track's cache entry with the file on disk and with the player, and
		 * returns a Boolean that is true when any entry was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			/** Copy references */
			Playlist listToSync = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;

			/** See if there's anything to do */
			boolean cacheChanged = false;
			// Nothing is checked without both a playlist and a bound cache service, and the result
			// is then false.
			if (listToSync != null && cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				/** See whether we can determine the current track */
				if (activity.audioService != null) { /* We're connected to the service */
					// When the service plays another list, playingTrack is an empty item, and the
					// isSamePlaylist checks below keep every track from being treated as the
					// current one.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// isCancelled is checked once per track, so the cancel(true) in onStop ends
					// the scan between tracks rather than midway through one.
					for (int i = 0; i < trackCount; ++i) {
						/** Bail if we've been cancelled */
						if (isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String trackUrl = track.source;
							boolean isPlayingTrack = track.isSameItem(playingTrack);

							/** Quick test if item is in the cache */
							boolean loaded = cacheService.isLoaded(trackUrl);
							if (loaded) {
								CacheItem cacheEntry = cacheService.getItem(trackUrl);
								// A saved entry loses its saved flag when caching is disabled, it
								// has no file name, or its file is gone. Example: with
								// cacheEnabled false, fileExists is false for every entry, so
								// every saved entry becomes unsaved.
								if (cacheEntry.saved) {
									/** Unsave it if the file is gone */
									boolean fileExists = (cacheEnabled && cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 &&
											(new File(cacheService.getPath(trackUrl))).exists());
									if (!fileExists) {
										cacheService.setSaved(trackUrl, false);
										cacheChanged = true;
									}
								} else {
									// A downloaded but unsaved entry becomes saved when its file
									// exists, and goes back to READY when it does not. Either way
									// the cache changed.
									if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (cacheEnabled && cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 &&
												(new File(cacheService.getPath(trackUrl))).exists());
										if (fileExists) /* Just saved */
											cacheService.setSaved(trackUrl, true);
										else /* Deleted */
											cacheService.setStatus(trackUrl, CacheItem.CacheState.READY);
										cacheChanged = true;
									}
								}

								// Queued entries start downloading only when auto-download is on
								// and the track is downloadable and not a live stream. An entry
								// still marked PLAYING or STREAMING that is not the service's
								// current track is reset to STOPPED.
								CacheItem.CacheState status = cacheEntry.state;
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream())
										cacheService.download(track.source);
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isSamePlaylist || !isPlayingTrack) {
										cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// This runs whether or not the track had a cache entry. A service that
							// is neither playing nor paused leaves the status as it is.
							if (isSamePlaylist && isPlayingTrack) { /* Currently playing track */
								if (activity.audioService.isPlaying()) { /* Playing or streaming */
									if (activity.audioService.isStreaming())
										cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
									else
										cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) { /* Paused */
									cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
								continue;
							}
						}
					}
				} else { /* Not connected to the service */
					/** Status for all items */
					int trackCount = activity.playlist.size();
					// Without the service the playing track cannot be known, so only the file
					// checks run and no playback status is touched.
					for (int i = 0; i < trackCount; ++i) {
						/** Bail if we've been cancelled */
						if (isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String trackUrl = track.source;
							boolean loaded = cacheService.isLoaded(trackUrl);
							if (loaded) {
								CacheItem cacheEntry = cacheService.getItem(trackUrl);
								if (cacheEntry.saved) {
									/** Unsave it if the file is gone */
									boolean fileExists = (cacheEnabled && cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 &&
											(new File(cacheService.getPath(trackUrl))).exists());
									if (!fileExists) {
										cacheService.setSaved(trackUrl, false);
										cacheChanged = true;
									}
								} else {
									if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (cacheEnabled && cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 &&
												(new File(cacheService.getPath(trackUrl))).exists());
										if (fileExists) /* Just saved */
											cacheService.setSaved(trackUrl, true);
										else /* Deleted */
											cacheService.setStatus(trackUrl, CacheItem.CacheState.READY);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cas = activity.audioCacheService;
			}

			// The flag is boxed for the untyped AsyncTask; onPostExecute unboxes it again.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; a task cancelled after its scan still returns early here and
			// redraws nothing.
			Boolean wrapped = (Boolean)result;

			/** Bail if we've been cancelled */
			if (isCancelled())
				return;

			/** Anything to do? */
			if (wrapped) {
				/** Nudge the adapter */
				final RecyclerView recyclerView = activity.playlistView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected final boolean checkActivityState() {
		// The shared static state object decides whether this activity may run, checked against
		// the name none.
		return activityState.check(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239183_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/** Call the base class */
		super.onCreate(savedInstanceState);

		/** Local broadcasts */
		broadcastManager = LocalBroadcastManager.getInstance(this);

		/** Set title, etc. */
		setActivityTitle(R.string.Audio239183_activity_title);

		/** Inflate the music controls */
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the control-bar layout. setInflatedId(View.NO_ID) keeps whatever
		// id that layout gives its root instead of overriding it.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		/** Capture the main views */
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Play and pause are kept in fields because setPlayButtonsVisible swaps them; the other
		// controls only need their click listener.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		/** Capture UI elements */
		playlistView = (RecyclerView)findViewById(R.id.recycler);

		/** Set up the list */
		playlistView.setHasFixedSize(true);
		// A fixed size set just above lets the RecyclerView skip re-measuring itself when rows
		// change.
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		/** Restore the saved state */
		boolean showingTrackInfoLoading = false;
		// A non-null GettingTrackInfo item means a track-info fetch was running when the state was
		// saved; showingTrackInfoLoading then makes the load below pass 0 instead of the one-day
		// age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showingTrackInfoLoading = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// -1 is the default, so a bundle without these keys leaves no permission request
			// pending.
			pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingRequestItem = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		/** External data */
		final Intent startIntent = getIntent();
		// Intent extras are read only on first creation, so recreating the activity does not
		// replay the AutoPlayTrack request.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		/** Load/expand the playlist */
		playlistLoadPending = false;
		// Three paths: with the manager idle and a list that cannot be expanded, the list is built
		// at once from the resource arrays; with the manager idle and an expandable list, a load
		// is requested; with the manager busy, its coming broadcast supplies the list.
		if (!Audio239183_PlaylistManager.isLoadingOrExpanding(this)) {
			/** May need to expand or just load it now */
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239183_track_types, R.array.Audio239183_track_files);
			if (!playlistExpandable) {
				/** Load it immediately */
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio239183/playlist_351664_214224_239183";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio239183_track_files, R.array.Audio239183_track_titles, R.array.Audio239183_track_descriptions, R.array.Audio239183_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			} else {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before being
				// widened to long. Any track-info state, open or loading, passes 0 instead.
				loadPlaylist(!showingTrackInfo && !showingTrackInfoLoading ? 24 * 60 * 60 * 1000 : 0);
			}
		} else {
			// On recreation the flags restored from the bundle are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239183_track_types, R.array.Audio239183_track_files);

			/** Already loading or expanding the playlist */
			if (Audio239183_PlaylistManager.isExpanding(this)) { /* Make sure progress is running */
				// A restart during an expansion keeps the spinner running until PLAYLIST_EXPANDED
				// or the manager's error stops it.
				startRefreshAnimation();
			}
		}

		/** Volume keys control the music stream */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/** Initialize advertisement, if any */
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		/** Get the current display rotation */
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay is checked for null before use, so displayRotation stays -1 when there
		// is no display.
		if (display != null)
			displayRotation = display.getRotation();

		/** Start with the theme's colors */
		applyColors(-1);
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme's active colour; the secondary
	 * colour is that theme's inactive variant of the primary. Example: a theme id of 0 leaves
	 * primaryColor at its previous value and makes secondaryColor equal to it.
	 */
	private void applyColors(int color) {
		// -1 takes the primary color from the toolbar theme
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), primaryColor);

		/** Play and pause icons use the primary color */
		ImageView play = ((ImageView)findViewById(R.id.play));
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = ((ImageView)findViewById(R.id.pause));
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		/** Text and navigation use the primary color, indicators the secondary one */
		TextView trackTitle = ((TextView)findViewById(R.id.track_title));
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		TextView currentTime = ((TextView)findViewById(R.id.time_current));
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView prev = ((ImageView)findViewById(R.id.prev));
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = ((ImageView)findViewById(R.id.next));
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = ((ImageView)findViewById(R.id.indicator_shuffle));
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = ((TextView)findViewById(R.id.time_total));
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	@Override
	protected final void applyColors(int finalColor, int primary) {
		if (finalColor != -1) {
			backgroundColor = finalColor;
			LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
			if (bar != null)
				bar.setBackgroundColor(backgroundColor);
		}

		/** Apply the colors */
		applyColors(primary);
	}

	/**
	 * Returns audio_event, the lower-cased word followed by the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		// The player type is re-read on every start, so a change to PodcastPreferences made
		// elsewhere takes effect when the screen returns.
		super.onStart();

		/** Get the player type */
		playerType = PodcastPreferences.getPlayerType(this);

		/** Bind to the service */
		if (!serviceBound && !serviceStarting) {
			/** Binding; wait for the connection */
			serviceStarting = true;

			final Intent audioIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
			// later on the main thread, so the refreshPlaybackUi at the end of onStart still sees
			// the previous audioService, or null.
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		/** Hook up the broadcast receivers */
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceIntentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			/** Start up the broadcast receiver */
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (setRingtoneReceiver == null) {
			/** For ringtone status */
			final IntentFilter setRingtoneIntentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			/** Start up the broadcast receiver */
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}

		if (playlistManagerReceiver == null) {
			/** For playlist load/save status */
			final IntentFilter pmIntentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmIntentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmIntentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmIntentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmIntentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.broadcast.ERROR");
			pmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			/** Start up the broadcast receiver */
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, pmIntentFilter);
		}

		// The cache service is started so that downloads outlive this screen, and bound to take
		// its requests; its broadcasts refresh the rows, which show each track's cache state.
		if (!audioCacheBound) {
			Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// The bound flag takes bindService's return value rather than waiting for the
			// connection.
			audioCacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
		}

		/** Update the status */
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist is refreshed: an EXPANDED status re-expands it from the
		// resource arrays, and a SAVED status reloads it with the one-day age limit.
		super.onRestart();

		if (playlistExpandable) {
			/** Refresh the ad, if any */
			AdManager.refresh();

			PlaylistStatus status = Audio239183_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) { /* Expire after 1 day */
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// The list position, player state and current track are written on every pause, so they
		// are stored before the activity can be stopped or killed.
		super.onPause();

		/** Save the state of the playlist */
		savePlaylistPosition();

		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		/** Re-initialize advertisement, if any */
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * The stored name is parsed with valueOf, so a name that is not a RepeatMode constant throws;
	 * a missing key gives OFF. The playlist and service values are used only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		return repeatMode != null ? repeatMode : playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return shuffleMode != null ? shuffleMode : playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
	}

	@Override
	protected void onStop() {
		// Order: save the playlist, cancel the cache scan, unbind the player, unregister
		// receivers, unbind the cache service, then drop cached views and stop the spinner.
		super.onStop();

		/** Save the playlist unless the manager is already writing it */
		if (playlistExpandable) {
			// Skipping the save while the manager is itself saving or expanding keeps two writes
			// of the same file from overlapping.
			boolean alreadyWritingPlaylist = Audio239183_PlaylistManager.isSavingOrExpanding(this);
			if (!alreadyWritingPlaylist) {
				savePlaylist();
			}
		}

		/** Stop the cache sync task */
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		/** Unbind from the service */
		if (serviceBound || serviceStarting) {
			// Unbinding also covers a bind still in progress, and both flags are reset so the next
			// onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		/** Unregister all the various receivers */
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

		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		/** Reset references */
		trackTitleView = null;
		// Dropping these views makes later handlers look them up afresh after onStart.
		seekBar = null;

		/** Stop the actionbar progress spinner */
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		/** Stop the running task */
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the fetch thread, and the reference is dropped so no
			// stale task is reused.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// The blink timer is stopped so it does not keep toggling a label after the activity has
		// been destroyed.
		if (progressBlinker != null)
			progressBlinker.stop();

		/** Dereference */
		audioService = null;

		/** Call the base class */
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		retainingConfig = true;

		/** Pass to the base class */
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Example: a null url gives false, a url equal to lastInvalidInfoUrl gives false, and any
	 * other url gives true.
	 */
	private boolean isNewInfoUrl(String url) {
		if (url == null || (url != null && url.equals(lastInvalidInfoUrl)))
			return false;

		return true;
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 the loading spinner. Each is created once
	 * and then prepared on every showDialog, which is why dialog 3 is removed with removeDialog
	 * when its task ends.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		switch (id) {
			case 2:

				// Create the track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Closing the dialog by OK or by cancel clears the flag, so
						// onSaveInstanceState stops capturing its scroll position and recreation
						// does not reopen it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();

				break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				d = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner stops the fetch, forgets the pending item and
						// removes the dialog so it is rebuilt the next time; nothing happens when
						// no task is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio239183.this.removeDialog(3);
						}
					}
				});
				break;

			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	/**
	 * Blanks the track-info fields before a fetch's result fills them.
	 */
	void clearTrackInfoState() {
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
	void prepareTrackInfoFields() {
		if (pendingTrackInfoItem != null) {
			pendingTrackInfoItem.artist = trackInfoArtist;
			pendingTrackInfoItem.album = trackInfoAlbum;
			pendingTrackInfoItem.year = trackInfoYear;
		}
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void updateTrackInfoViews() {

		// Track information
		if (showingTrackInfo && trackInfoView != null) {
			// The title falls back to the track_has_no_title string. Each section below hides its
			// heading, divider and text together when its field is null or empty.
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (tv != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					tv.setText(trackInfoTitle);
				else
					tv.setText(getString(R.string.track_has_no_title));
			}

			// Artist
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			// Album
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			// Year
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			// Shoutcast
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			// Description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// Restore scrollview position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted rather than applied directly, so it runs after the
					// current layout pass has sized the new text.
					if (scrollView != null)
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// Update data
		super.onPrepareDialog(id, d);

		// Dialog 3 starts the fetch for pendingTrackInfoItem; the running task is kept in
		// trackInfoTask so cancelling the spinner can stop it.
		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {

			// Pending task
			final AudioItem item = pendingTrackInfoItem;
			// Live streams fetch stream metadata unless their source is the last known invalid
			// URL, in which case the dialog opens at once with empty metadata.
			if (item != null) {
				// Need track info
				if (item.type.isLiveStream()) {

					// Need shoutcast information
					if (isNewInfoUrl(item.source)) {
						// Kick off task
						pendingTrackInfoItem = item;
						final MetadataFetchTask.ResultListener callback = new FetchResultListener(this, item);
						final MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.source);
					} else { /* There is no valid metadata to fetch */
						/** Just show a dialog with what we have */
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// Need file information

					// Kick off the task
					pendingTrackInfoItem = item;
					final MetadataCallback callback = new MetadataReadyCallback(this, item);
					// Assets are resolved against the playlist folder. Example: folder audio and
					// source a.mp3 open audio/a.mp3, while a null or empty folder opens a.mp3 as
					// is.
					if (item.isAsset()) {
						// Get file info from the asset manager
						final AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						// Need to find the asset folder
						try {
							String filename = item.source;
							String path = filename;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								path = folder + "/" + filename;

							// Open the file
							task.execute(getAssets().openFd(path));
						} catch (IOException e) { /* Asset not found */
							e.printStackTrace();

							// Post error on UI thread
							if (uiHandler != null) {
								// An IOException from openFd switches to the error runnable, which
								// opens the info dialog with only the title and description.
								uiHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						final FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.source);
					}
				}
			} else {
				// Show error
				if (uiHandler != null)
					uiHandler.post(new ToastRunnable(this));
				// Without a pending item there is nothing to fetch, so a toast is shown and the
				// error is logged instead.
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll position is stored only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);

		// Track info request in progress
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastInvalidInfoUrl);

		// Track information
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {

			// Determine the scrollview position
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		savedInstanceState.putInt("PendingPermissionType", pendingRequestType);
		savedInstanceState.putInt("PendingPermissionTrack", pendingRequestItem);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager receives a starting playlist through its static slot and the resource ids
	 * through intent extras, and answers later with PLAYLIST_EXPANDED or an error broadcast.
	 */
	private void expandPlaylist() {
		/** Ask the playlist manager to expand the playlist */
		final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239183_PlaylistManager.class);

		/** Create a playlist object to work with */
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio239183/playlist_351664_214224_239183";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The static slot is filled before startService, so the playlist is already in place by
		// the time the manager handles the request.
		Audio239183_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239183_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239183_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239183_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239183_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239183_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		/** Ensure the progress spinner is running */
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter and later calls only swap its playlist. The stored list
	 * position is then reapplied, and pending playback is started under the same rules as in
	 * onServiceConnected.
	 */
	private void refreshAdapter() {
		if (playlistView == null)
			return;

		/** Create or update the adapter */
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239183));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		/** Restore the list position */
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		/** Start pending playback */
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 2 with the service paused on this same playlist does not
			// play, yet the request is still cleared, so it is never retried.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Returning here skips clearing the flag, which is fine since nothing is pending.
				if (!playlistLoadPending)
					return;
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}
			playlistLoadPending = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
		// Modes live in a named preferences file, separate from the activity-private preferences
		// that hold the list position.
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The new mode goes to the service, the playlist, the indicator and the preferences. commit
	 * writes synchronously, so the stored mode is current when the next getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the indicator
		updateRepeatIndicator(repeatMode);

		// Save in shared preferences
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display the mode to the user briefly
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The local list is shuffled first. The service's list is shuffled too unless it holds the
	 * same items as the local one, and with no local list it is always shuffled.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true))
					servicePlaylist.shuffle();
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save in shared preferences
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Display the mode to the user briefly
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Writes the list position, player state and current track into the activity-private
	 * preferences; the last two only when a playlist exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// List position
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is completely visible, so 0 is saved instead.
			if (visibleIndex == RecyclerView.NO_POSITION)
				visibleIndex = 0;

			// Save in shared preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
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
	 * Share is pinned as an action whenever it is allowed. The refresh item survives only when
	 * needRefreshAction is set, and an animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu
		MenuInflater inflater = getMenuInflater();

		// Add custom options
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Optional share action
		if (shareActionAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(flags);
				if (item != null) {
					item.setShowAsAction(flags);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh action
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class appends its common items and supplies the return value.
		return super.addCommonMenuItems(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get the state of the indicators
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Any shuffle mode other than SEQUENTIAL checks the on item; repeat modes other than
		// ONE_TRACK and ALL_TRACKS check off.
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem sub = shuffleMenu.findItem(id);
				if (sub != null)
					sub.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem sub = repeatMenu.findItem(id);
				if (sub != null)
					sub.setChecked(true);
			}
		}

		// Show the menu
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			// Share the current track
			case R.id.share:

				// Text comes, in order of preference, from the service's now-playing text plus its
				// URL source, then from the playlist's current item through buildShareText, and
				// finally from NowPlayingFormatter with playingIndex. Example: now-playing text N
				// and a URL source S give listening_to of N followed by a space and S.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackText);

					// Add the current URL
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.source;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) { /* Not playing */
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playingIndex));

				// Create share intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				// Start the intent
				startActivity(shareIntent);
				handled = true;
				break;

			// Refresh the list from the master playlist
			case R.id.refresh:

				// Save state
				savePlaylistPosition();

				// Refresh the playlist
				expandPlaylist();

				// Analytics
				getEventName();
				getString(R.string.Audio239183_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239183");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;

			// Jump to the current track
			case R.id.goto_current_track:
				// Only a toast is shown; the list does not scroll to any track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// Stop playing
			case R.id.stop:

				// Stop the player service
				if (audioService != null) {
					// The stop action is delivered with startService to the service's own class
					// rather than through the binding.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			// Shuffle mode
			case R.id.shuffle_mode_on:
				// handled stays false for the shuffle items, so the base class's
				// onOptionsItemSelected also runs after the mode change.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Sequential mode
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat modes
			case R.id.repeat_mode_off:
				// The repeat items change nothing without a playlist and then fall through to the
				// base class.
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

			default:
				break;
		}

		// Bubble up when not handled locally
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist() {
		// True only when the service exists and holds the same playlist as this screen; most
		// control handlers use it to decide between the service and the local list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry uses its group id as the action and its item id as the track index, which
	 * onContextItemSelected reads back. Invalid indexes get no menu entries at all.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		// Bail if invalid index
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		// Get the track
		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			/** Track information */
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else { // Just the title
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		/** Ringtone, only on devices with telephony */
		if (ringtoneAllowed && hasTelephony()) {
			// hasTelephony keeps the ringtone entry off devices without a phone radio, the same
			// check setRingtone makes before setting a ringtone.
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		// Notification sound
		if (notificationAllowed)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		// Alarm sound
		if (alarmAllowed)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		// Share the track
		if (shareAllowed)
			menu.add(4, index, 0, R.string.audio_context_menu_share);

		// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
		// cancelled while queued or downloading (13) and deleted from it once there (19)
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// At most one download action set appears: delete for a saved file, cancel while
			// queued or downloading, otherwise download-and-play and download-only.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
			if (cacheItem.saved)
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			else {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items without an id go to the base class
		int id = item.getItemId();
		// Items with id -1 carry no track index, so they are left entirely to the base class.
		if (id == -1)
			return super.onContextItemSelected(item);

		// The group identifies the action, the item id the track index
		int menuItem = item.getGroupId();

		// The group id selects the action and the item id carries the track index. Groups 1 to 4
		// and 6 come from populateContextMenu. Pause (16), stop (17) and replay (18) act only
		// on the service's playlist.
		if (menuItem == 16) { /* Pause */
			// Pause and stop act only when the service holds this playlist and the index is valid;
			// the index need not be the track currently playing.
			if (audioService != null && playlist != null) {
				final boolean isCurrentPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id);
				if (isCurrentPlaylistTrack) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
		} else if (menuItem == 17) { /* Stop */
			if (audioService != null && playlist != null) {
				final boolean isCurrentPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id);
				if (isCurrentPlaylistTrack) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		} else if (menuItem == 18) { /* Replay */
			if (audioService != null && playlist != null) {
				boolean updated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					/** Jump back to the beginning of the stream */
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
					updated = true;
				} else if (audioCacheService != null) {
					/** Reset the cached progress */
					audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
					updated = true;
				}

				/** Update the adapter */
				if (updated) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		} else {
			switch (menuItem) {
				case 1:
					// Setting a sound takes up to two steps: without permission to write system
					// settings (API 23 and up) the settings screen comes first and
					// onActivityResult continues; otherwise the storage check runs and setRingtone
					// follows.
					if (ringtoneAllowed) {
						// Android API level 23+ needs the write settings permission
						if (!canWriteSettings())
							requestWriteSettingsPermission(1, id);
						else
							requestStoragePermission(1, id);
					}
					break;

				case 2:
					if (notificationAllowed) {
						// Android API level 23+ needs the write settings permission
						if (!canWriteSettings())
							requestWriteSettingsPermission(2, id);
						else
							requestStoragePermission(2, id);
					}
					break;

				case 3:
					if (alarmAllowed) {
						// Android API level 23+ needs the write settings permission
						if (!canWriteSettings())
							requestWriteSettingsPermission(3, id);
						else
							requestStoragePermission(3, id);
					}
					break;

				case 4:
					// A track that yields no share text falls back to the NowPlayingFormatter
					// title, as the share action bar item does.
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(id);
							if (track != null) {
								String shareText = buildShareText(track);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playingIndex));

								// Create share intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Start the intent
						if (intent != null)
							startActivity(intent);
					}
					break;

				// Setting the pending item before showDialog(3) matters, because onPrepareDialog
				// reads it to start the fetch.
				case 6:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						if (track != null) {
							track.type.isLiveStream();
							pendingTrackInfoItem = track;
							showDialog(3);
						}
					}
					break;

				case 11:

					/** Cache and start playing it */
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each PendingIntent gets its own RequestCodes.next() code, so the
							// play and reload intents stay distinct. With flags 0, a matching
							// existing PendingIntent would be returned with its old extras. Both are
							// immutable, as Android 12 and later require a mutability flag.
							int handlerId = RequestCodes.next();
							int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
							final Playlist listToPlay = playlist;
							final String title = track.title;

							// Intent that plays the track once it has been downloaded
							final Intent playCacheIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
							playCacheIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", id);
							playCacheIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
							if (listToPlay != null)
								playCacheIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", listToPlay.id);
							playCacheIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239183_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playCacheIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);

							/** Pass the playlist load intent to the player */
							Intent reloadIntent = Audio239183_PlaylistManager.createLoadIntent(this, "Audio239183_playlist.json");
							// A second request code keeps the reload PendingIntent distinct from
							// the play one; the player gets a way to reload this playlist's saved
							// file.
							playCacheIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, flags));

							/** Create the service PendingIntent descriptor */
							PendingIntent audioServicePendingIntent = PendingIntent.getService(this, handlerId, playCacheIntent, flags);

							// Kick off the caching service or inform the service directly
							if (audioServicePendingIntent != null) {
								// With the cache service bound the download is queued directly;
								// otherwise an intent starts the service with the same autoplay
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(track.source, false, true, audioServicePendingIntent);
								} else {
									Intent download = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
									download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
									download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
									startService(download);
								}

								getEventName();
								getString(R.string.Audio239183_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio239183");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:

					/** Download the file in the background */
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Download-only: no autoplay intent is passed, so nothing plays when
							// the file arrives.
							if (audioCacheService != null) {
								audioCacheService.download(track.source);
							} else {
								// Download only; the user starts playback manually
								Intent download = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
								download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;

				case 13:

					/** Pass the cancel request into the caching service */
					if (playlist != null && audioCacheService != null) {
						final AudioItem track = playlist.getItem(id);
						if (track != null)
							audioCacheService.cancelDownload(track.source);
					}
					break;

				case 14:
				{
					/** Just start playing it */
					playTrack(id);

					getEventName();
					getString(R.string.Audio239183_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239183");
					break;
				}

				case 15:
				{
					/** Just start playing it */
					playTrack(id);

					getEventName();
					getString(R.string.Audio239183_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239183");
					break;
				}

				// Deleting follows the same bound-or-intent pattern as downloading.
				case 19:

					/** Delete the cached file */
					if (playlist != null) {
						final AudioItem track = playlist.getItem(id);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(track.source);
							} else {
								Intent download = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
								startService(download);
							}
						}
					}
					break;

				default:
					// Unknown group ids go to the base class; every case handled above returns
					// true below.
					return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * The request is recorded first so the later callbacks know what to set. Without storage
	 * permission the user is either shown a rationale dialog or asked directly, and
	 * onRequestPermissionsResult finishes the job with the request code doubling as the sound
	 * type. Example: with permission already granted, action 2 on track 5 sets track 5 as the
	 * notification sound at once and clears the pending state.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		// Remember the request
		pendingRequestType = requestCode;
		pendingRequestItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain the need
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Allowed
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is reused as the permission request code so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio239183.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;

							// Bail if denied
							default:
							// The default label sits just above this case, so every button other
							// than positive clears the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestItem = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

				return;
			} else { /* Ask without explanation */
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}

		// Set it
		switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Reset
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track comes from pendingRequestItem. An empty grantResults array, as when the
		// request is interrupted, sets nothing, and the pending state is reset on every path,
		// including the base-class one.
		switch (requestCode) {
			case 1:
				// Retry request
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				// Retry request
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				// Retry request
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Opens the system screen for letting this app write settings, with request code 50;
	 * onActivityResult then continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		// Remember the request
		pendingRequestType = requestCode;
		pendingRequestItem = index;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// Allowed
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
						startActivityForResult(intent, 50);
						break;

					// Bail if denied
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Before API 23 there is no separate settings-write permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The task references are cleared at once, while the dialog work is posted to the UI thread.
	 * Only the StreamMetadata.empty() instance itself, compared by identity, counts as having no
	 * metadata.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Task is done
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss spinner
					Audio239183.this.removeDialog(3);

					// Set up dialog labels
					if (metadata != null && metadata != StreamMetadata.empty()) { // Shoutcast station
						// Track info
						String title = item.title;
						// Example: title T and song title S give T, two line separators, then S;
						// an empty song title leaves T unchanged.
						String desc = metadata.getSongTitle();
						String newline = System.getProperty("line.separator");
						if (desc.length() > 0)
							title += newline + newline + desc;
						trackInfoTitle = title;

						// Shoutcast stats
						String stats = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = stats;
					} else { // No metadata is available
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Not used
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// Scroll to top
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(2);

					// Analytics
					if (isNewInfoUrl(item.source))
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result of the write settings request
		if (requestCode == 50) {
			// Request 50 is the settings screen. Granting settings there continues straight on
			// with the storage permission for the recorded request; refusing drops it.
			if (canWriteSettings()) {
				// Continue with the storage permission
				if (pendingRequestType != -1 && pendingRequestItem != -1) {
					requestStoragePermission(pendingRequestType, pendingRequestItem);
				}
			} else {
				// Don't set anything
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
		// device without it.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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

	/**
	 * Checks run in order, each ending with its own toast: storage mounted, playlist present,
	 * valid item, not a live stream, and telephony when setting a ringtone. The item, folder and
	 * type then go to SetRingtoneService.
	 */
	private void setRingtone(int index, final int type) {
		// Check for external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure we have the playlist
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure the item is valid
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be used
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Don't try ringtones on devices without telephony
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Set up the intent
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}

	/**
	 * Only the three RingtoneManager types used by setRingtone are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	/**
	 * Example: title T, album A, artist R and no year give "T (A, R)" followed by the URL. An
	 * empty title gives just the URL, and a null item gives empty text. A non-empty result
	 * is wrapped in listening_to.
	 */
	private String buildShareText(AudioItem item) {

		String description = "";
		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				// Add album, artist and year where present
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title T with only year Y gives T (Y); with artist R and year Y it gives
				// T (R, Y).
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear)
							description += ", " + year;
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}

				// Append the URL, if any
				if (item.isUrl())
					description += (description.length() > 0 ? " " : "") + item.source;
			} else {
				// Fall back to the URL
				String url = item.source;
				if (url != null && url.length() > 0)
					description = item.source;
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	@Override
	public void onClick(View v) {
		/** Bail if bogus */
		if (v == null)
			return;

		// Views without a matching id fall through every branch and do nothing.
		int viewId = v.getId();

		if (viewId == R.id.play) {
			// Play hands the local playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Start the player service
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getString(R.string.Audio239183_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239183");
			}

		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}

		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

		} else if (viewId == R.id.prev) {
			// While the service plays this list, the request goes to the service; otherwise only
			// the local cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {

				/** Advance manually when not playing */
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and
			// turns shuffle off.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			// Toggle it
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			// Get the next repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Toggle it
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

	private void startRefreshAnimation() {
		// Start now if the menu item exists, else once it is created
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		/** Stop the animation */
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// The pending flag is cleared too, so a menu created afterwards does not restart the
		// animation.
		startProgressWhenReady = false;
	}

	/**
	 * The seekbar is enabled only while the service plays this playlist. Its maximum comes from
	 * getDuration, and a position or duration of -1 shows 0:00. When the service is playing, the
	 * progress loop is scheduled a second later.
	 */
	private void refreshPlaybackUi() {
		/** Always update the seekbar */
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten from the service only when no title view has been
					// looked up yet or the title still shows no_track, so an error message or
					// blank title is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Kick off the progress timer loop
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on every refresh. Only user drags seek, and only
				// while the service plays this list; the label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Seek to position
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist())
									audioService.seekTo(progress);

								// Update the text label
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				setPlayButtonsVisible(audioService.isPlaying());
			} else {
				// Without the service or with another list playing, the bar is disabled and
				// zeroed, the title shows no_track and every row is redrawn.
				seekBar.setEnabled(false);

				// No bar to seek on
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();

				// Notify changes
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The expiration is a maximum age in milliseconds passed to the manager; callers pass one day,
	 * or 0 while track info is open or loading.
	 */
	private void loadPlaylist(long expiration) {
		/** Ask the playlist manager to load the playlist */
		final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.LOAD", null, this, Audio239183_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239183_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	/**
	 * The current playlist is placed in the manager's static slot before the save request, so the
	 * manager writes this exact list.
	 */
	private void savePlaylist() {
		/** Ask the playlist manager to save the playlist */
		final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239183.PlaylistManager.action.SAVE", null, this, Audio239183_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239183_playlist.json");
		Audio239183_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * visible means the player is active. The pause button shows only when the service also plays
	 * this list. Example: visible true while another list plays still shows the play button.
	 */
	private void setPlayButtonsVisible(boolean visible) {
		// Playing shows the pause button instead of the play button
		boolean showPlayButton = visible && isPlayingPlaylist();

		// Capture the play button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPlayButton ? View.GONE : View.VISIBLE);

		// Capture the pause button
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Get the widget
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		// SHUFFLE only changes the tint and keeps the drawable already set; the other cases reset
		// the drawable to the shuffle icon.
		if (imageButton != null) {
			switch (shuffleMode) {
				/** Sequential playlist mode */
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				/** Shuffle mode */
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Get the widget
		ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		// ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
		// icon and differ only in tint.
		if (imageButton != null) {
			// Initialize by repeat mode
			switch (repeatMode) {
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so a rapid series of mode changes replaces the visible text instead of
	 * queueing several toasts.
	 */
	private void showToast(String message) {
		// Ensure there's a message
		if (message != null && message.length() > 0) {
			// Create the toast if necessary
			if (toastMessage == null)
				toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			// Show this message
			if (toastMessage != null) {
				toastMessage.setText(message);
				toastMessage.show();
			}
		}
	}

	/**
	 * Both time setters look their label up lazily and silently skip when the layout lacks it.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTrackTitle(String s) {
		// The text is stored even when there is no view, so it can be restored or compared later.
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * Stops the blink and leaves the current time visible. It does nothing until the current time
	 * label has been looked up.
	 */
	private void startBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Points the service at the new playlist, keeping the current track selected */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With a service playlist that is not identical to the current one, a different playlist
		// makes this return early and leaves the service alone. For the same playlist, the
		// service's current index is kept if it still points at the playing item; otherwise the
		// item is searched in the new list, first as an item and then by source. Example: service
		// index 4 pointing at another item, playing item at new index 7, sets the new current
		// index to 7.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					/** Find the current track in the new playlist */
					int listIndex = servicePlaylist.getCurrentIndex();
					if (listIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							listIndex = newPlaylist.indexOf(currentItem);
							if (listIndex == -1)
								listIndex = newPlaylist.indexOfSource(currentItem.source);
						} else {
							listIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(listIndex))
						newPlaylist.setCurrentIndex(listIndex);
				}
				// The new list takes the service's player state even when the two are identical.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Negative indexes come from non-track rows and are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		/** Bail if header */
		if (index < 0)
			return;

		/** Play the track and start the service */
		playTrack(index);

		getEventName();
		getString(R.string.Audio239183_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239183");
	}

	/**
	 * The current index is set even when nothing can play. The item is read from the adapter at
	 * the same index, and playback starts only with both an item and a service.
	 */
	private void playTrack(int index) {
		/** Update the playlist */
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Get the item that was clicked
		final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		/** Start the audio service */
		if (item != null && audioService != null) {
			int offset = index;

			// Synchronize playlist on service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			// Start the player service
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", offset);
			startService(playIntent);
			// Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
			// service for the new track.
			trackTitleView = null;

			// Bind to the service if not yet bound
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Each run flips the label between visible and invisible, so two runs make one full blink
	 * cycle.
	 */
	class BlinkRunnable implements Runnable {
		@Override
		public final void run() {
			// Toggle the current time label, if it exists
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	}

	/**
	 * Started when playback pauses and stopped by startBlinking.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new BlinkRunnable());

	/**
	 * Reschedules itself every 1000 ms while the service is playing; the loop ends once playback
	 * stops or the seekbar field is null after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// Update seekbar
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying()) {
						// Update in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Runs on the UI thread after an asset could not be opened. It removes the spinner, resets the
	 * fields, then fills in the item's title and description. prepareTrackInfoFields writes the
	 * empty artist, album and year onto the pending item and ends the fetch. Setting
	 * showingTrackInfo before showDialog(2) lets onPrepareDialog fill the dialog's views.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Audio239183 owner;
		final AudioItem item;
		TrackInfoErrorRunnable(Audio239183 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfoState();
			owner.updateTrackInfoViews();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.prepareTrackInfoFields();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
			Analytics.logEvent(
				"Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
		}
	}
}
