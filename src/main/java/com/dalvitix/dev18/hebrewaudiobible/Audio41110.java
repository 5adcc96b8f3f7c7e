/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView with player controls, and
 * hands playback to a bound AudioService and downloads to AudioCacheService. Building, loading,
 * expanding and saving the playlist go to Audio41110_PlaylistManager through intents; results come
 * back as local broadcasts. onCreate builds the playlist or asks for it, onStart binds the
 * services and registers the receivers, and onStop saves, unbinds and unregisters. The
 * audioConnection callback and PlaylistManagerReceiver keep the shared playlist field and the
 * service's playlist as one object where possible, and run any pending auto-play. Track info works
 * in two steps: dialog 3 shows progress and starts a fetch in onPrepareDialog, then showTrackInfo
 * fills the fields and opens dialog 2.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio41110 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    
    /** Keys for the persisted activity state */
    private static final String STATE_SHOWING_TRACK_INFO    = "ShowingTrackInfo";
    /**
     * onSaveInstanceState writes these keys and onCreate reads them back, so a key renamed on only
     * one side silently loses that value after a rotation or process restore.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y   = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE      = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM      = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST     = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR       = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST  = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Despite the name, this key holds the Parcelable AudioItem whose info was being fetched; when
     * onCreate finds it, needLoadTrackInfo becomes true even if the info dialog was not showing.
     */
    private static final String STATE_GET_TRACK_INFO        = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML       = "LastBad7Html";

    /** Identifiers for the dialogs */
    private static final int DLG_TRACK_INFO                 = 2;
    /**
     * Dialog 3 is the indeterminate progress dialog; preparing it starts the fetch. Dialog 2 shows
     * the result and is opened by showTrackInfo.
     */
    private static final int DLG_GET_TRACK_INFO             = 3;
    /** Request code used when opening the system's write settings screen */
    private static final int DLG_WRITE_SETTINGS             = 50;

    static private boolean firstLaunch = true;

    /**
     * Static, so one state object is shared by every instance of this activity in the process and
     * outlives a recreation; checkActivityState checks it against this activity.
     */
    static private AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Only applyColors sets this, and only when it gets a background color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last given to setTrackTitleText, even when the title view could not be
     * found. Other code compares it with the no_track string to decide whether a new now-playing
     * text may overwrite it, and it is saved under "StatusText".
     */
    private String statusText;

    /** The player service and related stuff */
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered with broadcastManager. onStart creates one only
     * when the field is null, and onStop unregisters it and sets it back to null, so each is
     * registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart (true as soon as the bind is accepted), set
     * true again on connect, and cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * When non-null, onStop cancels the task with interruption and clears the field.
     */
    private CacheStatusTask cacheTask;

    /** The track info dialog's content and the values it displays */
    private View trackInfoView;
    /**
     * The info dialog's values. showTrackInfo fills them and clearTrackInfoTask blanks them;
     * prepareTrackInfoDialog reads them, and they survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /** Additional info used while getting track info */
    AudioItem pendingAudioItem;
    /**
     * The running fetch. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on any thread is seen by the next read on another. hasNewPageHtml
     * compares an item's source with it; when they are equal, a live stream skips the metadata
     * fetch and shows empty metadata.
     */
    volatile String lastBadPageHtml;

    /**
     * True when Playlist.isExpandable reports dynamic entries in the track arrays. It decides
     * whether the playlist is loaded and expanded through the manager, saved in onStop, and
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    
    /** True if the first track should be played once the playlist is ready */
    private boolean pendingAutoPlay;
    /**
     * Set when the instance is retained for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    
    /** The main list view (contains the playlist) */
    protected RecyclerView playlistView;
    /**
     * Restores the scroll position saved as "listIndex" and supplies the first fully visible row
     * when that position is saved.
     */
    protected LinearLayoutManager layoutManager;
    
    /** Support for refreshing the playlist */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown; its OK button and its cancel listener both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is replaced by the service's own object when both describe the
     * same playlist, and by the manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheObserver;
    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so that
     * the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Stays -1 here; the share fallbacks pass it to NowPlayingFormatter.getTitle.
     */
    int currentIndex = -1;

    /**
     * 1 means ringtone, 2 notification sound and 3 alarm sound; -1 means nothing is pending. The
     * type and pendingTrackIndex are always set and reset together and survive recreation, because
     * the permission dialog or the settings screen may outlive this instance.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    
    /**
     * Created on first use and then reused, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;
    /**
     * Defaults that applyThemeColors replaces. Accent marks active controls; tint marks inactive
     * shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only on connect. bindRequested is set before bindService is
     * called, so onStart does not bind twice while a connection is still pending; onStop clears
     * both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /** Support for context menu options */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Built on the thread that constructs the activity, and used to post track-info results and
     * fallbacks back to that thread.
     */
    private final Handler handler = new Handler();
    
    /** The current display rotation (orientation) */
    private int displayRotation = -1;
    
    /** If not -1, indicates an index to auto play when activity loads the playlist */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service instance is taken from the binder's serviceReference and the UI is
     * redrawn; then the activity's playlist and the service's playlist are reconciled before any
     * pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Restarts the blink when the service was already paused on this playlist, since the
            // blinker does not run while the activity is away.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already has a non-empty playlist keeps it. When that playlist is
                // the same as ours, ours is replaced by the service's object so both share one
                // current index and shuffle order, and the adapter is pointed at it; a different
                // playlist is left to keep playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every handover resets the start position to 0 and turns resume off, so a
                        // later play starts from the beginning of the chosen track.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; a track already playing or paused on this playlist is left alone. For
                // example, with AutoPlayTrack 4 while the service is paused on this playlist,
                // nothing is played, but the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // setCurrentFile must run before mergeAndDeleteCache, so that the entries from this
            // activity's own cache file are merged into the shared "audio_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio41110_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /** Updates the seekbar and the current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean checkActivityState() {
        // Delegates to the static state object shared by all instances.
        return activityState.check(this, "none");
    }

    @Override
    public String[] getActivityClasses() {
        // The class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the title to use for the activity
     *
     * @return  The title to use for this activity
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio41110_activity_title);
    }

    /**
     * Sets the activity's content (layout)
     */
    @Override
    protected void setContentLayout() {
        // onCreate expects this layout to provide the music_controls stub, the recycler view and
        // the contentAdLayout container.
        setContentView(R.layout.audio_main);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the Toolbar title
        setActivityTitle(R.string.Audio41110_activity_title);

        // Inflate the player controls from the ViewStub
        ViewStub stub = findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout;
        // applyColors later looks up R.id.music_controls as a LinearLayout, so that id must be on
        // the inflated root.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize the ImageButton variables containing the player controls
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.stop);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Initialize the RecyclerView and layout manager used to display the playlist
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore our state if we have a saved instance state
        boolean needLoadTrackInfo;
        // needLoadTrackInfo starts as "info dialog was showing" and is forced true when a fetch
        // was pending; either case later makes loadPlaylist use a maximum age of 0.
        if (savedInstanceState != null) {
            needLoadTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = needLoadTrackInfo;
            lastBadPageHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            
            pendingAudioItem = savedInstanceState.getParcelable(STATE_GET_TRACK_INFO);
            if (pendingAudioItem != null) {
                needLoadTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y,
                                                         0);
            statusText = savedInstanceState.getString("StatusText");
            // The controls were inflated above, so the title view exists to receive the restored
            // text.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restoring these lets onActivityResult or onRequestPermissionsResult finish a
            // ringtone, notification or alarm request begun before a recreation.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            needLoadTrackInfo = false;
        }

        // Check the activity's intent for a track to auto play
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        // Only when the manager isn't running does onCreate start a load or build the playlist
        // itself. Otherwise playlist is taken from the manager, and set again by the service
        // connection or by PlaylistManagerReceiver.
        if (!Audio41110_PlaylistManager.isActive(this)) {
            // The playlist manager isn't running, so this activity either starts the load of the
            // cached expandable playlist or builds a static playlist itself.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41110_track_types,
                                                       R.array.Audio41110_track_files);
            if (playlistExpandable) {
                // Playlist has dynamic content, so load the cached version
                // (valid for 24 hours, or of any age while track info is pending)
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !needLoadTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Only static content is present, so create the playlist now
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so a built playlist and an expanded one carry
                // one id.
                pe.id = "Audio41110/playlist_351664_214224_41110";
                // addTracks reads the four parallel resource arrays; shuffle and repeat come from
                // the stored preferences, and ownerClass records this class name.
                Playlist.PlaylistExpander builder = pe.addTracks(this, R.array.Audio41110_track_files,
                                R.array.Audio41110_track_titles,
                                R.array.Audio41110_track_descriptions,
                                R.array.Audio41110_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();
                // The service is usually not bound yet here, so refreshPlaylistView skips its
                // auto-play branch and the service connection handles auto-play later.
                refreshPlaylistView();
            }
        } else {
            // The manager may still be loading, so this can be null; PlaylistManagerReceiver sets
            // the field when the result arrives.
            playlist = Audio41110_PlaylistManager.getPlaylist();
            if (playlist != null) refreshPlaylistView();
            // Only a fresh creation recomputes these; after a recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41110_track_types, R.array.Audio41110_track_files);
            }
            // The menu doesn't exist yet at this point, so startRefreshSpinner only records the
            // request and onCreateOptionsMenu starts the spinner.
            if (Audio41110_PlaylistManager.isExpanding(this)) {
                // Start the refresh progress indicator
                startRefreshSpinner();
            }
        }
        
        // Request that the hardware volume controls modify the music stream
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Loads the content-placement ad into contentAdLayout; refreshAds repeats this call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the rotation only when a default display is available; otherwise it stays
            // -1.
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }
    
    /** Colors the player controls; -1 uses the colors of the toolbar theme */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor != -1) {
            accentColor = overrideColor;
        } else {
            int id = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, id));
            }
        }

        tintColor = accentColor;
        int id = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, id), accentColor);
        }
        ImageView btn = findViewById(R.id.play);
        if (btn != null) btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.pause);
        if (btn != null) btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView txt = findViewById(R.id.track_title);
        if (txt != null) txt.setTextColor(accentColor);

        txt = findViewById(R.id.time_current);
        if (txt != null) txt.setTextColor(accentColor);

        btn = findViewById(R.id.prev);
        if (btn != null) btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.next);
        if (btn != null) btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        txt = findViewById(R.id.time_total);
        if (txt != null) txt.setTextColor(accentColor);
    }

    @Override
    protected void applyColors(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background as it is, while the text color is
        // always passed on as the accent override, where -1 again means theme colors.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null) container.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(textColor);
    }
    
    private static String getEventCategory() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the last playback mode used
        playbackMode = PodcastPreferences.getPlayerType(this);
        
        // Start and bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                                      AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // This receiver takes the playlist manager's load, not-loaded, save, expand and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // startService keeps the cache service alive after unbinding, and the bind gives
            // direct calls through cacheService once connected.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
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

        // Usually runs before the audio service connects, so it shows the no-track state;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists react to a restart. A manager that reports EXPANDED starts a
        // new expansion, one that reports SAVED makes the activity reload the saved file with a
        // one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41110_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        
        // Runs on every pause, so the scroll position, player state and current track are written
        // even when the activity is later killed without stopping.
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    public final void refreshAds() {
        // Reloads the content ad into the same container onCreate used.
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Save an expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && playlist != null && !Audio41110_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        // If the cache status task is running, cancel it
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Un-bind from the audio service if we're bound to it or a bind is pending
        if (serviceBound || bindRequested) {
            // unbindService also covers a bind that was requested but hasn't connected yet, so
            // both flags are checked.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The next setTrackTitleText or updatePlaybackUi call looks these views up again; the time
        // views and buttons stay cached.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh spinner; startProgressWhenReady is also cleared, so a new menu
        // does not restart it.
        stopRefreshSpinner();
    }
    
    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy. onSaveInstanceState has already stored pendingAudioItem in
        // the bundle, so clearing it here doesn't lose a fetch that a recreation will restart.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        
        // Clear the reference to the service
        audioService = null;
        
        titleBlinker.stop();
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that our instance is being retained
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the item whose track info is being loaded
        if (pendingAudioItem != null) {
            // Only a pending fetch is stored; on restore its presence alone makes
            // needLoadTrackInfo true.
            outState.putParcelable(STATE_GET_TRACK_INFO, pendingAudioItem);
        }
        
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadPageHtml);
        
        // Save whether the track info dialog is currently displayed
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // Save the data needed to restore the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live ScrollView only while dialog 2 is showing.
            // Otherwise no scroll value is written, and onCreate falls back to 0.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y,
                                trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    private void expandPlaylist() {
        // An empty playlist with this activity's id, modes and owner is given to the manager
        // first; the EXPAND request then names the four track arrays and the JSON file, and asks
        // for a save after expanding. The result comes back as a PLAYLIST_EXPANDED or ERROR
        // broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio41110_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio41110/playlist_351664_214224_41110";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = this.getClass().getName();
        Audio41110_PlaylistManager.setPlaylist(pe.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio41110_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio41110_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio41110_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio41110_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio41110_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshSpinner();
    }
    
    private void refreshPlaylistView() {
        // Initialize the adapter or hand it the current playlist
        if (playlistView == null) 
            return;
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                          R.layout.audio_list_row_audio41110);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the row saved as "listIndex" by savePlaybackState, defaulting to the top.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // This branch runs only once the service is bound, and it mirrors the auto-play rules of
        // the service connection. For example, with a pending auto-play and the service stopped,
        // track 0 plays; with the service paused on this same playlist, nothing plays but the flag
        // is still cleared.
        if (playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                    || (this.audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                    || (this.audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }
    
    /**
     * Called when the user taps on an item in the recycler view showing the playlist
     * 
     * @param position  The index into the playlist that corresponds to the item's location
     */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        
        playTrack(position);

        getEventCategory();
        getString(R.string.Audio41110_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41110");
    }

    /**
     * The playlist's current index is set even when nothing can be played. Playback needs both an
     * adapter item at that position and a service reference; the whole playlist is handed to the
     * service, and a play intent carries the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(position);
        }
        if (currentItem == null || this.audioService == null)
            return;

        // Pass the current playlist to the service to use for playback
        this.audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);

        // Tell the service to start playing the selected track
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                                   this.audioService.getClass());
        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
        startService(intent);
        
        // Force the title label to be looked up the next time
        trackTitleView = null;

        // When not yet bound, the same play intent is used to bind, and the UI update is left to
        // onServiceConnected.
        if (!serviceBound) {
            // Bind to the service
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // Update the user interface with the current playlist and status
        updatePlaybackUi();
    }
    
    /**
     * Repeat and shuffle modes are stored in this named file, while getPreferences holds this
     * activity's scroll position, player state and current track.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
                                    MODE_PRIVATE);
    }
    
    /**
     * The mode is applied to the service and the playlist, shown on the indicator and stored under
     * "REPEAT_MODE" with a synchronous commit; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Apply the selected repeat mode to the service and the playlist
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        updateRepeatIndicator(repeatMode);
        
        // Save the user's selected repeat mode setting to preferences
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Choosing SHUFFLE always reshuffles our playlist, and choosing SEQUENTIAL only changes
        // the mode flag.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        // Also apply the mode to the playlist the audio service is using
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no playlist here or the
                // two hold different items, so a shared playlist isn't shuffled a second time.
                if (playlist == null
                    || !audioPlaylist.hasSameItems(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences sp = getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE" as the enum name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getActivityPreferences();
        // The stored name must match a RepeatMode constant: an unknown name makes valueOf throw
        // IllegalArgumentException. With nothing stored, the default is OFF.
        if (sp != null)
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                                                                  Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getActivityPreferences();
        // The same rule holds here: the stored name must match a ShuffleMode constant, and the
        // default is SEQUENTIAL.
        if (sp != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                                                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    private void savePlaybackState() {
        if (layoutManager != null) {
            // With no fully visible row, for example an empty list, position 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are written only when a playlist
                        // exists; the scroll index is written either way.
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When shown, share is forced into the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.addCommonMenuItems(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is shown. For
        // example, a stored ALL_TRACKS checks repeat_mode_all, and any mode other than the two
        // named cases checks repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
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
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled also go to the superclass. This includes the shuffle entries,
        // and the repeat entries when there is no playlist.
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the expansion replaces the playlist, so
                    // refreshPlaylistView can scroll back to it.
                    savePlaybackState();
                    expandPlaylist();
                    getEventCategory();
                    getString(R.string.Audio41110_activity_title);
                    Analytics.logEvent("Audio", "Refresh", "Audio41110");
                    Analytics.logEvent("Audio", "Refresh", null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share:
                {
                    // Text from the service comes first: its now-playing text, unless empty or
                    // equal to no_track, is wrapped in listening_to, and a URL item's source is
                    // appended after a space. Without a service track, the playlist's current item
                    // goes through buildNowPlayingText; if both give nothing, the title from
                    // NowPlayingFormatter for currentIndex is used.
                    String nowPlaying = "";
                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String s = this.audioService.getNowPlayingText();
                        if (s != null && s.length() > 0) {
                            if (!s.equals(getString(R.string.no_track))) {
                                nowPlaying = getString(R.string.listening_to, s);
                            }
                        }
                        AudioItem ci = this.audioService.getCurrentItem();
                        if (ci != null && ci.isUrl()) {
                            if (nowPlaying.length() > 0)
                                nowPlaying = nowPlaying + " ";
                            nowPlaying = nowPlaying + ci.source;
                        }
                    } else { 
                        Playlist mp = playlist;
                        if (mp != null && mp.getCurrentIndex() != -1) {
                            AudioItem ci = mp.getCurrentItem();
                            nowPlaying = buildNowPlayingText(ci);
                        }
                    }
                    
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to,
                                NowPlayingFormatter.getTitle(this, currentIndex));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // The stop action goes to the service as a start command rather than as a
                    // direct call.
                    Intent intent = new Intent(this.audioService.getStopAction(),
                                               null, this,
                                               this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist that isSamePlaylist reports as
        // ours; most controls and receivers check this before acting.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;
        }
        return false;
    }
    
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // The group id chooses the action and the item id carries the row position, which
        // onContextItemSelected reads back. Group 6 is track info, 1 to 3 are the sound settings,
        // and 4 is share.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone makes sense only on a device with a phone radio.
            if (ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service, an empty CacheItem stands in for the track's
                // cache state.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.source) : CacheItem.empty();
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
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by populateContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 each need write-settings access first; when it is already granted,
                // the storage permission step follows. Otherwise the settings screen is opened,
                // and onActivityResult continues with the storage step.
                if (ringtoneEnabled) {
                    if (this.canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4: {
                // Share option selected
                if (shareEnabled) {
                   // Builds the share text from the selected row's item, not from the current
                   // track, and toasts when the item or playlist is missing.
                   Intent shareIntent = null;
                   if (this.playlist != null) {
                       AudioItem audioItem = this.playlist.getItem(index);
                       if (audioItem != null) {
                           String msg = buildNowPlayingText(audioItem);
                           if (msg.length() == 0)
                               msg = getString(R.string.listening_to,
                                       NowPlayingFormatter.getTitle(this, currentIndex));
                           shareIntent = new Intent(Intent.ACTION_SEND);
                           shareIntent.setType("text/plain");
                           shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                       } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                       }
                   } else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
                   if (shareIntent != null)
                       startActivity(shareIntent);
                }
            }
            break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting the pending item before showDialog matters: preparing dialog 3
                        // reads it to choose and start the fetch.
                        pendingAudioItem = audioItem;
                        showDialog(DLG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download and play
            {
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Two separate RequestCodes values keep the play PendingIntent and the
                        // nested load PendingIntent from matching each other. FLAG_IMMUTABLE is
                        // used from API 23 on.
                        int downloadRequestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist currentPlaylist = this.playlist;
                        String initialTitle = currentItem.title;
                        // The play intent carries everything the audio service needs after the
                        // download, even if this activity is gone: track index, player type 0,
                        // playlist id, manager action prefix, the first title, and a PendingIntent
                        // that reloads the playlist from its JSON file.
                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio41110_PlaylistManager.getActionPrefix());
                        if (initialTitle != null && !initialTitle.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE",
                                                initialTitle);
                        }
                        Intent loadIntent = Audio41110_PlaylistManager.createLoadIntent(this, "Audio41110_playlist.json");
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                        PendingIntent pi = PendingIntent.getService(this,
                                downloadRequestCode,
                                playIntent,
                                flags);
                        if (pi != null) {
                            // A bound cache service queues the download directly with this
                            // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true
                            // carries the same PendingIntent to the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                    currentItem.source, false, true, pi);
                            } else {
                                Intent cachingIntent = new Intent(
                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cachingIntent.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        currentItem.source);
                                cachingIntent.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                cachingIntent.putExtra(
                                        "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(cachingIntent);
                            }
                            getEventCategory();
                            getString(R.string.Audio41110_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41110");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: // Download
            {
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Same two routes as download-and-play, but without an auto-play intent.
                        if (cacheService != null) {
                            cacheService.download(currentItem.source);
                        } else {
                            Intent cachingIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                              null, getApplicationContext(),
                                                              AudioCacheService.class);
                            cachingIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                                   currentItem.source);

                            cachingIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

                            startService(cachingIntent);
                        }
                    }
                }
            }
            break;
            case 13:
            {
                // Cancelling needs a bound cache service; nothing is sent otherwise.
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = this.playlist.getItem(index);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.source);
                    }
                }
            }
            break;
            case 14:
            {
                playTrack(index);

                getEventCategory();
                getString(R.string.Audio41110_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41110");
            }
            break;
            case 15:
            {
                playTrack(index);

                getEventCategory();
                getString(R.string.Audio41110_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41110");
            }
            break;
            case 16: // Pause (only for the current track)
            {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; both reset the start position and resume flag first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                     this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17: // Stop (only for the current track)
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case 18: // Start Again
            {
                boolean isSame = false;
                boolean updateView = false;
                // For the current track, playback seeks to 0 and the cached position is reset. Any
                // other row has only its cached position reset, which needs the cache service.
                // Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Move the current track back to its beginning
                        audioService.seekTo(0);
                        
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(
                                playlist.getSource(index), 0);
                        }
                        
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(
                            playlist.getSource(index), 0);
                        updateView = true;
                    }
                    
                    if (updateView) {                    
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 19: // Remove from Device
            {
                if (playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(index);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(currentItem.source);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                    currentItem.source);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The pending values are stored before any dialog, because every later callback reads them
        // rather than its own arguments.
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the confirm dialog asks first, and OK repeats
            // the system request with the stored type as request code. Cancel or dismissal clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio41110.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Ask directly for the permission with the system dialog
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Already granted
        switch (pendingPermissionType) {
            case 1:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the pending types. An empty grantResults, as from an
        // interrupted request, sets nothing, and the pending values are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        // OK opens the system's write-settings screen for the package with request code 50; the
        // answer comes back in onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                            startActivityForResult(intent, DLG_WRITE_SETTINGS);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before API 23 no write-settings grant is needed, so this returns true; from API 23 it
        // asks Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(Audio41110.this)) {
            return false;
        }
        else
            return true;
    }

    /**
     * Clears the fetch state at once, then posts the display work to the handler so the dialogs
     * are touched on the handler's thread. Artist, album and year are blanked, the description
     * comes from the item, and the scroll offset is reset before dialog 2 opens.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // This task is no longer running
        trackInfoTask = null;
        pendingAudioItem = null;
        // Run this on the UI thread so that we can display a dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio41110.this.removeDialog(DLG_GET_TRACK_INFO);
                    // With metadata, a non-empty song title goes under the track title after a
                    // blank line; for example "Station" and "Song" give "Station", an empty line,
                    // and "Song". A streamStatus of 0 picks the offline text and any other value
                    // the online text, followed by the listener counts and bitrate on separate
                    // lines.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title
                                + newLine
                                + newLine
                                + metadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = 
                            getString(metadata.streamStatus == 0
                                      ? R.string.metadata_status_offline
                                      : R.string.metadata_status_online)
                            + newLine
                            + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    
                    if (hasNewPageHtml(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }
    
    private boolean hasNewPageHtml(String html) {
        // Takes an item's source; true when it is non-null and differs from lastBadPageHtml. With
        // lastBadPageHtml null, any non-null source counts as new.
        return (html != null
                && !html.equals(lastBadPageHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Activity caches each dialog by id until removeDialog, and onPrepareDialog refreshes
            // dialog 2's content on each showing. The inflated view is kept in trackInfoView so it
            // can be filled and its scroll position saved.
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                          @Override
                          public void onClick(DialogInterface dialog, int whichButton)
                          {
                            Audio41110.this.showingTrackInfo = false;
                          }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                            Audio41110.this.showingTrackInfo = false;
                          }
                        })
                    .create();
                break;
            case DLG_GET_TRACK_INFO:
            {
                // Cancelling this dialog stops the running fetch and removes the dialog, so the
                // next request builds a fresh one; nothing happens if no task is running.
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });
            }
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
    void clearTrackInfoTask() {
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
        // The tags are copied onto the item itself before the references are dropped.
        if (pendingAudioItem != null) {
            pendingAudioItem.artist = trackInfoArtist;
            pendingAudioItem.album = trackInfoAlbum;
            pendingAudioItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        pendingAudioItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void prepareTrackInfoDialog() {
        // Each section shows its heading, line and text only when its value is non-empty, so an
        // empty artist hides all three views. The title always shows, using track_has_no_title
        // when empty.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleView.setText(trackInfoTitle);
                else
                    titleView.setText(getString(R.string.track_has_no_title));
            }

            // Artist
            View vh = trackInfoView.findViewById(R.id.artist_heading);
            View vl = trackInfoView.findViewById(R.id.artist_line);
            TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            // Album
            vh = trackInfoView.findViewById(R.id.album_heading);
            vl = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            // Year
            vh = trackInfoView.findViewById(R.id.year_heading);
            vl = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            // Shoutcast
            vh = trackInfoView.findViewById(R.id.shoutcast_heading);
            vl = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            // Description
            vh = trackInfoView.findViewById(R.id.description_heading);
            vl = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Restore the scroll position
                    final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() { 
                            @Override
                            public void run() { 
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else { 
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DLG_TRACK_INFO:
            prepareTrackInfoDialog();
            break;
            
        // Chooses the fetcher for the pending item. A live stream gets a MetadataFetchTask on its
        // source unless that source equals lastBadPageHtml, in which case empty metadata is shown
        // at once. An asset gets an AssetInfoTask on its file descriptor, and anything else gets a
        // FileInfoTask on its source.
        case DLG_GET_TRACK_INFO:
            {
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams get their details from the server's 7.html page
                        if (hasNewPageHtml(audioItem.source)) {
                            pendingAudioItem = audioItem;
                            MetadataFetchTask.ResultListener metadataListener = new Audio41110$TrackInfoResultListener(this, audioItem);
                            MetadataFetchTask mft = new MetadataFetchTask(metadataListener);
                            trackInfoTask = mft;
                            mft.execute(new String[]{audioItem.source});
                            return;
                        }
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                    pendingAudioItem = audioItem;
                    MetadataCallback infoListener = new Audio41110$TrackInfoMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.source;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the source. For
                            // example, folder "audio" and source "a.mp3" give "audio/a.mp3", and a
                            // null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset can't be opened, the fallback is posted to the
                            // handler instead of starting a task.
                            e.printStackTrace();

                            if (handler != null) {
                                handler.post(new Audio41110$TrackInfoFallback(this, audioItem));
                            }
                            return;
                        }
                    }
                    FileInfoTask fileTask = new FileInfoTask(infoListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{audioItem.source});
                    return;
                }
                // No pending item: a failure toast is posted, and the error is logged.
                if (handler != null) {
                    handler.post(new Audio41110$TrackInfoFailureToast(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // User has returned from the write settings screen
            case DLG_WRITE_SETTINGS:
                // Back from the settings screen: if writing is now allowed and a request is still
                // pending, the storage-permission step follows; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType == -1 || pendingTrackIndex == -1)
                        break;
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Assumes phone service when no TelephonyManager is available; only PHONE_TYPE_NONE counts
        // as no phone.
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasService = false;
        }
        return hasService;
    }

    private void setTrackAsSound(int selectedIndex, int type) {
        // Mounted external storage, a playlist, a valid index and an item are checked in turn,
        // each with its own toast. A live stream is refused for every type, and a ringtone needs
        // phone service. The item, playlist folder and type then go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    // Live streams can't be used as sounds
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without phone service can't use a ringtone
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types used by this activity are accepted; any other value
        // throws IllegalArgumentException.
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
     * For example, title "Track 1", album "Book", no artist and year "2001" give "Track 1 (Book,
     * 2001)". A shareable URI is appended after a space. With no title the URI alone is used. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (year != null && year.length() > 0) hasYear = true;
                // The parts inside the parentheses keep the order album, artist, year, joined by
                // ", ". For example, artist "Reader" with year "2001" and no album gives "Track 1
                // (Reader, 2001)"; with no album, artist or year, no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    s = s + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                nowPlaying = s;
                // The source is appended only for URL items, after a space.
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.source;
                }
            } else {
                String s2 = item.source;
                if (s2 != null && s2.length() > 0) {
                    nowPlaying = item.source;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands the playlist to the service and starts its current track, or track 0 without
        // a playlist, always as player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventCategory();
                getString(R.string.Audio41110_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41110");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the playlist's current index moves and the rows are redrawn, without
            // playback; with no playlist a toast is shown.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks
            switch (getRepeatMode()) {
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

    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // stored for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu isn't ready yet, so start the spinner once it is
        startProgressWhenReady = true;
    }

    private void stopRefreshSpinner() {
        // startProgressWhenReady is cleared even when there is no item, so a later menu doesn't
        // start the spinner.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Updates the "Now Playing" text, the seekbar and the player control
     * buttons from the audio service's broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) return;
            
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on an unknown name.
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets progress to 0:00 and shows the pause button; Stopped resets
                    // the seek bar and clears a title that isn't no_track; Playing redraws the
                    // controls; Paused shows the play button and starts the blink. Rows are
                    // redrawn after any state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clear the track title unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }
            
            // Update the position of the seekbar if it is present
            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
                return;
            }
            
            // Update the Now Playing title
            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped, a title other than no_track is
                // blanked instead of replaced, so the text doesn't overwrite it.
                String msg = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show the text while stopped and another status message is shown
                    msg = "";
                }
                setTrackTitleText(msg);
                return;
            }
            
            // An ERROR broadcast's message replaces the track title, and TRACK_CHANGED is ignored
            // here.
            if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /** Called when we are now playing a track and need to update the user interface */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call. With the service on this playlist and a track
        // loaded, its maximum is the service's duration; for example, a duration of 180000 gives
        // that maximum, and a position of -1 shows as 0 and "0:00".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no status text
                    // exists, or the status shows no_track, so an error message already shown
                    // stays.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    value = audioService.getDuration();
                    if (value != -1) {
                        setTotalTimeText(TimeFormatter.format(value));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Update the seek bar every second while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only a user drag seeks, and only while this playlist plays; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
    
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service on this playlist, the controls go back to the idle state:
                // disabled seek bar, zero times, the no_track title and no blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /** Playlist management methods: loading and saving the playlist */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.action.LOAD", null,
                                   this, Audio41110_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41110_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.action.SAVE", null,
                                   this, Audio41110_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41110_playlist.json");
        // The manager's static playlist is set before the SAVE request is sent.
        Audio41110_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /** Other support methods */
    
    private void updatePlayPauseButtons(boolean play) {
        // The pause button shows only when playing is requested and the service holds this
        // playlist; otherwise the play button shows. Exactly one of the two is visible.
        play = play && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            // SHUFFLE only recolors the button with the accent and leaves its drawable as it is;
            // the other cases restore the shuffle icon in the tint color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent
            // color, while OFF and unknown values use the tint.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg == null || msg.length() == 0) return;
        // Create the Toast the first time it is required
        if (toast == null) {
            int duration = Toast.LENGTH_SHORT;
            toast = Toast.makeText(this, "", duration);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTrackTitleText(String text) {
        // The status text is stored before the view lookup, so it is kept even when the title view
        // doesn't exist.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void stopTitleBlink() {
        // Forces the current time visible, so stopping mid-blink never leaves it hidden; this
        // needs the view to have been found already.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    private boolean isCachedFilePresent(String uri) {
        // False when the cache service isn't bound or the uri is null or empty.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private void resetSeekBar() {
        // Used when playback stops; it also resets the time text to "0:00".
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /** Hands a newly loaded playlist to the audio service, keeping its current track */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist isn't identical to ours but is the same playlist, the new one
        // takes over the current track. For example, a service on its index 5 whose current item
        // sits at index 3 of the new playlist by source ends with index 3 selected. A different
        // playlist stays with the service. Either way the service's player state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int selectedIndex = audioPlaylist.getCurrentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem ci = audioService.getCurrentItem();
                        if (ci != null) {
                            selectedIndex = newPlaylist.indexOf(ci);
                            if (selectedIndex == -1)
                                selectedIndex = newPlaylist.indexOfSource(ci.source);
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex))
                        newPlaylist.setCurrentIndex(selectedIndex);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no playlist simply receives the new one, which starts from position
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators show the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Receives the playlist manager's broadcasts and keeps the audio service
     * in sync with the loaded playlist
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Whether the service already uses our playlist is decided before the field is replaced.
         * The LOADED and EXPANDED branches then adopt the manager's playlist, apply the stored
         * modes, sync and redraw.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio41110_PlaylistManager.getPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved again, now with the stored modes.
                    savePlaylist();
                    // This is true only when audioService is non-null, so the direct handover is
                    // guarded.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restart the blinking done while playback is paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist, so expand it
                expandPlaylist();
                return;
            }
            
            // Unlike LOADED, this branch doesn't save (expandPlaylist asked the manager to save
            // after expanding) and it ends the refresh spinner.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio41110_PlaylistManager.getPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }
            
            if (!"com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev18.hebrewaudiobible.Audio41110.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // needs action: it stops the spinner.
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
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
     * Any cache status, download, delete or load broadcast redraws every row, since each row shows
     * its cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Brings the cache states of the playlist's items up to date */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        Audio41110 activity;
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            if (!isCancelled() && isDirty && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isModified = false;
            // Both loops stop early when the task is cancelled. Only the first one, run while the
            // audio service is bound, also tracks which item is playing.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCacheFolder = CacheSettings.isEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    isModified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String itemId = item.source;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        if (activity.cacheService.isLoaded(itemId)) {
                            CacheItem ci = activity.cacheService.getItem(itemId);
                            // A saved item whose file is missing, or that has the cache folder
                            // turned off, loses its saved flag. A DOWNLOADED item becomes saved
                            // when its file exists and READY otherwise.
                            if (ci.saved) {
                                // Clear the saved flag if the file is gone
                                if (!(useCacheFolder && activity.isCachedFilePresent(itemId))) {
                                    activity.cacheService.setSaved(itemId, false);
                                    isModified = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCacheFolder && activity.isCachedFilePresent(itemId)) {
                                    activity.cacheService.setSaved(itemId, true);
                                } else {
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.READY);
                                }
                                isModified = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // With auto-download on, queued downloadable tracks start downloading.
                            // An item still marked PLAYING or STREAMING that isn't the service's
                            // current item becomes STOPPED.
                            if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.source);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                isModified = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused. Otherwise it is skipped without being counted as a
                        // change.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                            }
                            isModified = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    isModified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String itemId = item.source;
                        if (activity.cacheService.isLoaded(itemId)) {
                            CacheItem ci = activity.cacheService.getItem(itemId);
                            // Without the audio service only the saved and downloaded checks run,
                            // and items already in a consistent state are skipped.
                            if (ci.saved) {
                                if (useCacheFolder && activity.isCachedFilePresent(itemId)) {
                                    continue;
                                }
                                activity.cacheService.setSaved(itemId, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCacheFolder && activity.isCachedFilePresent(itemId)) {
                                    activity.cacheService.setSaved(itemId, true);
                                } else {
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.READY);
                                }
                            }
                            isModified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed so onPostExecute can test it as the isDirty flag.
            return new Boolean(isModified);
        }
        
        @Override
        protected void onCancelled() {
        }
    }
}
