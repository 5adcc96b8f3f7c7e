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
 * The three interfaces let the playlist adapter call back into this screen: row taps arrive at
 * onTrackSelected, context-menu creation at populateContextMenu, and the transport buttons at
 * onClick.
 */
public class Audio41108 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // Shared activity state helper
    private static ActivityState activityState = new ActivityState();
    private static boolean sFirstLaunch = true;

    // Components
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    /**
     * The last text given to setTrackTitleText, kept even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether a title may
     * be overwritten or cleared.
     */
    private String statusText;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the text of dialog 2. They are filled by setTrackInfo,
     * TrackInfoCallback or TrackInfoFallbackRunnable and saved and restored across recreation, and
     * refreshTrackInfoViews hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog shows and reapplied by a posted scrollTo; new results
     * reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, cleared when the result is applied or the fetch is
     * cancelled, and parcelled into the saved state so a recreated screen knows a fetch was
     * pending.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled in onDestroy and when the progress dialog is cancelled;
     * the result handlers set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream source equal to this value makes isNewHtml false, so onPrepareDialog shows
     * empty metadata instead of starting a fetch. It is volatile, so a write on another thread is
     * visible here, and it is saved under the key "LastBad7Html".
     */
    volatile String lastInvalidHtml;
    private View trackInfoView;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private Playlist playlist;
    
    private TrackInfoLoader playlistLoader;

    private boolean cacheServiceBound;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound. This
     * stops onStart from binding twice while a connection is pending and lets onStop unbind a
     * connection that is not yet established.
     */
    private boolean bindRequested;
    
    /**
     * Passed to NowPlayingFormatter.getTitle to build fallback share text when no title or source
     * yields any.
     */
    int pendingTrackIndex = -1;
    private boolean ringtoneEnabled;

    /**
     * Pending sound request: type 1 is ringtone, 2 notification and 3 alarm, with -1 meaning none,
     * and the track is the playlist position. The type doubles as the runtime-permission request
     * code so onRequestPermissionsResult can map the answer back. Both values are saved, so they
     * survive if the screen is recreated while the settings screen or a prompt is up.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needsRefreshAction;
    /**
     * Records a request to show the refresh animation that arrived before refreshMenuItem existed.
     * onCreateOptionsMenu replays it, and showRefreshAnimation clears it once the animation is
     * applied.
     */
    private boolean refreshAnimating;
    /**
     * Visibility phase of the current-time text, flipped on each blink tick.
     */
    private boolean titleBlinkOn;
    
    /**
     * Each tick flips currentTimeText between visible and invisible. startPausedBlink starts the
     * timer, startTitleBlink stops it and forces the text visible, and onDestroy stops it. A tick
     * does nothing while the view has not been looked up yet.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if ( titleBlinkOn ) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Handler, to make sure code runs on the UI thread
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * Once the service is connected, the track is played if the service is stopped, or paused on
     * another playlist, and the index is then reset to -1 so it fires once. For example, an extra
     * of 3 with a stopped service calls playTrack(3).
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand. It
     * decides whether onRestart, onStop and the manager broadcasts load, save or expand anything.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    private CacheRefreshTask cacheRefreshTask;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single toast is reused, so rapid shuffle or repeat toggles replace the text of the visible
     * toast instead of queueing new ones.
     */
    private Toast toast = null;
    
    // Themeable system
    private int layoutBackgroundColor;
    /**
     * Replaced in applyThemeColors when the toolbar theme attribute resolves or an explicit color
     * is given. Play, pause, prev, next, the times and the title use it, as do the shuffle and
     * repeat indicators while their mode is on.
     */
    private int activeColor = 0xDFFFFFFF;  // Semi-transparent white
    private int inactiveColor = 0xDFFFFFFF;  // Semi-transparent white
    private boolean retainingConfig;
    /**
     * When set, the next service connection plays track 0. The next refreshPlaylistView does the
     * same only if the service is stopped or paused on another playlist. Each path clears the flag
     * once it runs with a connected service.
     */
    private boolean playlistNeedsSync;

    /**
     * Rotation of the default display at creation time, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Bridges the audio service into this screen. On connection it refreshes the controls, starts
     * the pause blink if the service is paused on this list, reconciles the two playlists,
     * consumes any pending auto-play or sync request, and re-tints the shuffle and repeat buttons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder is the service's in-process ServiceBinder, so the service object is read
            // straight from its reference; a binder from another process would fail this cast.
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioService = (AudioService) binderBridge.serviceReference.get();
            serviceBound = true;

			// Update the playback controls
			updatePlaybackControls();

	        // Start title blink if paused
	        if (audioService != null && isCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
	        	startPausedBlink();
	        }

            // If playlist is not null, set the audio service's playlist to the activity playlist.
	        if (playlist != null && audioService != null) {
                // Three cases apply. If the service holds no tracks, it takes this list. If it
                // holds the same playlist, this screen adopts the service's instance, so both
                // share one current index and player state, and the adapter is pointed at it. If
                // it holds another playlist, that list is left alone.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // If the audio service has no playlist, set it to the activity playlist.
                    audioService.setPlaylist(playlist);

                    // A start position of 0 with resume turned off makes the next play request
                    // start its track from the beginning.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                } else {
                    // If the playlists are the same, set the activity playlist to the audio service playlist.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Update the RecyclerView with the new playlist.
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Auto-play never interrupts a running track: it plays only when the service is
                // stopped, or paused on a different playlist. It is cleared either way, and
                // playlistNeedsSync is dropped at the same time.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistNeedsSync = false;
                } else if (playlistNeedsSync) {
                    playTrack(0);
                    playlistNeedsSync = false;
                }
	        }
    		// Both indicators are re-tinted on every connection, whether or not a playlist was
    		// reconciled.
    		updateShuffleButton(getShuffleMode());
    		updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service so downloads and cache queries can be called directly; while it is
     * not bound, the context-menu handlers fall back to starting the service with intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
               IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) binderBridge.serviceReference.get();
            cacheServiceBound = true;

            // Tells the service which cache file name to use, then passes this screen's own cache
            // file name to mergeAndDeleteCache.
            String singleFile = "audio_cache.dat";
            String allFiles = "Audio41108_cache.dat";
            audioCacheService.setCurrentFile(singleFile);
            audioCacheService.mergeAndDeleteCache(allFiles);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing the flag makes onStop skip the unbind and lets the next onStart bind again.
            playlistLoader = null;
        }

    };

    /**
     * The stored "PLAYLIST_MODE" preference takes priority and defaults to SEQUENTIAL;
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant. The
     * playlist's mode, then the service's, then SEQUENTIAL are used only when no mode was read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else  {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    
    /**
     * Same lookup for the "REPEAT_MODE" preference, defaulting to OFF, with the same fallbacks and
     * the same exception for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else  {
            return Playlist.RepeatMode.OFF;
        }
    }

	@Override
	protected final boolean checkActivityState() {
		return activityState.check(this, "none");
	}

    @Override
    public final String[] getActivityClasses() {
        // The class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41108_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Wires up the controls and the list, restores saved state, then either takes the playlist
     * manager's current playlist or starts loading or building one. Theme colors are applied last,
     * after every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the Local Broadcast Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setActivityTitle(R.string.Audio41108_activity_title);

        // Inflate the music controls
        ViewStub vs = (ViewStub) this.findViewById(R.id.music_controls);
        // The music_controls stub is inflated with the music_controls layout before any button is
        // looked up by id, so views from that layout can be found below.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                // If we couldn't inflate, hide the ViewStub
                vs.setVisibility(View.GONE);
            }
        }

        // Setup music play button
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles their
            // visibility; the other buttons only need this activity as their listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Setup music pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Setup music prev button
        ImageButton iBtn = (ImageButton) findViewById(R.id.prev);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }

        // Setup music next button
        iBtn = (ImageButton) findViewById(R.id.next);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }

        // Setup music stop button
        iBtn = (ImageButton) findViewById(R.id.stop);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }

        // Setup music shuffle button
        iBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }


        // Setup music repeat button
        iBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }
  
        // Create an adapter to describe the data we're binding
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Get parameters from saved state
        boolean trackInfoPending = false;
        // Restores the track-info dialog state, the title text, the refresh animation and menu
        // state, expandability, and any pending sound request written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true while the info dialog was showing or a fetch was pending;
            // it later makes the playlist load pass a max age of 0.
            trackInfoPending = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is only written while the info dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Set track title
                setTrackTitleText(statusText);
            }

            // Show the refresh animation if it was visible.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        
        // Get intent parameters
        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so recreating the screen, for example
        // after rotation, does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
        }
        
        playlistNeedsSync = false;

        // If the playlist manager is already running, no load or build starts here. Its playlist is
        // taken, and only the refresh state is restored. Otherwise an expandable
        // playlist is loaded through the manager, and a fixed one is built from resources right
        // now.
        boolean started = Audio41108_PlaylistManager.isActive(this);
        
        // With no running manager, the screen decides here, from the track types and files
        // resources, whether the track list needs expansion.
        if (!started) {
            // Create internal playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41108_track_types, R.array.Audio41108_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // The max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, unless a track-info
                // dialog was showing or pending, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? (1000 * 60 * 60 * 24) : 0);
            } else {
                // Create list items and add files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its expander this same id.
                expander.id = "Audio41108/playlist_351664_214224_41108";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio41108_track_files, R.array.Audio41108_track_titles, R.array.Audio41108_track_descriptions, R.array.Audio41108_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                // build() returns the finished playlist, which refreshPlaylistView hands to a new
                // or existing adapter.
                playlist = tracks.build();

                refreshPlaylistView();
	    	}
        } else {
            // The manager already holds a playlist, so it is taken as is and nothing is loaded. If
            // it is still null, the list is filled later when a manager broadcast calls
            // refreshPlaylistView.
            playlist = Audio41108_PlaylistManager.getPlaylist();
            if (playlist != null) refreshPlaylistView();
            // Expandability and the refresh action are recomputed only on a fresh start; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41108_track_types, R.array.Audio41108_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh animation now; PLAYLIST_EXPANDED
            // or an ERROR_EXPANDING status hides it later.
            if (Audio41108_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

    	// The hardware volume keys on this screen adjust the music stream.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load extra content plugin
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The rotation is kept only if the window manager returned a display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

        // Apply colors
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means the active color is derived from the toolbar theme; any other value is
     * used directly. -1 is also the int value of opaque white 0xFFFFFFFF, so that exact color
     * always takes the theme path. The inactive color is derived from the theme relative to the
     * active one, and both are applied to the controls below.
     */
    private void applyThemeColors(int color) {
        // Extract active color
        int attr;
        if (color == -1) {
            attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, attr));
            }
        } else {
            activeColor = color;
        }

        // Generate inactive color
        inactiveColor = activeColor;
        // The inactive color starts equal to the active one and is replaced only when the toolbar
        // theme attribute resolves to a non-zero resource id.
        attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, attr), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start in the inactive color; updateShuffleButton and
        // updateRepeatButton switch them to the active color when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A background color of -1 leaves the controls' background unchanged. The foreground color is
     * passed through, so -1 there also means the theme colors are used.
     */
    @Override
    protected final void applyColors(int backgroundColor, int color) {
        // Handle background
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;

            // Find the linear layout
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(color);
    }

  	/**
  	 * Returns "audio_event": "Audio" lowercased to "audio", followed by "_event".
  	 */
  	private final static String getEventName() {
   		return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the audio service, registers the three playback-related
     * receivers, starts and binds the cache service with its receiver, and refreshes the controls.
     * Each step is guarded, so a repeated onStart neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it hasn't already been bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the audio service if needed; the PLAYER_TYPE extra of 0
            // matches the value sent with play requests.
            Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for play/pause notifications
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
            // sent through that manager inside this app's process.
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

        // Start listening for ringtone set notifications
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start listening for playlist manager notifications
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the binding cannot be made; storing that result means
            // onStop unbinds only a binding that was actually requested.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Any of the four cache broadcasts (status change, downloaded, deleted, loaded) redraws
        // all rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Update the playback controls
        updatePlaybackControls();
    }

    /**
     * Only expandable playlists react when the user returns to this screen. An EXPANDED manager
     * status expands again, and SAVED reloads the saved file with a one-day (86,400,000 ms) max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, check the playlist manager status
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio41108_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
    protected void onUserLeaveHint() {}
    
    /**
     * Saves the list position and the playlist's player state and index every time the screen
     * pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save playback state
        savePlaybackState();

        retainingConfig = false;
    }

	@Override
	public final void refreshAds() {
    	super.refreshAds();

	    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves an expandable playlist unless the manager reports saving or expanding, cancels any
     * cache refresh, unbinds both services and unregisters every receiver. This mirrors onStart so
     * that the next onStart starts clean.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (playlist != null && !Audio41108_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) also interrupts the worker thread, and the loops in doInBackground check
        // isCancelled between items.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind services
        if (serviceBound || bindRequested) {
            // The connection was handed to bindService whenever either flag is set, so both cases
            // unbind. The flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop receiving play/pause notifications
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving ringtone set notifications
        if (setRingtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        // Stop listening for playlist manager notifications
        if (playlistManagerReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes the next updatePlaybackControls look them up again; a
        // null trackTitleText also forces it to rewrite the title from the service.
        trackTitleText = null;
        seekBar = null;

        // Hiding also clears refreshAnimating, so onCreateOptionsMenu does not replay the
        // animation after the screen returns.
        hideRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
		// The pending fetch is cancelled and references are dropped before super.onDestroy, and
		// the blinker is stopped so it no longer touches currentTimeText.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key read back in onCreate is written here. The scroll offset is stored only while the
     * info dialog shows and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save parameters
        if (pendingItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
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

        // Local copy of the field; it is written under "StartProgressWhenActionReady", which
        // onCreate reads back into refreshAnimating.
        final boolean refreshAnimating = this.refreshAnimating;
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Starts a fresh expansion. An expander with this screen's id and current modes is built and
     * handed to the manager. An EXPAND request then carries the resource ids of files, titles,
     * descriptions and track types, the save file name, and a request to save afterwards. The
     * manager answers with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41108_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41108/playlist_351664_214224_41108";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // No addTracks call is made on this expander; the EXPAND request supplies the track
        // resource ids instead.
        Audio41108_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41108_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41108_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41108_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41108_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41108_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh animation runs until the receiver hides it.
        startService(intent);

        showRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list and scrolls to the position saved by savePlaybackState.
     * When the service is connected, it also carries out a pending auto-play or sync request. It
     * returns at once if there is no RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // We don't have a list view, so return
            return;
        }
        // Create and assign the adapter to the playlist
        if (recyclerView.getAdapter() == null) {
            // Create an adapter to describe the data we're binding
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41108);
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

    	// getPreferences(MODE_PRIVATE) opens this activity's own preferences file, the same one
    	// savePlaybackState writes "listIndex" to.
    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
            // Restore the list position
            int contentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(contentIndex);
            }
    	}

		if (playlist != null) {
		    // Test if audio service is active
	        if (audioService != null) {
	        	// A pending auto-play takes precedence over a sync request. Either one plays only
	        	// when the service is stopped, or paused on another playlist, and the sync flag is
	        	// cleared whenever a service is present.
	        	if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        // We update by playing the track.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playlistNeedsSync) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
	        	playlistNeedsSync = false;
	        }
		}
    }

	/**
	 * Negative indexes are ignored; otherwise the row's track plays and a Play event is logged.
	 */
	@Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;

		playTrack(index);

		getEventName();
		String activityClassName = getString(R.string.Audio41108_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio41108");
    }

    /**
     * Marks the index as current in this screen's playlist, then sends a play request with that
     * index to the audio service. Nothing is sent if the adapter yields no item at that index or
     * the service is not connected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) return;

        if (audioService != null) {
            // The service is given this screen's playlist and a start position of 0 before the
            // request, so the sent index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setResumePlayback(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        // Send the track index to the audio service to play the correct track
			serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
	        startService(serviceIntent);
	        // Nulling the cached title view makes the next updatePlaybackControls rewrite the
	        // title from the service.
	        trackTitleText = null;
	        // If the connection is gone, a new bind uses the same play intent and
	        // onServiceConnected refreshes the controls; otherwise they are refreshed now.
	        if (!serviceBound) {
	            bindRequested = true;
	            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	// Make sure the time text is set properly
	    	    updatePlaybackControls();
	        }
        }
    }
    
    /**
     * Shuffle and repeat choices live in a file with this fixed name, apart from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Applies the repeat mode to the service and the playlist, re-tints the button, and stores the
     * mode name synchronously with commit(). A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	    		editor.commit();
	        }
        }

        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
    }
    
    /**
     * The activity list is shuffled first. The service's list is shuffled only when playlist is
     * null or hasSameItems(playlist) is false, so a list that already agrees is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
        	playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
        }
        // The service's list is read fresh, so a mode change also reaches the list the service
        // plays even when it is not this screen's playlist.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
        	serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameItems(playlist))) {
				serviceList.shuffle();
			}
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
	        }
        }

        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
    }
    
    /**
     * Records the first completely visible row, or 0 when there is none (NO_POSITION is -1), plus
     * the player state name and current index if there is a playlist. For example, a list scrolled
     * so row 12 is the first whole row stores listIndex 12.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

        	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
        			editor.putInt("listIndex", firstIndex);
        			// Save audio state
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
     * Inflates the options menu and either pins share as an action or removes it. The refresh item
     * is kept only when the playlist is expandable, and a pending refresh animation is replayed
     * once that item exists.
     */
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
        } else {
        	// Remove the item if share is disabled.
            menu.removeItem(R.id.share);
        }

        // Remove the refresh menu item if needed.
        if (needsRefreshAction) {
            // Kept so showRefreshAnimation and hideRefreshAnimation can expand and collapse its
            // action view; when the item is removed it is set to null, and those methods then only
            // toggle the flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The return value comes from the superclass's common menu items.
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
            	
                // Find selected item
            	Playlist.ShuffleMode mode = getShuffleMode();
            	int selectedId = R.id.shuffle_mode_on;
            	if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            		selectedId = R.id.shuffle_mode_off;
            	}
            	
                // Set selected
                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
    
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
            	
                // Find selected item
            	Playlist.RepeatMode mode = getRepeatMode();
            	int selectedId = R.id.repeat_mode_off;
            	
            	switch (mode) {
            	case ONE_TRACK:
            		selectedId = R.id.repeat_mode_single;
            		break;
            	case ALL_TRACKS:
            		selectedId = R.id.repeat_mode_all;
            		break;
            	default:
            		break;
            	}
            	
                // Set selected
                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
    
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set returnVal to true are consumed here; the others, including the two shuffle
     * items, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                returnVal = true;
                Toast.makeText(Audio41108.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save the list position before reloading
                savePlaybackState();

                // The list position is saved first so the reload can restore it; the manager then
                // expands the playlist, and PLAYLIST_EXPANDED refreshes the list.
                expandPlaylist();

                // Send analytics
                getEventName();
                String activityClassName = getString(R.string.Audio41108_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41108");
                Analytics.logEvent("Audio", "Refresh", null);

                returnVal = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are ignored while there is no playlist.
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	returnVal = true;
            	}
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	returnVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	returnVal = true;
                }
                break;
            case R.id.stop:
                // Stop goes to the service as an intent and is consumed even when no service is
                // connected.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                returnVal = true;
                break;
            case R.id.share:
            	String share = "";
            	// With a track in the service, the share text is the listening_to string filled
            	// with the now-playing text, plus the source if the item is a URL. Without one,
            	// the playlist's current item goes through buildShareText, and if both yield
            	// nothing, the formatter's title for pendingTrackIndex is used.
            	if (audioService != null && audioService.hasTrack()) {
            		// Use what's playing
            		String nowPlaying = audioService.getNowPlayingText();
            		if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            			share = getString(R.string.listening_to, nowPlaying);
            		}

            		// Get item playing
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only URL items add their source, so a local file name is not shared.
                    if (currentItem != null && currentItem.isUrl()) {
                        if (share.length() > 0) {
                        	share += " ";
                        }
                        share += currentItem.source;
                    }
            	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		AudioItem currentItem = playlist.getCurrentItem();
            		share = buildShareText(currentItem);
            	}
            	if (share.length() == 0) {
            		share = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, pendingTrackIndex));
            	}
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                returnVal = true;
                break;
            default:
                break;
        }
        if (!returnVal) {
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }
    
    /**
     * True only when the service and the playlist both exist and the service plays this playlist.
     * The prev and next buttons, the playback receiver and the play/pause display all depend on
     * it.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Setup context menu
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone also requires telephony, which hasTelephony checks.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // An unbound cache service yields an empty cache item, so the two download choices
                // are offered.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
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
    }

    /**
     * The item id is the row position set in populateContextMenu; -1 means the item came from
     * another menu, and the superclass handles it. Every known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        final int position = aItem.getItemId();
        if (position == -1) {
            // Not a context menu item
            return super.onContextItemSelected(aItem);
        }

        switch (aItem.getGroupId()) {
            case 1: //Ringtone
                if (ringtoneEnabled) {
                    // Set ringtone
                    if (canWriteSettings()) {
                        // The settings-write permission is checked first; only then is the storage
                        // permission checked and the sound set. Without it, the request is
                        // remembered and the user is sent to the settings screen, and
                        // onActivityResult resumes the request.
                        checkWritePermissionForRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: //Notification
                if (notificationEnabled) {
                    //Set notification sound
                    if (canWriteSettings()) {
                        checkWritePermissionForRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: //Alarm
                if (alarmEnabled) {
                    // Set alarm sound
                    if (canWriteSettings()) {
                        checkWritePermissionForRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: //Share
            	if (shareEnabled) {
                    // Share item
                    Intent sharingIntent = null;

                    // A missing playlist or item produces a toast and no share intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String share = buildShareText(item);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, pendingTrackIndex));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }

                }
				break;
            case 6: //Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is recorded before showDialog(3), whose onPrepareDialog starts
                        // the fetch.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
				break;
            // Builds a PendingIntent that later asks the audio service to play this position. It
            // carries the playlist id, the manager's action prefix, the title, and a nested
            // PendingIntent that reloads the saved playlist file, and it is handed to the cache
            // service together with the download.
            case 11: //Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Ask the Audio Cache Service to play this track when it's downloaded
                        int requestCode = RequestCodes.next();
                        // FLAG_IMMUTABLE is used from API 23 (M) on, and no flags below that.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist tPlaylist = playlist;
                        String tTitle = item.title;

                        Intent playTrackIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (tPlaylist != null) {
                        	playTrackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", tPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41108_PlaylistManager.getActionPrefix());
                        if (tTitle != null && !tTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", tTitle);
                        }
                        Intent intent = Audio41108_PlaylistManager.createLoadIntent(this, "Audio41108_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents are matched by request code and intent identity, not by
                        // extras, so two play intents for different tracks that shared a code
                        // would resolve to the first one and keep its extras.
                        playTrackIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, flags));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, flags);
                        if (pendingIntent != null) {
                            // A bound service takes the request directly; otherwise a DOWNLOAD
                            // intent with the source, AUTOPLAY true and the PendingIntent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.source, false, true, pendingIntent);
                            } else {
                                // Create download intent and start service
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            String activityClassName = getString(R.string.Audio41108_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41108");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
				break;
            case 12: //Download
            	if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Fetch to cache
						if (audioCacheService != null) {
							// A plain download with no playback afterwards; the unbound path sends
							// AUTOPLAY false.
							audioCacheService.download(item.source);
						} else {
							// Create download intent and start service
							Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
							downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
            // Cancelling needs the bound service; without it nothing happens.
            case 13:
            	if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
			        if (item != null) {
			        	audioCacheService.cancelDownload(item.source);
			        }
				}
				break;
            case 14:
	            {
	            	playTrack(position);

	    			getEventName();
	    			String activityClassName = getString(R.string.Audio41108_activity_title);
	    			Analytics.logEvent("Audio", "Play", "Audio41108");
	            }
	            break;
            case 15:
            	{
	            	playTrack(position);

	            	getEventName();
	 		        String activityClassName = getString(R.string.Audio41108_activity_title);
	 		        Analytics.logEvent("Audio", "Play", "Audio41108");
            	}
	        	break;
            case 16: //Pause
            	// Pause acts only when this position is the current item of the playlist the
            	// service plays.
            	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

	                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            }
				break;

            case 17: //Stop
            	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	          	}
				break;
            // For the service's current item, the player seeks to 0 and the cache's saved position
            // is cleared. For any other row, only the saved position is set to 0. Rows are redrawn
            // only if something was reset.
            case 18: //Reset position
                if (audioService != null && playlist != null) {
                    boolean positionChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Reset the audio player.
                        audioService.seekTo(0);
                        positionChanged = true;
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        positionChanged = true;
                        audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                    }
                    if (positionChanged) {
                        // Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached download directly when the service is bound, otherwise through a
            // DELETE intent.
            case 19: //Delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.source);
                        } else {
                            // Create delete intent and start service
                            Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", item.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return true;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
     * dialog or the system prompt follows, with the type as the request code. If it is granted,
     * the sound is set at once and the request is cleared; for example, type 2 maps to
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private void checkWritePermissionForRingtone(int typePermission, int track) {
        pendingPermissionType = typePermission;
        pendingPermissionTrack = track;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation that we need the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: //Ok
                                // The field is read when the dialog is answered, and declining or
                                // cancelling clears the pending request.
                                ActivityCompat.requestPermissions(Audio41108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: //Cancel
                            default:
                                // User declined to set the ringtone.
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


                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typePermission);
            }
        } else {
            switch (typePermission) {
                case 1:
                    setRingtoneForTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission was previously granted.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons, and its which argument tells them apart;
     * cancelListener covers a dismissal without any button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 are the sound types from checkWritePermissionForRingtone. An empty
     * result array, meaning a cancelled request, or a denial sets nothing, and every path clears
     * the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        superRoutine:
        {
            switch (requestCode) {
                case 1: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission has been granted.
                        setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission has been granted.
                        setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission has been granted.
                        setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    // Unknown codes go to the superclass, and the break leaves the labelled block,
                    // skipping the reset below, which this path has already done.
                    break superRoutine;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Always explains before leaving the app. OK opens the system write-settings screen with
     * request code 50, which onActivityResult handles, and any other choice or a cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int typePermission, int track) {
        pendingPermissionType = typePermission;
        pendingPermissionTrack = track;

        // Show an explanation that we need the permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: //Ok
                        //Open the specific App Info page:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.example.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: //Cancel
                    default:
                        // User declined to set the ringtone.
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

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Decides whether the detour through the settings screen is needed before a sound can be set.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Pre M devices should have permission
            return true;
        }
    }

    /**
     * Receives a live-stream metadata result. The work is posted to the handler, which was created
     * with this activity on the main thread, so the dialogs are touched on that thread. The task
     * and item are cleared first, so no tags are stored on the item on this path.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) builds a new one.
					removeDialog(3);

					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
	    			// showingTrackInfo is set first because refreshTrackInfoViews, called from
	    			// onPrepareDialog, only fills the views while it is true.
	    			showDialog(2);

	    			// Report the result
	    			if (isNewHtml(item.source)) {
	    				Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
	    			} else {
	    				Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
	    			}
				}
			});
		}
    }

    // Fills the track info dialog fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata counts only when it is non-null and not the very instance returned by
		// StreamMetadata.empty() (an identity comparison). The title then gets the song title
		// after two line separators, for example "Station", newline, newline, "Song". The status
		// text lists online state, listeners, peak, maximum and bitrate, one per line.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newLine = System.getProperty("line.separator");

			String title = metadata.getSongTitle();
			if ( title.length() > 0 ) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			StringBuilder builder = new StringBuilder();
			builder.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
				   .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
        		   .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine)
        		   .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine)
        		   .append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = builder.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank for streams; the description comes from the
		// item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
    }

    /**
     * False for a null source; otherwise true unless the source equals lastInvalidHtml.
     */
    private boolean isNewHtml(String fromUri) {
    	return (fromUri != null && !fromUri.equals(lastInvalidHtml));
	}

	/**
	 * These are managed dialogs: the platform calls this once per id until removeDialog, and calls
	 * onPrepareDialog before every show. Id 2 is the info dialog and id 3 the progress dialog that
	 * starts a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		    case 2:
		        LayoutInflater inflater = LayoutInflater.from(this);
		    	// The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can
		    	// reach its fields and its scroll view.
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    	dialog = new android.support.v7.app.AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
		    		.setView(trackInfoView)
		    		.setPositiveButton(android.R.string.ok,
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
		        		}
		    		)
		    		.setOnCancelListener(
		    			new DialogInterface.OnCancelListener() {
		    				@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
		        		}
		    		)
		    		.create();
		    	break;
		    case 3: // Getting track info
		    	ProgressDialog progressDialog = new ProgressDialog(this);
		    	dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog stops the fetch and drops the pending item;
	            // removing the dialog makes the next request build a fresh one.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel the pending fetch
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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
		if (pendingItem != null) {
			pendingItem.artist = trackInfoArtist;
			pendingItem.album = trackInfoAlbum;
			pendingItem.year = trackInfoYear;
		}
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
	 * is refreshed this way each time it is prepared.
	 */
	void refreshTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
    			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (textView != null) {
    				// An empty title shows the track_has_no_title text instead.
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
    					textView.setText(trackInfoTitle);
    				} else {
    					textView.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			// Each optional section has a heading, a line and a text view, which are shown
    			// together or set GONE together depending on whether the section's string is
    			// non-empty.
    			View titleHeading, titleLine;
    			titleHeading = trackInfoView.findViewById(R.id.artist_heading);
    			titleLine = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.VISIBLE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.VISIBLE);
        			}
    				if (textView != null) {
        				textView.setText(trackInfoArtist);
        				textView.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.GONE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
    			}

    			titleHeading = trackInfoView.findViewById(R.id.album_heading);
    			titleLine = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.VISIBLE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.VISIBLE);
        			}
    				if (textView != null) {
        				textView.setText(trackInfoAlbum);
        				textView.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.GONE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
    			}

    			titleHeading = trackInfoView.findViewById(R.id.year_heading);
    			titleLine = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0 ) {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.VISIBLE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.VISIBLE);
        			}
    				if (textView != null) {
        				textView.setText(trackInfoYear);
        				textView.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.GONE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
    			}

    			titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
    				if (titleHeading != null) {
        				titleHeading.setVisibility(View.VISIBLE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.VISIBLE);
        			}
    				if (textView != null) {
        				textView.setText(trackInfoShoutcast);
        				textView.setVisibility(View.VISIBLE);
    				}
    			} else {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.GONE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
    			}

    			titleHeading = trackInfoView.findViewById(R.id.description_heading);
    			titleLine = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.VISIBLE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.VISIBLE);
        			}
    				if (textView != null) {
        				textView.setText(trackInfoDescription);
        				textView.setVisibility(View.VISIBLE);

        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; it only happens when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
        				}
    				}
    			} else {
        			if (titleHeading != null) {
        				titleHeading.setVisibility(View.GONE);
        			}
        			if (titleLine != null) {
        				titleLine.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
    			}
		}
	}

	/**
	 * Dialog 2 is refilled from the fields on every show. Dialog 3 starts the fetch for
	 * pendingItem: live streams use a metadata fetch unless their source is lastInvalidHtml,
	 * assets are opened as file descriptors, and files are read by path. Results come back through
	 * the listener or the callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
	    if (id == 2) {
	    	refreshTrackInfoViews();
	    } else if (id == 3) { //Get track Info
	    	AudioItem item = pendingItem;
	    	if (item != null) {
		    	// Start fetching the data
		    	if (item.type.isLiveStream()) {
		    		// pendingItem is set again here so it stays recorded while the task runs.
		    		if (isNewHtml(item.source)) {
		    			pendingItem = item;
		    			MetadataFetchTask.ResultListener listener = new StreamInfoListener(this, item);
			        	MetadataFetchTask task = new MetadataFetchTask(listener);
			        	infoTask = task;
			        	task.execute(item.source);
		    		} else {
                        showTrackInfo(item, StreamMetadata.empty());
		    		}
		    	} else {
		    		pendingItem = item;
		    		TrackInfoCallback callback = new TrackInfoCallback(this, item);
		    		if ( item.isAsset()) {
		    			final AssetInfoTask task = new AssetInfoTask(callback);
			        	infoTask = task;
		    			try {
		    				String fileName = item.source;
		    				// Asset paths are relative to the assets folder and are prefixed with
		    				// the playlist folder when one is set; for example, folder "audio" and
		    				// file "a.mp3" give "audio/a.mp3".
		    				String playlistDir = playlist != null ? playlist.folder : null;
		    				String assetPath;
		    				if (playlistDir == null || "".equals(playlistDir)) {
		    					assetPath = fileName;
		    				} else {
		    					assetPath = playlistDir + "/" + fileName;
		    				}
		                    AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd( assetPath ); // path relative to the assets folder
			        		task.execute(assetFileDescriptor);
		    			} catch (IOException ioex) {
		    				ioex.printStackTrace();
		    				infoTask = null;
		    				pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
		    			}
		    		} else {
		    			FileInfoTask task = new FileInfoTask(callback);
			        	infoTask = task;
			        	task.execute(item.source);
		    		}
		    	}
	    	} else {
				// With no pending item, an error runnable is posted that removes dialog 3 and
				// shows a toast.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
	    		Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	    	}
	    }
	}
	
	/**
	 * Code 50 is the return from the write-settings screen. If writing is now allowed and a
	 * request is pending, the storage check resumes; otherwise the request is dropped. Every code
	 * still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if ( canWriteSettings() ) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkWritePermissionForRingtone(pendingPermissionType, pendingPermissionTrack);
                }
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, that the position is valid, that the item is not a
     * live stream and, for ringtones, that telephony exists. It then asks SetRingtoneService to do
     * the work, passing the item, the playlist folder and the type. Every refusal shows a toast.
     */
    private void setRingtoneForTrack(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type) ), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item goes in as a Parcelable extra, with the playlist folder and type
                    // alongside.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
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
     * Builds "title (artist, album, year)" from only the non-empty tags, adds the source for URL
     * items, and falls back to the bare source when there is no title. For example, title "Intro",
     * artist "A", no album and year "2001" give "Intro (A, 2001)". The result is wrapped in the
     * listening_to string, or is empty when nothing was found.
     */
    private String buildShareText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackName = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // There will be a parenthesized title.
                    trackName += " (";
                    if (hasArtist) {
                        // Add the artist.
                        trackName += artist;
                        if (hasAlbum) {
                            // Add the album.
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isUrl()) {
                    // Add a space
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.source;
                }
            } else if (item.source != null && item.source.length() > 0) {
                // Use URI as filename
                trackName = item.source;
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

	/**
	 * Routes the transport buttons. Play, pause and stop go to the service as intents. Prev and
	 * next go to the service only when it plays this playlist and otherwise just move this list's
	 * index. The indicators toggle shuffle or cycle repeat.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		
		int viewId = v.getId();
		if (viewId == R.id.play) {
    		// Create and start a force play intent
        	if (audioService != null) {
                // A play press always hands this playlist to the service and sends its current
                // index, or 0 without a playlist, with PLAYER_TYPE 0 as in onStart.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				String activityClassName = getString(R.string.Audio41108_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio41108");
        	}
		} else if (viewId == R.id.pause) {
    		if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
    		if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
	        if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
			    // Move up the playlist
			    playlist.previous();

                // Without the service, the move is only shown by redrawing the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
	        if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
			    // Move down the playlist
			    playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Toggle repeat mode
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
			// each step.
			switch(mode) {
			case ALL_TRACKS:
				// Stop repeating
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				// Repeat all tracks
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case OFF:
				// Repeat current track
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * If the refresh menu item exists, its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

	private void hideRefreshAnimation() {
        // Stop the animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. When the
     * service plays this playlist, the controls are live and a one-second progress update is
     * scheduled while playing. Otherwise they are reset to 0:00, the no_track title is set and the
     * rows are redrawn. It returns early when the layout has no seek bar.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            // Return silently here in case the layout doesn't have a seek bar.
            return;
        }
        if (audioService != null && isCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Without a loaded track, only the progress is reset; the max, times and title keep
            // their values.
            if (audioService.hasTrack()) {
                // Set max
                seekBar.setMax(audioService.getDuration());

            	// The title is rewritten from the service only when no title view is cached, no
            	// status text exists, or the status is no_track, so other text already shown is
            	// kept.
            	if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // Set track title
                    setTrackTitleText(audioService.getNowPlayingText());
            	}

                // Set progress
                int correctPosition = audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0:00.
                if (correctPosition != -1) {
                    seekBar.setProgress(correctPosition);
                    setCurrentTimeText(TimeFormatter.format(correctPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set total time
                int correctDuration = audioService.getDuration();
                if (correctDuration != -1) {
                    setTotalTimeText(TimeFormatter.format(correctDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Start timer to update progress bar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only user drags seek, and only when the service
            // plays this playlist, while the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar aSeekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar aSeekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Not this playlist: the controls are disabled and reset, the title is set to
            // no_track, blinking is stopped and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startTitleBlink();

            // Call notifyDataSetChanged() to update the track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Updates the seek bar and time, then reposts itself every 1000 ms while the service is
     * playing. It stops once playback stops, or when the service or the seek bar is null.
     * ProgressBar clamps a -1 position to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Update again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Sends a LOAD request with the file name and the max age in milliseconds; the manager answers
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long a_tMaxAgeMilliSeconds) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.LOAD", null, this, Audio41108_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41108_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", a_tMaxAgeMilliSeconds);
        startService(intent);
    }


    /**
     * The playlist is handed to the manager's static slot before the SAVE request, because the
     * request carries only the file name; the manager answers PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.action.SAVE", null, this, Audio41108_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41108_playlist.json");
        Audio41108_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service plays this playlist, so a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean aIsPlaying) {
        boolean playing = aIsPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable in the active color; every other mode restores
     * the shuffle icon in the inactive color.
     */
    private void updateShuffleButton(Playlist.ShuffleMode a_eShuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch(a_eShuffleMode) {
                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); 
                    break;
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); 
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); 
                    break;
            }
        }
    }
    
    /**
     * Repeat-one uses its own icon, while repeat-all and off share the repeat icon, tinted active
     * and inactive respectively. For ALL_TRACKS the second setColorFilter call replaces the first,
     * so the active color is what shows.
     */
    private void updateRepeatButton(Playlist.RepeatMode a_eRepeatMode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        // Set the icon based on the current state
        if (btn != null) {
            switch(a_eRepeatMode) {
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); 
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); 
                    break;
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); 
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); 
                    break;
            }
        }
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
	            toast.setText(toastText);
	            toast.show();
            }
        }
    }

    /**
     * The views are looked up lazily and cached; if the view is missing, the call does nothing.
     */
    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTimeString);
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }

    /**
     * statusText is updated even when there is no title view, so the text is still saved and
     * compared later.
     */
    private void setTrackTitleText(String trackTitleString) {
    	statusText = trackTitleString;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(trackTitleString);
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; it does nothing before
     * currentTimeText has been looked up.
     */
    private void startTitleBlink() {
        // If we are blinking, make status visible
    	if (titleBlinker != null && currentTimeText != null) {
	    	titleBlinker.stop();
	    	currentTimeText.setVisibility(View.VISIBLE);
    	}
    }

    // Blinks the current time while playback is paused
    private void startPausedBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the service's
     * path.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist p) {
        // Does nothing without a service or a playlist. If the service holds a different instance
        // of the same playlist, its current item is located in p, so playback keeps its place. If
        // the service holds a different playlist, the method returns without changes.
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched for in p, first with
                    // indexOf and then by source, and a result of -1 leaves p's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Search for index of current item in the loaded list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = p.indexOf(currentItem);
                            if (index == -1) {
                                index = p.indexOfSource(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (p.isValidIndex(index)) {
                        // Found it, set playlist index
                        p.setCurrentIndex(index);
                    }
                }
                // p takes the service's player state whenever the service had a list.
                p.playerState = audioService.getPlayerState();
            }

            // Update the audio service
            audioService.setPlaylist(p);
            // The service then holds p, with a start position of 0.
            audioService.startPosition = 0;
        }
    }

    // Receives broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's, reapply the stored modes, sync the service, and refresh the list and buttons.
     * LOADED also saves the list back and refreshes the controls, while EXPANDED hides the refresh
     * animation. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR hides the animation
     * only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist has been loaded from disk
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist data = Audio41108_PlaylistManager.getPlaylist();
                if (data != null) {
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update list view
                    refreshPlaylistView();

                    // Set shuffle and repeat mode buttons
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update playback controls and start timer to update them
                    updatePlaybackControls();

                    // Start title blink if paused
                    if (audioService != null && isCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startPausedBlink();
                    }
                }
                return;
            }
            // NOT_LOADED answers a LOAD request and leads to a full expansion.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded from disk
                expandPlaylist();
                return;
            }
            // No save is requested here, because expandPlaylist already set SAVE_AFTER_EXPANDING
            // on its request.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been expanded
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist data = Audio41108_PlaylistManager.getPlaylist();
                if (data != null) {
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update list view
                    refreshPlaylistView();

                    // Set shuffle and repeat mode buttons
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAnimation();
                return;
            }
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
                return;
            }
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the status extra
                    // is not a constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            // Error loading
                            break;
                        case ERROR_SAVING:
                            // Error saving
                            break;
                        case ERROR_EXPANDING:
                            // Error expanding
                            hideRefreshAnimation();
                            break;
                        default:
                            // Unknown status
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. State changes
     * update the buttons, title, time and blinking, then redraw the rows; position, title and
     * error broadcasts update only their own view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Extract parameters
                String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // Interpret
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // The state extra must be a PlaybackState constant name; valueOf throws on
                // anything else, including null.
                switch (state) {
                    // Preparing already shows the pause button and resets the time before Playing
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // If we are blinking, make status visible
                        startTitleBlink();

                        // Force time update
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        // Update the playback controls
                        updatePlaybackControls();
                        // Make sure pause button is shown
                        updatePlayPauseButtons(true);

                        // If we are blinking, make status visible
                        startTitleBlink();

                        break;
                    }
                    // Paused shows play and starts the time blink; Preparing, Playing and Stopped
                    // stop the blink.
                    case Paused:
                        // Make sure play button is shown
                        updatePlayPauseButtons(false);

                        // Start blinking
                        startPausedBlink();
                        break;
                    case Stopped:
                        // Force time update
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Call notifyDataSetChanged() to update the track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not cached, for example after
                // onStop has cleared it.
                if (seekBar != null) {
                    // Update the progress bar
                    final int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text in the title
                String title = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track; when the player is stopped, any other shown
                // title is cleared instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title when the audio player is stopped
                    title = "";
                }
                setTrackTitleText(title);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // Show error message
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache broadcast just redraws all rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // Audio Cache functionality
    final class CacheRefreshTask extends AsyncTask<Object, String, Boolean> {

        /**
         * The owning activity whose playlist and services are reconciled; it must be set before
         * execute().
         */
        Audio41108 mActivity;

        /**
         * Walks every playlist item off the main thread and brings the cache service's records in
         * line with the files on disk and with playback. Saved items whose file is gone, or whose
         * caching is off, lose the saved mark, and DOWNLOADED items become saved or READY. With a
         * service, queued items are downloaded again when auto-download is on, stale PLAYING or
         * STREAMING marks become STOPPED, and the current item gets the service's state. The
         * method returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = mActivity.playlist;
            boolean anyUpdated = false;
            if (playlist != null && mActivity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (mActivity.audioService != null) {
                    boolean correctlyPlaying = mActivity.playlist.isSamePlaylist(mActivity.audioService.getPlaylist());
                    // When the service plays another list, correctlyPlaying is false, so no item
                    // is marked current and every PLAYING or STREAMING record is reset to STOPPED.
                    AudioItem currentItem = correctlyPlaying ? mActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = mActivity.playlist.size();
                    anyUpdated = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = mActivity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.source;
                        boolean isCurrent = item.isSameItem(currentItem);

                        if (mActivity.audioCacheService.isLoaded(itemUri)) {
                            CacheItem cItem = mActivity.audioCacheService.getItem(itemUri);
                            if (cItem.saved) {
                                // For example, a saved item whose file was removed, or any saved
                                // item while caching is disabled, is marked as not saved.
                                if (!(cachingEnabled && mActivity.cacheFileExists(itemUri))) {
                                    // Remove it from the cache.
                                    mActivity.audioCacheService.setSaved(itemUri, false);
                                    anyUpdated = true;
                                }
                            } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && mActivity.cacheFileExists(itemUri)) {
                                    mActivity.audioCacheService.setSaved(itemUri, true);
                                } else {
                                    mActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                                }
                                anyUpdated = true;
                            }

                            CacheItem.CacheState state = cItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Make sure it's actually being fetched
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    mActivity.audioCacheService.download(item.source);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!correctlyPlaying || !isCurrent)) {
                                // Not playing anymore, reset it
                                mActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                anyUpdated = true;
                            }
                        }

                        // Mark the current item with the service's playback state
                        if (correctlyPlaying && isCurrent) {
                            if (mActivity.audioService.isPlaying()) {
                                if (mActivity.audioService.isStreaming()) {
                                    mActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    mActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // record and does not count as an update.
                                if (!mActivity.audioService.isPaused()) {
                                    continue;
                                }
                                mActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                            }
                            anyUpdated = true;
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded reconciliation runs;
                    // nothing is downloaded or marked as playing.
                    int n = mActivity.playlist.size();
                    anyUpdated = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = mActivity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.source;

                        if (mActivity.audioCacheService.isLoaded(itemUri)) {
                            CacheItem cItem = mActivity.audioCacheService.getItem(itemUri);
                            if (cItem.saved) {
                                if (cachingEnabled && mActivity.cacheFileExists(itemUri)) {
                                    continue;
                                }
                                // Remove it from the cache.
                                mActivity.audioCacheService.setSaved(itemUri, false);
                            } else {
                                if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && mActivity.cacheFileExists(itemUri)) {
                                    mActivity.audioCacheService.setSaved(itemUri, true);
                                } else {
                                    mActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                                }
                            }
                            anyUpdated = true;
                        }
                    }
                }
            } else if (mActivity.playlist != null) {
                AudioCacheService cacheService = mActivity.audioCacheService;
            }

            return anyUpdated;
        }

        @Override
        protected final void onPostExecute(Boolean anyUpdated) {
            // Trigger GUI update only if necessary
            if (!isCancelled() && anyUpdated && mActivity.recyclerView != null) {
                // Rows are redrawn only if something changed and the task was not cancelled.
                RecyclerView.Adapter adapter = mActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

	/**
	 * Static, so it reaches the activity only through owner. On a file or asset result, it removes
	 * the progress dialog and fills the fields from the tags, leaving them blank when metadata is
	 * null. It then stores the tags on the pending item through applyTrackInfo and shows dialog 2.
	 */
	static final class TrackInfoCallback implements MetadataCallback {
	   final Audio41108 owner;
	   final AudioItem item;

	   TrackInfoCallback(Audio41108 audio, AudioItem item) {
	      this.owner = audio;
	      this.item = item;
	   }

	   @Override
	   public final void onMetadataLoaded(TrackMetadata metadata) {
	      this.owner.removeDialog(3);
	      this.owner.clearTrackInfo();
	      this.owner.trackInfoTitle = this.item.title;
	      if(metadata != null) {
	         this.owner.trackInfoArtist = metadata.artist;
	         this.owner.trackInfoAlbum = metadata.album;
	         this.owner.trackInfoYear = metadata.year;
	      } else {
	         this.owner.trackInfoArtist = "";
	         this.owner.trackInfoAlbum = "";
	         this.owner.trackInfoYear = "";
	      }

	      this.owner.trackInfoShoutcast = "";
	      this.owner.trackInfoDescription = this.item.description;
	      // applyTrackInfo writes the tags to pendingItem, so buildShareText includes them later;
	      // if a cancel has already cleared pendingItem, nothing is stored.
	      this.owner.applyTrackInfo();
	      this.owner.showingTrackInfo = true;
	      // The views are filled before showDialog, and onPrepareDialog fills them again when the
	      // dialog shows.
	      this.owner.refreshTrackInfoViews();
	      this.owner.showDialog(2);
	      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	   }
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item; only the toast follows.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
	   final Audio41108 owner;

	   TrackInfoErrorRunnable(Audio41108 audio) {
	      this.owner = audio;
	   }

	   @Override
	   public final void run() {
	      this.owner.removeDialog(3);
	      // Dialog 3 is removed and no track-info dialog follows.
	      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	   }
	}

	/**
	 * Posted when an asset cannot be opened; it shows the track's title and description with blank
	 * tags.
	 */
	static final class TrackInfoFallbackRunnable implements Runnable {
	   final Audio41108 owner;
	   final AudioItem item;

	   TrackInfoFallbackRunnable(Audio41108 audio, AudioItem item) {
	      this.owner = audio;
	      this.item = item;
	   }

	   @Override
	   public final void run() {
	      this.owner.removeDialog(3);
	      this.owner.clearTrackInfo();
	      // The later showDialog(2) call refreshes the views again through onPrepareDialog, after
	      // the fields below are set.
	      this.owner.refreshTrackInfoViews();
	      this.owner.trackInfoTitle = this.item.title;
	      this.owner.trackInfoArtist = "";
	      this.owner.trackInfoAlbum = "";
	      this.owner.trackInfoYear = "";
	      this.owner.trackInfoShoutcast = "";
	      this.owner.trackInfoDescription = this.item.description;
	      // pendingItem was already cleared when opening failed, so no tags are stored here and
	      // only infoTask is reset.
	      this.owner.applyTrackInfo();
	      this.owner.showingTrackInfo = true;
	      this.owner.showDialog(2);
	      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	   }
	}
}
