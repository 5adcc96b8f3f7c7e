/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, plays them through a
 * bound AudioService and downloads them through a bound AudioCacheService. A playlist that is not
 * expandable is built at once from resource arrays. An expandable one is loaded, expanded and
 * saved by Audio239891_PlaylistManager, whose local broadcasts swap in the new playlist and hand
 * it to the playback service. Broadcasts from the playback service about state, position,
 * now-playing text and errors drive the play and pause buttons, the seek bar and the title, and a
 * one-second runnable moves the seek bar during playback. Per-track context menu items show track
 * info through progress dialog 3 and result dialog 2, set a track as a ringtone, notification or
 * alarm sound after write-settings and storage checks, share it, or manage its download. Bindings
 * and receivers are made in onStart and released in onStop, so they exist only while the screen is
 * started.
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

public class Audio239891 extends AndromoActivity implements  View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one state object; checkActivityState checks
     * it with the "none" argument.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop; the null check is what keeps a second onStart from
     * registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background colour of the controls bar, set only by applyColors(int, int) when it is given a
     * colour other than -1.
     */
    private int controlsBackground;
    /**
     * Last text passed to setTrackTitle, kept across recreation under "StatusText"; the Stopped
     * handling compares it with the no_track string to decide whether the title is blanked.
     */
    private String statusText;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * True when the tracks come from Audio239891_PlaylistManager rather than being built inline;
     * onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the service exist; updatePlaylistView and
	 * onServiceConnected consume it, and onCreate starts it as false.
	 */
	private boolean pendingAutoPlay;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded as a progress indicator; null until the menu
	 * is created, and null when the menu drops the refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh that began before refreshItem existed, so onCreateOptionsMenu can show
	 * the progress once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
	 * and it is saved across recreation.
	 */
	private boolean needRefreshAction;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist currentPlaylist;
    /**
     * Passed to NowPlayingFormatter.getTitle as a last resort when no share text could be built
     * from a track.
     */
    int trackIndex = -1;
    /**
     * Pending sound request: type 1 is ringtone, 2 notification and 3 alarm; -1 means none. It
     * survives the permission and settings round trips and recreation through the saved bundle.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track for the pending sound request, or -1 when no request is
     * pending.
     */
    private int pendingTrackPosition = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default colour used until applyColors replaces it with the toolbar theme's active colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called; onStop checks both flags so it still unbinds a
     * connection that hasn't reported back yet.
     */
    private boolean serviceBinding = false;
	/**
	 * The three sound flags below decide whether populateContextMenu offers the entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	private AudioCacheService audioCacheService;
    /**
     * Result of bindService for the cache service; it guards against binding twice and tells
     * onStop whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it from task callbacks run on the main
     * thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the current-time label flash while playback is paused; blinkTimer.start is called on
     * Paused and startBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service's position, then posts itself again
     * one second later for as long as the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                // Rescheduling only while playing ends the loop on pause or stop; updateControls
                // posts it again when playback is seen.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Cancelled and dropped in onStop so it doesn't run on after the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

	private TrackInfoLoader trackInfoLoader;
	/**
	 * Root view of track-info dialog 2, inflated in onCreateDialog; refreshTrackInfoViews fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, restored after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2; these fields are saved in the bundle so the dialog can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Track whose info is being fetched; it is set before showDialog(3) and cleared when a result
	 * is shown or the fetch is cancelled, and parcelled into the bundle as "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task; it is cancelled on destroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Source URL of the last stream whose status fetch failed with one of the two codes handled in
	 * TrackInfoResultListener.onError; shouldFetch won't try that URL again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be up; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 after the first attempt.
	 */
	private int autoPlayTrack = -1;

    /**
     * Delegates the check to the shared static ActivityState.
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
        return getString(R.string.Audio239891_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239891_activity_title);

        // Inflates the controls layout into the stub; with NO_ID the inflated view keeps the id
        // from its own layout, which applyColors(int, int) later looks up as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Each control registers this activity as its click listener, and onClick dispatches on
        // the view id; a missing button is skipped rather than failing.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton stop = (ImageButton)findViewById(R.id.stop);
        if (stop != null)
            stop.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
		// Used without a null check, so audio_main must contain R.id.recycler; setHasFixedSize
		// says content changes don't resize the RecyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		boolean wasShowingTrackInfo = false;
		// The keys read here must match the ones written in onSaveInstanceState, including the
		// spelling of "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing track info too; this flag later selects a max
            // age of 0 for the playlist load.
            wasShowingTrackInfo = wasShowingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Setting the title also writes statusText back through setTrackTitle.
            if (statusText != null)
                setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackPosition = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}
        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra returns -1 when the launching intent has no "AutoPlayTrack".
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		boolean auto = false;
		pendingAutoPlay = auto;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist;
		// otherwise this screen decides here where the tracks come from.
		if (!Audio239891_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239891_track_types, R.array.Audio239891_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists load from the saved file; 86400000 ms is 24 × 60 × 60 ×
                // 1000, one day, but 0 is passed while track info was showing, for example after a
                // rotation.
                long maxAge = 0;
                if (!showingTrackInfo && !wasShowingTrackInfo)
                    maxAge = 86400000L;
                loadPlaylist(maxAge);
            } else {
                // The playlist is built synchronously from four parallel resource arrays with the
                // stored shuffle and repeat modes; the id matches the one used by
                // startPlaylistExpansion.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio239891/playlist_351664_214224_239891";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio239891_track_files,
                    R.array.Audio239891_track_titles, R.array
                    .Audio239891_track_descriptions, R.array.Audio239891_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                currentPlaylist = trackBuilder.build();
                updatePlaylistView();
            }
		} else {
            // On a fresh start expandability is worked out again; after recreation the saved
            // bundle already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239891_track_types, R.array.Audio239891_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running shows its progress, or defers it until the menu
            // exists.
            if (Audio239891_PlaylistManager.isExpanding(this))
                beginRefresh();
		}
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyColors to take the primary colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Picks the primary colour (the toolbar's active colour for -1, else the argument) and the
     * secondary colour (the theme's inactive colour, or the primary when there is no toolbar
     * theme), then tints the controls. Shuffle and repeat get the secondary colour, which the
     * indicator updates change to primary when a mode is on.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int utility = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (utility != 0)
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, utility));
        } else
            primaryColor = color;
        secondaryColor = primaryColor;
        int utility = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (utility != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, utility), primaryColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(primaryColor);
        ImageView rewView = (ImageView)findViewById(R.id.prev);
        if (rewView != null)
            rewView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView ffwdView = (ImageView)findViewById(R.id.next);
        if (ffwdView != null)
            ffwdView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * A colour of -1 leaves the bar background alone; the text colour always goes through
     * applyColors(int), where -1 again means use the theme.
     */
    @Override
    protected final void applyColors(int color, int textColor) {
        if (color != -1) {
            controlsBackground = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackground);
        }
        applyColors(textColor);
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already under way is not repeated.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected on
                // playbackConnection then sets audioService.
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the bind can't be made, which leaves cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The cache receiver is registered after the bind so its row refreshes arrive once the
        // screen can redraw.
        updateControls();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio239891_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				startPlaylistExpansion();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
        savePreferences();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio239891_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is checked as well, so a bind whose connection hasn't arrived is still
        // undone.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false; serviceBinding = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // These views are dropped so the setters look them up again after the next start.
        trackTitleView = null;
        seekBar = null;
		// Collapses the refresh progress; a later PLAYLIST_EXPANDED broadcast can't reach this
		// screen once its receiver is gone.
		endRefresh();
    }

    @Override
    protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putInt("PendingPermissionType", pendingRequestType);
        outState.putInt("PendingPermissionTrack", pendingTrackPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	private void startPlaylistExpansion() {
		// Asks Audio239891_PlaylistManager to expand the resource tracks into a playlist, save it
		// to the JSON file and report back by broadcast. A template playlist carrying the id and
		// modes is handed over through the static setter before the service starts, and the
		// refresh indicator shows until PLAYLIST_EXPANDED or an expansion error arrives.
		Intent startIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio239891_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239891/playlist_351664_214224_239891";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
        // The template must be in place before startService, since the manager reads it through
        // getCurrentPlaylist.
        Audio239891_PlaylistManager.setCurrentPlaylist(builder.build());
		startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239891_track_files);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239891_track_titles);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
            .Audio239891_track_descriptions);
        startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239891_track_types);
		startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239891_playlist.json");
		startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		beginRefresh();
	}

    /**
     * Gives currentPlaylist to the list, creating the adapter on the first call and replacing its
     * playlist afterwards, then restores the saved scroll and runs any pending autoplay once both
     * a playlist and the service exist.
     */
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity acts as context, context-menu listener and item-click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout
                .audio_list_row_audio239891));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePreferences; 0 when nothing
            // was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist playlist = audioService.getPlaylist();
				boolean isPlaylist = currentPlaylist.isSamePlaylist(playlist);
				// Autoplay fires only when the service is stopped, or paused on another playlist.
				// Example: autoPlayTrack 3 while the service is paused on this same playlist plays
				// nothing, so the paused track can be resumed, and the request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without an intent track or a pending autoplay there is nothing more to do.
				if (!pendingAutoPlay)
					return;
				Playlist playlist = audioService.getPlaylist();
				boolean isPlaylist = currentPlaylist.isSamePlaylist(playlist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
					playTrack(0);

			}
			pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio239891_activity_title);
        Analytics.logEvent("Audio", "Play",
                "Audio239891");
    }

    /**
     * Selects the track in the playlist, checks that the adapter has an item there, and asks the
     * service to play from position 0 without resuming. The title view is dropped so the next
     * setTrackTitle finds it again.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        // No item at that index means no playback request is sent, although the playlist's index
        // has already moved.
        if (item == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            trackTitleView = null;
            // audioService is cleared only in onDestroy, so after onStop it can still be set while
            // unbound; binding with the same intent reconnects, and onServiceConnected then
            // redraws.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, apart from the activity's
     * own getPreferences file that holds the list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode with a synchronous commit; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies the shuffle mode to the local and service playlists, reshuffling on SHUFFLE, then
     * updates the indicator and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled a second time only when hasSameItems reports
                // false against the local one, or when there is no local playlist.
                if ((currentPlaylist != null ? !servicePlaylist.hasSameItems(currentPlaylist) : true))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored mode, defaulting to OFF. getString always gets a non-null default and
        // valueOf never returns null, so the later fallbacks apply only when getPrefs returns
        // null; a stored name that isn't a constant makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null)
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode servicePlaylistMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null)
            servicePlaylistMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (servicePlaylistMode == null) {
            if (currentPlaylist != null)
                servicePlaylistMode = currentPlaylist.shuffleMode;
            else {
                if (audioService != null)
                    servicePlaylistMode = audioService.getShuffleMode();
                else
                    servicePlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return servicePlaylistMode;
    }

    private void savePreferences() {
        // Stores the first fully visible row, or 0 for NO_POSITION, plus the playlist's player
        // state and current index in the activity's own preferences.
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        } else
            menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				beginRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null) {
            SubMenu sub = shuffleSubMenu.getSubMenu();
            if (sub != null) {
                MenuItem modeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id
                    .shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu sub = repeatSubMenu.getSubMenu();
            if (sub != null) {
                MenuItem modeItem;
                int id = R.id.repeat_mode_off;
                // A mode outside the three cases leaves repeat_mode_off checked.
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                modeItem = sub.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
			// The scroll is saved before expanding so the rebuilt list can return to it.
			case R.id.refresh:
				savePreferences();
				startPlaylistExpansion();
                getEventName();
                getString(R.string.Audio239891_activity_title);
                Analytics.logEvent("Audio", "Refresh",
                        "Audio239891");
				Analytics.logEvent("Audio", "Refresh", null);
				done = true;
				break;
            // The share text comes from the service's now-playing text plus the URL for URL items;
            // without a service track it comes from the playlist's current item, and
            // NowPlayingFormatter is the last resort.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isUrl()) {
                            if (message.length() > 0)
                                message += " ";
                            message += audioItem.source;
                        }
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        message = getTrackDescription(currentPlaylist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, trackIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                done = true;
                break;
            default:
                break;
        }
        return (done ? done : super.onOptionsItemSelected(item));
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service holds this screen's playlist; it gates the
        // controls, the broadcast handling and the prev and next buttons.
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // With the cache service unbound, CacheItem.empty() stands in, so the download
                // entries are offered.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(track.source) : CacheItem.empty();
                if (cacheItem.saved)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int audioID = menuItem.getItemId();
        if (audioID == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
			// Showing dialog 3 starts the fetch in onPrepareDialog, which reads trackInfoItem.
			case 6:
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(audioID);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			case 1:
				if (!ringtoneEnabled)
					return true;
				// Without permission to change system settings the settings screen is opened first
				// and onActivityResult resumes the request; otherwise the storage permission is
				// checked next. The group id doubles as the request type.
				if (canWriteSettings())
					checkStoragePermission(1, audioID);
				else
					checkWriteSettings(1, audioID);
				return true;
			case 2:
				if (!notificationEnabled)
					return true;
				if (canWriteSettings())
					checkStoragePermission(2, audioID);
				else
					checkWriteSettings(2, audioID);
				return true;
			case 3:
				if (!alarmEnabled)
					return true;
				if (canWriteSettings())
					checkStoragePermission(3, audioID);
				else
					checkWriteSettings(3, audioID);
				return true;
			case 4: {
				Intent shareIntent = null;
				if (shareEnabled) {
					if (currentPlaylist != null) {
						AudioItem selectedItem = currentPlaylist.getItem(audioID);
						if (selectedItem != null) {
							// An empty description falls back to a NowPlayingFormatter title.
							String message = getTrackDescription(selectedItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, trackIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
			}
				return true;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(audioID);
                    if (item == null)
                        return true;
                    String audioUri;
                    if (!item.isDownloadable() || item.type.isLiveStream())
                        return true;
                    // PendingIntents that differ only in extras match each other, so every play
                    // and load intent takes a fresh request code to keep it from replacing an
                    // earlier one. Both are immutable, as Android 12 and later require a
                    // mutability flag.
                    int requestCode = RequestCodes.next();
                    // FLAG_IMMUTABLE exists only from API 23, so older versions pass 0.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                    Playlist playlist = currentPlaylist;
                    audioUri = item.source;
                    String trackTitle = item.title;
                    // The play intent carries the track index, playlist id, manager prefix and
                    // title, plus a PendingIntent that reloads the playlist file, for the cache
                    // service to fire after the download.
                    Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", audioID);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239891_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
                    Intent loadPlaylistIntent = Audio239891_PlaylistManager.createLoadIntent(this,
                            "Audio239891_playlist.json");
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                            RequestCodes.next(), loadPlaylistIntent, flags));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, flags);
                    if (playIntent != null) {
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioUri, false, true, playIntent);
                        else {
                            // While the cache service is unbound, the request goes through an
                            // intent with AUTOPLAY set and the play intent attached.
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioUri);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio239891_activity_title);
                        Analytics.logEvent("Audio", "Play",
                                "Audio239891");
                    } else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                }
                return true;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(audioID);
                    if (item == null)
                        return true;
                    if (!item.isDownloadable() || item.type.isLiveStream())
                        return true;
                    String audioUri = item.source;
                    // Download only; the intent fallback sets AUTOPLAY to false.
                    if (audioCacheService != null)
                        audioCacheService.download(audioUri);
                    else {
                        Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioUri);
                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item = currentPlaylist.getItem(audioID);
                    if (item != null)
                        audioCacheService.cancelDownload(item.source);
                }
                return true;
            case 14:
                playTrack(audioID);
                getEventName();
                getString(R.string.Audio239891_activity_title);
                Analytics.logEvent("Audio", "Play",
                        "Audio239891");
                return true;
            case 15:
                playTrack(audioID);
                getEventName();
                getString(R.string.Audio239891_activity_title);
                Analytics.logEvent("Audio", "Play",
                        "Audio239891");
                return true;
            // Pause, like stop and restart below, acts only on the track the service is playing
            // from this playlist.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioID)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioID)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Restarts from 0: the playing track is also sought to 0, and the stored cache
            // position is reset so the rows can show the start. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean shouldUpdate;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(audioID)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(currentPlaylist.getSource(audioID), 0);
                        shouldUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(currentPlaylist.getSource(audioID), 0);
                        shouldUpdate = true;
                    } else
                        shouldUpdate = false;
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(audioID);
                    if (item != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteDownload(item.source);
                        else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Records the pending request first so the dialog, onRequestPermissionsResult and the bundle
     * all see it. It then shows a rationale dialog, asks for the permission directly, or, when
     * already granted, sets the sound and clears the request.
     */
    private void checkStoragePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackPosition = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio239891.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
				});
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackPosition = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and branches on which one was pressed;
        // dismissing the dialog goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Keeps the pending request across the trip to the system settings screen, where the user can
     * allow this app to change system settings.
     */
    private void checkWriteSettings(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackPosition = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens the settings page for the package it names.
                    intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                    // request code for the write-settings screen, handled in onActivityResult
                    startActivityForResult(intent, 50);
                    break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					pendingRequestType = -1;
					pendingTrackPosition = -1;
					break;
				}
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackPosition = -1;
			}
        });
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

	/**
	 * Builds the info dialog's text for a stream or a plain item and shows dialog 2. The work is
	 * posted to the handler because callbacks such as TrackInfoResultListener.onSuccess can arrive
	 * from a task.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio239891.this.removeDialog(3);
					// Compared by reference with the instance returned by empty(), which
					// onPrepareDialog passes when it skips fetching.
					if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // When the stream reports a song title, two line breaks separate it from
                        // the track title; for example "Track" and "Song" become "Track", a blank
                        // line, then "Song".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero streamStatus reads as online; the listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        // An empty status string hides that section in refreshTrackInfoViews.
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The logged label tells whether this source may still be fetched.
					if (shouldFetch(item.source))
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Blanks the track-info fields before a task's result fills them.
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
	 * Ends the task and keeps the tags it found with its item, where the share text reads them.
	 */
	void applyTrackInfo() {
		// With no item pending, the tags stay only in the dialog fields.
		if (trackInfoItem != null) {
			trackInfoItem.artist = trackInfoArtist;
			trackInfoItem.album = trackInfoAlbum;
			trackInfoItem.year = trackInfoYear;
		}
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }
            // Each optional section's heading, divider and text are shown together only when its
            // field is non-empty; otherwise all three are GONE so no bare heading is left.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out, putting
                        // the view back at trackInfoScrollY.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
	}

	private boolean shouldFetch(String url) {
        // A null URL is never fetched, and the URL that last failed is not tried again.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops the info from being shown again after a
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = infoBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress cancels the task and removes dialog 3, so the
						// next showDialog(3) builds and prepares it afresh.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		if (id == 2) {
            refreshTrackInfoViews();
		} else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
				// Streams have their status fetched unless this URL failed before, in which case
				// the dialog shows what the item itself holds.
				if (item.type.isLiveStream()) {
					boolean shouldFetch = shouldFetch(item.source);
					if (shouldFetch) {
						trackInfoItem = item;
						MetadataFetchTask.ResultListener listener = new TrackInfoResultListener(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(item.source);
                    } else
                        showTrackInfo(item, StreamMetadata.empty());
                } else {
					trackInfoItem = item;
					MetadataCallback audioInfoLoaderListener = new TrackInfoMetadataCallback(this, item);
                    // Assets are opened by file descriptor, with the playlist folder in front when
                    // it is set; for example folder "audio" and source "a.mp3" give "audio/a.mp3".
                    // Other sources go to FileInfoTask as they are.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoLoaderListener);
                        trackInfoTask = assetInfoTask;
						try {
                            String fromUri = item.source;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String assetUri = folder == null || "".equals(folder) ? fromUri : folder + "/" + fromUri;
                            assetInfoTask.execute(getAssets().openFd(assetUri));
                        } catch (IOException e) {
							e.printStackTrace();
                            // The info dialog then shows what the item itself says.
                            if (handler != null)
                                handler.post(new TrackInfoFallbackTask(this, item));
                        }
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(audioInfoLoaderListener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.source);
					}
				}
			} else {
				// No item to describe, so an error task is posted and the case is logged.
				if (handler != null)
					handler.post(new UnableToGetTrackInfoTask(this));
				Analytics.logEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");
			}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1)
                    checkStoragePermission(pendingRequestType, pendingTrackPosition);
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as having no phone; a missing
	 * TelephonyManager counts as a phone. A tablet without a modem reports NONE, so the ringtone
	 * entry is hidden.
	 */
	private boolean hasPhone() {
		boolean hasPhone = false;
		TelephonyManager telephonyManager =((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE ));
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = true;
		return hasPhone;
	}

    /**
     * Hands the track to SetRingtoneService after checking that external storage is mounted, that
     * the track isn't a live stream and, for ringtones, that the device has a phone. Each failed
     * check shows a toast instead.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        else {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;
                if (currentPlaylist.isValidIndex(trackIndex))
                    selectedItem = currentPlaylist.getItem(trackIndex);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							// The service gets the item, the playlist folder for resolving its
							// source, and the RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                        .LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types are known; any other value throws
        // IllegalArgumentException.
        switch (type) {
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
	 * Builds share text from the title followed by album, artist and year in brackets, plus the
	 * source for URL items, all wrapped in listening_to. For example "T" with album "A", no artist
	 * and year "2001" gives "T (A, 2001)"; a null item gives "" without the wrapper.
	 */
	private String getTrackDescription(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // part, type and duration hold the item's album, artist and year.
                String part = item.album;
                String type = item.artist;
                String duration = item.year;
                boolean noPart = part == null || part.length() == 0;
                boolean noType = type == null || type.length() == 0;
                boolean noPartOrType = noPart && noType;
                boolean noPartOrTypeOrDuration = noPartOrType && (duration == null || duration.length() == 0);
                if (!noPartOrTypeOrDuration) {
                    title += " (";
                    if (!noPart) {
                        title += part;
                        if (!noType)
                            title += ", " + type;
                        if (duration != null && duration.length() > 0)
                            title += ", " + duration;
                    } else if (!noType) {
                        title += type;
                        if (duration != null && duration.length() > 0)
                            title += ", " + duration;
                    } else if (duration != null && duration.length() > 0)
                        title += duration;
                    title += ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.source;
                }
            } else {
                title = "";
                String url = item.source;
                if (url != null && url.length() > 0)
                    title = item.source;
            }
        } 
        if (title.length() > 0)
            title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or 0 when there is no playlist.
					int trackID = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackID);
					startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventName();
					getString(R.string.Audio239891_activity_title);
					Analytics.logEvent("Audio", "Play",
                            "Audio239891");
                }
            break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// While the service plays this playlist it moves the track; otherwise only the
				// local selection moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
            default:
                break;
        }
    }

	private void beginRefresh() {
		// Expanding the refresh item's action view shows the progress; before the menu exists, the
		// request is stored for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void endRefresh() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Once the playback service connects, this takes its reference, redraws, starts the blink for
	 * a paused playlist, reconciles the two playlists and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
			if (audioService != null && isPlayingPlaylist() &&  audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this screen's playlist. If the service already holds this
				// playlist, the screen adopts the service's object so that index and order follow
				// playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
					currentPlaylist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				if (autoPlayTrack >= 0) {
					// Same rule as updatePlaylistView: the intent track plays only when the
					// service is stopped, or paused on another playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Every cache broadcast redraws all rows, since each row shows its track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Opens the shared audio cache and merges this playlist's cache into it as soon as the cache
     * service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The merge happens as soon as the service connects, before any row reads cache state
            // through it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239891_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
			trackInfoLoader = null;
        }
    };

    /**
     * Applies playback broadcasts to the controls, ignoring all of them unless the service is
     * playing this screen's playlist, so playback of another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist) 
                return;
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf expects the STATE extra to name a PlaybackState constant and throws
                // otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText()); 
                        setPlayingControls(true);
                        startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls also posts the progress updater again.
                        updateControls();
                        setPlayingControls(true);
                        startBlink();
                        break;
                    case Paused:
                        setPlayingControls(false);
						if (blinkTimer != null)
							blinkTimer.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop nulls it.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayingControls(false);
                        startBlink();
                        // The title is blanked on stop unless it is null or already the no_track
                        // text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            ;
                        else
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; once stopped, new text is blanked unless the title
                // is unset or already shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        ;
                    else
                        text = "";
                }
                setTrackTitle(text);
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, off the main thread
     * through the activity field, which must be set before execute. The result says whether
     * anything changed, and onPostExecute redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239891 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean anyUpdated = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // True when the service plays this playlist; otherwise currentItem is
                    // AudioItem.empty(), which isSameItem compares against.
                    boolean offlineInPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = !offlineInPlaylist ? AudioItem.empty() : activity.audioService.getCurrentItem();
                    int playlistSize = activity.currentPlaylist.size();
                    // The loop stops early once cancel is called, which onStop does.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.source;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.saved) {
                                // A saved entry loses its saved mark when caching is off, its file
                                // name is empty or its file is gone.
                                if (!cacheEnabled || activity.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                        !new File(activity.audioCacheService.getPath(uri)).exists()) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    anyUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes saved only if its file exists.
                                // Otherwise its state is reset to READY.
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists()) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                anyUpdated = true;
                            } 
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued downloadable tracks that aren't live
                            // streams are started here.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.source);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!offlineInPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark left on any track other than the one
                                // being played becomes STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                anyUpdated = true;
                            }
                        }
                        // The track being played is marked STREAMING, PLAYING or PAUSED to match
                        // the service; other states skip the update flag.
                        if (offlineInPlaylist) {
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                anyUpdated = true;
                            }
                        }
                    } 
                } else {
                    // Without a service only the file checks run; an entry that needs no change
                    // skips the update flag through continue.
                    int playlistSize = activity.currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.source;
                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.saved) {
                                if (!cacheEnabled || activity.audioCacheService == null ||
                                    cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                        !new File(activity.audioCacheService.getPath(uri)).exists()) {
                                    activity.audioCacheService.setSaved(uri, false);
                                } else
                                    continue;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists()) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                            } else
                                continue;
                            anyUpdated = true;
                        }
                    } 
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(anyUpdated);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyUpdated = (Boolean)result;
            // Redraws only when the background pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && anyUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Draws the seek bar, times, title and buttons from the service. Without a service playing
     * this playlist everything resets to the no-track state; otherwise it shows the current track
     * and restarts the progress loop while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced when its view was dropped, for example by playTrack or
                    // onStop, or when it still shows the placeholder.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) 
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
				boolean playing = audioService.isPlaying();
				setPlayingControls(playing);
            }
        }
    }

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the JSON file, passing maxAge in milliseconds; the answer
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent startIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.action.LOAD", null, this, Audio239891_PlaylistManager.class);
		startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239891_playlist.json");
		startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}

	private void savePlaylist() {
		Intent startIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.action.SAVE", null, this, Audio239891_PlaylistManager.class);
		startIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239891_playlist.json");
		// The playlist is handed over through the static setter before startService, since the
		// manager reads it there.
		Audio239891_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(startIntent);
	}

    // Hands the loaded playlist to the service, keeping the service's current track selected when it matches.
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Index matching is skipped when isIdenticalTo holds; a service holding a
                // different playlist is left untouched.
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // The service's index is kept if it still points at the playing item;
                    // otherwise the new list is searched by item, then by source. For example an
                    // index of -1 while the playing item sits at position 2 of the new list gives
                    // 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfSource(currentItem.source);
                        } else
                            index = -1;
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new playlist takes the service's player state before the service receives
                // it.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void setPlayingControls(boolean isPlaying) {
        // A true flag counts only while this playlist is playing; exactly one of play and pause
        // ends up visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the icon in the primary colour; any other mode resets the shuffle icon and
     * uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary colour and
     * OFF the secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace its text rather than queueing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached, and a missing view is skipped.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * statusText is recorded even when the title view can't be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Stops the blink timer and leaves the time label visible; it does nothing until
     * setCurrentTime has looked up currentTimeView.
     */
    private void startBlink() {
        if (blinkTimer == null || currentTimeView == null)
            return;
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUserLeaveHint() {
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
	 * Applies the manager's results. A loaded or expanded playlist replaces the current one with
	 * the stored modes and is handed to the service; a load that fails starts an expansion; only
	 * an expansion error ends the refresh.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before currentPlaylist is replaced: true when the service has no
				// playlist or holds the old one, in which case it is pointed at the new one below.
				boolean isPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio239891.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio239891.this.getShuffleMode();
				Playlist playlist = Audio239891_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyPlaylistToService(currentPlaylist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (isPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt from the resources.
				startPlaylistExpansion();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio239891.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio239891.this.getShuffleMode();
				Playlist playlist = Audio239891_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyPlaylistToService(currentPlaylist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// The refresh ends whether or not a playlist was delivered.
				endRefresh();
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239891.PlaylistManager.broadcast.ERROR".equals(action)) {
				String description = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
				if (description != null) {
					// valueOf expects the STATUS extra to name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(description);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							endRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The track-info callbacks below were written out in their own files (TrackInfoResultListener.6,
	 * TrackInfoMetadataCallback.7, TrackInfoFallbackTask); their names are shared by other sections'
	 * helpers, so they live here, nested in their owner.
	 */

	// Get track info
	static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
	{
		// Constructor
		TrackInfoResultListener(Audio239891 audio, AudioItem item)
		{
			// Holds the screen and the item so the callbacks can fill that screen's dialog.
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onSuccess(StreamMetadata result)
		{
			// showTrackInfo posts its work to the screen's handler, so this callback may run on
			// any thread.
			audio.showTrackInfo(item, result);
		}
		@Override
		public final void onError(String url, int status)
		{
			// Only these two codes store the stream's URL. Any other failure leaves lastBadHtml as
			// it was.
			if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
			{
				// Remember the url
				audio.lastBadHtml = url;
			}
		}

		Audio239891 audio;
		AudioItem item;
	}

	static final class TrackInfoMetadataCallback implements MetadataCallback
	{
		TrackInfoMetadataCallback(Audio239891 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata)
		{
			// Remove loading dialog
			audio.removeDialog(3);
			// Clearing first keeps the stream status and scroll of an earlier track out of this
			// dialog.
			audio.clearTrackInfo();

			// Set track info
			audio.trackInfoTitle = item.title;
			if (metadata != null)
			{
				// Tag values are copied as the loader returns them; the views treat null and empty
				// alike.
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			}
			else
			{
				// No metadata
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			// The description comes from the item, not from the file's tags.
			audio.trackInfoDescription = item.description;

			// Keep the tags with the item
			audio.applyTrackInfo();

			// Show
			audio.showingTrackInfo = true;
			// This refreshes an info view that already exists; showDialog then prepares dialog 2,
			// which refills the views again.
			audio.refreshTrackInfoViews();
			audio.showDialog(2);

			// Log
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}

		Audio239891 audio;
		AudioItem item;
	}

	// Fallback in case we get an error when trying to get file descriptor
	static final class TrackInfoFallbackTask implements Runnable
	{
		// Constructor
		TrackInfoFallbackTask(Audio239891 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Remove loading dialog
			audio.removeDialog(3);
			// No file could be opened, so only the title and description from the item are shown.
			audio.clearTrackInfo();

			// Refresh track info views
			audio.refreshTrackInfoViews();

			// Set track info
			audio.trackInfoTitle = item.title;
			// The fields are filled after the views were refreshed, so showDialog(2) is what puts
			// them on screen through onPrepareDialog.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			// Keep the tags with the item
			audio.applyTrackInfo();

			// Show dialog
			audio.showingTrackInfo = true;
			// applyTrackInfo has stored the empty tags on the item, which ends the fetch before
			// the dialog opens.
			audio.showDialog(2);

			// Log
			Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}

		Audio239891 audio;
		AudioItem item;
	}
}
