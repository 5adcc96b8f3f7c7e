/*
 * Shows one fixed audio playlist as a scrolling list under a bar of player controls, and drives
 * playback by sending intents to a bound AudioService. onCreate either builds the playlist from
 * resource arrays or asks Audio239908_PlaylistManager to load or expand a saved copy. onStart
 * binds the playback and cache services and registers local-broadcast receivers, and onStop undoes
 * each of these, so audioService and audioCacheService stay null until their connections report
 * in. Broadcasts from the services and the manager update the seek bar, title, play/pause buttons
 * and rows. Row context menus start downloads, set sounds after a permission chain, share text or
 * open a track-info dialog filled by background fetch tasks.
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
 * Besides being the screen, the activity is the click listener for every control button and the
 * adapter's context-menu and item-click listener, so PlaylistAdapter calls back into
 * populateContextMenu and onTrackSelected here.
 */
@SuppressWarnings("deprecation")
public class Audio239908 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;

    protected RecyclerView            recyclerView;
    protected LinearLayoutManager     layoutManager;

    private ImageButton               playButton;
    private ImageButton               pauseButton;
    private TextView                  trackTitleView;
    private TextView                  currentTimeView;
    private TextView                  totalTimeView;

    private SeekBar                   seekBar;

    private MenuItem                  refreshMenuItem;

    private AudioServiceReceiver      audioServiceReceiver;
    private SetRingtoneReceiver       setRingtoneReceiver;
    private PlaylistManagerReceiver   playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceConnection    audioServiceConnection;
    private AudioCacheServiceConnection audioCacheServiceConnection;

    private LocalBroadcastManager     broadcastManager;

    /**
     * Static, so the same state object outlives recreation of the activity; checkActivityState
     * passes it to its check method together with the key "none".
     */
    private static AndromoActivity.ActivityState activityState           = new AndromoActivity.ActivityState();

    /**
     * Set once AudioServiceConnection reports a connection and cleared in onStop or on disconnect.
     * bindingInProgress covers the gap between bindService and that callback, so onStart does not
     * bind a second time and onStop still unbinds a bind that has not completed.
     */
    private boolean                   serviceBound                  = false;
    /**
     * Holds the return value of bindService for the cache service and is set true again when the
     * connection arrives; onStop unbinds the cache service only while this is set.
     */
    private boolean                   cacheBound                    = false;
    private boolean                   bindingInProgress             = false;
    private boolean                   retainingInstance             = false;
    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * shows the spinner once refreshMenuItem is found. The flag is saved and restored across
     * recreation.
     */
    private boolean                   startProgressWhenReady        = false;
    /**
     * When set, the next adapter refresh or service connection plays track 0, but only if the
     * service is stopped or paused on another playlist; the flag is then cleared.
     */
    private boolean                   autoPlayPending               = false;

    /**
     * All three start false, and populateContextMenu adds the ringtone, notification and alarm
     * entries only while the matching flag is true.
     */
    private boolean                   ringtoneEnabled               = false;
    private boolean                   notificationEnabled           = false;
    private boolean                   alarmEnabled                  = false;

    private AudioService              audioService                  = null;
    private AudioCacheService         audioCacheService;
    private TrackInfoLoader        cacheListener;

    private PlayerType                playerType                    = PlayerType.STREAM;

    private boolean                   needRefreshAction             = false;                 // whether the refresh button is actually in the Options menu

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed (reset to -1) by whichever of refreshPlaylistAdapter or AudioServiceConnection
     * first sees both a playlist and a service.
     */
    private int                       autoPlayTrackIndex            = -1;
    /**
     * Mirror of the text last put in the track title by setTrackTitleText. Comparisons with the
     * no_track string decide whether the title may be replaced, and the value is saved as
     * StatusText.
     */
    private String                    statusText                    = null;

    private final Handler           handler                           = new Handler();
    private int                       displayRotation               = -1;

    private Playlist                  playlist                      = null;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. Such
     * playlists are loaded from and saved to Audio239908_playlist.json through the manager, and
     * they get the refresh action.
     */
    private boolean                   playlistExpandable;

    private boolean                   shareEnabled                  = true;                  // may be customized in constructor or OnCreate for specific app

    private boolean                   showShareAction               = true;                  // may be customized in constructor or OnCreate for specific app

    /**
     * Flipped on each blink tick; its value decides the visibility applied to the current-time
     * view on that tick.
     */
    private boolean                   blinkVisible                  = false;

    /**
     * Passed to NowPlayingFormatter.getTitle for the fallback share title; code in this class
     * leaves it at -1.
     */
    int                               currentIndex                  = -1;

    /**
     * Background CacheStateUpdater run. onStop cancels it and drops the reference, so its loop
     * stops walking the playlist once the screen is stopped.
     */
    private CacheStateUpdater        cacheStateTask;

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
    protected final String getActivityTitle() {
        return getString(R.string.Audio239908_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the views, restores saved UI state, then gets the playlist in one of three ways: from
     * the manager when it is already active, through a load request for expandable playlists, or
     * by building it at once from the resource arrays. Binding waits for onStart, so audioService
     * is still null here and any auto play waits for the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this one local manager, and onStop
        // unregisters them from the same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Each connection object is created once per activity instance and reused by every bind
        // and unbind, since unbindService must be given the same object that bindService received.
        audioServiceConnection      = new AudioServiceConnection();
        audioCacheServiceConnection = new AudioCacheServiceConnection();

        setActivityTitle(R.string.Audio239908_activity_title);

        // the "music_controls" view is stubbed out; inflate the real layout first
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the hierarchy with the real controls, so later lookups
            // of play, pause and the time views find them.
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // hook up play and pause button click handler
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseVisibility toggles them on
            // every state change; the other buttons are looked up only to attach the listener.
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
        // Previous, next, stop, shuffle and repeat all report to onClick, which dispatches on the
        // view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // hook up next button click handler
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

        // init recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        // The list's own size does not depend on its rows, so adapter updates can skip
        // re-measuring the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in flight at save time; it makes the
        // expandable-playlist load below use a maximum age of 0 instead of one day.
        boolean configChanged = false;
        // Keys match those written in onSaveInstanceState. Missing keys give false, null, 0 or the
        // given defaults, so the pending permission fields fall back to -1, meaning nothing is
        // pending.
        if (savedInstanceState != null) {
            showingTrackInfo                = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml                    = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem                = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                configChanged = true;
            }
            trackInfoTitle                  = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum                  = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist                 = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear                   = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast              = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription            = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY                = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText                      = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady          = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction               = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable              = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restoring these lets onActivityResult and onRequestPermissionsResult finish a
            // ringtone request that started before the activity was recreated.
            pendingRequestCode              = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPosition                 = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // check intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto play. A real index waits until both playlist and service are
            // available.
            autoPlayTrackIndex  = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // make a playlist and init the Recycler view
        if (!Audio239908_PlaylistManager.isActive(this)) {
            // An expandable playlist is not built here; it is fetched through the manager, and its
            // result reaches PlaylistManagerReceiver once that is registered in onStart.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239908_track_types,
                    R.array.Audio239908_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, the same value
                // onRestart passes; it travels as MAX_AGE_MILLISECS in the load request.
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                // With the track-info dialog showing or a fetch pending at save time, the load
                // request carries a maximum age of 0 instead of one day.
                if (showingTrackInfo || configChanged) {
                    maxAgeMilliseconds = 0;
                }
                // Until the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, playlist
                // stays null and the list has no adapter.
                loadPlaylistFile(maxAgeMilliseconds);
            } else {                                                // static playlist
                // Built at once from the four parallel resource arrays, with the shuffle and
                // repeat modes read from the stored preferences so the list matches the saved
                // toggles.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id, so both ways of building give the playlist one
                // identity when it is compared with the service's playlist.
                expander.id = "Audio239908/playlist_351664_214224_239908";
                expander = expander.addTracks(this, R.array.Audio239908_track_files, R.array.Audio239908_track_titles, R.array.Audio239908_track_descriptions, R.array.Audio239908_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The PlaylistManager is already busy, so no new load starts. Its result arrives
            // through PlaylistManagerReceiver, which is registered in onStart. Without saved
            // state, the expandable and refresh flags are recomputed here; with saved state, the
            // restored values stand. Meanwhile the manager's current playlist is shown.
            playlist = Audio239908_PlaylistManager.getPlaylist();
            if (playlist != null) refreshPlaylistAdapter();
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239908_track_types,
                        R.array.Audio239908_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is still running the spinner is requested; with no menu yet,
            // showRefreshing defers it through startProgressWhenReady.
            if (Audio239908_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // put the volume buttons in media mode (so they control the music volume)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // request ContentAd if needed
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager      wm            = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display           display       = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing white means "use the toolbar theme's active color"; applyColors may later
        // re-tint with a custom color.
        applyTintColor(Color.WHITE);
    }

    /**
     * Both colors start as the same white with a partly transparent alpha byte until
     * applyTintColor picks theme colors. Shuffle and repeat icons use inactiveColor when off and
     * activeColor when on.
     */
    private int     activeColor = 0xDFFFFFFF;
    private int     inactiveColor = 0xDFFFFFFF;
    private int     toolbarColor;

    /**
     * White is taken as a request for theme colors: the active color then comes from the toolbar
     * theme, and stays as it was if no toolbar theme attribute resolves. Any other tint is used as
     * given. Buttons get an SRC_IN color filter, which recolors the icon's opaque pixels and keeps
     * its shape, while text views take the color directly.
     */
    private void applyTintColor(int tintColor) {
       if (tintColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
            }
        } else {
            activeColor   = tintColor;
        }
        // Without a toolbar theme both colors stay equal, so on and off shuffle and repeat icons
        // look the same.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView ) (findViewById(R.id.play));
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView ) (findViewById(R.id.pause));
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) (findViewById(R.id.track_title));
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) (findViewById(R.id.time_current));
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView ) (findViewById(R.id.prev));
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView ) (findViewById(R.id.next));
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These start with the inactive color; updateShuffleIcon and updateRepeatIcon switch them
        // to activeColor when their mode is on.
        ImageView indicatorShuffle = (ImageView ) (findViewById(R.id.indicator_shuffle));
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView ) (findViewById(R.id.indicator_repeat));
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) (findViewById(R.id.time_total));
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Base-class hook for the screen's colors. A background of -1 leaves the controls bar as it
     * is; the tint always goes through applyTintColor.
     */
    @Override
    protected final void applyColors(int backgroundColor, int tintColor) {
        // -1 means no background color was given
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) (findViewById(R.id.music_controls));
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(tintColor);
    }

    /**
     * Lower-cases the fixed "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, registers four local receivers,
     * each behind a null check so repeated starts never register one twice, starts and binds the
     * cache service, and repaints the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the AudioService if needed
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The connection's
            // onServiceConnected arrives later and sets serviceBound; bindingInProgress stays set
            // until onStop.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback events from AudioService. The receiver ignores all of them unless the
            // service is playing this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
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
            // Result broadcasts from SetRingtoneService, which setRingtone starts.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results of the manager's load, expand and save jobs. A broadcast sent while no
            // receiver is registered is not delivered, so onRestart checks the manager's status to
            // catch up.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.ERROR");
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
            // bindService returns whether binding started; the connection sets cacheBound again
            // when it arrives.
            cacheBound = bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // Each of the four cache events only triggers a full repaint of the adapter.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Before the service connects this shows the disabled, no_track state; the connection
        // callback runs it again with real data.
        updatePlayerControls();
    }

    /**
     * Runs only when coming back from the stopped state. For expandable playlists it refreshes ads
     * and catches up with the manager's status: EXPANDED starts a new expansion, SAVED reloads the
     * file with a one-day age limit of 86,400,000 ms, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio239908_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

        // Scroll position, player state and current track are written on every pause; commit
        // writes them synchronously before onPause returns.
        savePlaybackState();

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

        // An expandable playlist is handed to the manager to be saved, unless the manager is
        // itself saving or expanding at the moment.
        if (playlistExpandable && playlist != null && !Audio239908_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread if the task is running.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from the AudioService, if we're bound or binding.
        if (serviceBound || bindingInProgress) {
            // Unbinding while the bind is still pending cancels that bind too, as it was made with
            // this same connection object.
            unbindService(audioServiceConnection);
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
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes the next calls look them up again; a null trackTitleView
        // also lets updatePlayerControls overwrite the title with the service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred request, so a stopped screen holds
        // no spinner state.
        hideRefreshing();
    }

    /**
     * Cancels any track-info fetch and forgets its item, drops the service reference and stops the
     * blink timer before the base class runs.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (blinkHelper != null) blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys: the track-info dialog's state and texts,
     * the refresh and expandable flags, the title text and any pending permission request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is under way; its presence after restore makes onCreate
        // reload an expandable playlist with a maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while the info is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View infoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (infoScroller != null) {
                trackInfoScrollY = infoScroller.getScrollY();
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
        outState.putInt("PendingPermissionType", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the PlaylistManager to expand the playlist and save it afterwards
     */
    private void expandPlaylist() {
        // The application context is used, so the intent does not hold on to this activity.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio239908_PlaylistManager.class);

        // The playlist set on the manager carries only the id, load mode, modes and owner class;
        // the track arrays travel as resource ids in the intent extras. Completion arrives through
        // PlaylistManagerReceiver, which collapses the spinner on PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio239908/playlist_351664_214224_239908";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio239908_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239908_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239908_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239908_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239908_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239908_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved first row and, once both playlist and service exist, settles any pending auto play.
     * Auto play never interrupts playback: it starts only when the service is stopped, or paused
     * on a different playlist. Example: launched with AutoPlayTrack 3 while the service is paused
     * on this same playlist, nothing plays, yet the index is still reset to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as the context-menu listener and as
            // the item-click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239908));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the scroll position of the recyclerview
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; with nothing saved the list starts at row
            // 0.
            int firstItemPostion = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemPostion);
            }
        }

        if (playlist != null && audioService != null) {
            // The playlist and the service are both needed here; without the service the auto-play
            // values stay pending for AudioServiceConnection.
            if (autoPlayTrackIndex >= 0) {
                boolean trackIsFromSameService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !trackIsFromSameService)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean trackIsFromSameService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !trackIsFromSameService)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, return before the clearing below, which only follows an
                // auto-play decision.
                return;
            }
            autoPlayPending = false;
        }
    }

    // When someone clicks a track in the Playlist
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getString(R.string.Audio239908_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239908");
    }

    /**
     * Moves the playlist's current index to position first, so the index moves even when nothing
     * plays. Only when the adapter has an item there and the service is connected does the
     * playlist go to the service, with start position 0 and resume turned off, followed by a play
     * intent carrying the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem trackData = null;
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            trackData = (AudioItem) adapter.getItem(position);
        }
        if (trackData != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            // A started service keeps running after this activity unbinds in onStop, so playback
            // continues off screen.
            startService(intent);
            trackTitleView = null;                                  // request a new Title TextView
            // A service that is connected but not marked bound is bound again here; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control updates. STATE_CHANGED switches the play/pause
     * buttons, seek bar and time blink and repaints every row; POSITION_CHANGED moves the seek bar
     * and time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text. TRACK_CHANGED leads to no
     * update here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore all broadcasts unless the service is playing a playlist from this Activity
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name one of the PlaybackState constants
                // exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseVisibility(true);
                        hideTitleBlink();
                        break;

                    case Stopped:
                        // seekBar may have been dropped in onStop, so it is looked up again before
                        // being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        hideTitleBlink();
                        // A stop clears the title unless it already shows the no_track text or
                        // nothing has been set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        // A pause makes the current time blink; playing, stopping and preparing
                        // all stop the blink.
                        startTitleBlink();
                        break;

                    case Preparing:
                        String title = null;
                        if (audioService != null) {
                            title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseVisibility(true);
                        hideTitleBlink();
                        // Unlike the Stopped branch, seekBar is not looked up again here, so the
                        // reset is skipped while the field is null.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // repaint the RecyclerView which shows the pause or play icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions use the same units as the seek bar's max, which updatePlayerControls
                // sets from getDuration; TimeFormatter turns them into the shown text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a real title arriving is blanked instead, unless the title is still
                // unset or shows no_track, in which case the new title is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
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

    /**
     * On connection it takes the service from the binder's reference, sets audio_cache.dat as the
     * current file and calls mergeAndDeleteCache with Audio239908_cache.dat.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName item, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239908_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName item) {
            // With cacheBound false, onStop no longer calls unbindService for this connection.
            cacheBound = false;
            cacheListener = null;
        }
    }

    /**
     * Runs once the AudioService bind completes. It stores the service, refreshes the controls and
     * restarts the blink for a paused playback of our playlist, then reconciles playlists: a
     * service with none gets ours, and a service already holding the same playlist makes its copy
     * ours, so both share one object and its current index. Pending auto play is then settled and
     * the mode icons redrawn.
     */
    private class AudioServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            // blink the current time if the service is paused on our playlist
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty service is handed our playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // A service holding a different playlist is left alone, so playback started
                    // from another screen goes on.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;                            // use the service's copy of the playlist if we are playing it
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // As in refreshPlaylistAdapter, a pending auto play here never interrupts playback.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the stored preference modes, which fall back to the service's
            // modes only when no preferences are available.
            updateShuffleIcon(Audio239908.this.getShuffleMode());
            updateRepeatIcon(Audio239908.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With serviceBound false, the next playTrackAt binds the service again.
            serviceBound = false;
        }
    }

    /**
     * Reacts to the manager's job results. A loaded file is adopted and saved again,
     * PLAYLIST_NOT_LOADED starts a fresh expansion, and a finished expansion is adopted and hides
     * the spinner. PLAYLIST_SAVED and the ERROR statuses other than ERROR_EXPANDING change nothing
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // hand the new playlist to the service only if it has none or is playing ours
            boolean usingAudioServicePlaylist = true;
            // Traced: no service gives false; a service without a playlist keeps true; a service
            // holding another screen's playlist gives false. The test runs against the old
            // playlist, before takeNewPlaylist replaces it.
            if (audioService == null) {
                usingAudioServicePlaylist = false;
            } else {
                Playlist currentSongSource = audioService.getPlaylist();
                if (currentSongSource != null && !currentSongSource.isSamePlaylist(playlist)) {
                    usingAudioServicePlaylist = false;
                }
            }

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                takeNewPlaylist(usingAudioServicePlaylist, true);
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                takeNewPlaylist(usingAudioServicePlaylist, false);
                hideRefreshing();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the STATUS extra to be an exact PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Adopts the manager's current playlist, if there is one, applying the stored repeat and
     * shuffle modes and carrying over the service's current track through
     * copyCurrentSongIndexData. The list and the icons are redrawn. A playlist loaded from file is
     * saved straight back, then gets a full control refresh and the pause blink.
     */
    private void takeNewPlaylist(boolean reflectPlaylistInAudioService, boolean loadedFromFile) {
        // take the playlist the PlaylistManager just loaded or expanded
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio239908_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Runs after playlist has been replaced, so its identity check compares the service's
            // playlist with the new object.
            copyCurrentSongIndexData(playlist);
            refreshPlaylistAdapter();
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            if (loadedFromFile) {
                savePlaylist();
            }
            if (reflectPlaylistInAudioService) {
                // The flag is only true with a connected service (see PlaylistManagerReceiver), so
                // audioService is not null here.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
            if (loadedFromFile) {
                updatePlayerControls();
                if (audioService != null && isPlayingOurPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
        }
    }

    // keep the service's current track selected in the new playlist and give the playlist to the service
    private void copyCurrentSongIndexData(Playlist newPlaylist) {
        // When the service holds a different object for the same playlist, the new playlist's
        // current index follows the service's track. If the service copy's index is valid and
        // still points at the item being played it is used as is; otherwise the item is looked up
        // in the new list by item, then by source. A playlist the service does not share ends the
        // method early, leaving the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service copy's index 4 points at X, the item it plays, so 4 is
                    // set in the new list even if X sits elsewhere there; X is only searched for
                    // in the new list when the index is -1 or points at another item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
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
     * Inflates the options menu, keeps or removes the share and refresh items according to
     * showShareAction and needRefreshAction, and keeps the refresh item so showRefreshing can
     * expand its action view. The base class adds its common items and supplies the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // inflate the resource file into the action bar's overflow menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // hook up the "refresh" action if needed
        if (needRefreshAction) {
            // refreshMenuItem stays null until this runs, which is why showRefreshing may have to
            // defer through startProgressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * stored preferences. Example: a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the proper option depending on the playlist's shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int idToCheck = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemToCheck = subMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // check the proper option depending on the playlist's repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles this screen's items and returns true for them; anything unhandled goes to the base
     * class. The two shuffle items set the mode but leave handled false, so the base class also
     * sees them; the repeat items set the mode and count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are saved first, then a new expansion
                // starts and the spinner is shown.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239908_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239908");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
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

            case R.id.share:
                {
                    // The text prefers the service's now-playing text, skipping the no_track
                    // placeholder, followed by the current item's source when that item is a URL.
                    // Without a track in the service it describes the playlist's current item
                    // instead. If still empty it falls back to NowPlayingFormatter's title.
                    // Example: now playing "Song" from a URL item gives listening_to with "Song",
                    // a space, then the URL.
                    String message = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentData = audioService.getCurrentItem();
                        if (currentData != null && currentData.isUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentData.source;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }

                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentIndex));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
     * name under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously, so the
     * next getRepeatMode already sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // store the new mode in our service (if bound)
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // set it now on our current playlist (so we can show right away)
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // reflect new mode in our UI
        updateRepeatIcon(mode);

        // store the new mode in our preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be another
     * object or another playlist altogether. Turning shuffle on shuffles the local playlist, and
     * shuffles the service's one too unless it has the same items as ours; with no local playlist
     * the service's list is always shuffled. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // set it now on our current playlist (so we can show right away)
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // set the same mode on the audioService playlist, which may differ from ours
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Example: the service plays the same tracks as ours, so only our playlist is
            // reshuffled; if it played another screen's tracks, that list would be shuffled as
            // well.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // reflect new mode in our UI
        updateShuffleIcon(mode);

        // store the new mode in our preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE from the app preferences, defaulting to OFF. The playlist and service
     * fallbacks apply only when getAppPreferences returns null; the stored text must be an exact
     * RepeatMode constant name for valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named preferences file, so the modes stored here hold for any activity opening the same
     * name, unlike getPreferences, which is tied to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row under listIndex for refreshPlaylistAdapter, plus the
     * playlist's player state and current index. Returns at once before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION comes back when no row is fully visible, for example an empty list; row 0 is
        // stored then.
        int firstItemPostion = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemPostion == RecyclerView.NO_POSITION) {
            firstItemPostion = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItemPostion);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only with a connected service, a loaded playlist, and a service playlist that
     * isSamePlaylist accepts as ours; it gates broadcast handling, seeking, the seek bar and the
     * play/pause display.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
    ** Context menu actions for the RecyclerView
    */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // only show a context menu for a valid track position
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Each entry uses its group id as the action code and the track position as its item id,
        // so onContextItemSelected reads the position from getItemId and dispatches on getGroupId.
        // Group 6 opens track info, 1 to 3 set ringtone, notification or alarm sound, and 4
        // shares.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are offered only on devices with a phone radio, as isPhone decides.
        if (ringtoneEnabled && isPhone()) {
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
            // Without a connected cache service the state is read from CacheItem.empty().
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

    /**
     * Dispatches a row-menu choice on its group id, with the item id as the track position. Sound
     * choices pass through the write-settings and storage permission chain before setRingtone
     * runs. Handled groups return true even when nothing could be done; other groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no track position, so the choice goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first and storage permission only after it.
                    // Example: without write-settings access, choosing the ringtone entry records
                    // pending code 1 and the position and shows the settings prompt;
                    // onActivityResult then resumes the chain.
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackData = playlist.getItem(position);
                        if (trackData != null) {
                            String message = describeTrack(trackData);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingTrackItem, and showing the progress dialog
                        // runs onPrepareDialog, which starts the fetch for it.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent and the playlist-load intent each get their own request
                        // code from RequestCodes.next(). PendingIntent.getService would otherwise
                        // hand back one shared PendingIntent for matching intents and drop the
                        // second set of extras. Both are immutable, as Android 12 and later
                        // require a mutability flag.
                        int requestCode = RequestCodes.next();
                        // FLAG_IMMUTABLE first exists at API level 23, so older devices pass no
                        // flags.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239908_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        // The load intent reads the same Audio239908_playlist.json that
                        // savePlaylist writes.
                        Intent loadPlaylistIntent = Audio239908_PlaylistManager.createLoadIntent(this, "Audio239908_playlist.json");
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, flags));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, flags);
                        if (pendingIntent != null) {

                            // download the track and play it when the download is ready
                            if (audioCacheService != null) {
                                // With the cache service bound the request goes to it directly;
                                // otherwise the same download goes out as a DOWNLOAD intent with
                                // AUTOPLAY set, which also starts the service if needed.
                                audioCacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio239908_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239908");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same as the previous case, but without any play request.
                            audioCacheService.download(audioItem.source);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancelling goes only through the connected cache service; without it the
                        // choice changes nothing.
                        audioCacheService.cancelDownload(audioItem.source);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the track at the position and log the same Play
                // event.
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio239908_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239908");
                break;
            case 15:
                {
                    playTrackAt(position);
                    getEventName();
                    getString(R.string.Audio239908_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239908");
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the chosen row is the current track of
                    // the playlist the service is playing.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Restart seeks the playing track to 0 and also stores position 0 in the cache
                    // service; for any other row only the stored cache position is reset. The list
                    // is repainted when either happened.
                    boolean shouldUpdate = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        }
                        shouldUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        shouldUpdate = true;
                    }
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Deleting goes through the bound cache service, or otherwise through a DELETE
                    // intent that starts it.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.source);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(cacheIntent);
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
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * shareable URI. For example, title "T", artist "A", year "1999" gives "T (A, 1999)". Without
     * a title, only the URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackData) {
         String message = "";
         if (trackData != null) {
            String name = trackData.title;
            if (name != null && name.length() > 0) {
                String artist = trackData.artist;
                String album = trackData.album;
                String year = trackData.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                message = name;
                // Example without an artist: album "B" and year "2001" give "T (B, 2001)"; with
                // only the year, "T (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            message += album;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else {

                            // hasYear must be true
                            message += year;
                        }
                    }
                    message += ")";
                }
                if (trackData.isUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += trackData.source;
                }
            } else {
                // An untitled item shares only its source, whether or not it is a URL.
                String url = trackData.source;
                if (url != null && url.length() > 0) {
                    message = trackData.source;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Sound request in flight: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 for none,
     * with pendingPosition holding the row. Both survive recreation through the saved state and
     * are reset once the request completes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    // sets the requested ring, alarm or notification sound once storage may be written
    private void requestStoragePermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Without WRITE_EXTERNAL_STORAGE the system request follows, preceded by an explanation
        // dialog when Android asks for a rationale, and onRequestPermissionsResult finishes with
        // the stored position. With the permission already held, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio239908.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // The cancel button also arrives here, so declining clears the
                                // pending request.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; dismissing the dialog with
     * back or an outside touch calls the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio239908.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Codes 1 to 3 set the matching sound when the single requested permission was granted. The
     * pending request is cleared afterwards in every case, including codes passed on to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as refusal; Android gives one when the request is
                // interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Records the pending sound and explains in a dialog that system-settings access is needed. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Before API level 23 writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The running fetch, which may be a metadata, asset or file task; the progress dialog's cancel
     * and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewInfoHtml compares sources against this value; it is saved under LastBad7Html.
     */
    volatile String lastInfoHtml;
    /**
     * True from the moment loadTrackInfo shows the info dialog until its OK button or a cancel;
     * saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set between the context-menu choice and the end of the
     * fetch, and null otherwise.
     */
    AudioItem pendingTrackItem;

    /**
     * Ends a fetch: clears the task and pending item, then removes the progress dialog, fills the
     * track-info fields and shows the info dialog. Stream metadata, when present and not the empty
     * instance, adds the song title under the track title and a block of status, listener and
     * bitrate lines; otherwise that block is empty and its section is hidden. Artist, album and
     * year are blanked.
     */
    void loadTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoTask        = null;
        pendingTrackItem     = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so posting moves the
            // dialog work there even when a fetch task calls from a worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    // The empty instance is recognised by reference comparison.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");        // e.g. \r\n
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero streamStatus counts as online, zero as offline.
                        String onlineState = getString((streamMetadata.streamStatus != 0) ? R.string.metadata_status_online: R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineState + lineBreak +
                                getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners,    streamMetadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners,     streamMetadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate,           streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // set the static info lines to "", then show the Track Info Dialog
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY     = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The Analytics label records whether the source differs from lastInfoHtml.
                    if (isNewInfoHtml(audioItem.source)) {
                        String category = "Audio";
                        String action = "Show Track Info";
                        String label = "Valid 7.html";
                        Analytics.logEvent(category, action, label);
                    } else {
                        String category = "Audio";
                        String action = "Show Track Info";
                        String label = "Invalid 7.html";
                        Analytics.logEvent(category, action, label);
                    }
                }
            });
        }
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void hideTrackInfoProgress() {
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
    void updateTrackInfoViews() {
        if (pendingTrackItem != null) {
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
    void prepareTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            final TextView      titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
            if (titleText != null) {
                // A missing or empty title shows the track_has_no_title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View     artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View     artistLine   = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText   = (TextView) (trackInfoView.findViewById(R.id.artist_text));
            // Artist, album, year, stream and description sections each show heading, line and
            // text only when their field has text, and use GONE otherwise so empty sections take
            // no space.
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
            } else {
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

            View     albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View     albumLine   = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText   = (TextView) (trackInfoView.findViewById(R.id.album_text));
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
            } else {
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

            View     yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View     yearLine   = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText   = (TextView) (trackInfoView.findViewById(R.id.year_text));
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
            } else {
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

            View     shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View     shoutcastLine   = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText   = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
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
            } else {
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

            View     descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View     descriptionLine   = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText   = (TextView) (trackInfoView.findViewById(R.id.description_text));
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

                    // Posting defers the scroll until after the pending layout, when the
                    // description's height is known and the saved offset can be reached.
                    final ScrollView    scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                    if (scrollView != null) {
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
     * True for any non-null source other than lastInfoHtml; a null source gives false.
     */
    private boolean isNewInfoHtml(String uriString) {
        boolean isNew = false;
        if (uriString != null && !uriString.equals(lastInfoHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog stops the fetch and removes
     * the dialog so it is built afresh next time. The info dialog inflates audio_track_info into
     * trackInfoView, which prepareTrackInfoViews fills, and both its OK and its cancel clear
     * showingTrackInfo. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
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
                        }
                        ).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it refills the views; for the progress dialog
     * it starts the fetch for pendingTrackItem: stream metadata for a live stream whose source is
     * new, an asset or file reader for other items. A live stream whose source equals lastInfoHtml
     * shows its info at once with empty metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                prepareTrackInfoViews();
                break;

            case DIALOG_TRACK_PROGRESS:
                // Without a pending item an error runnable is posted and an Analytics error event
                // logged instead of fetching.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewInfoHtml(audioItem.source)) {
                            pendingTrackItem = audioItem;

                            MetadataFetchTask.ResultListener shoutcastHandler = new Audio239908_TrackInfoResultListener(this, audioItem);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(shoutcastHandler);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] {audioItem.source});
                        } else {
                            loadTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem     = audioItem;
                        MetadataCallback infoHandler = new Audio239908_TrackInfoMetadataCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = audioItem.source;
                                // Asset sources are relative to the playlist folder when one is
                                // set: folder "audio" and source "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + audioItem.source;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // A failed asset open ends the fetch here; both dialogs are
                                // removed on the main thread and an error toast is shown.
                                trackInfoTask    = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_PROGRESS);
                                            removeDialog(DIALOG_TRACK_INFO);
                                            Toast.makeText(Audio239908.this, R.string.unable_to_load_track_html, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(infoHandler);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] {audioItem.source});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio239908_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    private View trackInfoView;

    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is still pending, the storage-permission step runs next;
     * otherwise the pending request is dropped. Every code also goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write-settings screen
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast is reused, so a new message replaces the text of the toast in place.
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

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; without a
     * TelephonyManager it still counts as one.
     */
    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Hands the track to SetRingtoneService with the playlist folder and the sound type, after
     * checks that each end in a toast on failure: mounted external storage, a playlist, a valid
     * position, not a live stream, and for ringtones a phone radio. The result returns as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their labels; any other value throws
     * IllegalArgumentException, so callers pass one of those three.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /*
    ** UI Elements
    */

    private SeekBar.OnSeekBarChangeListener AudioSeekChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
            // Only user drags seek; progress set by code does nothing here, so position updates do
            // not loop back into seeks. The time label follows a drag even when the service plays
            // another playlist, but the service seeks only when it plays ours.
            if (user && audioService != null) {
                if (isPlayingOurPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Dispatches on the view id. Play hands our playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go to the service. Previous and next go to
     * the service when it plays our playlist, and otherwise only move the current index and
     * repaint. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {

            if (audioService != null) {

                // tell our Service to play the current track of our playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio239908_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239908");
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
            // interaction with the service, if it plays our playlist
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without the service on our playlist the selection moves locally only; nothing
                // plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // interaction with the service, if it plays our playlist
            if (isPlayingOurPlaylist()) {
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
            // stored preferences.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause into line with the service. When the
     * service plays our playlist and has a track, the bar's max is the duration and the position
     * and total time are shown, -1 showing as 0:00. Otherwise the bar is disabled and reset, the
     * title shows no_track and the rows are repainted. Without a seek bar in the layout nothing
     * changes.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced only when the title view was dropped, the title is
                    // unset, or it shows no_track, so an error or status message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String songTitle = audioService.getNowPlayingText();
                        setTrackTitleText(songTitle);
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable posts itself again while the service keeps playing, so
                        // this starts a once-a-second chain that ends on pause or stop.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The drag listener is attached only while the service plays our playlist.
                seekBar.setOnSeekBarChangeListener(AudioSeekChanged);

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio239908_playlist.json with the maximum age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long timeout) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.action.LOAD", null, this, Audio239908_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239908_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239908.PlaylistManager.action.SAVE", null, this, Audio239908_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239908_playlist.json");
        // The playlist is set on the manager before the SAVE intent goes out, since the intent
        // carries only the file name.
        Audio239908_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows instead of play only when playing is asked for and the service plays our
     * playlist; exactly one of the two buttons is visible.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingOurPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other value reset the shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
     * activeColor, OFF and anything else with inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so activeColor is what
                    // shows.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // toggles the current time on and off while paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on each BlinkTimer tick; before the current-time view is found it neither
            // changes visibility nor flips blinkVisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText records the text even before a title view exists, so saved state and the no_track
     * checks see it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startTitleBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink and forces the time visible, since the blink may stop on an invisible phase;
     * before the time view is found it does nothing.
     */
    private void hideTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ticks once a second while the service plays: copies the position to the seek bar and the
     * time label, then posts itself again. A position of -1 still goes to the bar, while the label
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * False without a cache service or for an empty string. Otherwise the string is mapped through
     * getPath and the file at that path is checked.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    // brings the cache states of the playlist's tracks in line with the cached files and the player
    final class CacheStateUpdater extends AsyncTask {
        Audio239908 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.source;
                            boolean isPlayingItem = item.isSameItem(playingItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an item marked saved whose file is gone, or with
                                // caching disabled, is unmarked; a DOWNLOADED item is marked saved
                                // if its file exists and set back to READY if not.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(uri))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED downloadable non-stream item is
                                // started from here.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's state then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state the item is skipped and not counted as a change.
                            if (playingOurPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the saved-flag corrections run; items
                    // needing none skip the changed flag through continue.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.source;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed result is what onPostExecute casts back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
