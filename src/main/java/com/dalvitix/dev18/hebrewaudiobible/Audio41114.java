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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

/**
 * Receives clicks from the control bar, and row clicks and context-menu requests from
 * PlaylistAdapter, and turns them into service intents or local playlist changes.
 */
public class Audio41114 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Request codes 1 to 3 are used three ways: as pendingRingtoneType values, as
     * runtime-permission request codes, and as keys that checkStoragePermission and
     * onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Static, so one state object is shared by every instance of this activity; checkActivityState
     * checks it with the label "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int appNameId = -1;
    /**
     * Pending ringtone request: -1 means none. Each is set before a permission prompt, survives
     * recreation through onSaveInstanceState, and is reset to -1 once the prompt ends in any way.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtonePosition = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is wanted before the refresh menu item exists; onCreateOptionsMenu
     * reads it and starts the progress then.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; cleared by its OK button and
     * by cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int foregroundColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int backgroundColor;
    private String statusText;
    /**
     * audioServiceBinding covers the gap between bindService and onServiceConnected, so onStart
     * does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text that refreshTrackInfoViews puts in dialog 2, and all of
     * them are saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: non-null from the context-menu choice until a result
     * arrives or the fetch is cancelled. A non-null value in saved state tells onCreate a fetch
     * was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * shouldFetch7Html compares against this URL; TrackInfoResultListener.onError writes it.
     */
    volatile String lastBad7Html;  // last 7.html that was checked
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    private int rotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1. Whichever of onServiceConnected and
     * updatePlaylistView first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlayerControls();
            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // The service keeps one playlist across screens. An empty service gets this playlist;
            // a service already holding the same playlist is adopted, so both sides share its
            // current index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No track list has been set on the service yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already holds the tracks of this playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An intent-requested track plays only if the service is stopped, or paused on a
                // different playlist; a service that is playing is never interrupted. Example:
                // paused on this same playlist, the request is dropped but still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    /**
     * Bound in onStart after the service is also started, so the cache service keeps running after
     * this activity unbinds.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Sets the shared cache file first, then folds this activity's own cache file into it
            // and deletes it, in that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41114_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // trackInfoLoader is dropped with the connection.
            trackInfoLoader = null;
        }
    };
    /**
     * Toggles the current-time text every tick; startBlinking runs it while paused, and
     * stopBlinking ends it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself after 1000 ms only while the service reports playing, so it stops by itself
     * on pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        final Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41114_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up in a fixed order: inflate the control bar, hook buttons, set up the list, restore
     * saved fields, read the autoplay extra, get or build the playlist, then load the ad, read the
     * rotation and apply colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean showTrackInfo = false;
        boolean getTrackInfo = false;
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title in the toolbar
        setActivityTitle(R.string.Audio41114_activity_title);

        // The control bar is a ViewStub inflated with music_controls; if inflation yields no view
        // the stub is hidden, and the findViewById calls below return null and are skipped.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their listener.
        ImageButton play = playButton;
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
            playButton = play;
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        ImageButton pause = pauseButton;
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
            pauseButton = pause;
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if we know changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the fields written by onSaveInstanceState, using the same keys. The scroll
        // position defaults to 0 and the pending ringtone values default to -1 when absent.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRingtonePosition = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity, for example
        // after rotation, does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;

        // Three cases: the manager is idle and the playlist is expandable, so it is loaded from
        // the saved file; the manager is idle and it is not expandable, so it is built from
        // resources here; or the manager is active, so its current playlist is used.
        if (!Audio41114_PlaylistManager.isActive(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41114_track_types, R.array.Audio41114_track_files);
	        if (playlistIsExpandable) {
                // The playlist has to be expanded, so load it through the playlist manager.
                needRefreshAction = true;
	            long maxAge;
                // With track info showing, recreated or being fetched, the load asks for a max age
                // of 0; otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms.
                if (showingTrackInfo || showTrackInfo || getTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 24 * 60 * 60 * 1000L;  // 24 hours
                }
                loadPlaylist(maxAge);
	        } else {
                // This playlist is not expandable
                // Build it from the R.array.Audio41114_track_files etc. resources.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                // The same id string as expandPlaylist uses for the expandable case.
                expander.id = "Audio41114/playlist_351664_214224_41114";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio41114_track_files,
                        R.array.Audio41114_track_titles,
                        R.array.Audio41114_track_descriptions,
                        R.array.Audio41114_track_types);
                // Modes come from shared preferences so the list starts in the mode the user last
                // chose.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
	        }
        } else {
            playlist = Audio41114_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) updatePlaylistView();
            // After recreation playlistIsExpandable and needRefreshAction were restored above, so
            // they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                // Make sure we know whether this playlist is expandable
	            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41114_track_types, R.array.Audio41114_track_files);
	            needRefreshAction = playlistIsExpandable;
            }
            if (Audio41114_PlaylistManager.isExpanding(this)) {
                // The Service is currently expanding the playlist
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyForegroundColor to take the colour from the toolbar theme.
        applyForegroundColor(-1);
    }

    /**
     * theNewColor of -1 means use the toolbar theme's active colour; if the theme has no toolbar
     * theme, foregroundColor keeps its previous value. Shuffle and repeat start in inactiveColor;
     * the indicator updates recolour them once a mode is known.
     */
    private void applyForegroundColor(final int theNewColor) {
        if (theNewColor == -1) {
            final int theToolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theToolbarTheme != 0) {
                final int[] toolbarColors = ThemeUtils.getToolbarColors(this, theToolbarTheme);
                foregroundColor = ThemeUtils.getActiveColor(toolbarColors);
            }
        } else {
            foregroundColor = theNewColor;
        }
        inactiveColor = foregroundColor;
        // inactiveColor equals foregroundColor unless the toolbar theme supplies colours to derive
        // it from.
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int[] toolbarColors = ThemeUtils.getToolbarColors(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarColors, foregroundColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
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
            textView.setTextColor(foregroundColor);
        }
    }

    @Override
    protected final void applyColors(final int i, final int j) {
        if (i != -1) {
            // save the color
            backgroundColor = i;
            // The stub with this id is replaced on inflation, and setInflatedId(View.NO_ID) keeps the
            // inflated root's own id. The bar is found here only if the music_controls layout's
            // root carries this id and is a LinearLayout.
            final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(backgroundColor);
            }
        }
        applyForegroundColor(j);
    }

    private static String getEventName() {
        final String category = "Audio";
        // "audio_event"
        final String action = category.toLowerCase() + "_event";
        return action;
    }

    /**
     * Runs each time the screen becomes visible. Receivers are created only when null and services
     * bound only when not bound or binding, so a repeat onStart does not register or bind twice;
     * onStop tears all of it down.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent audioServiceStartIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START",
                    null, this,
                    AudioService.class);
            // Player type 0 is sent here and in every other play intent of this class.
            audioServiceStartIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(audioServiceStartIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Create a filter to receive broadcast intents from the service.
            final IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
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
            // Create a filter to receive broadcast intents from the service.
            final IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Create a filter to receive broadcast intents from the service.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            final Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheServiceBound takes bindService's return value, so it is true as soon as the
            // bind is accepted, before onServiceConnected.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updatePlayerControls();
    }

    /**
     * Only expandable playlists refresh here. Status EXPANDED starts a new expansion, SAVED
     * reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio41114_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // load the playlist
                final long maxAge = 24 * 60 * 60 * 1000L;  // 24 hours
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

    @Override
    protected void onPause() {

        // The list position is saved here and not in onStop, so it is stored whenever the user
        // leaves, even briefly.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is loading, cancels the
     * cache sync, unbinds both services and unregisters the four receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistIsExpandable) {
            if (playlist != null && !Audio41114_PlaylistManager.isLoading(this)) {
                savePlaylist();
            }
        }
	    if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next setStatusText and updatePlayerControls look the views up again.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {

        // Cancels a running info fetch so its callback does not show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is under way; onCreate treats its presence as a sign that a
        // fetch was running.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no key is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View root = trackInfoView.findViewById(R.id.scrollview);
            if (root != null) {
                trackInfoScrollY = root.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingRingtoneType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingRingtonePosition);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Unlike the non-expandable path in onCreate, addTracks is not called here. The track
     * arrays reach the manager as resource ids in the extras, and the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Start expanding the playlist
        final Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41114_PlaylistManager.class);
        // A playlist with this id, the stored modes and the owner class, but no tracks, becomes
        // the manager's current playlist before the EXPAND request is sent.
        final Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41114/playlist_351664_214224_41114";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio41114_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41114_track_files);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41114_track_titles);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41114_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41114_track_types);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41114_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that loadPlaylist and
        // savePlaylist use.
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The progress stays until PLAYLIST_EXPANDED arrives or an ERROR with status
        // ERROR_EXPANDING.
        showRefreshProgress();
    }

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. If the service is connected, it also handles pending autoplay; with no service yet,
	 * onServiceConnected does that.
	 */
	private void updatePlaylistView() {

		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			// Create an adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio41114));
        } else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the position of the list
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}

		if (playlist != null && audioService != null) {
		    if (autoPlayTrack >= 0) {
                // Activity was opened with a track to play
                boolean hasSameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on another
                // playlist); the same rule as in onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !hasSameTracks) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean hasSameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !hasSameTracks) {
                    // AutoPlay the first track
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay it returns here, leaving autoPlayFirstTrack untouched.
                return;
            }
            autoPlayFirstTrack = false;
        }
	}

	/**
	 * Plays the track of the clicked row.
	 * @param position the position index of the selected row
     */
	@Override
	public final void onTrackSelected(final int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
		playTrack(position);

		getEventName();
		getString(R.string.Audio41114_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio41114");
	}

	/**
	 * Moves the playlist's current index before anything else, so even with no adapter item to
	 * play the list still points at the row. With a connected service it hands over the playlist,
	 * starts at 0 without resuming, and sends a play intent naming the index.
	 */
	private void playTrack(final int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		int newTrackIndex = -1;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem currentItem;
		if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        } else {
            currentItem = null;
        }
		if (currentItem == null) {
		    return;
        }
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			newTrackIndex = index;
			final Intent audioServiceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceStartIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", newTrackIndex);
			startService(audioServiceStartIntent);
			// Cleared so the next status update looks the title view up again.
			trackTitleText = null;
			// The play intent also serves as the bind intent when the connection has dropped;
			// otherwise the controls are refreshed at once.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(audioServiceStartIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
                updatePlayerControls();
            }
		}
	}

	/**
	 * A named preference file for the shuffle and repeat modes, kept apart from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator and stores it under
	 * REPEAT_MODE. The toast shows only for a non-empty message, so menu callers pass null to stay
	 * silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                   final String toastMesage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMesage != null) {
		    if (toastMesage.length() > 0) {
		        showToast(toastMesage);
            }
        }
	}

	/**
	 * Sets and, for SHUFFLE, reshuffles this activity's playlist. The service's playlist is
	 * shuffled only when hasSameItems reports it differs from playlist. The mode is stored under
	 * PLAYLIST_MODE; the toast rule matches setRepeatMode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                   final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's playlist unless it already has the same order.
				boolean hasNewTracks = true;
				if (playlist != null) {
					hasNewTracks = !servicePlaylist.hasSameItems(playlist);
				}
				if (hasNewTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
	}

	/**
	 * Stored name first, with "OFF" as the default when none was saved; valueOf throws if a stored
	 * name matches no constant. The fallbacks to playlist, then service, then OFF apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
	 * Same rule as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
	    final SharedPreferences prefs = getAudioPreferences();
	    Playlist.ShuffleMode shuffleMode = null;
	    if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
	 * Stores the first fully visible row as listIndex, which updatePlaylistView scrolls back to.
	 * With a playlist it also stores the player state name and current track.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and it is stored as row 0.
			if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
			// save the position of the list
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Sharing shows as a toolbar action with its own icon; when disabled the item is removed.
		if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists, and a progress request made
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.addCommonMenuItems(inflater, menu);
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode falls to the default case and checks "off".
	 */
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

	    MenuItem menuItem;

	    menuItem = menu.findItem(R.id.shuffle_mode);
	    if (menuItem != null) {
	        SubMenu shuffleMenu = menuItem.getSubMenu();
	        if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            int menuItemId = R.id.shuffle_mode_off;
	            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                menuItem = shuffleMenu.findItem(menuItemId);
	            if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Items left with handled false go on to super.onOptionsItemSelected; the two shuffle cases
	 * also leave it false after changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio41114_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio41114");
				Analytics.logEvent("Audio", "Refresh", null);
				break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.repeat_mode_off:
			    // The repeat items take effect only with a playlist; otherwise the item goes on to
			    // the superclass.
			    if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
				break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
			case R.id.stop:
				if (audioService != null) {
					// Stop the service
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Text comes from the service's now-playing text, unless it equals no_track, plus the
			// current item's source when that is a URL. With no service track, it comes from
			// getShareText for the playlist's current row; if still empty, it names the app.
			// Example: "Track A" from a URL item gives listening_to("Track A"), a space, then the
			// source.
			case R.id.share:
			    // Get the title of the current track from the service
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null) {
                        if (trackName.length() > 0) {
                            if (!trackName.equals(getString(R.string.no_track))) {
                                shareMessage = getString(R.string.listening_to, trackName);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        trackName = audioItem.source;
                        shareMessage += trackName;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareMessage = getShareText(playlist.getCurrentItem());
                    }
                }
				if (shareMessage.length() == 0) {
                    final String appName = NowPlayingFormatter.getTitle(this, appNameId);
                    shareMessage = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
				break;
		}

		if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
	}

    /**
     * True only when a service is bound and holds the same playlist as this screen; controls and
     * receivers act on the service only then.
     */
    private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back. Invalid positions or no playlist add nothing.
	 */
	@Override
	public final void populateContextMenu(final ContextMenu menu, final int position) {

        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
		} else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
		// The ringtone entry also needs a phone radio, as judged by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
		}
		if (shareTrackEnabled) {
			menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
		}
        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // With no bound cache service, CacheItem.empty() stands in, so the three-way choice
            // below still runs.
            final CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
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
	 * The item id is the row position; -1 goes to the superclass. Groups 1 to 3 first need
	 * write-settings access, then storage permission, before setAsRingtone runs.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;

        switch(groupId) {
            case 1:
                // Set Ringtone Sound
                if (ringtoneEnabled) {
                    // With settings writable it goes straight to the storage check; otherwise the
                    // settings screen is asked for first, and onActivityResult continues from
                    // there.
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case 2:
                // Set Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case 3:
                // Set Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case 4:
                if (shareTrackEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackName = getShareText(audioItem);
                            if (trackName.length() == 0) {
                                // Create the message using the app name.
                                final String appName = NowPlayingFormatter.getTitle(this, appNameId);
                                trackName = getString(R.string.listening_to, appName);
                            }
                            // share the text message
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Display the track info in a dialog.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {  // not a live stream
                                // Two separate request codes keep the play and load PendingIntents
                                // from matching each other, or an earlier pair. Both are immutable, as
                                // Android 12 and later require a mutability flag.
                                final int requestCode = RequestCodes.next();
                                final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                                final Playlist currentPlaylist = playlist;
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent(
                                        "com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                        null, Audio41114.this,
                                        AudioService.class);
                                playIntent.putExtra(
                                        "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                                        position);
                                playIntent.putExtra(
                                        "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE",
                                        0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio41114_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.example.dev18.hebrewaudiobible.extra.TITLE",
                                            title);
                                }
                                // The play intent carries a PendingIntent for the manager's LOAD
                                // of the same playlist file.
                                final Intent loadIntent
                                    = Audio41114_PlaylistManager.createLoadIntent(
                                            this, "Audio41114_playlist.json");
                                final int sequenceNumber = RequestCodes.next();
                                final PendingIntent loadPendingIntent
                                    = PendingIntent.getService(this, sequenceNumber,
                                        loadIntent, flags);
                                playIntent.putExtra(
                                        "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                // Create the pending intent for Play
                                final PendingIntent autoplayIntent = PendingIntent.getService(
                                        this, requestCode,
                                        playIntent, flags);
                                if (autoplayIntent != null) {
                                    // Initiate download and play
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(
                                                audioItem.source,
                                                false,
                                                true,
                                                autoplayIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent(
                                                "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                null, Audio41114.this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                                audioItem.source);
                                        downloadIntent.putExtra(
                                                "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio41114_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio41114");
                                } else {
                                    Toast.makeText(Audio41114.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Like group 11 but downloads without playing; AUTOPLAY is false when sent by intent.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {  // not a live stream
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.source);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                            null, Audio41114.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                            audioItem.source);
                                    downloadIntent.putExtra(
                                            "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with none it does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.source);
                    }
                }
                break;
            case 14:
                playTrack(position);
                getEventName();
                getString(R.string.Audio41114_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41114");
                break;
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio41114_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41114");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio41114.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio41114.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinds the row to 0: the current track seeks to 0, and its stored cache position is
            // cleared too. Other rows only get their stored position cleared, which needs the
            // cache service. Rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean listShouldBeUpdated = false;
                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(
                                    playlist.getSource(position), 0);
                        }
                        listShouldBeUpdated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                            listShouldBeUpdated = true;
                        }
                    }
                    if (listShouldBeUpdated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.source);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, Audio41114.this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                    audioItem.source);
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
     * Records the request first so every later step can read it, then takes one of three paths: a
     * rationale dialog whose OK asks the system, a direct system request, or, with permission
     * already held, setting the sound at once.
     */
    private void checkStoragePermission(final int type, final int position) {

        pendingRingtoneType = type;
        pendingRingtonePosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String title = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener buttonListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system dialog
                                ActivityCompat.requestPermissions(Audio41114.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtonePosition = -1;
                    }
                };
                showPermissionDialog(title, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The user already granted us permission.
            switch (pendingRingtoneType) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Negative and positive buttons share one listener, which tells them apart by the button
     * argument; dismissal goes to cancelListener.
     */
    private void showPermissionDialog(final String title,
                   final DialogInterface.OnClickListener buttonListener,
                   final DialogInterface.OnCancelListener cancelListener) {

        // The positive and negative buttons share one listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only a first result of PERMISSION_GRANTED sets the sound; an empty result array, from a
     * cancelled request, does nothing. The pending request is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package; the
     * outcome returns to onActivityResult with WRITE_SETTINGS_REQUEST. Cancel or dismissal clears
     * the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {

        pendingRingtoneType = type;
        pendingRingtonePosition = position;
        final String title = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener buttonListener
                = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start settings
                        final Intent settingsIntent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final String packageURI
                                = "package:com.dalvitix.dev18.hebrewaudiobible";
                        final Uri packageUri = Uri.parse(packageURI);
                        settingsIntent.setData(packageUri);
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
            }
        };
        showPermissionDialog(title, buttonListener, cancelListener);
    }

    /**
     * From API 23 on this asks Settings.System.canWrite; below that it returns true without
     * checking.
     */
    private boolean canWriteSettings() {
        boolean needPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needPermission = Settings.System.canWrite(this);
        } else {
            needPermission = true;
        }
        return needPermission;
    }

    /**
     * Clears the fetch state at once, then posts the rest to handler so the views are touched from
     * its thread. It closes dialog 3, fills the fields and shows dialog 2. Example: title
     * "Station" with song "Song" gives "Station", two line separators, then "Song".
     */
    private void showTrackInfo(final AudioItem theTask, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by reference; that value, like null,
                    // gives the plain title and no stream text.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String msg;
                        final String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = theTask.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = theTask.title;
                        }
                        String onlineStatusText
                                = getString(metadata.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        msg = onlineStatusText;
                        msg += lineSep
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = msg;
                    } else {
                        trackInfoTitle = theTask.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theTask.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Display the dialog with the playlist track info
                    showDialog(2);
                    // The logged label depends on whether this URL is still fetchable, that is,
                    // not the last one recorded as bad.
                    if (shouldFetch7Html(theTask.source)) {
                        final String result = "Valid 7.html";
                        Analytics.logEvent("Audio", "Show Track Info", result);
                    } else {
                        final String result = "Invalid 7.html";
                        Analytics.logEvent("Audio", "Show Track Info", result);
                    }
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL last recorded as bad.
     */
    private boolean shouldFetch7Html(final String urlString) {
        // Skip a 7.html that was already found to be bad.
        return (
                urlString != null
                && !urlString.equals(lastBad7Html)
        );
    }

    /**
     * Dialog 2 is the info dialog: its view is kept in trackInfoView, and OK or cancel clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress dialog; cancelling it cancels the
     * running task and removes it, so it is created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;
        final Context context = Audio41114.this;

        switch (id) {
            case 2:
                // This dialog is used to show the information for a playlist track
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // This dialog is shown while the track info is being fetched
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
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
            TextView textView;
            // Set the title
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // display the artist
            View defaultHeading = trackInfoView.findViewById(R.id.artist_heading);
            View separatorLine = trackInfoView.findViewById(R.id.artist_line);
            TextView heading = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null) {
                if (trackInfoArtist.length() > 0) {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (heading != null) {
                        heading.setText(trackInfoArtist);
                        heading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }
            } else {
                if (defaultHeading != null) {
                    defaultHeading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
            }

            // display the album
            defaultHeading = trackInfoView.findViewById(R.id.album_heading);
            separatorLine = trackInfoView.findViewById(R.id.album_line);
            heading = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null) {
                if (trackInfoAlbum.length() > 0) {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (heading != null) {
                        heading.setText(trackInfoAlbum);
                        heading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }
            } else {
                if (defaultHeading != null) {
                    defaultHeading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
            }

            // display the year
            defaultHeading = trackInfoView.findViewById(R.id.year_heading);
            separatorLine = trackInfoView.findViewById(R.id.year_line);
            heading = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null) {
                if (trackInfoYear.length() > 0) {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (heading != null) {
                        heading.setText(trackInfoYear);
                        heading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }
            } else {
                if (defaultHeading != null) {
                    defaultHeading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
            }

            // display the shoutcast info
            defaultHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
            heading = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null) {
                // Put in the stream's status from the 7.html
                if (trackInfoShoutcast.length() > 0) {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (heading != null) {
                        heading.setText(trackInfoShoutcast);
                        heading.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }
            } else {
                if (defaultHeading != null) {
                    defaultHeading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
            }

            // display the description
            defaultHeading = trackInfoView.findViewById(R.id.description_heading);
            separatorLine = trackInfoView.findViewById(R.id.description_line);
            heading = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null) {
                if (trackInfoDescription.length() > 0) {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (heading != null) {
                        heading.setText(trackInfoDescription);
                        heading.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scroll to the saved location
                        if (scrollView != null) {
                            // Posted so the scroll happens after the view has laid out its text;
                            // scrolling before that could be clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (defaultHeading != null) {
                        defaultHeading.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }
            } else {
                if (defaultHeading != null) {
                    defaultHeading.setVisibility(View.GONE);
                }
                if (separatorLine != null) {
                    separatorLine.setVisibility(View.GONE);
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs each time a dialog is shown. Id 2 refills its views; id 3 starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                refreshTrackInfoViews();
                break;
            case 3:
                final AudioItem theTask = trackInfoItem;
                if (theTask != null) {
                    // Live streams fetch stream status from their URL unless that URL is the one
                    // last recorded as bad, in which case the dialog is shown at once with empty
                    // metadata.
                    if (theTask.type.isLiveStream()) {
                        // This is a live stream
                        if (shouldFetch7Html(theTask.source)) {
                            // Get the 7.html from the shoutcast server
                            trackInfoItem = theTask;
                            final MetadataFetchTask.ResultListener callback = new TrackInfoResultListener(this, theTask);
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{theTask.source});
                        } else {
                            showTrackInfo(theTask, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = theTask;
                        final MetadataCallback callback = new TrackInfoMetadataCallback(this, theTask);
                        // Non-asset items are read with FileInfoTask from their source; asset
                        // items need a descriptor opened here first.
                        if (!theTask.isAsset()) {
                            final FileInfoTask theFileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = theFileInfoTask;
                            // Get info for the file asynchronously.
                            // Cancel this task if the user presses "Cancel".
                            theFileInfoTask.execute(new String[]{theTask.source});
                        } else {
                            // This item's resource exists as an asset.
                            // Get the info on a background thread.
                            final AssetInfoTask theTask2 = new AssetInfoTask(callback);
                            trackInfoTask = theTask2;
                            try {
                                // Create an asset file descriptor
                                final AssetManager assetManager = getAssets();
                                final String fileName = theTask.source;
                                final String pathName;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3". A
                                // null or empty folder, or a playlist not yet loaded, uses the file
                                // name as is.
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    pathName = fileName;
                                } else {
                                    final String separator = "/";
                                    pathName = folder + separator + fileName;
                                }
                                final AssetFileDescriptor fileDescriptor = assetManager.openFd(pathName);
                                // Get info for the asset resource asynchronously.
                                // Cancel this task if the user presses "Cancel".
                                theTask2.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                // Cannot get any meta-data for this track.
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, theTask));
                                }
                            }
                        }
                    }
                } else {
                    // With no item to describe, the failure runnable closes the progress dialog
                    // and shows a toast.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                    final String action = "Show Track Info";
                    final String label = "Error (AudioItem null)";
                    Analytics.logEvent("Audio", action, label);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the settings screen: with access granted and a request still pending, it goes
        // on to the storage step; without access the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtonePosition != -1) {
                    checkStoragePermission(pendingRingtoneType, pendingRingtonePosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * TelephonyManager it returns true.
     */
    private boolean hasTelephony() {

        boolean canSetRingtoneWithNoUserIntervention = true;

        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            final int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // This device does not have a cellular radio.
                canSetRingtoneWithNoUserIntervention = false;
            }
        }

        return canSetRingtoneWithNoUserIntervention;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones only a phone radio. Each failure shows its own toast; if all pass,
     * SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        String message;
        final Intent intent;
        final AudioItem theTrack;

        String storageState = Environment.getExternalStorageState();
        // If Storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Make sure we have a playlist and a playlist track
            if (playlist != null) {
                theTrack = playlist.isValidIndex(index)
                        ? playlist.getItem(index) : null;
                if (theTrack != null) {
                    // check whether this item is a live stream
                    if (theTrack.type.isLiveStream()) {
                        // Cannot set the live stream as a ringtone/alarm/notification
                        final String actionStr = getRingtoneTypeName(ringtoneType);
                        String errorMessage
                                = getString(R.string.unable_to_set_live_stream,
                                actionStr);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = true;
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                // Cannot set a ringtone on a device without a cellular radio.
                                canSetRingtone = false;
                                if (!canSetRingtone) {
                                    message = getString(R.string.unable_to_set_ringtone_on_wifi);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        if (canSetRingtone) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", theTrack);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            final String actionStr = getRingtoneTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage,
                    actionStr);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String actionStr;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                actionStr = getString(
                        R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                actionStr = getString(
                        R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                actionStr = getString(
                        R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return actionStr;
    }

    /**
     * With a title, appends whichever of artist, album and year are non-empty in brackets.
     * Example: title T, artist A, no album, year Y gives "T (A, Y)"; album B alone gives "T (B)".
     * A URL source is appended after a space. The result is wrapped in listening_to, or is "" when
     * nothing was found.
     */
    private String getShareText(final AudioItem theCurrentItem) {
        final String applicationName = "";
        String baseTextMessage = applicationName;
        if (theCurrentItem != null) {
            final String title = theCurrentItem.title;
            if (title != null && title.length() > 0) {
                String artist;
                String album;
                String year;
                artist = theCurrentItem.artist;
                album = theCurrentItem.album;
                year = theCurrentItem.year;
                boolean hasArtist = (
                        artist != null &&
                        artist.length() > 0
                );
                boolean hasAlbum = (
                        album != null &&
                        album.length() > 0
                );
                boolean hasYear = (
                        year != null &&
                        year.length() > 0
                );
                if (hasArtist || hasAlbum || hasYear) {
                    baseTextMessage = title + " (";
                    if (hasArtist) {
                        baseTextMessage += artist;
                        if (hasAlbum) {
                            baseTextMessage += ", "  + album;
                        }
                        if (hasYear) {
                            baseTextMessage += ", " + year;
                        }
                    } else if (hasAlbum) {
                        baseTextMessage += album;
                        if (hasYear) {
                            baseTextMessage += ", " + year;
                        }
                    } else if (hasYear) {
                        baseTextMessage += year;
                    }
                    baseTextMessage += ")";
                } else {
                    baseTextMessage = title;
                }
                if (theCurrentItem.isUrl()) {
                    if (baseTextMessage.length() > 0) {
                        baseTextMessage += " ";
                    }
                    baseTextMessage += theCurrentItem.source;
                }
            } else {
                // With no title, the item's URI is the whole text. A null item, or an item with no
                // title or URI, leaves it empty. A non-empty result is wrapped in the listening_to
                // string.
                final String url = theCurrentItem.source;
                if (url != null && url.length() > 0) {
                    baseTextMessage = theCurrentItem.source;
                }
            }
        }
        return baseTextMessage.length() > 0 ? getString(R.string.listening_to, baseTextMessage) : "";
    }

    @Override
    public void onClick(final View view) {

        if (view == null) return;
        final int viewId = view.getId();

        // Play hands the service this playlist and starts the playlist's current track, or track 0
        // with no playlist; unlike playTrack it does not call setResumePlayback.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Start playback of the current track
                final int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                final Intent audioServiceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceStartIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                audioServiceStartIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(audioServiceStartIntent);
                getEventName();
                getString(R.string.Audio41114_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41114");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist the service moves tracks; otherwise only this
            // playlist's current index moves and the rows redraw, with nothing played.
            if (isCurrentPlaylist()) {
                final Intent audioServicePrevPlayIntent = new Intent(audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass());
                startService(audioServicePrevPlayIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylist()) {
                final Intent audioServiceNextPlayIntent = new Intent(audioService.getNextAction(),
                        null, this,
                        audioService.getClass());
                startService(audioServiceNextPlayIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with
            // a toast each time.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise sets the flag that
     * onCreateOptionsMenu reads to start the progress later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null)  {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            // Start the progress once the refresh action exists.
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks the seek bar up afresh on each call. While the service holds this playlist it enables
     * the bar, sets max, progress and times from the service, and starts the one-second updater if
     * playing. Otherwise it disables and zeroes everything, shows no_track, stops blinking and
     * redraws the rows.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when no title view is cached,
                    // no status is known, or the status is still no_track, so a status set by a
                    // broadcast is not overwritten.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int seekProgress = audioService.getCurrentPosition();
                    final String currentText;
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        currentText = TimeFormatter.format(seekProgress);
                        setCurrentTime(currentText);
                    } else {
                        seekProgress = 0;
                        seekBar.setProgress(seekProgress);
                        currentText = "0:00";
                        setCurrentTime(currentText);
                    }
                    final String totalText;
                    final int durationMS = audioService.getDuration();
                    if (durationMS != -1) {
                        totalText = TimeFormatter.format(durationMS);
                        setTotalTime(totalText);
                    } else {
                        totalText = "0:00";
                        setTotalTime(totalText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                final String progressText = TimeFormatter.format(progress);
                                setCurrentTime(progressText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                final String trackName = getString(R.string.no_track);
                setStatusText(trackName);
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the playlist manager to load the saved playlist.
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent loadIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.action.LOAD",
                null, Audio41114.this,
                Audio41114_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41114_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The manager's current playlist is set to this one before the SAVE intent, which names only
     * the file.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.action.SAVE",
                null, Audio41114.this,
                Audio41114_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41114_playlist.json");
        Audio41114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this screen's playlist, so a service playing another playlist
        // shows Play here. Exactly one of Play and Pause is visible.
        isPlaying = isPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {

        final ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL restores the icon and dims it; SHUFFLE only recolours it with the active
            // colour.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {

        final ImageView repeatIndicator;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the single-track icon; OFF
            // is dimmed and the others use the active colour.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated taps update a single toast
     * instead of queueing several. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the status is kept for
     * updatePlayerControls and for saved state.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been found; when it runs, it leaves the view visible,
     * so a blink stopped mid-cycle does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Needs a bound cache service and a non-empty path, then checks the file exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(fileName).exists();
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service playlist, or one identical to playlist, the new one is handed over as
        // is. A service on a different playlist is left alone. For the same playlist, the new
        // playlist's current index is set to the service's current track.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validate();
                if (!oldPlaylist.isIdenticalTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when its item is still the service's current item.
                    // Otherwise the item is searched in the new playlist by identity, then by
                    // source. Example: the service plays the item at old index 3, so the new
                    // playlist's index becomes 3.
                    if (newTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfSource(currentTrack.source);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copy the state, so the playlist continues playing in the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Drops every broadcast while the service holds a different playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                // The service is playing a different playlist.
                return;
            }
            final String seekBarText;
            final int seekProgress;
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state
                final String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        final String noTrack = getString(R.string.no_track);
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // On stop the title is blanked, except when it already shows no_track.
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setStatusText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setStatusText(title);
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekProgress = 0;
                            seekBar.setProgress(seekProgress);
                        }
                        seekBarText = "0:00";
                        setCurrentTime(seekBarText);
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // Redraw the list to show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The current track has changed its seek position.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    seekProgress = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekProgress);
                    seekBarText = TimeFormatter.format(seekProgress);
                    setCurrentTime(seekBarText);
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the no track text if there is no text.
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the status is already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setStatusText(nowPlayingText);
            } else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // Display the error message in the activity.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Any of the four cache broadcasts redraws all rows, since each row shows its track's cache
     * state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * to the service and refresh the list. NOT_LOADED starts an expansion, and ERROR hides the
     * progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {

            final String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            Playlist expanded;
                // Only reload the service's playlist if it currently matches this one.
	            final boolean reloadPlaylist = (
	                audioService != null &&
			            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
	            );
                // reloadPlaylist was computed above against the old playlist, before playlist is
                // replaced below; this order decides whether the service was showing this screen's
                // list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            expanded = Audio41114_PlaylistManager.getCurrentPlaylist();
	            if (expanded != null) {
		            playlist = expanded;
		            playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // Save the new playlist for next time.
                    savePlaylist();
                    if (reloadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // The playlist must be expanded.
	            expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            Playlist expanded;
                // Only reload the service's playlist if it currently matches this one.
                final boolean reloadPlaylist = (
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                );
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expanded = Audio41114_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (reloadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev18.hebrewaudiobible.Audio41114.PlaylistManager.broadcast.ERROR".equals(action)) {
	            final String statusString = intent.getStringExtra(
			            "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
	            PlaylistStatus status;
	            if (statusString != null) {
		            status = PlaylistStatus.valueOf(statusString);
		            switch (status) {
                        case ERROR_SAVING:
			                return;
		                case ERROR_LOADING:
			                return;
		                case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
	            }
            }
        }
    }

	/**
	 * Brings cache entries in line with files on disk and with what the service is doing, then
	 * redraws the rows if any entry changed. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio41114 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {

			// synchronize the cache states with the files in the cache directory
            Playlist audioFolderPlaylist = activity.playlist;
            boolean playlistItemWasModified = false;
            if (audioFolderPlaylist != null && activity.audioCacheService != null) {
			    boolean saveCacheFile = CacheSettings.isEnabled();
			    boolean playNext = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean correctAudioItemIsPlayingOrPaused = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = correctAudioItemIsPlayingOrPaused
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// The loop checks isCancelled on every row, so onStop's cancel(true) ends it
					// between rows.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem nextTrack = activity.playlist.getItem(i);
						boolean isCurrentTrack;
						if (nextTrack != null) {
							String itemID = nextTrack.source;
							isCurrentTrack = nextTrack.isSameItem(currentAudioItem);
							if (activity.audioCacheService.isLoaded(itemID)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemID);
								// A saved entry stays saved only while caching is enabled and its
								// file exists. A DOWNLOADED entry becomes saved under the same
								// test, and otherwise drops to READY.
								if (cacheItem.saved) {
									if (!(saveCacheFile && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(itemID, false);
										playlistItemWasModified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveCacheFile && activity.cachedFileExists(cacheItem.fileName)) {
	                                    activity.audioCacheService.setSaved(itemID, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemID, CacheItem.CacheState.READY);
                                    }
									playlistItemWasModified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED row that is downloadable and not
								// live starts downloading. A row marked PLAYING or STREAMING that
								// is not the service's current track is set to STOPPED.
								if (playNext && state == CacheItem.CacheState.QUEUED) {
									if (nextTrack.isDownloadable() && !nextTrack.type.isLiveStream()) {
										activity.audioCacheService.download(nextTrack.source);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING)
                                        && (!correctAudioItemIsPlayingOrPaused || !isCurrentTrack)) {
                                    // Marked as playing but not the track being played: mark it stopped.
                                    activity.audioCacheService.setStatus(itemID, CacheItem.CacheState.STOPPED);
                                    playlistItemWasModified = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// PAUSED while paused; in any other state the row is skipped.
							if (correctAudioItemIsPlayingOrPaused && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemID, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemID, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(itemID, CacheItem.CacheState.PAUSED);
								}
								playlistItemWasModified = true;
							}
						}
					}
				} else {
					// Without a service only saved and downloaded states are checked; other rows
					// are skipped with continue.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem nextTrack = activity.playlist.getItem(i);
						if (nextTrack != null) {
							String itemID = nextTrack.source;
							if (activity.audioCacheService.isLoaded(itemID)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemID);
								if (cacheItem.saved) {
									if (saveCacheFile && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setSaved(itemID, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
                                    if (saveCacheFile && activity.cachedFileExists(cacheItem.fileName)) {
	                                    activity.audioCacheService.setSaved(itemID, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemID, CacheItem.CacheState.READY);
                                    }
								}
								playlistItemWasModified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
			}
            return new Boolean(playlistItemWasModified);
        }

        @Override
        protected final void onCancelled() {

        }

		@Override
		protected final void onPostExecute(final Boolean playlistItemWasModified) {

			// Rows redraw only when not cancelled and at least one entry changed.
			if (!isCancelled() && playlistItemWasModified && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Closes the progress dialog and shows a toast when no item was available to describe.
     */
    final class TrackInfoFailureTask
    	implements Runnable
    {
    	final Audio41114 outer;

		TrackInfoFailureTask(Audio41114 outer)
    	{
			this.outer = outer;
    	}

    	@Override
    	public final void run()
    	{
    		outer.removeDialog(3);
    		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Used when the asset cannot be opened: shows dialog 2 with only the item's title and
     * description.
     */
    static final class TrackInfoFallbackTask
    	implements Runnable
    {
    	final Audio41114 outer;
    	final AudioItem item;

		TrackInfoFallbackTask(Audio41114 outer, AudioItem item)
    	{
			this.outer = outer;
			this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		outer.removeDialog(3);
    		outer.clearTrackInfo();
    		// This refresh runs before the fields are set; dialog 2's onPrepareDialog refreshes
    		// the views again with the new values.
    		outer.refreshTrackInfoViews();
    		outer.trackInfoTitle = item.title;
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    		outer.trackInfoShoutcast = "";
    		outer.trackInfoDescription = item.description;
    		outer.applyTrackInfo();
    		outer.showingTrackInfo = true;
    		outer.showDialog(2);
    		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    static final class TrackInfoMetadataCallback
    	implements MetadataCallback
    {
    	final Audio41114 outer;
    	final AudioItem item;

		TrackInfoMetadataCallback(Audio41114 outer, AudioItem item)
    	{
			this.outer = outer;
			this.item = item;
    	}

    	@Override
    	public final void onMetadataLoaded(TrackMetadata metadata)
    	{
    		outer.removeDialog(3);
    		outer.clearTrackInfo();
    		outer.trackInfoTitle = item.title;
    		// Null metadata leaves the artist, album and year empty, so values from a previously
    		// shown track do not carry over.
    		if ( metadata != null )
    		{
    			outer.trackInfoArtist = metadata.artist;
    			outer.trackInfoAlbum = metadata.album;
    			outer.trackInfoYear = metadata.year;
    		}
    		else
    		{
    			outer.trackInfoArtist = "";
    			outer.trackInfoAlbum = "";
    			outer.trackInfoYear = "";
    		}
    		// The Shoutcast text is cleared whether or not metadata arrived. showingTrackInfo is set before dialog
    		// 2 is shown.
    		outer.trackInfoShoutcast = "";
    		outer.trackInfoDescription = item.description;
    		outer.applyTrackInfo();
    		outer.showingTrackInfo = true;
    		outer.refreshTrackInfoViews();
    		outer.showDialog(2);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * A successful fetch goes to showTrackInfo, which posts its work to the activity's handler.
     */
    static final class TrackInfoResultListener
    	implements MetadataFetchTask.ResultListener
    {
    	final Audio41114 outer;
    	final AudioItem item;

		TrackInfoResultListener(Audio41114 outer, AudioItem item)
    	{
			this.outer = outer;
			this.item = item;
    	}

    	@Override
    	public final void onSuccess(StreamMetadata data)
    	{
    		outer.showTrackInfo(item, data);
    	}

    	@Override
		public final void onError(String url, int errorCode)
    	{
    		// Only error codes -3 and -1 record the URL. Every other code is ignored here.
			if ( errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE )
				outer.lastBad7Html = url;
    	}
    }
}
