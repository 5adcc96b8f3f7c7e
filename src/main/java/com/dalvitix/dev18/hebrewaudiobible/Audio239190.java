/*
 * Shows one fixed audio playlist as a RecyclerView list with a player bar, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is either
 * built at once from four parallel resource arrays or, when expandable, loaded or expanded by
 * Audio239190_PlaylistManager, whose broadcasts replace the playlist field and pass it on to the
 * service. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so service updates reach the screen only
 * between those two calls. Long-pressing a track opens actions to set it as a system sound, share
 * it, show its info, or download, cancel or delete its cached copy. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the local playlist and the service's playlist.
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

public class Audio239190 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares it and it outlives recreation;
	 * checkActivityState passes it to check together with the "none" argument.
	 */
	private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Changed only when applyColors receives a value other than -1, so -1 leaves the previous
     * background in place.
     */
    private int controlsBackgroundColor;
	/**
	 * When true, the playlist comes from the playlist manager (load, expand, save to
	 * Audio239190_playlist.json) instead of being built inline; it is saved in the instance state
	 * so a recreation does not recompute it while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the service exist; refreshAdapter
	 * and onServiceConnected clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainedOnConfigChange;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress made before the menu item existed, so
	 * onCreateOptionsMenu can apply it once the item is there.
	 */
	private boolean progressWhenReady;

    /**
     * Request code (1 to 3) and track position carried across the permission dialogs and the
     * system settings screen; -1 means nothing is pending. Both are saved in the instance state,
     * so a recreation while the user is in settings keeps them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindRequested marks a bindService call whose connection has not arrived yet; onStop unbinds
     * when either flag is set, so a bind still in flight is released as well.
     */
    private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set from the return value of bindService, so a refused bind is retried on the next onStart.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private Playlist playlist;
    /**
     * Last text given to setTrackTitle; several methods compare it with the no_track string to
     * decide whether to overwrite the title. Saved in the instance state and shown again in
     * onCreate.
     */
    private String statusText;
	/**
	 * One Toast is reused by showToast, so repeated taps on the mode buttons replace the text
	 * instead of queuing toasts.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyThemeColors; this initial value stays only when it is called with -1 and no
	 * toolbar theme is found.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

    /**
     * These flags hold the values shown here; the ringtone, notification and alarm context-menu
     * entries are added only while their flag is true, and onContextItemSelected checks the flags
     * again.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private View trackInfoView;
    private boolean shareOptionEnabled = true;

    private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Visibility the next BlinkTimer tick applies to the current-time label; it starts false, so
	 * the first tick hides the label.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
	 * uses it to move results from background callbacks onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cancelled and cleared in onStop; its loop checks isCancelled on every track.
	 */
	private CacheSyncTask cacheSyncTask;

    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once
     * and then reset to -1, whether or not the track was started.
     */
    private int autoPlayTrack = -1;
    private TrackInfoLoader cacheNotifier;
    /**
     * Passed to NowPlayingFormatter.getTitle to build the share text when nothing else describes
     * the current track.
     */
    int currentTrackIndex = -1;



    /**
     * With -1 the primary color is the active toolbar color of the theme named by
     * R.attr.toolbar_theme; any other value is used as given. The secondary color is the theme's
     * inactive color derived from the primary, or equals the primary when no theme is found. The
     * primary tints play, pause, previous, next and the time and title texts; the secondary tints
     * the shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon switch to
     * the primary when a mode is on.
     */
    private void applyThemeColors(int color) {
		// handle default Toolbar color: -1
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeResId));
			}
		} else {
			primaryColor = color;
		}
		// Without a toolbar theme both colors are equal, so the shuffle and repeat indicators look
		// the same whether a mode is on or off.
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeResId),
					primaryColor);
		}

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }
	
	/**
	 * A background of -1 keeps the last stored background color; the toolbar color goes on to
	 * applyThemeColors, where -1 again means the theme default.
	 */
	@Override
	protected final void applyColors(int controlsBackgroundColor_, int toolbarColor) {
        // The music_controls id here finds the root of the layout that onCreate inflated in place
        // of the ViewStub.
        if (controlsBackgroundColor_ != -1) {
            controlsBackgroundColor = controlsBackgroundColor_;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }
	
	/**
	 * Evaluates to "audio_event"; callers discard the result.
	 */
	private static String eventName() {
		return ("Audio".toLowerCase() + "_" + "event");
	}
	
	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio239190_activity_title); }

    /**
     * The class names come from the activity_000_classes string array in the resources.
     */
    @Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Sets up the player bar and list, restores the track-info and permission state, and then
	 * either builds the playlist inline or asks the playlist manager to load it. Service binding
	 * is left to onStart, so audioService is still null here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio239190_activity_title);

		// The ViewStub is replaced by the music_controls layout; NO_ID keeps the id that the
		// inflated layout's root declares instead of giving it the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because setPlayPauseVisible swaps their
		// visibility; every player-bar button sends its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.stop);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so RecyclerView can skip relayout of
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info fetch or dialog was active before recreation; the load
		// below then uses a maximum age of 0 instead of 24 hours.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key must match the one written in onSaveInstanceState.
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null || showingTrackInfo) {
                gettingTrackInfo = true;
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
		    progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

        Intent triggeringIntent = getIntent();
		if (triggeringIntent != null) {
		    // The "fromNotification" extra read next is not used further in this method.
		    autoPlayTrack = triggeringIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = triggeringIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, its result arrives later through
		// PlaylistManagerReceiver, which onStart registers; otherwise this screen decides here
		// which path to take.
		if (! Audio239190_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239190_track_types, R.array.Audio239190_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed to loadPlaylist as the
				// maximum age of the saved file.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built at once from the file, title, description and
				// type arrays; the id string is the same one expandPlaylist uses, and the stored
				// shuffle and repeat modes are applied before build.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.id = "Audio239190/playlist_351664_214224_239190";
				pe = pe.addTracks(this, R.array.Audio239190_track_files,
                        R.array.Audio239190_track_titles,
                        R.array.Audio239190_track_descriptions,
                        R.array.Audio239190_track_types);
				pe.loadMode = Playlist.LoadMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClass = getClass().getName();
				playlist = pe.build();
                refreshAdapter();
			}
		} else {
			// After a recreation the restored flags are kept; on a fresh start while the manager
			// is busy they are recomputed from the resource arrays.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239190_track_types,
                        R.array.Audio239190_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows refresh progress; if the menu does not exist yet, showRefreshButton records
			// the request in progressWhenReady.
			if (Audio239190_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContentView, AdConfig.AdPlacement.CONTENT);
		
		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
		    rotation = display.getRotation();
	    }
        // -1 asks applyThemeColors for the theme's default toolbar colors.
        applyThemeColors(-1);
	}

	/**
	 * Binds the playback and cache services and registers the four local receivers. Each step runs
	 * only if onStop has undone it, so a start after a stop binds and registers exactly once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		// Skipped while a bind is already pending, so two starts before the connection arrives do
		// not bind twice.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
			// The same PLAYER_TYPE value of 0 is sent by onClick and by the download-and-play
			// intent.
			intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Playback broadcasts for state, now-playing text, position, track change and errors
			// all go to one AudioServiceReceiver.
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
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, which setAsSound starts.
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of the playlist manager's load, save and expand requests, plus its errors.
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // A refused bind leaves cacheBound false, so the next onStart tries again and onStop
            // does not unbind.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

		// Usually runs before the playback service connects, so the bar shows the no-track state
		// until onServiceConnected refreshes it.
		refreshPlayerUi();
	}

    /**
     * Only expandable playlists are reloaded here: an EXPANDED status starts a new expansion, a
     * SAVED status reloads the file if it is at most 24 hours old, and any other status does
     * nothing.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus ps = Audio239190_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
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

    /**
     * Saves the list scroll position, player state and current track each time the screen leaves
     * the foreground, so refreshAdapter can scroll back to the same row.
     */
    @Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		// Set to true in onRetainCustomNonConfigurationInstance and cleared here on every pause.
		retainedOnConfigChange = false;
	}

    @Override
	public final void refreshAds() {
		super.refreshAds();
        LinearLayout adContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContentView, AdConfig.AdPlacement.CONTENT);
	}

    /**
     * The playlist is saved first, while the playlist field still holds the shown list, unless the
     * manager is already saving or expanding. Then the sync task is cancelled, both services are
     * unbound and all receivers are unregistered. The cached views are cleared so that
     * refreshPlayerUi looks them up again on the next start.
     */
    @Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Audio239190_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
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
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
		// A null trackTitleView makes refreshPlayerUi take the title from the service again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressWhenReady, so progress is not shown again when the menu is next
		// created.
		hideRefreshButton();
	}

    /**
     * Cancels a running track-info task and stops the time blinker before the base class tears the
     * activity down; the service reference is dropped, and unbinding has already happened in
     * onStop.
     */
    @Override
	protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingAudioItem = null;
        audioService = null;
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		super.onDestroy();
	}

    /**
     * Only records that the activity is being kept for a configuration change; the base class's
     * retained object is returned unchanged.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Every key written here is read back in onCreate; the track-info dialog's scroll offset is
     * taken from its ScrollView only while the dialog is showing.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager an empty playlist shell carrying the id, modes and owner class through its
	 * static setPlaylist, and then sends the resource ids of the four arrays with the file name.
	 * SAVE_AFTER_EXPANDING asks the manager to write the file itself, which is why the EXPANDED
	 * branch of PlaylistManagerReceiver does not save. Refresh progress stays visible until that
	 * receiver gets EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio239190_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio239190/playlist_351664_214224_239190";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClass = getClass().getName();
		Playlist pl = pe.build();
		// The shell must be set before startService, because the intent carries only resource ids
		// and a file name, not the playlist.
		Audio239190_PlaylistManager.setPlaylist(pl);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239190_track_files);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239190_track_titles);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239190_track_descriptions);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239190_track_types);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239190_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}
	
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" row written by savePlaybackPosition. Finally it may start playback:
     * autoPlayTrack wins over autoPlayPending, and a track is started only when the service is
     * stopped or paused on a different playlist, so playback already running is never interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
	    // The activity itself is passed as the context, the context-menu listener and the click
	    // listener.
	    if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio239190);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service both auto-play flags stay set, and onServiceConnected handles them
        // once the bind completes.
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4 starts;
            // if the service is playing, nothing starts, and the value is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending does not need to be cleared.
                return;
            }
            autoPlayPending = false;
        }
	}
	
    /**
     * Positions below 0, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        // start playing
        if (position < 0) return;
        playTrack(position);
        eventName();
        getString(R.string.Audio239190_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239190");
    }
    
    /**
     * Moves the local current index first, even when the item or the service then turns out to be
     * missing. The service is given the whole playlist with position 0 and resume turned off, so
     * the chosen track starts from its beginning rather than from a saved position. If the service
     * is not bound yet, the play intent is also used to bind, and the player bar is refreshed
     * later from onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes the next refreshPlayerUi take the title from the
        // service.
        trackTitleView = null;

        if (! serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

	/**
	 * When the playback service binds, the player bar is refreshed, a paused track on this
	 * playlist makes the time label blink, and the two playlists are reconciled: when the service
	 * already holds a non-empty playlist that is the same list, this screen adopts the service's
	 * instance so both share one current index; when the service has none, it is given this one.
	 * Pending auto-play runs last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The service is taken from the binder's serviceReference and may be null, which every
			// later step checks.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();
            if (audioService != null) {
				if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
            }
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's instance means index changes made by the service
                        // also show in this screen's list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike refreshAdapter, this path starts track 0 without checking what the
                    // service is doing.
                    playTrack(0);
					autoPlayPending = false;
                }
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Each connection makes the shared audio_cache.dat the current file and then calls
	 * mergeAndDeleteCache with this screen's own file name, so the call repeats on every bind.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239190_cache.dat");
		}

		// After a disconnect onStop skips unbindService, and the next onStart binds again.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
			cacheNotifier = null;
		}
	};

	// toggles the current time label while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = ! timeBlinkOn;
			}
		}
	});
	
	/**
	 * One named preferences file holds REPEAT_MODE and PLAYLIST_MODE; it differs from
	 * getPreferences, which savePlaybackPosition uses for the list position.
	 */
	private android.content.SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist, the indicator and the stored preference
	 * in that order; commit writes synchronously, so getRepeatMode sees the new value at once.
	 * Menu choices pass a null message and show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Shuffling reorders the local playlist first and then the service's playlist if it is a
	 * different instance. Example: choosing SHUFFLE while the service holds another copy of the
	 * same list shuffles both copies; turning it off only changes the mode field, leaving the
	 * order as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds this same instance, it was already shuffled above, and
				// isIdenticalTo keeps it from being shuffled a second time.
				if (playlist == null || ! pl.isIdenticalTo(playlist)) {
					pl.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * With preferences present the stored name decides, OFF when none is stored; the playlist,
	 * then the service, then OFF are used only when no preferences object is returned. The stored
	 * name must be a RepeatMode constant for valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String state = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(state);
        }
		if (mode == null) {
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
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String state = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(state);
        }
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
	 * Despite the variable's name, the first fully visible row is saved, and refreshAdapter
	 * scrolls back to it. Example: row 3 is cut off at the top and row 4 is fully shown, so 4 is
	 * stored. With no fully visible row (such as an empty list) 0 is stored. The player state name
	 * and current index are stored too when a playlist exists.
	 */
	private void savePlaybackPosition() {
		if (layoutManager == null) {
			return;
		}
        int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (lastVisiblePosition == RecyclerView.NO_POSITION) {
            lastVisiblePosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", lastVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

	/**
	 * Share becomes an always-visible action with its own icon, or is removed. The refresh item
	 * stays only for expandable playlists and is kept in refreshMenuItem so showRefreshButton and
	 * hideRefreshButton can expand or collapse its action view; a progress request made before
	 * this point is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
		    menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class adds its common items and supplies the return value.
		return super.addCommonMenuItems(inflater, menu);
	}

	/**
	 * Runs every time the menu opens, so the checked submenu entries always follow the stored
	 * modes: any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and an unexpected
	 * repeat mode checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				int id = R.id.shuffle_mode_on;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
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
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not marked as handled are passed to the base class. The shuffle entries change the
	 * mode but still leave handled false; the repeat entries act only when a playlist exists, and
	 * otherwise fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
        case R.id.share:
            // Share text is taken from the service's now-playing text (unless it is the no_track
            // text), with the source added when the current item is a URL; example: now-playing
            // "Song" for URL source "u" gives listening_to("Song") + " u". Without a service track
            // the local current item is described; if both are empty, NowPlayingFormatter supplies
            // the title.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        ! trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.source;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = describeItem(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                
		case R.id.refresh:
            // The list position is saved before the playlist is replaced by the expansion.
            savePlaybackPosition();
			expandPlaylist();
			eventName();
			getString(R.string.Audio239190_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio239190");
			Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
			break;

		}
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Compares playlists only, not the playback state: a paused or stopped service that holds this
     * same list also counts.
     */
    private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (playlist.isSamePlaylist(servicePlaylist)) {
			return true;
		}
		return false;
	}
	
    /**
     * The group id carries the action code and the item id the track position, and
     * onContextItemSelected reads both back. Invalid positions or a missing playlist give an empty
     * menu; an item found at the position gets its title as the header and a track-info entry (6).
     */
    @Override
	public final void populateContextMenu(ContextMenu menu, final int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        // Ringtone is offered only on devices with telephony, the same rule setAsSound enforces.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
		// cancelled while queued or downloading (13) and deleted from it once there (19).
		if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
			// Without a bound cache service CacheItem.empty() is used in place of the cache's
			// record for the track.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
			if (cacheItem.saved) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
	
	/**
	 * These values are also the context-menu group ids, and checkStoragePermission passes them on
	 * as runtime-permission request codes.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult waits for it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * An item id of -1 belongs to items that populateContextMenu did not add, and those go to the
     * base class. Every code matched below returns true, even when its menu flag or its
     * preconditions stop it from doing anything. For system sounds, write-settings access is
     * checked first and storage permission second.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackNumber = item.getItemId();
		if (trackNumber == -1) {
			return super.onContextItemSelected(item);
		}
		int requestId = item.getGroupId();
        switch (requestId) {
            case REQUEST_CODE_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackNumber);
                    }
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_NOTIFICATION, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackNumber);
                    }
                }
                break;
            case REQUEST_CODE_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_ALARM, trackNumber);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackNumber);
                    }
                }
                break;
            // Code 4 shares the selected track, described by describeItem, and falls back to the
            // now-playing title as the share menu item does.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, currentTrackIndex));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // TRACK INFO
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackNumber);
                    if (selectedItem != null) {
                        // The live-stream result here is not used; onPrepareDialog checks the
                        // stream type again.
                        selectedItem.type.isLiveStream();
                        // The progress dialog's onPrepareDialog reads this item to start the
                        // fetch.
                        pendingAudioItem = selectedItem;
                        showDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // PLAY ONLY THIS
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own RequestCodes.next() code, so it is not
                        // merged with an earlier one built from an equal intent. Both are immutable,
                        // as Android 12 and later require a mutability flag.
                        int requestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix and the title, plus a second PendingIntent
                        // wrapping the manager's load intent for the playlist file.
                        final Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackNumber);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239190_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio239190_PlaylistManager.createLoadIntent(this, "Audio239190_playlist.json");
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, flags));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, flags);
                        if (pi != null) {
                            // With the cache service bound the download is queued directly with
                            // the play PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY
                            // set carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.source, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache" +
                                        ".action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        audioItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio239190_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239190");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
				}
				break;
			case 12:
				// DOWNLOAD
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNumber);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Same routing as code 11, but with AUTOPLAY false and no PendingIntent to
						// play.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.source);
						} else {
							Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible" +
									".AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible" +
									".extra.FROM_URI", audioItem.source);
							intent.putExtra("com.dalvitix.dev18.hebrewaudiobible" +
											".extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// CANCEL
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackNumber);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.source);
					}
				}
				break;
			case 19:
                // DELETE CACHE FILE
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNumber);
					if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.source);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible" +
                                    ".AudioCache.action.DELETE", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible" +
                                    ".extra.FROM_URI", audioItem.source);
                            startService(intent);
                        }
                    }
                }
                break;
            // Codes 14 and 15 both restart the chosen track from its beginning through playTrack.
            case 14:
                // PLAY
                playTrack(trackNumber);
                eventName();
                getString(R.string.Audio239190_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239190");
                break;
            case 15:
			    // RESUME
			    playTrack(trackNumber);
			    eventName();
			    getString(R.string.Audio239190_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239190");
				break;
			// Codes 16 to 18 act on the track only when it is the current track of the playlist
			// the service holds; other positions are ignored, except that a rewind still resets
			// the cached position.
			case 16:
				// PAUSE
				if (audioService != null && playlist != null) {
					boolean pauseThis = playlist.isSamePlaylist(audioService.getPlaylist());
					pauseThis = pauseThis && playlist.isCurrentIndex(trackNumber);
					if (pauseThis) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
                // STOP
                if (audioService != null && playlist != null) {
					boolean stopThis = playlist.isSamePlaylist(audioService.getPlaylist());
					stopThis = stopThis && playlist.isCurrentIndex(trackNumber);
					if (stopThis) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

            case 18:
                // REWIND
                if (audioService != null && playlist != null) {
				    boolean rewindThis = playlist.isSamePlaylist(audioService.getPlaylist());
					rewindThis = rewindThis && playlist.isCurrentIndex(trackNumber);
					if (rewindThis) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						// The seek moves the playing track to 0, and the cache's stored position
						// for the same source is also reset, so a later resume starts from the
						// beginning.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getSource(trackNumber), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getSource(trackNumber), 0);
						handled = true;
					}
					// Rows are redrawn so they show the reset position.
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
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
	 * Equal to the REQUEST_CODE_* values, because checkStoragePermission passes its request code
	 * straight to requestPermissions.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;

	/**
	 * The track comes from pendingPermissionTrack, which is kept in the instance state, since the
	 * permission reply can arrive in a recreated activity. The pending values are cleared after
	 * every outcome, including codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The ringtone, notification and alarm types are the only values setAsSound and
                    // getTypeName accept.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            }
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

    /**
     * The request is stored first because the answer may come later, through the rationale dialog
     * or onRequestPermissionsResult. When storage permission is already granted the sound is set
     * at once and the pending values are cleared; otherwise a rationale or the system prompt is
     * shown.
     */
    private void checkStoragePermission(int requestCode, final int trackNumber) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackNumber;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which is still the one
                                        // recorded on entry unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio239190.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionRationale(rationale, okClickListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Request code 3 maps to the alarm sound type.
                case REQUEST_CODE_ALARM:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog with back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionRationale(String body, DialogInterface.OnClickListener okClickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * On OK the system write-settings screen opens for this app's package, and onActivityResult
     * continues with code 50; cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackNumber) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackNumber;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects which app's write-settings switch the system
                        // screen shows.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionRationale(rationale, clickListener, cancelListener);
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }


    /**
     * Contents of the track-info dialog, filled by showTrackInfo or the task callbacks and saved
     * and restored across recreation.
     */
    String trackInfoTitle,
            trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * volatile because background callbacks may read it; isNewInfoHtml compares item sources with
     * it, and it is restored from the instance state.
     */
    volatile String lastInfoHtml;
    /**
     * The item whose info is being fetched; set when the progress dialog is requested and cleared
     * when a result arrives, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch task; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoLoader;
    boolean showingTrackInfo = false;

    /**
     * Can be called from a background callback: the task references are cleared at once, and all
     * dialog work is posted to the handler so it runs on the activity's thread. The progress
     * dialog is removed first, so the next info request creates a fresh one.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingAudioItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_ID_GET_TRACK_INFO);
                // StreamMetadata.empty() is compared by identity and means no metadata was found.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String eol = System.getProperty("line.separator");
                    // Example: item title "Radio" and song title "Hymn" give "Radio", a blank
                    // line, then "Hymn", using the platform line separator.
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    String status;
                    // A non-zero streamStatus is shown as online and zero as offline; the listener
                    // counts and bitrate follow on separate lines.
                    if (metadata.streamStatus != 0) {
                        status = getString(R.string.metadata_status_online);
                    } else {
                        status = getString(R.string.metadata_status_offline);
                    }
                    trackInfoShoutcast = status + eol +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                // Streams have no artist, album or year here, so those sections are hidden in the
                // dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_ID_TRACK_INFO);
                // Only the analytics label depends on whether the source differs from
                // lastInfoHtml.
                if (isNewInfoHtml(audioItem.source)) {
                    Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * Null is never new; otherwise the source is new unless it equals lastInfoHtml, so while
     * lastInfoHtml is null every non-null source counts as new.
     */
    private boolean isNewInfoHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastInfoHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Managed dialogs: onCreateDialog builds each one once, onPrepareDialog runs on every
     * showDialog, and removeDialog discards it so the next show builds it again.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * The progress dialog's cancel stops the running task only if one exists. The info dialog's
     * view is kept in trackInfoView so refreshTrackInfoViews and onSaveInstanceState can reach its
     * fields; both OK and cancel clear showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
        if (pendingAudioItem != null) {
            pendingAudioItem.artist = trackInfoArtist;
            pendingAudioItem.album = trackInfoAlbum;
            pendingAudioItem.year = trackInfoYear;
        }
        trackInfoLoader = null;
        pendingAudioItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Each section (heading, divider line and text) is shown only when its string is non-empty
        // and otherwise all three are hidden; an empty title is replaced by the track_has_no_title
        // text.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                } else {
                    titleTextView.setText(trackInfoTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * For the info dialog the views are filled from the stored fields. For the progress dialog the
     * fetch starts here: streams query metadata only when their source is new and otherwise show
     * the info at once with empty metadata; assets are read through the AssetManager, and other
     * sources as files. Each task calls back into this activity, which closes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (id == DIALOG_ID_GET_TRACK_INFO) {
            final AudioItem audioItem = pendingAudioItem;
            // Without an item, the unable-to-get-info runnable is posted and no task starts.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Audio239190_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            boolean isStream = audioItem.type.isLiveStream();
            if (isStream) {
                if (isNewInfoHtml(audioItem.source)) {
                    MetadataFetchTask.ResultListener callback = new Audio239190_TrackInfoResultListener(this, audioItem);

                    this.pendingAudioItem = audioItem;
                    MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                    trackInfoLoader = fetchTask;
                    fetchTask.execute(new String[]{audioItem.source});
                } else {
                    showTrackInfo(audioItem, StreamMetadata.empty());
                }
            } else {
                boolean isPlaylistRelative = audioItem.isAsset();
                this.pendingAudioItem = audioItem;
                MetadataCallback notifier = new Audio239190_TrackInfoMetadataCallback(this, audioItem);
                if (isPlaylistRelative) {
                    AssetInfoTask assetTask = new AssetInfoTask(notifier);
                    trackInfoLoader = assetTask;
                    try {
                        // Example: folder "audio" and file "a.mp3" give the asset path
                        // "audio/a.mp3"; a null or empty folder uses the file name alone.
                        String fileName = audioItem.source;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath;
                        if (folder != null && ! "".equals(folder)) {
                            assetPath = folder + "/" + fileName;
                        } else {
                            assetPath = fileName;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The info dialog then shows what the item itself says.
                        if (handler != null) {
                            handler.post(new Audio239190_TrackInfoFallbackRunnable(this, audioItem));
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(notifier);
                    trackInfoLoader = fileTask;
                    fileTask.execute(new String[]{audioItem.source});
                }
            }
        }
    }

    /**
     * After the system settings screen, the storage step continues only if the permission is now
     * granted and both pending values are still set; a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; when no TelephonyManager is returned, the
     * method reports telephony as present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }
        return true;
    }
	
	/**
	 * ringtoneType is the ringtone, notification or alarm type, as named by getTypeName. Requires
	 * mounted external storage and a valid position. Streams are refused, and so is the ringtone
	 * type on devices without telephony.
	 */
	private void setAsSound(int position, int ringtoneType) {
		// External storage must be mounted before any other check; otherwise a toast names the
		// sound type through getTypeName.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
			    AudioItem audioItem = null;
			    if (playlist.isValidIndex(position)) {
			        audioItem = playlist.getItem(position);
                }
				if (audioItem != null) {
				    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
					// SetRingtoneService receives the item, the playlist folder for resolving
					// relative sources, and the sound type; its outcome comes back as a
					// RINGTONE_SET or ERROR broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Throws for a type other than ringtone, notification or alarm; every caller passes one.
     */
    private String getTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * For example, title "T", artist "A", year "Y", no album and URL "u" give listening_to applied
     * to "T (A, Y) u". With no title, the uri is used alone; with neither, the result is an
     * empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts are dropped together with their separators; example: title "T"
                // with only album "B" gives "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    // "title (artist, album, year)" with the missing parts left out
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isUrl()) {
                    // The title is non-empty at this point, so a single space always separates it
                    // from the source.
                    description = (title.length() > 0 ? title + " " : title) + audioItem.source;
                } else {
                    description = title;
                }
            } else {
                String uri = audioItem.source;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.source;
                }
            }
        }
        // Every non-empty description is wrapped in the listening_to format string; an empty one
        // stays empty so callers can detect it.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Registered from onStart to onStop for SetRingtoneService's RINGTONE_SET and ERROR
     * broadcasts.
     */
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
     * Applies the manager's results. Both LOADED and EXPANDED take the manager's playlist, apply
     * the stored modes, reconcile it with the service, rebuild the list and update the icons;
     * LOADED also saves it back, and EXPANDED hides refresh progress. NOT_LOADED starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean serviceUsesThisPlaylist = true;
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old list. && binds tighter than ||: the result is false when there is no
                // service, or when the service holds a playlist that is not the same list; a
                // service with no playlist gives true.
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio239190_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // audioService cannot be null here, because serviceUsesThisPlaylist is false
                    // whenever it is.
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceUsesThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio239190_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // do nothing
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf; only an
                // expansion error changes the screen, by hiding refresh progress.
                String statusString = intent.getStringExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any of the four cache broadcasts (status change, downloaded, deleted, loaded) redraws every
     * row; no single row is updated.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with the playback
     * service. The work runs in the background; onPostExecute, on the main thread, redraws the
     * rows only when the task was not cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask
	{
		Audio239190 activity;

        @Override
		protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (isCancelled() || ! changed) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// With a playback service each loaded item is checked: saved items must still have
			// their file, finished downloads become saved or READY, queued items are downloaded
			// again when auto-download is on, and PLAYING or STREAMING marks move to STOPPED on
			// tracks that are not current. The current track then gets a status from the service.
			// Without a service only the file checks are done.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With saving disabled, no file counts as valid, so saved items lose their saved
				// flag and downloads are reset to READY.
				boolean saveEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
					// AudioItem.empty() gives isSameItem a non-null argument when the service
					// plays another list, so no track counts as current.
					AudioItem currentTrack = AudioItem.empty();
					if (isThisPlaylist)
					{
						currentTrack = activity.audioService.getCurrentItem();
					}
					int count = activity.playlist.size();
					// isCancelled is checked on every track, so onStop's cancel(true) ends the
					// loop early.
					for (int index = 0; index < count && ! isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
						{
							continue;
						}
						String uri = audioItem.source;
						boolean isCurrentTrack = audioItem.isSameItem(currentTrack);
						if (activity.audioCacheService.isLoaded(uri))
						{
							CacheItem item = activity.audioCacheService.getItem(uri);
							// Example: saving enabled, a file name set and the file present keep
							// the item saved; a missing file or saving turned off clears its saved
							// flag.
							if (item.saved)
							{
								boolean valid = false;
								if (saveEnabled && activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0)
								{
									valid = new File(activity.audioCacheService.getPath(
											uri)).exists();
								}
								if (! valid)
								{
									activity.audioCacheService.setSaved(uri, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is marked saved when its file exists, and
								// otherwise reset to READY.
								boolean valid = false;
								if (saveEnabled && activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0)
								{
									valid = new File(activity.audioCacheService.getPath(
											uri)).exists();
								}
								if (valid)
								{
									activity.audioCacheService.setSaved(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
								}
								changed = true;
							}
							// The state is read from the record fetched above this block.
							CacheItem.CacheState state = item.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// RE-QUEUE
								if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download(audioItem.source);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A track still marked as playing or streaming is reset unless it
								// is the current track of this same list.
								if (! isThisPlaylist || ! isCurrentTrack)
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Applied whether or not the cache has a record for the source, so the
						// current track's row follows the service's state.
						if (isThisPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int index = 0; index < count && ! isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
						{
							continue;
						}
						String uri = audioItem.source;
						if (activity.audioCacheService.isLoaded(uri))
						{
							CacheItem item = activity.audioCacheService.getItem(uri);

							if (item.saved)
							{
								boolean valid = false;
								if (saveEnabled && activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0)
								{
									valid = new File(activity.audioCacheService.getPath(
											uri)).exists();
								}
								if (valid)
								{
									// A valid saved file needs no change, so the rest of this
									// track's checks are skipped.
									continue;
								}
								activity.audioCacheService.setSaved(uri, false);
								changed = true;
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean valid = false;
								if (saveEnabled && activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0)
								{
									valid = new File(activity.audioCacheService.getPath(
											uri)).exists();
								}
								if (valid)
								{
									activity.audioCacheService.setSaved(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
    }

	/**
	 * Updates the player bar from playback broadcasts, but only while the service holds this same
	 * playlist; broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// only handle broadcasts for the current playlist
			if (! isPlayingThisPlaylist()) {
				return;
			}

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
				    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					setPlayPauseVisible(true);
					resetTimeBlink();
					if (seekBar != null) {
					    seekBar.setProgress(0);
                    }
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
					    // The seek bar is looked up again because onStop clears the field.
					    seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					resetTimeBlink();
					// A stop clears the title unless it already shows the no_track text.
					if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
					break;
				case Playing:
					// A full refresh also reposts progressUpdater for the one-second position
					// updates.
					refreshPlayerUi();
					setPlayPauseVisible(true);
					resetTimeBlink();
					break;
				case Paused:
					setPlayPauseVisible(false);
					if (timeBlinker != null) {
					    timeBlinker.start();
                    }
					break;
				default:
					break;
				}

				// Rows are redrawn after each state change so the list shows the playing state of
				// every track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is ignored while the seek bar is not known, such as between onStop
                // and the next refresh.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, a new now-playing text blanks the title unless the title is
                    // the no_track text.
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            // current status is ready to play
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
			} else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
				if (text != null) {
				    setTrackTitle(text);
                }
			}
		}
	}

	/**
	 * Play starts the local current index, or 0 without a playlist; pause and stop go to the
	 * service. Previous and next are sent to the service when it holds this list; otherwise only
	 * the local index moves and the rows are redrawn. Shuffle toggles between its two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist even when it was playing another one.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getString(R.string.Audio239190_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239190");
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
			if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that method
     * removes it.
     */
    private MenuItem refreshMenuItem;
	
	/**
	 * Progress is shown by expanding the refresh item's action view; without the item, the request
	 * is kept in progressWhenReady and onCreateOptionsMenu shows it later.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
        } else {
			progressWhenReady = true;
		}
	}
	
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		progressWhenReady = false;
	}
	
	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once playback stops or
	 * the seek bar is cleared in onStop. A position of -1 shows "0:00"; ProgressBar clamps the -1
	 * progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Looks up the seek bar again on each call and shows the no-track state when there is no
	 * service or the service holds another list. Otherwise the bar's maximum becomes the track
	 * duration, the times are formatted with TimeFormatter, -1 values show "0:00", and position
	 * updates start when the service is playing. A new seek listener is set on each call.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || ! isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
			return;
		}
		seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when the view is not yet known or shows the
            // no_track text, so an error or status text set by the receiver stays.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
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
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek, and only while this list is with the service; the
				// time label follows the thumb in both cases.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// do nothing
			}
		});
        // audioService is non-null here, because the early return above covers the null case.
        setPlayPauseVisible(audioService.isPlaying());
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
     * starts an expansion for the latter; maxAge is in milliseconds, as the extra's name says.
     */
    private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.action.LOAD",
                null, this, Audio239190_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239190_playlist.json");
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239190.PlaylistManager.action.SAVE",
                null, this, Audio239190_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239190_playlist.json");
		// The playlist must be set before startService, because the intent carries only the file
		// name.
		Audio239190_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
    /**
     * A true argument means playing: the pause button is shown and the play button hidden. It is
     * forced to false when the service holds another list, so the play button appears.
     */
    private void setPlayPauseVisible(boolean visible) {
		visible = visible && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; the other modes set the
	 * shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			Drawable drawable;
			switch (mode) {
			case SEQUENTIAL:
                drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				button.setImageDrawable(drawable);
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
			case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				button.setImageDrawable(drawable);
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable, and both ONE_TRACK and ALL_TRACKS end tinted with
	 * primaryColor; OFF and unknown modes use secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			Drawable drawable;
			switch (mode) {
			case OFF:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
			case ALL_TRACKS:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawable);
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Null or empty messages show nothing; the Toast is created once and its text replaced on each
	 * call.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
            totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the text restored in
        // onCreate is kept for later comparisons.
        statusText = text;
        if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    private void resetTimeBlink() {
		// Does nothing until the current-time view has been looked up, because setCurrentTime
		// fills that field on first use.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    // hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is the same list but not the very instance stored in the
        // playlist field (callers assign the new list there first), the new list gets the current
        // index of the service's track. Example: the service plays source "s" at index 5 of its
        // copy, and "s" sits at index 7 in the new list, so the new list's index becomes 7. When
        // the service holds a different list, nothing is handed over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            if (! servicePlaylist.isIdenticalTo(playlist)) {
                if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // restore current track
                int playlistIndex = servicePlaylist.getCurrentIndex();
                if (playlistIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                        audioService.getCurrentItem())) {
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null) {
                        playlistIndex = newPlaylist.indexOf(serviceTrack);
                        if (playlistIndex == -1) {
                            playlistIndex = newPlaylist.indexOfSource(serviceTrack.source);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }
                // An index of -1 or one outside the new list leaves its current index unchanged.
                if (newPlaylist.isValidIndex(playlistIndex)) {
                    newPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            // The player state is copied so the new list shows whether its track is playing.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // Reached also when the service had no playlist yet, so the new list is handed over
        // directly.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    protected void onUserLeaveHint() {
	}
}
