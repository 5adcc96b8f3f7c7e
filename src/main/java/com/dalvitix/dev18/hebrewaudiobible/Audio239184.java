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
 * The activity is its own adapter listener: refreshPlaylistAdapter passes this for all three
 * listener arguments, so row taps arrive at onTrackSelected and row long-presses at
 * populateContextMenu.
 */
public class Audio239184 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sFirstLaunch = true;

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    /**
     * Static, so one ActivityState object is shared by every instance of this screen and outlives
     * any single one of them, including instances recreated after a rotation.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239184_activity_title);
    }

    private int backgroundColor;
    /**
     * Last text shown as track title through setTrackTitleText. It is saved and restored across
     * recreation, and it is compared with the no_track string in several places to decide whether
     * newer now-playing text from the service may replace it.
     */
    private String statusText;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to the return value of bindService in onStart, so it is true as soon as the bind was
     * accepted, before the connection arrives; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheUpdateTask cacheTask;

    int themeIndex = -1;

    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission answer, -1 when nothing is pending. Both go into the saved instance state, so a
     * request survives recreation while the system prompt or the settings screen is in front.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindingInProgress is set when bindService is called and is not cleared when the connection
     * arrives. onStart binds only when both flags are false and onStop unbinds when either is
     * true, so a bind is not requested twice and is not left without an unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Each flag controls whether its context menu entry is added in populateContextMenu and
     * whether onContextItemSelected acts on that entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Phase of the pause blink: each BlinkTimer tick applies it to the elapsed-time view and then
     * flips it, so the view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when there is none. Whichever
     * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service uses
     * it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * When the player connects, the UI is first refreshed from the service. Then the playlists are
     * matched up: if the service already holds the same list, its object replaces the local one so
     * both sides share one object; if it holds none, the local list is given to it. Only after
     * that is a pending auto-play or start request served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands back the service through its serviceReference. The result is not
            // checked here, so the checks below allow for a null audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()
                && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it holds the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so the local list becomes the
                    // service's list and playback is set to start from position 0 without
                    // resuming.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // The launch index plays only when the service is stopped, or paused on a
                // different list. Playback that is running, or paused on this same list, is left
                // alone, so reopening the screen does not restart it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not playback started, so a later
                    // reconnect does not start the track again.
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // onStart has already set cacheBound from bindService's result. Setting it here again
            // makes it true after a reconnect that follows onServiceDisconnected.
            cacheBound = true;
            // Each connection makes audio_cache.dat the service's current file and then passes
            // this screen's Audio239184_cache.dat to mergeAndDeleteCache, in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239184_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    // Toggles the elapsed-time text on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that come before the elapsed-time view has been looked up change nothing, and
            // blinkVisible does not flip during them.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * volatile, so a write made on another thread is seen by the UI thread. isNewMetadata compares
     * a live stream's source with this value: on a match no fetch is started and the info dialog
     * is built from the item alone. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private TrackInfoLoader infoLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239184_activity_title);

        // The control bar is inflated from a stub at runtime. If inflating yields no view, the
        // stub is set to GONE so that it takes no space in the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // getting a new one.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayButtonsVisible switches
        // between them later; the other controls only need this activity as click listener.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the items never change the list's own
        // size, so an adapter change does not trigger a relayout of the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Record whether the info dialog was showing or an info fetch was running when the state
        // was saved; either one sets the playlist file's age limit to 0 further down.
        boolean hadTrackInfo = false;
        boolean gettingTrackInfo = false;

        // The keys match the ones written in onSaveInstanceState. Keys absent from the bundle read
        // back as null, false, 0 or the given -1 default.
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // A restored title is shown at once, before the service connects; updatePlaybackUi may
            // replace it later.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            permissionRequestTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
        // so the launch track does not play a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the playlist manager is idle, this screen starts the load or builds the list
        // itself. When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, and only the flags and the refresh animation are set here.
        if (!Audio239184_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist goes through the playlist manager and its JSON file, and
            // needRefresh keeps the refresh entry in the options menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239184_track_types,
                R.array.Audio239184_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The file may be at most one day old: 1000 * 60 * 60 * 24 = 86,400,000 ms, the
                // same value onRestart passes. With the info dialog showing or a fetch pending, 0
                // is passed as the age limit instead.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 1000L * 60 * 60 * 24;
                loadPlaylistFile(maxAge);
            }
            else {
                // A list that is not expandable is built at once from the four resource arrays,
                // with the stored shuffle and repeat modes. It uses the same id string as
                // expandPlaylist.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Audio239184/playlist_351664_214224_239184";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239184_track_files,
                    R.array.Audio239184_track_titles,
                    R.array.Audio239184_track_descriptions,
                    R.array.Audio239184_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation, playlistExpandable and needRefresh come from the saved state
            // instead of being worked out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239184_track_types, R.array.Audio239184_track_files);
                needRefresh = playlistExpandable;
            }
            // The manager is busy expanding, so the refresh animation starts now; the
            // PLAYLIST_EXPANDED broadcast stops it.
            if (Audio239184_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the toolbar theme's active color.
        applyThemeColors(-1);

    }
    
    /**
     * Tints for the controls: primary for buttons, labels and active mode icons, secondary for the
     * inactive shuffle and repeat icons. 0xDFFFFFFF is white with alpha 0xDF, used until a theme
     * supplies colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * With -1 the primary color becomes the toolbar theme's active color, and stays as it was if
     * the theme attribute is absent; any other value is used as given. Since -1 equals 0xFFFFFFFF,
     * opaque white can't be passed as a color. The secondary color is the theme's inactive color
     * for that primary, or the primary itself without the attribute.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeAttr));
            }
        }
        else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeAttr), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape from its alpha channel and replaces all of its colors
            // with the tint.
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are reset to the secondary tint here, even when a mode is on, until
        // updateShuffleIcon and updateRepeatIcon tint them by mode again, as updateModeIcons does.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarColor, int themeColor) {
        // A toolbarColor of -1 leaves the control bar background as it is. The theme color is
        // applied in every case, and -1 there again falls back to the toolbar theme.
        if (toolbarColor != -1) {
            backgroundColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        
        applyThemeColors(themeColor);
    }

    /**
     * "Audio".toLowerCase() + "_event" always gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the player service if it is not running. The START action and
        // PLAYER_TYPE 0 travel in the bind intent.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START");
            intent.setClass(Audio239184.this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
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

        // Refreshes the controls from whatever service reference is held now. Before the new
        // connection arrives this may be the previous reference or null, and onServiceConnected
        // refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable list follows the manager's last status: EXPANDED
        // starts a fresh expand, and SAVED reloads the file if it is no older than 86,400,000 ms,
        // one day. Any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio239184_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000);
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

    private boolean retainingInstance;

    @Override
    protected void onPause() {
        // The top row and the current track are stored on every pause, so they are kept even if
        // the process ends before onStop runs.
        super.onPause();
        savePlaylistPosition();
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

        // The playlist file is saved only while the manager is neither saving nor expanding, so a
        // second save does not overlap a running one.
        if (playlistExpandable && !Audio239184_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called only while a bind is outstanding, because unbinding a connection
        // that is not bound throws IllegalArgumentException.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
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
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Setting the cached views to null makes the next updatePlaybackUi or setTrackTitleText
        // look them up again. A null titleView also lets the next updatePlaybackUi replace the
        // title with the service's now-playing text.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled and the blink timer stopped, so neither keeps
        // working for this instance after it is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinkHelper != null)
            blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose info is being fetched is kept. On restore its presence makes onCreate
        // reload the playlist file with age limit 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the key is
        // not written, and the offset reads back as 0.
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", permissionRequestCode);
        outState.putInt("PendingPermissionTrack", permissionRequestTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the list. It receives a playlist built without addTracks that
     * carries only id, modes and owner class, plus the resource array ids of files, titles,
     * descriptions and types. With SAVE_AFTER_EXPANDING it also writes Audio239184_playlist.json.
     * The result comes back as PLAYLIST_EXPANDED, whose handler stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio239184_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Audio239184/playlist_351664_214224_239184";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The playlist travels through the manager's static setPlaylist, because the intent
        // carries only resource ids and flags.
        Audio239184_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio239184_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio239184_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio239184_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio239184_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
            "Audio239184_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and receives the playlist in later calls, so
        // the view keeps one adapter while the list object changes.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio239184));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the listIndex that savePlaylistPosition stored in this activity's own
        // preferences, or to 0 when none was stored.
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Serves a pending launch track or start request with the same rule as onServiceConnected:
        // play only when the service is stopped, or paused on a different list. Either way the
        // request is cleared, so it runs at most once.
        if (autoPlayTrack >= 0) {
            Playlist service = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(service);
            boolean shouldPlay = audioService.isStopped();
            if (!shouldPlay && audioService.isPaused()) {
                shouldPlay = !samePlaylist;
            }
            if (shouldPlay) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (startPlaybackPending) {
            Playlist service = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(service);
            boolean shouldPlay = audioService.isStopped();
            if (!shouldPlay && audioService.isPaused()) {
                shouldPlay = !samePlaylist;
            }
            if (shouldPlay) {
                playTrackAt(0);
            }
        }
        else {
            return;
        }
        startPlaybackPending = false;
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes are ignored, so no playback or analytics event follows.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        String category = getAnalyticsEventName();
        String action = "Play";
        String label = getString(R.string.Audio239184_activity_title);
        Analytics.logEvent("Audio", action, "Audio239184");
    }

    private void playTrackAt(int index) {
        // The local current index moves even if playback cannot start, so the list still marks the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Playback needs both the adapter's item at that index and a connected service; without
        // either, only the index change above remains.
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);

        Class<?> serviceClass = audioService.getClass();
        // The play command is sent with startService, so the player keeps running as a started
        // service after this screen unbinds in onStop.
        Intent service = new Intent(audioService.getPlayAction(),
                null, Audio239184.this, serviceClass);
        service.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
        startService(service);
        // A null titleView makes the following updatePlaybackUi take the new now-playing text as
        // title.
        titleView = null;
        // If the binding is not up yet, the same play intent is used to bind, and
        // onServiceConnected refreshes the UI when it arrives.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A named preference file, unlike the per-activity file behind getPreferences; it holds
        // REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences(
            "com.dalvitix.dev18.hebrewaudiobible.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the mode's
     * name with commit, which writes synchronously, and shows the feedback text as a toast when it
     * is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * The local list is reshuffled first. The service's copy is shuffled on its own only when it holds
     * other tracks than the local list, or there is no local list.
     * The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText) {
        // SEQUENTIAL only changes the mode field; the current order of the tracks stays as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !service.hasSameItems(playlist) : true)) {
                service.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Stored preferences win whenever getAudioPrefs returns an object; the playlist and
            // service fallbacks are reached only if it returns null. valueOf throws
            // IllegalArgumentException for text that is no RepeatMode name.
            Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
            if (savedRepeatMode != null) {
                return savedRepeatMode;
            }
        }

        if (playlist != null) {
            return playlist.repeatMode;
        }

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            Playlist.ShuffleMode savedShuffleMode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
            if (savedShuffleMode != null) {
                return savedShuffleMode;
            }
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }

        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the top row, the player state and the current track in this activity's own
     * preferences; refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION means no row is fully visible, and it is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Player state and current track are written only when a playlist exists; the row
                // position is written in every case.
                if (playlist != null) {
                    editor.putString("playerState",
                        playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Root view of the info dialog, kept so updateTrackInfoView and onSaveInstanceState can reach
     * its children.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, filled by showTrackInfoDialog or the fetch listeners and saved
     * across recreation, so a showing dialog comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info was requested. It is set before showDialog(3), read by onPrepareDialog, and
     * cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask metadataTask;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True for expandable playlists; keeps the refresh entry in the options menu.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * starts the animation once it has found the item.
     */
    private boolean startProgressWhenReady;
    /**
     * The list shown on screen. It may be replaced by the service's object in onServiceConnected
     * or by the manager's loaded one, and it stays null until one of the load paths completes.
     */
    private Playlist playlist;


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
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A refresh requested before the menu
        // existed is started here, once the item can be found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and checks the submenu entries that match the
        // stored modes, so the menu always shows the saved choice.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int resId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleSubMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF, and any mode without its own case, checks repeat_mode_off.
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                }
                MenuItem item = repeatSubMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String category;
        String action;
        String label;
        boolean handled = false;

        switch (item.getItemId()) {

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // The row position is saved first, so the list returns to the same row when the
                // expanded playlist reaches the adapter through refreshPlaylistAdapter.
                savePlaylistPosition();
                expandPlaylist();

                category = getAnalyticsEventName();
                action = "Refresh";
                label = getString(R.string.Audio239184_activity_title);
                Analytics.logEvent("Audio", action, "Audio239184");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent service = new Intent(audioService.getStopAction(),
                            null, Audio239184.this, serviceClass);
                    startService(service);
                }
                handled = true;
                break;

            case R.id.share:

                // The share text prefers the service's now-playing text plus the URL of a remote
                // current item. Without a track it uses the local current item through
                // buildShareText.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String npText = audioService.getNowPlayingText();
                    if (npText != null && npText.length() > 0 &&
                        !npText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, npText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // Example: a service track whose now-playing text is the no_track string and whose
                // item is not a URL leaves the text empty, so the generic listening_to title is
                // shared.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        NowPlayingFormatter.getTitle(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;

                break;

            case R.id.shuffle_mode_on:

                // handled stays false for both shuffle entries, so the item also goes on to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:

                // Repeat changes need a local playlist; without one the selection falls through to
                // the superclass.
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
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True from showTrackInfoDialog until the dialog is closed with OK or cancelled. It is saved
     * so onCreate can restore the dialog's content and use age limit 0.
     */
    boolean showingTrackInfo;

    /**
     * The service counts as playing this screen's list when isSamePlaylist matches its playlist.
     * Receiver handling, the prev and next buttons and the seek bar all depend on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {

        // The group id says which action an entry is and the item id carries the row position,
        // which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share, 11, 12, 13 and 19 cache actions. An invalid position gets no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that isPhoneDevice accepts.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted once there (19).
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() decides which download entries
                // appear.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }   
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so the superclass handles it. Every group
        // handled below returns true, even when a check inside skipped the action.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

        case 6:
            // Handle "Track Info" item.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // Opening progress dialog 3 triggers onPrepareDialog, which starts the fetch
                    // for pendingItem; showTrackInfoDialog later removes dialog 3 and shows dialog
                    // 2.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        case 1:

            if (ringtoneEnabled) {
                // With write-settings access (always on before API 23) the storage permission step
                // follows. Otherwise the user is first sent to the system settings screen, and
                // onActivityResult resumes the request.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;

        case 2:

            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        case 3:

            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        case 4:

            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String shareText = buildShareText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                NowPlayingFormatter.getTitle(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 11:
            // Handle "Download and play" item.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    PendingIntent resultPI = null;

                    // Each PendingIntent gets its own request code. A match on an earlier one with
                    // flag 0 would return that old intent with its old extras, including the track
                    // index. Both are immutable, as Android 12 and later require a mutability flag.
                    int autoPlayPendingRequest = RequestCodes.next();
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                    Playlist service = playlist;
                    String autoPlayItemTitle = audioItem.title;

                    // The play intent is built now and handed to the cache service with the
                    // download request. It carries track index, player type, playlist id, the
                    // manager's action prefix, the title when present, and a PendingIntent for
                    // loading Audio239184_playlist.json.
                    Intent autoPlayIntent = new Intent(
                        "com.example.dev18.hebrewaudiobible.audio.action.PLAY");
                    autoPlayIntent.setClass(this, AudioService.class);
                    autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                    autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    if (service != null) {
                        autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                service.id);
                    }
                    autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio239184_PlaylistManager.getActionPrefix());
                    if (autoPlayItemTitle != null &&
                        !autoPlayItemTitle.isEmpty()) {
                        autoPlayIntent.putExtra(
                                "com.example.dev18.hebrewaudiobible.extra.TITLE",
                            autoPlayItemTitle);
                    }

                    // The load intent is wrapped in a PendingIntent with its own request code and
                    // placed in the play intent as an extra.
                    Intent loadPlaylistIntent = Audio239184_PlaylistManager.createLoadIntent(this,
                        "Audio239184_playlist.json");
                    resultPI = PendingIntent.getService(this,
                        RequestCodes.next(),
                        loadPlaylistIntent, flags);
                    autoPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            resultPI);

                    PendingIntent autoPlayPI = PendingIntent.getService(this,
                        autoPlayPendingRequest, autoPlayIntent, flags);

                    // If no PendingIntent could be made, an error toast is shown and no download
                    // is queued.
                    if (autoPlayPI != null) {
                        String uri = audioItem.source;

                        // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                        // intent with the same URI, the autoplay flag and the PendingIntent starts
                        // the service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(uri, false, true, autoPlayPI);
                        }
                        else {
                            Intent dcsIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD");
                            dcsIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            dcsIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", uri);
                            dcsIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                            dcsIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayPI);
                            startService(dcsIntent);
                        }

                        String category = getAnalyticsEventName();
                        String action = "Play";
                        String label = getString(R.string.Audio239184_activity_title);
                        Analytics.logEvent("Audio", action, "Audio239184");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            // Handle "Download" item.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Same split as download-and-play: a direct call when bound, otherwise a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.source);
                    }
                    else {
                        Intent dcsIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD");
                        dcsIntent.setClass(getApplicationContext(), AudioCacheService.class);
                        dcsIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                        dcsIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                        startService(dcsIntent);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; without one the selection is consumed and
        // nothing happens.
        case 13:
            // Handle "Cancel Download" item.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.source);
                }
            }
            break;

        case 14:
        case 15: {
            // Handle "Play" items.
            playTrackAt(index);

            String category = getAnalyticsEventName();
            String action = "Play";
            String label = getString(R.string.Audio239184_activity_title);
            Analytics.logEvent("Audio", action, "Audio239184");
            break;
        }

        // Pause and stop act only when the service is on this list and the row is its current
        // track, so an entry on another row can't pause or stop the playback.
        case 16:
            // Handle "Pause" item.
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent service = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
            break;

        case 17:
            // Handle "Stop" item.
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent service = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
            break;

        // For the current track the player seeks to 0 and the cached position is reset. For any
        // other track only the cache service's stored position is reset, if it is bound. The rows
        // are redrawn only when one of these happened.
        case 18:
            // Restart the track from the beginning.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletion goes to the bound cache service, or by a DELETE intent when it is not bound.
        case 19:
            // Handle "Delete" item.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.source);
                    }
                    else {
                        Intent dcsIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE");
                        dcsIntent.setClass(getApplicationContext(), AudioCacheService.class);
                        dcsIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                        startService(dcsIntent);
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
     * Records the request so the permission callback knows what to finish. With
     * WRITE_EXTERNAL_STORAGE granted, the sound is set at once and the record cleared. Otherwise a
     * rationale dialog or the system prompt appears, with the request type as request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 to ringtone, notification and alarm.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        permissionRequestCode = requestType;
        permissionRequestTrack = trackIndex;

        int hasPermission = ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds the requestType stored above
                                // when OK is tapped, so it is the request code for the system
                                // prompt.
                                ActivityCompat.requestPermissions(
                                    Audio239184.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other button, drops the pending
                                // request; the cancel listener below does the same for back or
                                // tapping outside.
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        }
        else {
            // Types other than 1, 2 and 3 set nothing, but the pending request is still cleared.
            switch (requestType) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionRationale(String message,
        DialogInterface.OnClickListener callback,
        DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    /**
     * Runs after the system permission prompt. The track comes from permissionRequestTrack, which
     * is restored from saved state if the activity was recreated in the meantime.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {

        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every request code, including those passed on to the
        // superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Always shows the explanation first. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        permissionRequestCode = requestType;
        permissionRequestTrack = trackIndex;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    /**
     * Before API 23 (M) write-settings access is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called when a fetch finishes or none is possible. The fetch state is cleared at once, and
     * the dialog work is posted through handler, so it runs on the main thread that created the
     * handler.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the activity no
                    // longer keeps its instance.
                    removeDialog(3);

                    // The check is by reference against the object StreamMetadata.empty() returns.
                    // With metadata, the song title follows the item title after a blank line,
                    // made of two separators, and a five-line status block lists online or
                    // offline, current and unique listeners, peak, maximum and bitrate;
                    // streamStatus 0 counts as offline.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator +
                                lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast =
                            getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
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
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are left empty on this path; the description comes
                    // from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends only on whether the source equals lastBadHtml.
                    if (isNewMetadata(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null source, or for the source recorded in lastBadHtml. Example: with
     * lastBadHtml null, every non-null source counts as new.
     */
    private boolean isNewMetadata(String mp3Url) {
        return mp3Url != null && !mp3Url.equals(lastBadHtml);
    }

    /**
     * Id 2 is the info dialog and id 3 the progress dialog shown during a fetch. The framework
     * creates each one once and reuses it until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                    });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. If no fetch is recorded, the
                // dialog just closes and pendingItem is kept.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void resetTrackInfoView() {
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
    void setTrackInfoViewState() {
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void updateTrackInfoView() {

        // Each field with text shows its heading, divider line and text. An empty or null field
        // hides all three with GONE, so no blank section is left.
        if (showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title is not hidden; the track_has_no_title string is shown instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the text's height is
                        // known; ScrollView clamps scrollTo to its content, so scrolling earlier
                        // could be cut short.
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Runs on every showDialog. For id 2 it fills the views from the fields. For id 3 the fetch
     * depends on the item's kind: live stream, asset or other source.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackInfoView();
        }

        else if (id == 3) {

            AudioItem audioItem = pendingItem;
            if (audioItem != null) {

                // A live stream that is not marked bad gets a MetadataFetchTask on its source. A
                // bad one gets the info dialog at once, built from empty metadata.
                if (audioItem.type.isLiveStream()) {
                    boolean validHtml = isNewMetadata(audioItem.source);
                    if (validHtml) {
                        pendingItem = audioItem;

                        MetadataFetchTask.ResultListener metadataResultListener = new Audio239184_TrackInfoResultListener(this, audioItem);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataResultListener);
                        metadataTask = fetchTask;
                        fetchTask.execute(audioItem.source);
                    }
                    else {
                        showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    }
                }

                else {
                    pendingItem = audioItem;

                    MetadataCallback trackInfoResultListener = new Audio239184_TrackInfoMetadataCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask trackInfoTask = new AssetInfoTask(
                            trackInfoResultListener);
                        metadataTask = trackInfoTask;
                        try {
                            String assetPath = audioItem.source;
                            String path = playlist != null ? playlist.folder : null;
                            // An empty folder counts as no folder. Example: folder "audio" and
                            // source "a.mp3" give "audio/a.mp3"; with no folder the asset is
                            // opened as "a.mp3".
                            if (path != null && !"".equals(path)) {
                                assetPath = path + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset is absent or stored
                            // compressed, which leads to the catch below.
                            trackInfoTask.execute(
                                getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            // The info dialog then shows what the item itself says.
                            e.printStackTrace();

                            if (handler != null) {
                                handler.post(new Audio239184_TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }

                    }

                    else {
                        FileInfoTask trackInfoTask = new FileInfoTask(
                            trackInfoResultListener);
                        metadataTask = trackInfoTask;
                        trackInfoTask.execute(audioItem.source);
                    }
                }
            }

            else {
                // Without a pending item, a runnable reporting that the info can't be fetched is
                // posted instead.
                if (handler != null) {
                    handler.post(new Audio239184_UnableToGetTrackInfoRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request 50 comes back from the write-settings screen. With access now granted and a
            // request pending, the storage step follows. The case has no break, so every result
            // also reaches the superclass.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionRequestTrack);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device counts as a phone when its phone type is anything other than PHONE_TYPE_NONE,
        // and also when no TelephonyManager is available.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtoneOrSound(int index, int type) {
        // Needs mounted external storage, a valid index and an item that is not a live stream. The
        // item, the playlist folder and the RingtoneManager type go to SetRingtoneService, whose
        // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeText;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeText = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeText = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeText = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException(
                "Invalid type: " + ringtoneType);
        }

        return ringtoneTypeText;
    }

    /**
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". A remote item appends a
     * space and its URI. Without a title the URI alone is used. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = false;
                boolean showAlbum = false;
                boolean showYear = false;

                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    showYear = true;
                }

                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        // More cases: album and year give "T (B, Y)" with album "B"; year alone
                        // gives "T (Y)".
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isUrl()) {
                    // The title is not empty at this point, so the result is the title, a space,
                    // then the URI.
                    shareText = (title.length() > 0 ? title + " " : title) + item.source;
                }
                else {
                    shareText = title;
                }
            }
            else if (item.source != null && item.source.length() > 0) {
                shareText = item.source;
            }
        }

        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play always hands the local list to the service and asks for its current index, or 0
        // without a list. Unlike playTrackAt, it sets startPosition only and leaves the resume
        // flag as it is.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Class<?> serviceClass = audioService.getClass();
                Intent service = new Intent(audioService.getPlayAction(),
                    null, Audio239184.this, serviceClass);
                service.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(service);

                String category = getAnalyticsEventName();
                String action = "Play";
                String label = getString(R.string.Audio239184_activity_title);
                Analytics.logEvent("Audio", action, "Audio239184");
            }
        }

        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Class<?> serviceClass = audioService.getClass();
                Intent service = new Intent(audioService.getPauseAction(),
                        null, Audio239184.this, serviceClass);
                startService(service);
            }
        }

        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Class<?> serviceClass = audioService.getClass();
                Intent service = new Intent(audioService.getStopAction(),
                        null, Audio239184.this, serviceClass);
                startService(service);
            }
        }

        else if (viewId == R.id.prev) {
            // With the service on this list, prev and next go to the service. Otherwise only the
            // local cursor moves and the rows are redrawn, and no playback starts.
            if (isPlaylistActive()) {
                Class<?> serviceClass = audioService.getClass();
                Intent service = new Intent(audioService.getPreviousAction(),
                        null, Audio239184.this, serviceClass);
                startService(service);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Class<?> serviceClass = audioService.getClass();
                Intent service = new Intent(audioService.getNextAction(),
                        null, Audio239184.this, serviceClass);
                startService(service);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                    if (viewAdapter != null) {
                        viewAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it flips what the menu also shows.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (viewId == R.id.indicator_repeat) {

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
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
        }
    }


    /**
     * Polls the service once a second while it plays and moves the seek bar and elapsed time. It
     * reschedules itself on the seek bar only while isPlaying is true, so it stops on its own
     * after pause or stop, and a null seekBar after onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 sets progress -1, which the bar clamps to 0, and shows
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on each call and returns if there is none. When the service plays this
     * list, the bar's range becomes the track duration and bar, times, title and buttons follow
     * the service. Otherwise the controls return to the no-track state and the rows are redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlaylistActive()) {

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title takes the service's text only when it was never looked up, never set,
                // or shows no_track, so an error or stream text already shown stays.
                if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // A playing service starts the once-a-second progress poll.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only while the service is on this list; the elapsed
            // label follows the thumb in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            setPlayButtonsVisible(audioService.isPlaying());
        }
        else {

            // Clear seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Show play button
            setPlayButtonsVisible(false);

            // Clear time elapsed and total
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitleText(getString(R.string.no_track));
            showTrackTitleBlink();

            RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
            if (viewAdapter != null) {
                viewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read Audio239184_playlist.json with the given age limit as
     * MAX_AGE_MILLISECS. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio239184_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
            "Audio239184_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio239184_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
            "Audio239184_playlist.json");
        // The playlist goes through the manager's static setPlaylist before the SAVE intent,
        // because the intent carries only the file name.
        Audio239184_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // Pause shows only while playing on this list and play in every other case, so just one of
        // the two buttons is visible when both exist.
        boolean showPauseButton = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary. SEQUENTIAL, and any other mode,
     * puts back the shuffle drawable and tints it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (mode) {
            case SHUFFLE:
                shuffleImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleImageButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleImageButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only by primary versus secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatImage.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;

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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The time views are looked up on first use and then cached. currentTimeView is also the view
     * the blink timer toggles, so blinking has no effect until this has run once.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText changes even when the title view can't be found, so later comparisons and the
     * saved state see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Stops the elapsed-time blinking and leaves the time visible.
    private void showTrackTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks that the path
     * the cache service gives for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // An identical service list needs no index work and only gets the player state below. A
        // list that differs and is not the same playlist leaves the service as it is, because the
        // return skips setPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is looked up in the loaded list by
                    // item, then by source, and -1 results if there is none.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfSource(currentItem.source);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index outside the loaded list, including -1, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's player state, so the row marks match
                // what is playing.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Empty override, so the superclass's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When true, track 0 is played as soon as both the list and the service are ready;
     * onServiceConnected or refreshPlaylistAdapter clears it after serving it.
     */
    private boolean startPlaybackPending;
    /**
     * Whether the list comes through the playlist manager; it decides loading in onCreate, saving
     * in onStop and refreshing in onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables
     * update views there.
     */
    private final Handler handler = new Handler();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the stored modes and match it
     * up with the service. Only LOADED saves it back and refreshes the playback UI, and only
     * EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // updateService is worked out against the old local list, before it is replaced:
                // the service is updated only when it is connected and holds no list or the same
                // one.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio239184_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded list, with the modes just applied, is handed back to the manager
                    // for saving.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                        && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio239184_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }

            // The first test holds whenever the second does, so only the ERROR action reaches this
            // branch. Its STATUS extra names a PlaylistStatus: ERROR_EXPANDING stops the refresh
            // animation, and save or load errors return without a change.
            if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.dalvitix.dev18.hebrewaudiobible.Audio239184.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Every cache broadcast redraws the whole list, whichever track it is about.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this screen's list, so playback of
            // another list never changes these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause and zero time. Stopped resets the bar and blanks any
                    // real title, leaving no_track as it is. Playing refreshes everything from the
                    // service. Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        showTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        showTrackTitleBlink();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        showTrackTitleBlink();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, which mark the playing track.
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // A new text while the service is stopped is blanked if a real title is already
                // shown; an empty or absent text shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }

            // Only the ERROR action passes this test; its message, when present, replaces the
            // title.
            if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, because every step reads the activity's fields through it.
         */
        Audio239184 activity;

        /**
         * Redraws only when the background pass changed a state and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter viewAdapter = activity.recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Without an active list, currentItem is AudioItem.empty(), so isCurrent compares
                // each item against that.
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.source;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // A saved item stays saved only with caching on and its file
                                    // present. Example: with caching off, every saved item is
                                    // marked not saved.
                                    if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.source);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!active || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track the player is not on
                                    // becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked from the player's state. A track that is
                            // neither playing nor paused is skipped without counting as a change.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player bound, only the saved and DOWNLOADED checks run, and no
                    // playback marks change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.source;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Each continue skips changed = true for an item that is already
                                // consistent.
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
