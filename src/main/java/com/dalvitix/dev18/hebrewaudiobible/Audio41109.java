/*
 * Runs a screen that lists one fixed set of audio tracks and drives their playback through a bound
 * AudioService. The list is either built straight from resource arrays or, when it is expandable,
 * loaded, expanded and saved by a separate playlist manager service. The manager answers through
 * local broadcasts, and each answer replaces currentPlaylist, is handed to the audio service by
 * syncServicePlaylist and redraws the RecyclerView adapter. Playback changes arrive both as
 * broadcasts and through the service binding, and refreshPlaybackUi rebuilds the seek bar, times,
 * title and play/pause buttons from the service. A second bound service keeps downloaded copies of
 * tracks, offered per row in the context menu next to ringtone, share and track-info actions.
 * Receivers and both bindings are set up in onStart and released in onStop, and the service fields
 * stay null until a binding connects, so code checks them throughout.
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
import android.graphics.drawable.Drawable;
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
 * Class that helps put together a page element for an activity that plays audio.
 * There is a list of audio files which user can click on to start playing the
 * audio file. User may be able to save the audio as a ringtone or some other
 * sound type. User may also be able to share the audio with others.
 */
public class Audio41109 extends AndromoActivity
        implements View.OnClickListener,
        	PlaylistAdapter.ContextMenuListener,
        	PlaylistAdapter.ItemClickListener
{
	private static boolean firstRun = true;

	/**
	 * Static, so the state it tracks is shared by every instance of this screen and outlives any
	 * single activity object in the process.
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio41109_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /*--------------------------------------------------------------------------------------------
    |   Audio Player data
    |   
    \-------------------------------------------------------------------------------------------*/
    
    /**
     * Optionally keep track of the color of the audio toolbar.
     */
    private int toolbarColor;
    
    /**
     * Color used for controls in their active state.
     */
    private int activeColor = 0xDfffffff;
    
    /**
     * Color used for controls in their inactive state.
     */
    private int inactiveColor = 0xDfffffff;
    
	/**
	 * Cached list of audio items.
	 */
	private Playlist currentPlaylist;

	/**
	 * Non-null while a metadata fetch is pending for this track, which keeps the progress dialog
	 * meaningful; it is parcelled into the saved state so a recreated activity still counts the
	 * fetch as pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata task, cancelled in onDestroy and when the user cancels the progress
	 * dialog.
	 */
	TrackInfoTask trackInfoTask;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Taken from the binder in onServiceConnected; it stays null until the first connection.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Both flags are cleared together in onStop right after unbindService.
	 */
	private boolean bindRequested = false; // guard against multiple "bind" calls

	// Local broadcast
	private LocalBroadcastManager broadcastManager;

	// Which context menu actions are offered
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Each flag here gates both its context menu entry and the matching handler;
	 * shareButtonVisible decides in onCreateOptionsMenu whether the share action is pinned to the
	 * action bar or removed.
	 */
	private boolean shareButtonVisible = true;

	// Saved data when user tries to set new ringtone and has to give
	// permission to write to external storage
	private int pendingType = -1;
	/**
	 * Both pending values use -1 for nothing pending. They are written to the saved state so a
	 * permission round trip that recreates the activity still knows which track and sound type to
	 * set.
	 */
	private int pendingTrack = -1;
	
	/**
	 * Created on the thread that builds the activity, so work posted from fetch callbacks runs
	 * there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	// Whether the blinking current time is shown on the next tick
	private boolean blinkOn = false;

	/**
	 * Read from the launching intent's AutoPlayTrack extra; played once both the service and the
	 * playlist are ready, then reset to -1 so a later reload never plays it again.
	 */
	private int autoPlayTrack = -1;

	int rotation = -1;

	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    /*--------------------------------------------------------------------------------------------
    |   Broadcast Receivers
    |   
    \-------------------------------------------------------------------------------------------*/
    
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered with the local broadcast manager in onStart and
	 * unregistered and nulled in onStop, so a null field means not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Mirrors the audio service's broadcasts into the player controls, but only while the service
	 * is playing this screen's list; state changes also redraw every row so the per-row play and
	 * pause icons follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// We only want to hear about broadcasts for our playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must hold the exact name of a PlaybackState constant, as valueOf
				// matches names exactly.
				switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing resets the position to zero and shows the pause button while the new
                // track gets ready; the title is taken straight from the service rather than
                // waiting for a text broadcast.
                case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				break;
				// The seek bar field may have been cleared by onStop, so it is looked up again
				// here. A title other than the no-track text is blanked, while an existing
				// no-track message is left as it is.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					stopBlink();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				break;
				case Playing:
					// Reloads duration, position and title from the service and schedules the
					// one-second progress updater.
					refreshPlaybackUi();
					setPlayPauseVisible(true);
					stopBlink();
				break;
				case Paused:
					setPlayPauseVisible(false);
					// While paused, the current time flashes until playback resumes or stops.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				break;
				default:
				break;
				}
								
				// Update adapter so that it can change play/pause icons.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// refreshPlaybackUi sets from the service's getDuration.
					int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String txt = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text becomes the no-track string. Non-empty text is replaced with a blank
				// when the service is stopped and a title other than no-track is already showing.
				if (txt == null || txt.length() == 0) {
					txt = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// If we have nothing being played, don't accept the text.
					if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						txt = "";
					}
				}
				setTrackTitle(txt);
			}
			else if (BROADCAST_ERROR.equals(action)) {
				String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's set and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results of setting a sound are not shown.
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces currentPlaylist
	 * and reaches the service, a missing saved list starts a fresh expansion, and the refresh
	 * spinner stops once an expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying;

			// isPlaying is true when the service holds no list at all or one that isSamePlaylist
			// matches. It is computed before currentPlaylist is replaced, so it compares against
			// the old list.
			if (PLAYLIST_LOADED.equals(action)) {
				// If audio service is playing our list, hand it the new one
				isPlaying = (audioService == null) ? false :
					audioService.getPlaylist() == null ? true :
						audioService.getPlaylist().isSamePlaylist(currentPlaylist) ? true :
						false;

				// Get the repeat/shuffle modes of the old playlist and apply it to
				// the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes come from preferences first, so the user's saved settings win over
				// whatever the loaded list carries.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through a static accessor rather than the
				// broadcast, so it is read right after the broadcast arrives.
				Playlist loadedPlaylist = Audio41109_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// Replace the current playlist with the new one.
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// syncServicePlaylist must run after currentPlaylist is replaced, since it
					// keeps the service's current track by searching the new list.
					syncServicePlaylist(currentPlaylist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save new playlist settings
					savePlaylistService();

					// Hands the list over again and restarts the track position at zero when the
					// service was on the old list or had none.
					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// Runs after refreshPlaybackUi. A paused track of this list then shows a
					// blinking current time.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved copy could be loaded, so the list is rebuilt from the resource arrays
				// through an expansion.
				startExpandPlaylist();
			}
			else if (PLAYLIST_EXPANDED.equals(action)) {
				// If audio service is playing our list, hand it the new one
				isPlaying = (audioService == null) ? false :
					audioService.getPlaylist() == null ? true :
						audioService.getPlaylist().isSamePlaylist(currentPlaylist) ? true :
						false;

				// Get the repeat/shuffle modes of the old playlist and apply it to
				// the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio41109_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					// Replace the current playlist with the new one.
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Unlike the loaded branch no save request is sent here, since
					// startExpandPlaylist asks the manager to save after expanding.
					syncServicePlaylist(currentPlaylist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a list arrived, so the spinner never outlasts the expansion.
				stopRefresh();
			}
			else if (PLAYLIST_SAVED.equals(action)) {
				// Nothing to do
			}
			else if (PLAYLIST_ERROR.equals(action)) {
				String errorStatus =
					intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");

				if (errorStatus != null) {
					// The status extra must be the exact name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

					// Saving and loading errors change nothing on screen; only an expansion error
					// stops the refresh spinner, which would otherwise keep running.
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    /*--------------------------------------------------------------------------------------------
    |   AudioCacheService data
    |   
    \-------------------------------------------------------------------------------------------*/
    
	private static final String CURRENT_CACHE_FILENAME =
			"audio_cache.dat";
	/**
	 * When the cache service connects it is switched to the shared cache file name, and this older
	 * per-screen file is merged into it and deleted.
	 */
	private static final String OLD_CACHE_FILENAME =
			"Audio41109_cache.dat";
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled with interruption allowed and cleared in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Any cache status, download, delete or load broadcast simply redraws all rows, which read
	 * each track's cache state when bound.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

    /*--------------------------------------------------------------------------------------------
    |   PlaylistAdapter data - adapter that shows the list of tracks
    |   
    \-------------------------------------------------------------------------------------------*/
    
	/**
	 * Index passed on when a share message has no other content.
	 */
	int nowPlayingIndex = -1;

	// Things in the central list
	protected RecyclerView recyclerView;
	/**
	 * Also used by updateAdapter to restore, and by savePlaylistState to record, the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Things in the player controls
	private SeekBar seekBar;
	/**
	 * These views are found lazily by the set helpers and then cached; seekBar and titleView are
	 * cleared in onStop so they are looked up again after the screen returns.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info stuff
	private View trackInfoView;
	/**
	 * True while the track info dialog is open; saved and restored so the dialog content can be
	 * rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, reset to 0 for each new track and restored
	 * by refreshTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are saved in the instance state, so refreshTrackInfo can refill the
	 * dialog after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last stream URL that TrackInfoLoadCallback recorded as failing; isNewTrackInfo compares
	 * against it to skip a repeat fetch. Declared volatile, so a write from whichever thread runs
	 * the callback is seen by later reads.
	 */
	volatile String lastBad7Html;

	/**
	 * Mirrors the text last given to setTrackTitle; broadcasts and refreshPlaybackUi compare it
	 * with the no-track string to decide whether to overwrite a title.
	 */
	private String statusText;

	/**
	 * Set when startRefresh runs before the options menu exists; onCreateOptionsMenu starts the
	 * spinner once the refresh item is there.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * Only when true does the options menu keep the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * Indicates if this playlist should be loaded and expanded by the
	 * playlist manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When true, track 0 is played once both the service and the playlist are ready.
	 */
	private boolean playFirstPending;
	
	/*
	 * Audio controlled services and broadcast
	 */
	private static final String BROADCAST_ERROR = "com.example.dev18.hebrewaudiobible.broadcast.ERROR";
	private static final String EXTRA_ERROR_MESSAGE =
			"com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED =
			"com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED";
	private static final String EXTRA_STATE = "com.example.dev18.hebrewaudiobible.extra.STATE";
	private static final String BROADCAST_POSITION_CHANGED =
			"com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED";
	private static final String EXTRA_SEEK_POSITION =
			"com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String EXTRA_NOW_PLAYING_TEXT =
			"com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT";
	private static final String BROADCAST_TRACK_CHANGED =
			"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED";
	private static final String EXTRA_PLAYER_TYPE =
			"com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX =
			"com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX";

	/*
	 * Ringtone service broadcasts
	 */
	private static final String RINGTONE_SET =
			"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR =
			"com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR";

	/*
	 * Playlist manager broadcasts
	 */
	private static final String PLAYLIST_LOADED =
			"com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
			"com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED =
			"com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED =
			"com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR =
			"com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Null until the menu is built, and null again when the refresh item is removed, in which case
	 * startRefresh defers the spinner.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Set while the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Inflates the player controls and wires each button to onClick, restores saved fields, then
	 * picks a way to obtain the list: build it at once from resources, ask the manager to load a
	 * saved copy, or, when the manager is already busy, wait for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio41109_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id its own layout gives it instead of
			// overriding it.
			musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The later calls to getAdapter on this view carry no null check, so the layout must
        // provide this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows never change the list's own size, so the view can skip a full relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Restore saved state
		boolean trackInfoPending;
        if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still running when the old activity went away counts as pending track info,
			// which later makes the load request use a zero max age.
			if (gettingTrackInfoItem != null)
				trackInfoPending = true;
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
			startProgressWhenActionReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else {
			trackInfoPending = false;
        }
		
		// Get auto play info from the intent
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch; on recreation the bundle is present and the
		// extra is ignored, so the track does not start a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// Look for the correct playlist file
		if (!Audio41109_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio41109_track_types, R.array.Audio41109_track_files);
			if (playlistExpandable) {
				// Expand or use cached version?
				needRefreshAction = true;
				// The one-day age is 24 × 60 × 60 × 1000 = 86,400,000 ms; while a track info
				// dialog is showing or pending, the age sent is 0 instead.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ?
						(24L * 60L * 60L * 1000L) : 0L; // one day
				requestPlaylistLoad(maxAge);
			}
			else {
				// A non-expandable list is built synchronously from the four resource arrays, so
				// the adapter can be filled right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is given to the empty list in startExpandPlaylist, so both paths
				// label the list alike.
				expander.id = "Audio41109/playlist_351664_214224_41109";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio41109_track_files,
						R.array.Audio41109_track_titles,
						R.array.Audio41109_track_descriptions,
						R.array.Audio41109_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = getClass().getName();
				currentPlaylist = trackExpander.build();
				updateAdapter();
			}
		}
		else {
			// Service is already working. Wait for it to get to the point
			// where it broadcasts saving or errors.
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the restored flags stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio41109_track_types, R.array.Audio41109_track_files);
			}
			// An expansion already in progress shows the refresh spinner, deferred if the menu is
			// not built yet.
			if (Audio41109_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Set the volume controls so they adjust the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If an ad layout exists, show a banner ad.
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Kept for later comparison; Display.getRotation returns one of the Surface rotation
			// constants.
			rotation = display.getRotation();
		}
				
		// Default colors from the toolbar theme
		applyColors(0xFFFFFFFF);
	}
	
	/**
	 * Opaque white, 0xFFFFFFFF, means no filter was given: the active color then comes from the
	 * toolbar theme, or keeps its default when the theme attribute is 0. The inactive color is
	 * derived from the active one through the theme and falls back to the active color. Play,
	 * pause, title, times, prev and next get the active color; shuffle and repeat start with the
	 * inactive one until their update methods re-tint them.
	 */
	private void applyColors(int colorFilter) {
		// Set the active color
        if (colorFilter == 0xFFFFFFFF) {
            int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int[] themeColor = ThemeUtils.getToolbarColors(this, themeAttr);
                activeColor = ThemeUtils.getActiveColor(themeColor);
            }
        }
        else {
            activeColor = colorFilter;
        }

		// Also adjust the inactive color
		inactiveColor = activeColor;
        int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int[] themeColor = ThemeUtils.getToolbarColors(this, themeAttr);
            inactiveColor = ThemeUtils.getInactiveColor(themeColor, activeColor);
        }

		// Play
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Pause
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Track title
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

		// Current time
		TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

		// Previous track
		ImageView prevTrack = (ImageView) findViewById(R.id.prev);
        if (prevTrack != null)
            prevTrack.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Next track
		ImageView nextTrack = (ImageView) findViewById(R.id.next);
        if (nextTrack != null)
            nextTrack.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Repeat
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Total time
		TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
	}

    @Override
    protected final void applyColors(int color, int colorFilter) {
        // Opaque white here means no toolbar color was given, so the controls' background is left
        // as it is.
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            LinearLayout musicControlsContainer =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        // Set the active color
        applyColors(colorFilter);
	}

    /**
     * Gets the event prefix for log events related to this class.
     * @return
     */
    private static String getEventPrefix() {
        // Yields "audio_event", the lowercased word followed by the suffix.
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Binds the audio service at most once per start, registers the four local receivers, starts
	 * and binds the cache service, then redraws the controls from whatever service state is
	 * already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read the prefs about what type of player
		// we want to use.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			// Set before bindService, so a second onStart before the connection arrives does not
			// bind again.
			bindRequested = true;
			Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
					Audio41109.this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// fills audioService.
			bindService(startIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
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
			// bindService returns false when the binding cannot be made, and the flag then stays
			// false so onStop does not unbind.
			cacheBound = bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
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
		
		// Until the binding connects, audioService is null and the controls show the idle no-track
		// state.
		refreshPlaybackUi();
	}

	/**
	 * Only an expandable list is rechecked when the screen comes back: an expanded status starts a
	 * fresh expansion, and a saved one asks for a load with the one-day age so a stale copy can be
	 * replaced.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio41109_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				startExpandPlaylist();
				return;
			}
            if (status == PlaylistStatus.SAVED) {
				// Check if the playlist is out of date.
				requestPlaylistLoad(24L * 60L * 60L * 1000L); // one day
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
		// Records the scroll position, player state and current index while the screen is still
		// laid out.
		savePlaylistState();
		retainingInstance = false;
	}

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache update, then releases both bindings and every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
		    !Audio41109_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistService();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// A bind that was requested but has not connected yet is released too, since unbindService
		// is called on the same connection object either way.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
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
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so the next broadcast or refresh looks the views up again.
		titleView = null;
		seekBar = null;

		// Also clears any deferred spinner request.
		stopRefresh();
	}
	
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		// Stops the blink so its runnable no longer flips the time view after the activity is
		// gone.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Every key written here is read back under the same name in onCreate; changing one side alone
	 * loses that value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Store track info scroll y value
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingType);
        outState.putInt("PendingPermissionTrack", pendingTrack);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Hands the manager an empty list carrying this screen's id and modes, then starts its expand
	 * action with the resource array ids and the file name, asking it to save after expanding. The
	 * receiver's expanded and error branches later stop the spinner.
	 */
	private void startExpandPlaylist() {
		// Expand the playlist in the service
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio41109_PlaylistManager.class);
		// Hand the playlist manager an empty playlist with our settings
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio41109/playlist_351664_214224_41109";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// Set before startService so the list is in place when the manager handles the intent.
		Audio41109_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio41109_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio41109_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio41109_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio41109_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41109_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start service and show it is loading/expanding
		startService(intent);
		startRefresh();
	}


    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll index, then plays any requested track.
     */
    private void updateAdapter() {
        // Make sure recyclerView is setup
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
				new PlaylistAdapter(this, this, this, currentPlaylist,
						R.layout.audio_list_row_audio41109);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to previous location
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index was stored by savePlaylistState; with nothing stored the list starts at
            // row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
		
		// Play the requested track if needed
		if (currentPlaylist != null && audioService != null) {
			// The requested track is played only if the service is stopped, or paused on another
			// list. autoPlayTrack is cleared in any case, so a later playlist reload never plays
			// it again.
			if (autoPlayTrack >= 0) {
				// When the service is not bound yet this whole step is skipped, and
				// onServiceConnected applies the same rules once it connects.
				boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1; // don't autoplay if playlist changes
			}
			else if (!playFirstPending) {
				// Nothing was requested, so it returns before playFirstPending is cleared.
				return;
			}
			else {
				// A pending first-track request plays index 0 under the same rule: the service is
				// stopped, or paused on a different list.
				boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}

    }

    /**
     * This method gets called after the user clicks on an item in the playlist.
     *
     * @param position
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Send an analytics event
        getEventPrefix();
        getString(R.string.Audio41109_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41109");
    }

	/*
	 * Sets up the audio service to start playing the given track.
	 */
	private void playTrack(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(index);

		if (item != null && audioService != null) {
			// Make sure correct list is set up
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0; // start over at track beginning
			audioService.setResumePlayback(false);
			
			// Start the audio service with the new track and playlist.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio41109.this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			
			// Cleared so the next title update finds the view again.
			titleView = null;

			// Connect to service if not yet bound
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Named preferences file holding the repeat and shuffle modes; the scroll position and player
	 * state go to this activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, to currentPlaylist and to the icon, then stores its name in
	 * preferences, where getRepeatMode reads it back first.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Even if audio service is not available, update
		// the current playlist if there is one.
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		// Set SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next getRepeatMode already sees the new
				// mode.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Sets shuffle setting.
	 * @param mode
	 * @param toastMessage
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode,
			String toastMessage) {
		// Apply to current playlist. If we're setting it on,
		// shuffle the choices first.
		if (currentPlaylist != null) {
			// Switching shuffle on reshuffles the order right away; switching it off only changes
			// the mode.
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		// Do the same to the Audio Service's playlist
		Playlist playlist = (audioService == null) ? null :
				audioService.getPlaylist();
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The service's list is shuffled separately only when it does not hold the same items
			// as currentPlaylist, so a list that already holds those items is not shuffled a
			// second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(currentPlaylist == null ? true :
							!playlist.hasSameItems(currentPlaylist))) {
				playlist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		
		// Set SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Preferences win; the fallbacks run only when getPrefs returns null. A stored name must match
	 * a RepeatMode constant exactly, and with nothing stored the result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String def = Playlist.RepeatMode.OFF.name();
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", def));
		}
		// Try and get last known values from Audio Service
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

	/**
	 * Same order as getRepeatMode: the stored name under PLAYLIST_MODE first, SEQUENTIAL when
	 * nothing is stored, and the playlist or service only when no preferences exist.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String def = Playlist.ShuffleMode.SEQUENTIAL.name();
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", def));
		}
		// Try and get last known values from Audio Service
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

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, such as a row taller
	 * than the list, together with the playlist's player state and current index.
	 */
	private void savePlaylistState() {
		// Get selected list index and save that to our SharedPreferences
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Save offset
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Pins or removes the share action, keeps the refresh item only when needRefreshAction is set,
     * and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonVisible) {
            // Show the action item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A startRefresh that ran before the menu existed only set the flag; the spinner
			// starts here now that the item is known.
			if (startProgressWhenActionReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.addCommonMenuItems(menuInflater, menu);
    }

	/**
	 * Runs before each display of the menu, so the checked submenu entries always follow the
	 * stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Make sure the correct sub-menu item is checked for the current
		// shuffle/repeat mode.

		// Shuffle modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Check the item that matches the current mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL maps to the on entry.
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		// Repeat modes
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Check the item that matches the current mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS pick their own entries; OFF and any other mode keep the
				// off entry.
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
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This entry always just shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first, since the expansion replaces the list and
            // updateAdapter scrolls back to the saved row.
            savePlaylistState();
            startExpandPlaylist();

            // Send an analytics event
            getEventPrefix();
            getString(R.string.Audio41109_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio41109");
            Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
        // Repeat entries act only once a playlist exists; otherwise the superclass gets the item.
        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	handled = true;
            } else {
                handled = false;
            }
            break;
        // Preference order for the message: the service's now-playing text plus the item's source
        // when it is a URL; else describeTrack of the list's current item; else the listening_to
        // string with NowPlayingFormatter's title.
        case R.id.share:
            // Share what's currently playing message.
            String messg = "";
            // If we have an active audio service, use that.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                		!trackTitle.equals(getString(R.string.no_track))) {
                    messg = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (messg.length() > 0) {
                        messg += " ";
                    }
                    messg += currentItem.source;
                }
            }
            else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				// If no audio service, use what's preset
                messg = describeTrack(currentPlaylist.getCurrentItem());
            }

            if (messg.length() == 0) {
                messg = getString(R.string.listening_to,
						NowPlayingFormatter.getTitle(this, nowPlayingIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messg);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Both shuffle entries report false after applying the mode, so the superclass also
            // receives them.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                // Sends the stop action through startService rather than a direct call.
                startService(new Intent(audioService.getStopAction(), null,
                        Audio41109.this, audioService.getClass()));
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
     * True only when the service is bound, a list exists and the service's list is the same list
     * as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null &&
        		currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }
	
	/**
	 * The group id encodes the action and the item id carries the track position, which
	 * onContextItemSelected decodes. Group 6 is track info, 1 to 3 the sound types, 4 share, and
	 * 11, 12, 13 and 19 the cache actions.
	 */
	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	        // Ringtone entries appear only on devices with a phone radio.
	        if (ringtoneAllowed && isPhoneDevice()) {
	        	contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationAllowed) {
	        	contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmAllowed) {
	        	contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareAllowed) {
	        	contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
	        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
	        // cancelled while queued or downloading (13) and deleted from it once there (19).
	        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	            // Without a bound cache service CacheItem.empty() is used, and its saved and state
	            // fields pick the entries as for any other item.
	            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
	            if (cacheItem.saved) {
	                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
	                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
	            } else {
	                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
	                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
	            }
	        }
		}
	}

	/**
	 * Items with id -1 go to the superclass; for the rest, the group picks the action and the id
	 * is the track position, while an unknown group is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position chosen in populateContextMenu.
		int id = item.getItemId();
		if (id != -1) {
			int type = item.getGroupId();
			if (type != 6) {
				Intent shareIntent = null;
				boolean handled = false;
				switch (type) {
				// With settings-write access the storage permission step follows; without it the
				// user is first sent to the system settings screen, and onActivityResult resumes
				// the same request.
				case 1: // ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(1, id);
							break;
						}
						requestSettingsPermission(1, id);
					}
					break;
				case 2: // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(2, id);
							break;
						}
						requestSettingsPermission(2, id);
					}
					break;
				case 3: // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(3, id);
							break;
						}
						requestSettingsPermission(3, id);
					}
					break;
				case 4: // share
					if (shareAllowed) {
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(id); 
							if (audioItem != null) {
								String messg = describeTrack(audioItem);
								if (messg.length() == 0) {
									messg = getString(R.string.listening_to,
											NowPlayingFormatter.getTitle(this, nowPlayingIndex));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, messg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 11: // download, then play
					if (currentPlaylist != null) {
						AudioItem audioItem =
								currentPlaylist.getItem(id);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// The download-and-play intent and the load intent each get their own
							// request code. Two PendingIntents with equal intents and the same
							// code would resolve to one. Both are immutable, as Android 12 and
							// later require a mutability flag.
							int rc = RequestCodes.next();
							int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;
							// The play intent carries the track index, player type, playlist id,
							// the manager's action prefix and the title when there is one, plus a
							// pending intent that reloads the saved playlist file.
							Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra(EXTRA_TRACK_INDEX, id);
							intent.putExtra(EXTRA_PLAYER_TYPE, 0);

							if (playlist != null) {
								intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra(
								"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio41109_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
							}
							
							// Standard intent for the playlist manager to reload the playlist.
							Intent loadIntent = Audio41109_PlaylistManager.createLoadIntent(
								    this, "Audio41109_playlist.json");
							intent.putExtra(
									"com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
					
							// The cache service fires this once the download is ready.
							PendingIntent future = PendingIntent.getService(
									this, rc, intent, flags);
							if (future != null) {
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD action with the same URI and pending intent
								// starts the service.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.source, false, true, future);
								}
								else {
									Intent downloadIntent = new Intent(
											"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
											future);
									startService(downloadIntent);
								}

	                            // Send an analytics event
	                            getEventPrefix();
	                            getString(R.string.Audio41109_activity_title);
	                            Analytics.logEvent("Audio", "Play", "Audio41109");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // download
					if (currentPlaylist != null) {
						AudioItem audioItem =
								currentPlaylist.getItem(id);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// Plain downloads go the same two ways as above, but with autoplay off
							// and no pending intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.source);
							}
							else {
								Intent downloadIntent = new Intent(
										"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
								downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // clear cache
					// Cancelling needs the bound service; without it the item is left as it is.
					if (currentPlaylist != null && audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.source);
						}
					}
					break;
				case 14: // play
				case 15:
					playTrack(id);

	                // Send an analytics event
	                getEventPrefix();
	                getString(R.string.Audio41109_activity_title);
	                Analytics.logEvent("Audio", "Play", "Audio41109");
					break;
				case 16: // pause
					// Pause and stop act only when the row is the current track of the list the
					// service is playing.
					if (audioService != null && currentPlaylist != null &&
							currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null,
								Audio41109.this, audioService.getClass()));
					}
					break;
				case 17: // stop
					if (audioService != null && currentPlaylist != null &&
							currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null,
								Audio41109.this, audioService.getClass()));
					}
					break;
				case 18: // reset
					// For the service's current track on this list, the live position is set to 0
					// as well as the stored cache position; for any other track only the cache
					// position is reset. Rows are redrawn only when something was reset.
					if (audioService != null && currentPlaylist != null) {
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
								currentPlaylist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(
									currentPlaylist.getSource(id), 0);
							}
							
							handled = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(
								currentPlaylist.getSource(id), 0);
							handled = true;
						}
						
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete cached file
					if (currentPlaylist != null) {
						AudioItem audioItem =
								currentPlaylist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(audioItem.source);
							}
							else {
								Intent deleteIntent = new Intent(
										"com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			}
			else if (currentPlaylist != null) {
				// Track info
				AudioItem audioItem = currentPlaylist.getItem(id); 
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog(GETTING_METADATA_DIALOG);
				}
			}
			// Every positioned item counts as handled here, even when its group's action did
			// nothing.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Remembers the request in pendingType and pendingTrack, since the answer arrives later in
	 * onRequestPermissionsResult; the request code is the sound type, 1 to 3, which that method
	 * maps back. When the permission is already held the sound is set at once and the pending
	 * values cleared.
	 */
	private void requestSoundPermission(int requestType, int track) {
		pendingType = requestType;
		pendingTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The explanation dialog asks again only after the user accepts; declining or
				// cancelling clears the pending request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int clickType) {
								switch(clickType) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrack = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// Prompt for the permission.
									ActivityCompat.requestPermissions(Audio41109.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
									return;
								default:
									pendingType = -1;
									pendingTrack = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						}
				);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			return;
		}
		// Permission has already been granted
		switch (requestType) {
		case 1:
			setSound(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSound(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSound(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Done processing it
		pendingType = -1;
		pendingTrack = -1;
	}
	
	/**
	 * One listener handles both buttons and tells them apart by the which value it receives.
	 */
	private void showConfirmDialog (String message,
			DialogInterface.OnClickListener clickHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Empty grant results, as on a cancelled request, leave the sound unset. Every request code,
	 * including ones passed to the superclass, clears the pending values.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Done processing it
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * The settings screen is opened with request code 50, which onActivityResult matches to resume
	 * the pending sound request.
	 */
	private void requestSettingsPermission(int requestType, int track) {
		pendingType = requestType;
		pendingTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int clickType) {
					switch(clickType) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrack = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						// Prompt for the permission
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The data URI names this package so the settings screen opens on this
						// app.
						intent.setData(Uri.parse("package:" + "com.dalvitix.dev18.hebrewaudiobible"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingType = -1;
						pendingTrack = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingTrack = -1;
				}
			}
		);
	}
	
    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
    }

    /**
     * Receives the stream fetch result and posts the work to the handler, so the dialogs change on
     * the handler's thread. The fields are filled before showDialog, because preparing the info
     * dialog runs refreshTrackInfo, which reads them.
     */
    void showTrackInfo(final AudioItem item,
            final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_METADATA_DIALOG);

                    // Populate member variables
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        // Fill in track info from stream metadata
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep +
                                    metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Each part goes on its own line: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString((metadata.streamStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // reset

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A URL that is not the last recorded failure counts as valid, and a repeat of
                    // that URL as invalid.
                    if (isNewTrackInfo(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info",
                                "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info",
                            "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URI is never new; a URI equal to lastBad7Html is not new either.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && !uri.equals(lastBad7Html);
    }

    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_METADATA_DIALOG = 3;
    
	/**
	 * Activity dialogs are built once per id and reused until removeDialog; the progress dialog is
	 * removed after every fetch, so each request gets a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG: // Track info dialog
			// The inflated view is kept so refreshTrackInfo and onSaveInstanceState can reach its
			// text and scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int clickType) {
                            // Closing the info dialog either way clears the flag, so a later save
                            // no longer records it as open.
                            showingTrackInfo = false;
                        }
                    })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
					.create();
            break;
        case GETTING_METADATA_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(
                    R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and forgets the pending item,
                    // so no info dialog appears afterwards.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(GETTING_METADATA_DIALOG);
                    }
                }
            } );
            break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfo() {
		if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				TextView curText;

				// Title
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				curText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section hides its heading, divider and text together when its
				// value is null or empty.
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (curText != null) {
						curText.setText(trackInfoArtist);
						curText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (curText != null)
						curText.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				curText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (curText != null) {
						curText.setText(trackInfoAlbum);
						curText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (curText != null)
						curText.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				curText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (curText != null) {
						curText.setText(trackInfoYear);
						curText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (curText != null)
						curText.setVisibility(View.GONE);
				}

				// Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				curText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (curText != null) {
						curText.setText(trackInfoShoutcast);
						curText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (curText != null)
						curText.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				curText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (curText != null) {
						curText.setText(trackInfoDescription);
						curText.setVisibility(View.VISIBLE);

						// Scroll to saved position if necessary
						final ScrollView sv = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
		                // Scrolling is posted so it runs after the dialog's views are laid out.
		                sv.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        sv.scrollTo(0, trackInfoScrollY);
		                    }
		                });
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (curText != null)
						curText.setVisibility(View.GONE);
				}

				return;
			}
	}

	/**
	 * Preparing the progress dialog is what starts a fetch. Live streams fetch stream metadata
	 * unless the URL is the last recorded failure, assets and downloaded files read their tags on
	 * background tasks, and each path ends by removing the progress dialog and opening the info
	 * dialog or showing a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
            refreshTrackInfo();
		}
		else if (id == GETTING_METADATA_DIALOG) {
			final AudioItem trackInfoItem = gettingTrackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					// Has the URL changed?
					if (isNewTrackInfo(trackInfoItem.source)) {
						gettingTrackInfoItem = trackInfoItem;
						MetadataFetchTask.ResultListener listener =
								new TrackInfoLoadCallback(this, trackInfoItem);

						// Queue up a fetch task
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] {
	                            trackInfoItem.source
	                    });
						return;
					}
					// Show old info
					showTrackInfo(trackInfoItem, StreamMetadata.empty());
					return;
				}

				// Could be downloaded, could be an asset.
				gettingTrackInfoItem = trackInfoItem;
				// Unreadable tags come as null, and the item's own title shows with blank tags.
				MetadataCallback listener =
						new MetadataCallback() {
					@Override
					public void onMetadataLoaded(final TrackMetadata result) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_METADATA_DIALOG);

									// Without a usable tag title the item's own title is used;
									// with no tags at all, album, artist and year stay empty.
									if (result != null && result.title != null &&
											result.title.length() > 0) {
										trackInfoTitle = result.title;
									}
									else {
										trackInfoTitle = trackInfoItem.title;
									}
									trackInfoAlbum = (result == null) ? "" : result.album;
									trackInfoArtist = (result == null) ? "" : result.artist;
									trackInfoYear = (result == null) ? "" : result.year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackInfoItem.description;
									trackInfoScrollY = 0; // reset
									
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};

				if (trackInfoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = trackInfoItem.source;
						// The asset path is the playlist folder, a slash, then the uri, for
						// example "audio" and "t1.mp3" give "audio/t1.mp3". An empty or null
						// folder, or a playlist not yet loaded, uses the uri alone.
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						String assetFile = (folder != null && !"".equals(folder)) ?
								folder + "/" + uri : uri;
						// openFd fails with IOException when the asset is missing or stored
						// compressed, which leads to the catch below.
						assetTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(assetFile)
						});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_METADATA_DIALOG);
									Toast.makeText(Audio41109.this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				// Assume a downloaded uri
				FileInfoTask fileTask = new FileInfoTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] {
						trackInfoItem.source
				});
				return;
			}

			// Item became null after invoking the dialog.
			if (handler != null) {
				handler.post(new TrackInfoToastRunnable(this));
			}
            Analytics.logEvent("Audio", "Show Track Info",
                    "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the settings screen the stored request is retried; with access now
		// granted it goes on to the storage permission step, and without it the request is
		// dropped.
		if (requestCode == 50) { // request code 50 is for WRITE_SETTINGS
			// Check the status
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					// Retry unfinished request
					requestSoundPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true if the current device is a phone-capable device. False if
	 * it is a device like a Wifi-only tablet.
	 * @return
	 */
	private boolean isPhoneDevice () {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) ? true:
			(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Sends out an intent to SetRingtoneService which will make the
	 * selected audio item the given sound type for this device.
	 */
	private void setSound(int currentTrack, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem audioItem =
						currentPlaylist.isValidIndex(currentTrack)
						? currentPlaylist.getItem(currentTrack)
						: null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent =
								new Intent(this, SetRingtoneService.class);

						// Pass the data with the intent
						ringtoneIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						ringtoneIntent.putExtra(
								"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage not available
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types are mapped; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Builds "Title (Album, Artist, Year)" and leaves out the parts that are empty, for example
	 * "Psalm 1 (Tehillim, 2010)" when no artist is set. Remote items add a space and their uri.
	 * Without a title only the uri is used. A non-empty result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack (AudioItem audioItem) {
		String messg = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveYear;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					// Add some additional info about the track
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// Add the uri if a podcast
				if (audioItem.isUrl()) {
					// title is never empty on this branch, so the space is always inserted; for
					// example "Psalm 1" with a URL source gives "Psalm 1" followed by a space and
					// the URL.
					messg = (title.length() > 0 ? title + " " : title) + audioItem.source;
				}
				else {
					messg = title;
				}
			}
			else {
				String uri = audioItem.source;
				if (uri != null && uri.length() > 0) {
					messg = audioItem.source;
				}
			}
		}
		// An item with neither title nor source gives an empty string, which callers replace with
		// a default message.
		return messg.length() > 0 ? getString(R.string.listening_to, messg) : "";
	}
	
	/**
	 * Play restarts the list's current track from the beginning; prev and next go through the
	 * service only while it plays this list, and otherwise just move the list's current index and
	 * redraw the rows. The indicators toggle shuffle and cycle the repeat modes.
	 */
	@Override
	public void onClick (View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					// The position is reset so the chosen track plays from its beginning instead
					// of a saved offset.
					audioService.startPosition = 0; // start over at track beginning
					// Start audio service at the currently selected track.
					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							Audio41109.this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX,
							(currentPlaylist == null) ? 0 :
								currentPlaylist.getCurrentIndex());
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

                    // Send an analytics event
                    getEventPrefix();
                    getString(R.string.Audio41109_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41109");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null,
							Audio41109.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null,
							Audio41109.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays another list, prev and next move only this list's
				// selection and leave playback alone.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null,
							Audio41109.this, audioService.getClass()));
				}
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null,
							Audio41109.this, audioService.getClass()));
				}
				else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle the shuffle setting.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL is treated as on, so a tap switches back to
				// sequential.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String messg =
							getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, messg);
				}
				else {
					String messg =
							getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, messg);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
				// showing a toast.
				switch (repeatMode) {
				case OFF: {
					String messg =
							getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, messg);
					break;
				}
				case ONE_TRACK: {
					String messg =
							getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, messg);
					break;
				}
				case ALL_TRACKS: {
					String messg =
							getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, messg);
					break;
				}
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * When the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner later; otherwise the refresh item's action view is expanded now.
	 */
	private void startRefresh() {
		// Show the progress on the refresh action
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false; // clear that
		} else {
			startProgressWhenActionReady = true; // can start later
		}
	}

	/**
	 * The flag is cleared even without a menu, so a deferred spinner does not start once the menu
	 * appears.
	 */
	private void stopRefresh() {
		// Make the action bar just show the normal refresh icon
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false; // clear that
	}
	
	/**
	 * Looks the seek bar up on every call. When the service plays this list it sets the maximum to
	 * the duration, shows the position and times, and schedules progressUpdater while playing.
	 * Otherwise it resets everything to the idle no-track state, stops the blink and redraws the
	 * rows. A value of -1 from the service shows as "0:00".
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {
					seekBar.setMax(audioService.getDuration());
					// Don't overwrite a title that a broadcast already set.
					if (titleView == null || statusText == null ||
					    statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Get current and total time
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

					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms while playing, so one post
						// here starts the chain.
						seekBar.postDelayed(progressUpdater, 1000L); // 1 second
					}
				}

				// The listener is replaced on each refresh; only drags by the user seek, and only
				// while the service still plays this list.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Set visibility of the play/pause buttons
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
    /**
     * On connecting it takes the service from the binder, redraws, and resumes the blink if this
     * list is paused. Then it reconciles the lists: it adopts the service's copy when it is the
     * same list, or hands this list over when the service holds none or an empty one, and finally
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
        		IBinder service)  {
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            refreshPlaybackUi();
            
            if (audioService != null && isPlayingCurrentPlaylist() &&
            		audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
            }
            
            if (currentPlaylist != null && audioService != null) {
            	Playlist serviceList = audioService.getPlaylist();

            	// Adopting the service's own object leaves the rows and the service sharing one
            	// list, so index changes the service makes show up in the rows.
            	if (serviceList != null && serviceList.size() != 0) {
            		// Use the service's copy of our playlist
            		if (currentPlaylist.isSamePlaylist(serviceList)) {
	            		currentPlaylist = serviceList;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

	            		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.setPlaylist(serviceList);
	            		}
            		}
            	}
            	else {
		        	audioService.setPlaylist(currentPlaylist);
		        	audioService.startPosition = 0; // start over at track beginning
		        	audioService.setResumePlayback(false);
            	}
            	
            	// Same rule as updateAdapter: the requested track plays only when the service is
            	// stopped or paused on another list, and the request is cleared either way.
            	if (autoPlayTrack >= 0) {
            		if (audioService.isStopped() || (audioService.isPaused()
            				&& !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
            			playTrack(autoPlayTrack);
            		}
            		autoPlayTrack = -1;
            		playFirstPending = false;
            	}
            	else if (playFirstPending) {
            		playTrack(0);
            		playFirstPending = false;
            	}
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	// Only the flag changes; audioService keeps its last reference until onDestroy.
        	serviceBound = false;
        }
    };
    
	/**
	 * On connecting it switches the cache service to the shared file name, then merges in and
	 * deletes this screen's older cache file.
	 */
	private ServiceConnection audioCacheConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME);
			audioCacheService.mergeAndDeleteCache(OLD_CACHE_FILENAME);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible, and blinkOn records which
	 * comes next. It is started on pause and stopped by stopBlink and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Reposts itself every 1000 ms only while the service is playing, so it ends on its own once
	 * playback pauses or stops.
	 */
	private Runnable progressUpdater =
		new Runnable() {

        @Override
		public void run() {
        	if (audioService != null) {
				if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Re-run in 1 second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
				}
        	}
        }
    };

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds; the
     * receiver's loaded and not-loaded branches handle the outcome.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.action.LOAD", null,
				Audio41109.this, Audio41109_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41109_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
    
	private void savePlaylistService() {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41109.PlaylistManager.action.SAVE", null,
				Audio41109.this, Audio41109_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41109_playlist.json");
		// Put the currently managed playlist in the playlist manager
		Audio41109_PlaylistManager.setPlaylist(currentPlaylist);
		startService(intent);
	}
	
	/**
	 * Shows the pause button only when visible is true and the service plays this list; for
	 * example, visible true while another screen's list is playing still shows play.
	 */
	private void setPlayPauseVisible (boolean visible) {
		boolean playing = visible && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * The on state only re-tints the drawable already set; the off and default states reset the
	 * icon and use the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Toggle shuffle button icon
		ImageButton indicatorShuffle =
				(ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
        	switch (shuffleMode) {
        	case SEQUENTIAL: {
        		// Return icon to shuffle-off icon
        		Drawable shuffleIcon = getResources()
        				.getDrawable(R.drawable.ic_shuffle_black_24dp);
        		indicatorShuffle.setImageDrawable(shuffleIcon);
        		indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	case SHUFFLE: {
        		// Show a shuffle-on icon
        		indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	default: {
        		// Default to shuffle-off icon
        		Drawable shuffleIcon = getResources()
        				.getDrawable(R.drawable.ic_shuffle_black_24dp);
        		indicatorShuffle.setImageDrawable(shuffleIcon);
        		indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	}
        }
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon of OFF and
	 * tells them apart only by the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Toggle repeat button icon
		ImageView indicatorRepeat =
		(ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
        	switch (repeatMode) {
        	case OFF: {
        		// Make icon be the repeat-off icon
        		Drawable repeatIcon = getResources()
        				.getDrawable(R.drawable.ic_repeat_black_24dp);
        		indicatorRepeat.setImageDrawable(repeatIcon);
        		indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	case ONE_TRACK: {
        		// Make icon be the repeat-one icon
        		Drawable repeatIcon = getResources()
        				.getDrawable(R.drawable.ic_repeat_one_black_24dp);
        		indicatorRepeat.setImageDrawable(repeatIcon);
        		indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	case ALL_TRACKS: {
        		// Make icon be the repeat-all icon
        		Drawable repeatIcon = getResources()
        				.getDrawable(R.drawable.ic_repeat_black_24dp);
        		indicatorRepeat.setImageDrawable(repeatIcon);
				indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        		indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	default: {
        		// Default to repeat-off icon
        		Drawable repeatIcon = getResources()
        				.getDrawable(R.drawable.ic_repeat_black_24dp);
        		indicatorRepeat.setImageDrawable(repeatIcon);
        		indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	}
        }
	}

    /**
     * One toast is reused, so quick repeated taps update its text instead of queueing new toasts.
     */
    private Toast toast = null;

    private void showToast (String messg) {
    	if (messg != null && messg.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(messg);
	            toast.show();
	        }
    	}
    }

	/**
	 * Looks the view up once and caches it; without the view the text is dropped.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
	    // The text is recorded even when the view is missing, so later comparisons with the
	    // no-track string still work.
	    statusText = title;

	    if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops blinking once the time view has been found. The view is made visible, as the blink may
	 * stop in its hidden phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns whether the cached file of the given uri exists.
	 */
	private boolean isCachedFileAvailable(String uri) {
		// A null or empty URI, or an unbound cache service, counts as no file.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the
	 * service is on when it plays the same list.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Readies the list comparisons before the new list is handed over.
				Playlist.validate();

				// When the service's list is already identical to the current one, the track
				// search is skipped and only the player state is copied.
				if (!serviceList.isIdenticalTo(currentPlaylist)) {
					// An equal list here is one isSamePlaylist accepts. Any other list belongs to
					// another player, so it keeps playing untouched and is not replaced.
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Get the current track
					int index = serviceList.getCurrentIndex();
					// The service's own index is kept while it still points at the playing item;
					// otherwise that item is found in the new list, first as an item and then by
					// source URI. For example, if the service is on index 3 but the new list moved
					// that track to index 5, the new list's current index becomes 5.
					if (index == -1 ||
							!AudioItem.areSame(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Try matching using the URI instead.
								index = loadedPlaylist.indexOfSource(currentItem.source);
							}
						}
						else {
							index = -1;
						}
					}
					// When no match is found the loaded list keeps its own current index.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// Put the new list into the audio service.
			audioService.setPlaylist(loadedPlaylist);
			// The service starts the next track from its beginning rather than an old offset.
			audioService.startPosition = 0;
		}
	}

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

	/**
	 * Brings the cache state of the playlist's tracks up to date.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio41109 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task, or a pass that changed nothing, leaves the rows as they are.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				AudioCacheService cache = activity.audioCacheService;
				if (activity.audioService != null) {
					boolean isCurrentList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another list AudioItem.empty() is compared instead, so no row counts as
					// the current item.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.source;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (cache.isLoaded(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								// A saved record whose file is gone, or with caching disabled, is
								// unmarked; a finished download is marked saved when its file
								// exists and is reset to READY otherwise.
								if (cacheItem.saved) {
									if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
										cache.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										cache.setSaved(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.READY);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when automatic downloads are
								// allowed, except live streams and items that cannot be
								// downloaded.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.source);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentList || !isCurrentItem)) {
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked streaming, playing or paused to match
							// the service; when it is neither playing nor paused it is left as it
							// is and no change is counted.
							if (isCurrentList && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cache.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the disk checks run, since there is no
					// player state to mirror.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.source;
							if (cache.isLoaded(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.saved) {
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										continue;
									}
									cache.setSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(uri)) {
										cache.setSaved(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Static nested class, so it holds the activity only through its own field.
	 */
	static final class TrackInfoLoadCallback implements MetadataFetchTask.ResultListener {
	    final Audio41109 audio;
	    final AudioItem item;

	    TrackInfoLoadCallback(final Audio41109 audio, final AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	    }

	    @Override
	    public final void onSuccess(StreamMetadata metadata) {
	        // showTrackInfo posts its work to the activity's handler, so this may be called from
	        // any thread.
	        audio.showTrackInfo(item, metadata);
	    }

	    @Override
	    public final void onError(String url, int statusCode) {
	        // Only status codes -3 and -1 keep the stream's URL in lastBad7Html. All other failures
	        // are ignored.
	        switch (statusCode) {

	            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
	            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
	                // Recording the URL makes isNewTrackInfo false for it, so the next info
	                // request shows the item's own details without fetching again.
	                audio.lastBad7Html = url;
	                break;
	        }
	    }
	}
}
