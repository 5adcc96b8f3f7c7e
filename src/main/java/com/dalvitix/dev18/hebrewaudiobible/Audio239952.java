/*
 * Shows a track list in a RecyclerView and runs its playback through a bound AudioService, its
 * download state through a bound AudioCacheService, and its loading, expanding and saving through
 * Audio239952_PlaylistManager. These parts talk back to the screen through local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * for a cached copy. onStart binds both services and registers four receivers, and onStop undoes
 * each of those steps. currentPlaylist is the shared state: the service connection, the receivers
 * and the button and menu handlers replace it, or sync it with the service's copy. Track info is
 * fetched while DialogId.GETTING_TRACK_INFO is up and shown in DialogId.TRACK_INFO; ringtone,
 * notification and alarm requests go through a write-settings check and then a storage-permission
 * check before SetRingtoneService is started.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Passes itself to PlaylistAdapter as context, context-menu listener and item-click listener, and
 * handles clicks on every transport and indicator button in onClick.
 */
public class Audio239952 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean autoStartEnabled = true;
    /**
     * Static, so a single ActivityState serves every instance of this screen; checkActivityState
     * hands it this activity together with the key "none".
     */
    private static ActivityState activityState = new ActivityState();

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The superclass receives the class list from a string-array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239952_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        // The layout must hold the music_controls stub, the recycler and the content ad layout
        // that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Created once and then reused by showToast, so a new message replaces the text of the toast
     * on screen instead of queuing a second toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB colour used for the play, pause, skip, title and time views; applyThemeColors
     * overwrites it from the toolbar theme or from a given colour.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Dimmer tint used for the shuffle and repeat indicators when their mode is off; it equals
     * normalColor when no toolbar theme is found.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Set only by playerConnection, from the binder's service reference; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Set by cacheConnection; each cache menu action calls it directly when it is bound and
     * otherwise falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so it is already true while the connection
     * is still pending; onStop unbinds on that basis.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcasts are used for every receiver here, so only this app's services reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private TrackInfoLoader cacheHelper;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Whether the next blinker tick shows the current-time view; each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * in instance state and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so
     * runnables posted through it run on the UI thread.
     */
    final private Handler handler = new Handler();

    /**
     * Result of Playlist.isExpandable for the track-type and file arrays; when true the list comes
     * from the playlist manager through load, expand and save, otherwise it is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and a service are present; the connection
     * callback and refreshPlaylistView clear it after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none; whichever of the
     * service connection and refreshPlaylistView first has both a playlist and a service uses it
     * once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows; after a sync it may be the very object the service holds, so
     * changes to its index or modes also reach the service.
     */
    private Playlist currentPlaylist;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved in
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the menu is created, and also when the refresh item was removed; both spinner
     * methods check for that.
     */
    private MenuItem refreshItem;
    /**
     * Cancelled and dropped in onStop so the background loop stops with the screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * True while DialogId.TRACK_INFO is up; prepareTrackInfoView fills views only then, and
     * onSaveInstanceState records the scroll position only then.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched; it is saved as a parcelable, and its presence on
     * restore counts as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Source URL of the last live stream whose metadata request ended with one of the two codes
     * TrackInfoResultListener keeps. volatile makes a write from any thread visible to
     * isNewTrackUrl.
     */
    volatile String lastBadPageHtml;
    /**
     * Index passed to NowPlayingFormatter.getTitle to build the share text when nothing else gives
     * one.
     */
    int playingIndex = -1;

    /**
     * Menu code of the pending ringtone request: 1 ringtone, 2 notification, 3 alarm, and -1 for
     * none. It is saved in instance state so the request can go on after the settings screen or
     * the permission prompt returns.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index that the pending ringtone request applies to; it is -1 whenever
     * pendingRingtoneType is -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Rotation of the default display when this screen was created, or -1 when no display was
     * returned.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first, since setContentLayout and the views looked up below
        // depend on it.
        super.onCreate(savedInstanceState);

        // The same manager instance registers and unregisters every receiver in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239952_activity_title);
        // Set when a restored state still holds an item whose info was being fetched; in that case
        // the age limit on the cached playlist is dropped.
        boolean gettingTrackInfo = false;

        // The stub is absent once it has been inflated, so this block runs only on the first pass
        // over a fresh layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; applyColors later
            // looks the controls up as R.id.music_controls and finds them only if that layout
            // gives the root that id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listeners
        if (playButton == null) {
            // The field may already hold the button found by updatePlayPauseButtons, so the view
            // is looked up only when it is missing.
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

        // The skip and stop buttons are not kept in fields; onClick tells them apart by view id.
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

        // Make indicator buttons clickable
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // State is restored before the playlist decision below, because the restored flags change
        // which cached playlist is accepted and whether the list counts as expandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState, including
            // this unusual spelling.
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            // Present only if onSaveInstanceState ran while a fetch was pending; managed-dialog
            // restore then shows the progress dialog again, and its preparation restarts the fetch
            // with this item.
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
            // A default of 0 covers states saved while the info dialog was closed, when no scroll
            // position is written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back on screen; setTrackTitle also writes the same value
                // back to statusText.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Both default to -1 so a missing key means no ringtone request is pending.
            pendingRingtoneType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // Get intent that started activity, if one exists
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no track should auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 starts off; only autoPlayTrack can request playback from the
        // launching intent.
        autoPlayPending = false;

        // When the playlist manager is not active, this screen decides how the list is made;
        // otherwise it reuses the list the manager already holds.
        if (!Audio239952_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239952_track_types,
                    R.array.Audio239952_track_files);

            // An expandable list is loaded asynchronously, and currentPlaylist stays null until
            // the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
            if (playlistExpandable) {
                // We need the playlist to expand
                needRefreshAction = true;

                // Only accept a cached playlist up to 24 hours old unless track info
                // is being shown or fetched.
                boolean loadCachedPlaylistIfTooOld = !showingTrackInfo && !gettingTrackInfo;

                // 86400000 ms is 24 × 60 × 60 × 1000, the 24 hours named above; 0 is passed when
                // track info is being shown or fetched.
                loadPlaylist(loadCachedPlaylistIfTooOld ? 86400000L : 0L);

            } else {
                // Create a playlist right away without expanding it
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so a list built here and one expanded there
                // have the same identity string.
                builder.id = "Audio239952/playlist_351664_214224_239952";
                // addTracks reads the four parallel resource arrays and returns the builder whose
                // fields are set next.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio239952_track_files,
                        R.array.Audio239952_track_titles,
                        R.array.Audio239952_track_descriptions,
                        R.array.Audio239952_track_types);
                // Modes come from saved preferences so a rebuilt list starts with the user's last
                // choice instead of a default.
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // getShuffleMode reads preferences, falling back to the playlist or service only
                // when none are available.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = this.getClass().getName();
                currentPlaylist = trackBuilder.build();

                // Creates the adapter on first use and may start auto-play if the service is
                // already connected.
                refreshPlaylistView();
            }
        } else {
            // Static playlist manager has playlist
            currentPlaylist = Audio239952_PlaylistManager.getCurrentPlaylist();
            // The manager's list can be null while it is still loading or expanding; the adapter
            // is then created when the broadcast arrives.
            if (currentPlaylist != null) refreshPlaylistView();
            // Only a fresh start recomputes these values; a restored state already holds its own
            // values for them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239952_track_types,
                        R.array.Audio239952_track_files);

                // On a fresh start the refresh item is shown exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }

            // If playlist is being expanded, start spinner
            if (Audio239952_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, in which case startRefreshSpinner only
                // records the request and onCreateOptionsMenu starts the spinner later.
                startRefreshSpinner();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Remember the current display rotation
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, and then displayRotation stays -1.
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to read the toolbar theme; since -1 is also opaque white as a
        // colour int, that colour cannot be passed explicitly.
        applyThemeColors(-1);  // use default color
    }

    /**
     * Tints every control, using normalColor for the play, pause, skip, title and time views and
     * accentColor for the two mode indicators. updateShuffleIndicator and updateRepeatIndicator
     * later retint the indicators according to their mode.
     */
    private void applyThemeColors(int themeColor) {
        // With -1 and no toolbar theme attribute, normalColor keeps its previous value.
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
            }
        } else {
            normalColor = themeColor;
        }

        // accentColor starts equal to normalColor and is replaced only when a toolbar theme is
        // found.
        accentColor = normalColor;

        // The theme is looked up again, because the active-colour branch above runs only for -1
        // while the inactive colour is needed on every call.
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeId), normalColor);
        }

        // Local lookups shadow the fields of the same names, so the cached playButton and
        // titleView fields are not changed here.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the accent tint here even when their mode is on; the indicator update
        // methods must run afterwards to show the real state.
        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }

    }

    @Override
    protected final void applyColors(int toolbarColor, int contentColor) {
        // -1 leaves the controls background untouched, while the content colour is applied in
        // every case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The cast assumes the inflated music_controls root is a LinearLayout.
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // A contentColor of -1 falls back to the theme colours, just as in onCreate.
        applyThemeColors(contentColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding is started in onStart and again in playTrack when not yet bound; this callback is
     * where the screen learns the service's playlist and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set before updatePlaybackUi so code run from it sees the service as bound.
            serviceBound = true;

            // The UI is refreshed first, so the seek bar, time and buttons match the service
            // before the playlist is synced.
            updatePlaybackUi();

            // If playback of this playlist is paused, start blinking
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                // A paused service on this playlist starts the blinking time display.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If playlist is loaded, sync with service's playlist
            if (currentPlaylist != null && audioService != null) {
                // Three cases: the service holds a non-empty copy of the same list, so that copy
                // is adopted; it holds a non-empty different list, which is left alone; or it
                // holds nothing or an empty list, so this list is handed over.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as having none, so this screen's list replaces
                // it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means both sides now share one current index
                    // and one player state.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the playlist
                        currentPlaylist = servicePlaylist;

                        // Always start service at the beginning of the current track
                        audioService.startPosition = 0;
                        // Together with startPosition 0, this makes the next play start at the
                        // beginning of the track instead of resuming.
                        audioService.setResumePlayback(false);

                        // Tell adapter that a new list is available
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter can be null when the playlist arrived before
                        // refreshPlaylistView ran.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // We need to send the loaded playlist to the service
                    audioService.setPlaylist(currentPlaylist);

                    // Always start service at the beginning of the current track
                    audioService.startPosition = 0;
                    // Same reset as above, so the handed-over list starts at the beginning of the
                    // track.
                    audioService.setResumePlayback(false);
                }

                // Requested auto-play runs only when the service is stopped, or paused on a
                // different playlist; a service playing anything, or paused on this same list, is
                // not interrupted.
                if (autoPlayTrack >= 0) {
                    // If a track needs to auto-play, play from track
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        // Example: launched with AutoPlayTrack 3 while the service is paused on
                        // another playlist, track 3 of this list starts playing.
                        playTrack(autoPlayTrack);
                    }
                    // Reset in either case so a later reconnect does not start the track again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing from first track
                    playTrack(0);
                    // Cleared after one attempt, as with autoPlayTrack.
                    autoPlayPending = false;
                }

            }

            // Set indicator states
            updateShuffleIndicator(getShuffleMode());
            // Indicators follow the saved preferences, not the service's own modes.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set again here even though onStart already took it from bindService's return value.
            cacheBound = true;

            // The current file is set before mergeAndDeleteCache is called with this screen's own
            // file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239952_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is not cleared, so menu code still calls it after a disconnect.
            cacheHelper = null;
        }
    };

    // Toggles the current-time display on and off
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view according to titleBlinkVisible and then
        // flips it; tick timing is left to BlinkTimer.
        @Override
        public void run() {
            // Nothing toggles until setCurrentTime has looked up the time view at least once.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and current time; it
     * stops re-posting itself once the service stops playing or the seek bar field is cleared in
     * onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position; the bar clamps a progress of -1 to its
                    // minimum.
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next run is scheduled only while playing, so a pause or stop ends
                        // the polling after at most one more run.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is requested only when no connection exists and none is pending, so repeated
        // onStart calls do not stack bindings.
        if (!serviceBound) {
            // Bind audio
            if (!bindRequested) {
                bindRequested = true;
                // The START action and a player type of 0 are sent with the bind intent.
                Intent audioIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                        AudioService.class);
                audioIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed; the result arrives later in
                // playerConnection.
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations never double up.
        if (audioServiceReceiver == null) {
            // These five actions are all that AudioServiceReceiver handles.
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

        // Receive messages from SetRingtoneService
        if (ringtoneReceiver == null) {
            // The ringtone service reports success or an error here.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receive messages from PlaylistManager
        if (playlistReceiver == null) {
            // These five playlist-manager actions are all that PlaylistManagerReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService reports whether the bind was accepted, not whether the service is
            // connected yet.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Every cache broadcast simply redraws the list, because each row shows its track's cache
        // state.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // On the first start audioService is still null here, so the controls show the no-track
        // state until the connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Runs only when the screen comes back after being stopped, not on first launch.
        super.onRestart();

        // If playlist can be expanded, check if expanded playlist exists
        if (playlistExpandable) {
            // Tell ads to refresh
            AdManager.refresh();

            // The stored status shows what the playlist manager last did with this screen's list.
            PlaylistStatus status = Audio239952_PlaylistManager.getStoredStatus(this);
            // An expanded status leads to a fresh expansion from the resource arrays.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved list is reloaded under the same 24-hour limit as in onCreate; other
                // statuses change nothing.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause so the scroll position and current track survive leaving the screen.
        savePlaylistState();
        // Cleared here, so it stays true only between the retain call and the next pause.
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        // The content ad is loaded again after the superclass refresh.
        super.refreshAds();

        // Display content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    protected void onStop() {
        // Teardown below undoes each registration and binding made in onStart, so the next onStart
        // starts from a clean state.
        super.onStop();

        // Save the playlist to file unless the playlist manager is handling an inbound intent
        if (playlistExpandable && currentPlaylist != null && !Audio239952_PlaylistManager.isSavingOrExpanding(this)) {
            // The static manager is given this list first by savePlaylistToFile, so the save
            // writes what is on screen.
            savePlaylistToFile();
        }

        // cancel(true) also interrupts the worker; the loop in CacheSyncTask checks isCancelled
        // for each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or requested binding is unbound. bindRequested is reset with it, so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            // Unbinding does not stop a service that was also started with startService.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Broadcasts are not delivered once the receivers are unregistered, so the view updates
        // they make stop until the next onStart.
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

        // Here cacheBound covers a binding that was requested but not yet connected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so later code looks the views up again; progressRunnable stops re-posting once
        // seekBar is null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh view and drops any pending spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch stops any later callback from touching this destroyed activity
        // through pendingTask.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Cleared so later code sees no pending fetch.
        pendingItem = null;
        audioService = null;
        // Stops the blinker so its runnable no longer touches the time view of a destroyed screen.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass also saves managed dialogs, which is how the two dialogs come back after
        // recreation.
        super.onSaveInstanceState(savedInstanceState);
        // Written only while a fetch is pending; onCreate takes its presence to mean a fetch is
        // under way.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Kept so a recreated screen still skips the metadata request for that stream.
        savedInstanceState.putString("LastBad7Html", lastBadPageHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll view lives inside the dialog's inflated view, which exists only after
            // onCreateDialog has run.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so a later prepareTrackInfoView in this same instance
                // scrolls back to the same spot.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // May be null, in which case onCreate restores no title.
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingRingtoneType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays, save it
     * afterwards, and then broadcast PLAYLIST_EXPANDED; the spinner runs until that broadcast or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Addressed to the manager through the application context, so the request does not depend
        // on this activity.
        Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239952_PlaylistManager.class);
        // The built playlist has no tracks of its own: it carries the id, modes and owner class,
        // and the manager fills it from the resource ids below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239952/playlist_351664_214224_239952";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        // The manager reads this static playlist when it handles the intent, so it must be set
        // before startService.
        Audio239952_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids are sent instead of the arrays' contents; the manager reads the arrays
        // itself.
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239952_track_files);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239952_track_titles);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239952_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239952_track_types);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239952_playlist.json");

        // Save playlist after expanding
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result comes back as a broadcast to PlaylistManagerReceiver, not as a return value.
        startService(expandIntent);
        // Without a menu yet, this only records the request in startProgressWhenReady.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // The recycler is looked up in onCreate, so it is null only before that.
        if (recyclerView == null) return;

        // The adapter is created once; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            // Define an adapter
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            currentPlaylist,
                            R.layout.audio_list_row_audio239952));
        } else {
            // Passing the current playlist, even when null, keeps the rows in step with
            // currentPlaylist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to last recorded position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the index stored by savePlaylistState in this activity's own preferences file,
            // which is separate from the file getPrefs opens; 0 scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Example: if the first fully visible row was 12 at the last pause, the list opens
                // at row 12.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits for both a playlist and a connected service; whichever of this method
        // and the service connection sees both first does it.
        if (currentPlaylist != null) {
            if (audioService != null) {
                // A requested track wins over auto-play of track 0.
                if (autoPlayTrack >= 0) {
                    // Start the requested track if the service is stopped, or paused on another playlist
                    boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // Example: service paused on this same list: nothing restarts, but the request
                    // is still used up.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // If we want autoplay, start playing
                    if (autoPlayPending) {
                        boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                            playTrack(0);
                        }
                    } else { // no autoplay -- we're already done
                        // Nothing was requested, so the flags are left as they are.
                        return;
                    }
                }
                // Reached only after an auto-play attempt, and clears the request whether or not
                // playback started.
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as the adapter's -1 for no position, is ignored.
        if (index < 0) {
            return;
        }
        // Plays the tapped row in this screen's playlist order.
        playTrack(index);
        // Analytics
        getEventName();
        getString(R.string.Audio239952_activity_title);
        // Only the fixed category, action and screen name are logged.
        Analytics.logEvent("Audio",
                "Play",
                "Audio239952");
    }

    private void playTrack(int trackIndex) {
        // The index is set before the list is handed to the service, so the service receives the
        // playlist already pointing at the chosen track.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so the index must be valid for the adapter's list;
        // no item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter the item is null and the method does nothing further.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            // Nothing is started without a connected service, since the play action comes from the
            // service instance.
            if (audioService != null) {
                // Start service at the beginning of the new track
                audioService.setPlaylist(currentPlaylist);
                // Together with setResumePlayback(false), playback starts at 0 ms of the chosen
                // track.
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                // The intent is built from the service's own action and class, so this code does
                // not repeat the service's action names.
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The index travels in the intent as well as in the playlist, so the service can
                // select it directly.
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                // startService keeps the service running beyond the binding while it plays.
                startService(playIntent);

                // Cleared so updatePlaybackUi looks the title view up again and may write a new
                // title.
                titleView = null;

                // If the binding was lost, binding again brings playerConnection back, and that
                // callback refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat modes, shared by every screen that opens this file name.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Key for the shuffle mode, stored as the enum constant's name.
     */
    private static final String FIELD_ACTIVITY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode, stored as the enum constant's name.
     */
    private static final String FIELD_ACTIVITY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies one repeat mode to the service, the shown list, the indicator and preferences, in
     * that order; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Tell audio service to use this repeat mode
        if (audioService != null) {
            // The service takes the mode separately because its playlist may be a different object
            // from currentPlaylist.
            audioService.setRepeatMode(mode);
        }

        // Tell each playlist to use the same repeat mode
        if (currentPlaylist != null) {
            // Only the shown list's field is changed here; the service's list gets the mode
            // through the service call above.
            currentPlaylist.repeatMode = mode;
        }

        // Set indicator
        updateRepeatIndicator(mode);

        // Save state
        SharedPreferences prefs = getPrefs();
        // getSharedPreferences does not return null in practice, so the mode is saved on every
        // call.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(FIELD_ACTIVITY_REPEAT_MODE, mode.name());
                // commit writes synchronously, so a following getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        // Menu picks pass null, so only the indicator-button path shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies one shuffle mode to the shown list and to the service's list, shuffling either of
     * them when the mode is SHUFFLE; it then updates the indicator and saves the mode. Choosing
     * SEQUENTIAL only sets the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Stays null when no service is connected, and then only the shown list changes.
        Playlist nextPlaylist = null;

        // Tell UI playlist to use shuffle mode
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // Each SHUFFLE call shuffles again, even when shuffle was already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Get the service's playlist
        if (audioService != null) {
            // The service's list may be the same object as currentPlaylist after a sync, or a
            // different one.
            nextPlaylist = audioService.getPlaylist();
        }

        // Tell service playlist to use shuffle mode
        if (nextPlaylist != null) {
            // The mode is set on the service's list whether or not it is shuffled below.
            nextPlaylist.shuffleMode = mode;

            // Shuffle the service playlist too, unless it already shares the
            // order of the current playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? !nextPlaylist.hasSameItems(currentPlaylist) : true)) {
                // Reached when the service's list does not have the same items as the shown list,
                // or there is no shown list.
                nextPlaylist.shuffle();
            }
        }

        // Set indicator
        updateShuffleIndicator(mode);

        // Save state
        SharedPreferences prefs = getPrefs();
        // Saved so the next playlist built or loaded starts in this mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(FIELD_ACTIVITY_PLAYLIST_MODE, mode.name());
                // Synchronous write; onPrepareOptionsMenu reads this value back to check the
                // submenu item.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the saved repeat mode; OFF is the default when nothing is stored. The playlist or
     * service fallback is used only when preferences could not be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Stays null only if getPrefs returned null.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; with nothing stored, "OFF" gives OFF.
            result = Playlist.RepeatMode.valueOf(prefs.getString(FIELD_ACTIVITY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // The shown list's mode is tried first, then the service's, then OFF.
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        // Callers switch on the result, so a null from the fallback chain would throw there.
        return result;
    }

    /**
     * Reads the saved shuffle mode the same way getRepeatMode reads the repeat mode, with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An unknown stored name throws IllegalArgumentException; with nothing stored,
            // "SEQUENTIAL" gives SEQUENTIAL.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(FIELD_ACTIVITY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when preferences could not be opened.
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the scroll position, player state and current track in this activity's own
     * preferences; refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        // Does nothing before onCreate has created the layout manager.
        if (layoutManager != null) {
            // Save scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list or one row taller than the screen; 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences uses a file private to this activity, which is different from the
            // file getPrefs opens.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        // Playlist fields are stored only when a list exists; otherwise only the
                        // scroll index is written.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // Synchronous, so the values are on disk before the method returns.
                    editor.commit();
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The common menu items from the superclass are added last, after the share and refresh
        // items are sorted out.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make share option appear as an icon if enabled
        if (shareOptionEnabled) {
            // The share item always shows as an action icon when enabled.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only keep the refresh item when a refresh action is needed
        if (needRefreshAction) {
            // Kept for the spinner methods, which expand and collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the item is there.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Cleared so the spinner methods see no item and only record or clear requests.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns whatever the superclass's menu setup returns.
        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check shuffle item depending on shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // The shuffle and repeat items are submenus; their checked entries are set each time the
        // menu is about to show.
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                // The saved mode is read fresh, so a change made with the indicator button is
                // shown here.
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int selectId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = sub.findItem(selectId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Check repeat item depending on repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectId;
                // default sits with OFF, so any unlisted mode checks the off entry.
                switch (mode) {
                    default:
                    case OFF:
                        selectId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = sub.findItem(selectId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // The superclass gets to adjust the menu after these checks.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        // result stays false for an item not handled here, and such items go to the superclass at
        // the end.
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, because expanding replaces the list and
            // refreshPlaylistView scrolls back to the saved index.
            case R.id.refresh:
                // Save scroll location and other playlist data for when the list refreshes/expands
                savePlaylistState();

                // Get the new playlist
                expandPlaylist();

                // Analytics
                getEventName();
                // The looked-up string is not used; only the fixed labels below are logged.
                getString(R.string.Audio239952_activity_title);
                Analytics.logEvent("Audio",
                        "Refresh",
                        "Audio239952");
                // A second event is logged with no label.
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                // The share text is built in order: the service's now-playing text, then the shown
                // list's current item, then the fallback built from playingIndex.
                String nowPlaying = "";
                // The service's text is used only when it has a track, whichever playlist that
                // track belongs to.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    // An empty text or the no-track placeholder is treated as having nothing to
                    // share.
                    if (nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    // Append link from current item, if any
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The item's source is added only for URL items. Example: with the no_track
                    // text and a URL item, the result is the bare source, without the listening_to
                    // wording.
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.source;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Used when no service track exists but the shown list has a current index.
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    // buildNowPlayingText returns the wrapped text, or an empty string when the
                    // item gives nothing.
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                // Used when both earlier sources give nothing.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playingIndex));
                }

                // A plain-text ACTION_SEND lets the user choose which app receives the text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                result = true;
                break;

            // Each repeat pick needs a loaded list; with none, result stays false and the item
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // The shuffle picks apply even with no list, and result stays false, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The stop action comes from the connected service; the item counts as handled even
            // without one.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;

            default:
                break;
        }
        // Unhandled items, and the cases that leave result false, go to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True when the service holds this screen's playlist, whatever its state: playing, paused or
     * stopped all count.
     */
    private boolean isPlaylistPlaying() {
        // A null service playlist makes the comparison false, assuming isSamePlaylist handles
        // null.
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int selectedItemIndex) {

        // Nothing is added for an invalid index, so the menu then holds only what the adapter put
        // there.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(selectedItemIndex)) {
            // Set text describing selected item
            AudioItem item = currentPlaylist.getItem(selectedItemIndex);
            // Track info is offered only for an item that exists; otherwise the menu gets only the
            // generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each item carries the track index as its item id and the action as its group id;
                // onContextItemSelected reads both back.
                menu.add(GroupId.TRACK_INFO, selectedItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone, so devices without telephony do not see it.
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(GroupId.RINGTONE, selectedItemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(GroupId.NOTIFICATION_SOUND, selectedItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GroupId.ALARM_SOUND, selectedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Shares the selected row's text, not the track playing in the service.
            if (shareEnabled) {
                menu.add(GroupId.SHARE, selectedItemIndex, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (then played, or only downloaded),
            // cancelled while queued or downloading and deleted from it once there.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service an empty CacheItem stands in, which leads to the
                // two download entries.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
                // A saved copy offers only deletion, a queued or running download offers only
                // cancellation, and any other state offers the two download choices.
                if (cacheItem.saved) {
                    menu.add(GroupId.DELETE_CACHE_CONTENTS, selectedItemIndex, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    // Uses DELETE_FROM_CACHE, whose handler cancels the download rather than
                    // deleting a file.
                    menu.add(GroupId.DELETE_FROM_CACHE, selectedItemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    // Both download entries are added together, so the user chooses between
                    // playing the track after it downloads and only downloading it.
                    menu.add(GroupId.DOWNLOAD_TO_CACHE_AND_PLAY, selectedItemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GroupId.DOWNLOAD_WITHOUT_PLAYING, selectedItemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in populateContextMenu, and -1 goes to the
        // superclass.
        int selectedItemIndex = item.getItemId();
        if (selectedItemIndex != -1) {
            // The group id selects the action; each case works from the selected index in
            // currentPlaylist.
            switch (item.getGroupId()) {
                // Sets pendingItem and opens the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case GroupId.TRACK_INFO: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Must be set before showDialog, since the dialog's preparation reads
                            // it.
                            pendingItem = audioItem;
                            showDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Cases 1 to 3 check whether system settings can be written: if so they go on to
                // the storage permission, otherwise they first open the settings screen. Each
                // passes its fixed code 1, 2 or 3.
                case GroupId.RINGTONE:
                    if (ringtoneEnabled) {
                        // Below API 23 canWriteSettings is always true, so only the storage step
                        // applies.
                        if (canWriteSettings()) {
                            // Code 1 later maps to RingtoneManager.TYPE_RINGTONE.
                            requestStoragePermission(1, selectedItemIndex);
                        } else {
                            // Request write settings permission
                            requestWriteSettings(1, selectedItemIndex);
                        }
                    }
                    break;

                case GroupId.NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selectedItemIndex);
                        } else {
                            // Request write settings permission
                            requestWriteSettings(2, selectedItemIndex);
                        }
                    }
                    break;

                case GroupId.ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selectedItemIndex);
                        } else {
                            // Request write settings permission
                            requestWriteSettings(3, selectedItemIndex);
                        }
                    }
                    break;

                // Builds the same text as buildNowPlayingText for the selected row, with the
                // playingIndex fallback, and hands it to a chooser.
                case GroupId.SHARE: {
                    Intent intent = null;
                    if (shareEnabled) {
                        if (currentPlaylist != null) {
                            AudioItem currentItem = currentPlaylist.getItem(selectedItemIndex);
                            if (currentItem != null) {
                                // Uses the row's stored tags, which a finished track-info fetch
                                // may have filled.
                                String track = buildNowPlayingText(currentItem);
                                // buildNowPlayingText returns an empty string for an item with
                                // no title and no uri; this fallback applies then.
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, playingIndex));
                                }
                                // The intent is started only after every check has passed; each
                                // failure shows a toast instead.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                // getItem returned null for this index.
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
                }

                // Queues a download whose completion fires a PendingIntent that plays the track in
                // AudioService, so playback can start later without this activity.
                case GroupId.DOWNLOAD_TO_CACHE_AND_PLAY:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Play when cached
                                    int requestCode = RequestCodes.next();
                                    // Both are immutable, as Android 12 and later require a
                                    // mutability flag.
                                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                                    // Copies are taken because the values are written into the
                                    // intents built below.
                                    Playlist playlist = currentPlaylist;
                                    int trackIndex = selectedItemIndex;
                                    String title = audioItem.title;

                                    // Plays the track by index in the playlist with this id; the
                                    // manager prefix and the load intent let the service reach the
                                    // playlist if it does not already hold it.
                                    Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    // Index of the row as it stands in currentPlaylist when the
                                    // menu was used.
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        // The id goes only with a non-null list, so the extra is
                                        // simply absent otherwise.
                                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    // Lets the service address this screen's playlist manager.
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio239952_PlaylistManager.getPrefix());
                                    // The title extra is omitted for an item without a title.
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                                    }

                                    // Make sure playlist manager will be ready to reload the playlist
                                    Intent loadIntent = Audio239952_PlaylistManager.createLoadIntent(this, "Audio239952_playlist.json");
                                    // A separate request code keeps this PendingIntent apart from
                                    // other ones created with equal intents.
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                                    // Launch intent
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                                    // requestCode comes from RequestCodes.next(); extras are
                                    // ignored when Android matches PendingIntents, so with a
                                    // shared code a second download-and-play would get the first
                                    // PendingIntent back, with the first one's track index.
                                    if (autoPlayIntent != null) {
                                        // A bound service takes the request directly; otherwise
                                        // the same request goes as a DOWNLOAD intent carrying the
                                        // source, the autoplay flag and the PendingIntent.
                                        if (cacheService != null) {
                                            // Ask the service directly
                                            cacheService.enqueueDownload(audioItem.source,
                                                    false,
                                                    true,
                                                    autoPlayIntent);
                                        } else {
                                            // Addressed through the application context, so the
                                            // request does not depend on this activity.
                                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                                    audioItem.source);
                                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                                    autoPlayIntent);
                                            // startService also creates the cache service if it is
                                            // not running.
                                            startService(downloadIntent);
                                        }

                                        // Analytics
                                        getEventName();
                                        getString(R.string.Audio239952_activity_title);
                                        Analytics.logEvent("Audio",
                                                "Play",
                                                "Audio239952");

                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Downloads the track without playback, either directly or by an intent with
                // AUTOPLAY false.
                case GroupId.DOWNLOAD_WITHOUT_PLAYING:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // The bound service's download call needs no PendingIntent,
                                    // since nothing plays afterwards.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.source);
                                    } else {
                                        // The fallback intent carries only the source and the
                                        // false autoplay flag.
                                        Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                                audioItem.source);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case GroupId.DELETE_FROM_CACHE:
                    // Both a list and a bound cache service are needed; without the service
                    // nothing happens.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemIndex);
                        if (audioItem != null) {
                            // Cancelling happens only through a bound cache service; there is no
                            // intent fallback here, unlike the download cases.
                            cacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;

                // Plays the track at the menu's index exactly like a row tap.
                case GroupId.PLAY_AUDIO:
                    playTrack(selectedItemIndex);
                    // Analytics
                    getEventName();
                    getString(R.string.Audio239952_activity_title);
                    Analytics.logEvent("Audio",
                            "Play",
                            "Audio239952");

                    break;

                // Handled the same way as PLAY_AUDIO: playTrack plus the same analytics event.
                case GroupId.PLAY_VIDEO:
                    playTrack(selectedItemIndex);
                    // Analytics
                    getEventName();
                    getString(R.string.Audio239952_activity_title);
                    Analytics.logEvent("Audio",
                            "Play",
                            "Audio239952");
                    break;

                // Deletes the cached copy, directly or through a DELETE intent with the source.
                case GroupId.DELETE_CACHE_CONTENTS:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemIndex);
                        if (audioItem != null) {
                            // Without a bound service the intent starts the cache service, which
                            // then receives the delete request.
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.source);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        audioItem.source);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Acts only on the current track of the playlist the service holds.
                case GroupId.PLAY_NEXT:
                    if (audioService != null && currentPlaylist != null) {
                        // Both parts must hold: same playlist and the selected row is the current
                        // track.
                        boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(selectedItemIndex);

                        // A row that is not current is ignored.
                        if (isPlaylistPlaying) {
                            // Set before the action is sent, so the service does not resume from a
                            // stored position.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            // Sends the service's pause action.
                            Intent playIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                // Sends the service's stop action, under the same current-track test as above.
                case GroupId.STOP_NOW:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(selectedItemIndex);

                        if (isPlaylistPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent playIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                // Resets the selected track to 0 ms: the service seeks when this is its current
                // track, and the cache's stored position for the track is reset whenever the cache
                // service is bound.
                case GroupId.STOP_IMMEDIATELY:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(selectedItemIndex);

                        // The selected track is current in the playing list, so the live player is
                        // also sought.
                        if (isPlaylistPlaying) {
                            // Rewind the selected track to its beginning
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            // seekTo(0) moves the player now; startPosition covers the next start.
                            audioService.seekTo(0);

                            // The cache's stored position for the track is reset too, so it cannot
                            // bring back the old point later.
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(currentPlaylist.getSource(selectedItemIndex), 0);
                            }

                            // Swap progress bar and indicator
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            // The rows redraw so the progress shown for the track drops back to
                            // zero.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            // When the row is not current, only the cache's stored position is
                            // reset.
                            cacheService.setPlaybackPosition(currentPlaylist.getSource(selectedItemIndex), 0);

                            // Swap progress bar and indicator
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass.
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even when a check inside it did nothing.
            return true;
        }

        // An item id of -1 carries no track index, so the superclass handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Second step of the ringtone flow: ensures WRITE_EXTERNAL_STORAGE, then starts
     * SetRingtoneService through setAsRingtone. type is the menu code 1 to 3 and doubles as the
     * permission request code, which tells onRequestPermissionsResult which kind was asked for.
     */
    private void requestStoragePermission(int type, int selectedItemIndex) {
        // Remember requested action and track number so you can respond after permission is granted
        pendingRingtoneType = type;
        // Stored before any prompt, because the permission result arrives later in a separate
        // callback.
        pendingTrackIndex = selectedItemIndex;

        // When the permission is already granted, the else branch sets the sound at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {


            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an alert with an explanation and request the permission afterward
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // One listener serves both buttons and tells them apart by which.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system prompt; any other
                                // outcome drops the request.
                                switch (which) {
                                    // The request code is read from the field, which still holds
                                    // the type set above.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Allow permission
                                        ActivityCompat.requestPermissions(Audio239952.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // A negative answer clears both fields, so a later result
                                    // cannot act on them.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or a tap outside the dialog also clears the pending request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Same clearing as the negative button.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission was previously granted; continue
            switch (type) {
                // Menu codes 1, 2 and 3 map to the ringtone, notification and alarm types.
                // getTypeLabel accepts only those three types.
                case 1:
                    // Each code maps to its RingtoneManager type; setAsRingtone performs the
                    // remaining checks.
                    setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // No other types are supported
                    break;
            }
            // Cleared at once, since no callback will follow on this path.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A confirm dialog whose two buttons share one listener; the cancel listener covers dismissal
     * without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The support AlertDialog is used for the same look across API levels.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Receives the result of the storage request made with code 1, 2 or 3 and uses the stored
     * track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the type code, so each case knows which sound to set.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, which counts as a
                // denial here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every code, granted or not, including codes the
        // superclass handled.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of the ringtone flow on API 23 and above: after confirmation, opens the system
     * screen where the user lets this app write settings; onActivityResult with code 50 then
     * continues to the storage step.
     */
    private void requestWriteSettings(int ringtoneType, int selectedItemIndex) {
        // Stored so the request survives the trip to the settings screen, and through instance
        // state a recreation as well.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the per-app system screen for
                                // this permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the screen open for this app.
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                // 50 is the request code that onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the request, so onActivityResult has nothing to
                                // continue.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Returns whether system settings may be written, which the ringtone, notification and alarm
     * actions need.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        // From API 23 this is a special permission granted on the system screen and checked with
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow permissions check
            return Settings.System.canWrite(this);
        }
        // Below API 23 the permission is granted at install time, so it is treated as present.
        return true;
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfo() {
        // Empty strings rather than null, so the visibility checks in prepareTrackInfoView hide
        // those sections.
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
        // The fetched artist, album and year stay with the item object, so buildNowPlayingText can
        // use them when the row is shared.
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        // Clearing both marks the fetch as finished, so cancelling or destroying no longer touches
        // a task.
        pendingTask = null;
        pendingItem = null;
    }


    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void prepareTrackInfoView() {
        // trackInfoView exists only after onCreateDialog built the info dialog; before that the
        // method does nothing.
        if (showingTrackInfo && (trackInfoView != null)) {
            // An empty title falls back to the no-title string instead of hiding the title.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together only when its value
            // is non-empty, and hidden together otherwise.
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

            // Album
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

            // Year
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

            // Shoutcast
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

            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                    // Restore the saved scroll position once the view has been laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll view is found only here, so the saved position is restored only
                    // when a description exists.
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout; before layout the content has no
                        // height and the scroll would stop at 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when the post runs, so the latest saved position
                                // applies.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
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


    private boolean isNewTrackUrl(String trackUrl) {
        // A null URL counts as not new. Only the single last bad URL is remembered: if A fails and
        // then B fails, A counts as new again.
        return trackUrl != null && !trackUrl.equals(lastBadPageHtml);
    }


    /**
     * Shows stream metadata, or only the item's title and description, in the info dialog; it is
     * called from the metadata listener, and the work that touches dialogs is posted to the UI
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clear pending-task info
        pendingTask = null;
        // Cleared right away, so a cancel during the handoff finds no task to cancel.
        pendingItem = null;

        // The handler is a final field set at construction, so this check always passes.
        if (handler != null) {
            // Posting makes the dialog changes happen on the UI thread, whatever thread called
            // this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so the
                    // next showDialog prepares it again and starts a new fetch.
                    removeDialog(DialogId.GETTING_TRACK_INFO);

                    // Use metadata if present
                    if (metadata != null && metadata != StreamMetadata.empty()) {

                        // Fill out track info using metadata
                        String nl = System.getProperty("line.separator");

                        // Example: item title "A" and song title "B" give "A", a blank line, then
                        // "B".
                        if (metadata.getSongTitle().length() > 0) {
                            // line.separator is the platform's line break, "\n" on Android.
                            trackInfoTitle = audioItem.title + nl + nl + metadata.getSongTitle();
                        } else {
                            // Without a song title, only the item title is shown.
                            trackInfoTitle = audioItem.title;
                        }

                        // Get shoutcast info
                        trackInfoShoutcast =
                                (metadata.streamStatus != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + nl +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners)
                                        + nl +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners)
                                        + nl +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners)
                                        + nl +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);

                    } else {
                        // Fill out track info using audio item
                        trackInfoTitle = audioItem.title;
                        // Without metadata the trackInfoShoutcast section is empty, so
                        // prepareTrackInfoView hides it.
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata never supplies artist, album or year, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // A null description also hides that section.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Must be true before showDialog, because preparation fills the views only
                    // while it is set.
                    showingTrackInfo = true;
                    // Showing the dialog runs onPrepareDialog, which fills the views from the
                    // fields set above.
                    showDialog(DialogId.TRACK_INFO);

                    // Analytics
                    if (isNewTrackUrl(audioItem.source)) {
                        // The label depends on whether the URL differs from the last bad one; a
                        // success never changes lastBadPageHtml.
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }

                }
            });

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Builds the two managed dialogs; the framework calls this once per id until removeDialog
        // discards the dialog.
        switch (id) {
            // The info dialog is built around a freshly inflated view kept in trackInfoView, where
            // prepareTrackInfoView fills it and onSaveInstanceState reads its scroll position.
            case DialogId.TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the dialog provides the parent.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so later preparation and
                                // saving skip the closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while the info is fetched; the fetch itself
            // starts in onPrepareDialog.
            case DialogId.GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel any outstanding network access
                        if (pendingTask != null) {
                            // cancel(true) also interrupts the task's thread.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removed rather than dismissed, so the next request builds and
                            // prepares a new dialog.
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Unknown ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;

        }
        // May be null for an id the superclass does not know.
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown, including when the framework restores managed dialogs
        // after recreation.
        super.onPrepareDialog(id, dialog);
        // Each dialog id has its own preparation.
        switch (id) {
            case DialogId.TRACK_INFO:
                // The info dialog is refilled from the fields every time it is shown.
                prepareTrackInfoView();
                break;
            // Preparing the progress dialog is what starts the fetch, so every showing, including
            // a restored one, starts a new request.
            case DialogId.GETTING_TRACK_INFO:
                // No pending item means there is nothing to fetch, and the error path below is
                // used.
                if (pendingItem != null) {
                    // A final copy for use inside the callbacks.
                    final AudioItem audioItem = pendingItem;

                    // Live streams are asked for stream metadata, and anything else is asked for
                    // file tags.
                    if (audioItem.type.isLiveStream()) {
                        // Only fetch stream metadata for a URL not known to be bad
                        if (isNewTrackUrl(audioItem.source)) {
                            // pendingItem is assigned the same item again.
                            pendingItem = audioItem;
                            // The listener calls showTrackInfo on success and records the URL on
                            // the two error codes it keeps.
                            MetadataFetchTask.ResultListener callback = new TrackInfoResultListener(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            // Stored so cancelling the progress dialog can stop the request.
                            pendingTask = task;
                            // The stream URL is the only argument the task receives.
                            task.execute(new String[]{audioItem.source});
                        } else {
                            // A URL known to be bad skips the request and shows the item's own
                            // title and description at once.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        // Tags come from the file itself, read from the APK's assets or from a
                        // path, depending on the item.
                        pendingItem = audioItem;
                        // The callback fills the fields and shows the info dialog once the tags
                        // are read.
                        MetadataCallback callback = new TrackInfoMetadataCallback(this, audioItem);

                        // Asset items are opened through the AssetManager; all other items are
                        // read by path.
                        if (audioItem.isAsset()) {
                            // Receives a file descriptor, because asset entries have no
                            // file-system path.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                // Open the asset and start retrieving metadata
                                String audioPath = audioItem.source;
                                // The list's folder, when set, prefixes the asset name: folder "f"
                                // and source "a.mp3" give "f/a.mp3".
                                String sourceFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (sourceFolder != null
                                        && !"".equals(sourceFolder)) {
                                    audioPath = sourceFolder + "/" + audioPath;
                                }
                                // openFd throws IOException for an asset that is missing or stored
                                // compressed in the APK, which leads to the fallback below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                if (handler != null) {
                                    // The fallback shows only the title and description and logs
                                    // its own analytics label.
                                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        } else {
                            // Non-asset items pass their source string to FileInfoTask.
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTask = task;
                            // pendingTask is set before execute, so a cancel right after the start
                            // still reaches the task.
                            task.execute(new String[]{audioItem.source});
                        }
                    }
                } else {
                    // No item to get info for; just close the dialog
                    if (handler != null) {
                        // Posted, so the progress dialog is removed after this preparation call
                        // has returned.
                        handler.post(new TrackInfoErrorTask(this));
                    }
                    // Analytics
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings round trip is handled; other codes just reach the superclass.
        switch (requestCode) {
            // The settings screen does not report a useful result code, so the permission is
            // checked again.
            case 50:
                // If granted, the ringtone flow continues where requestWriteSettings left off.
                if (canWriteSettings()) {
                    // Both fields must still be set; a declined dialog or a finished flow leaves
                    // them at -1.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // Still not granted, so the pending request is dropped.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass receives every result, after this code has handled code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService() {
        // Return false if it is *absolutely* clear that this device has no phone;
        // otherwise, return true (so the user can still set the ringtone)
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a tablet reporting PHONE_TYPE_NONE gives false, and a missing TelephonyManager
        // gives true.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, item, item type and phone support in that order, toasting the
     * first failure; when all pass, SetRingtoneService receives the item, folder and type, and
     * answers with a broadcast.
     */
    private void setAsRingtone(int allTrackIndex, int type) {
        // External storage must be mounted for the service's work; otherwise the toast names the
        // requested kind of sound.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The stored index refers to currentPlaylist, so a list replaced meanwhile may point
            // it at another track.
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;

                // Get selected item if possible
                if (currentPlaylist.isValidIndex(allTrackIndex)) {
                    // An invalid index leaves selectedItem null, which leads to the
                    // could-not-get-item toast.
                    selectedItem = currentPlaylist.getItem(allTrackIndex);
                }
                // A null item and an invalid index give the same toast.
                if (selectedItem != null) {
                    // Live streams have no file to use as a sound.
                    if (!selectedItem.type.isLiveStream()) {

                        // Ringtones can only be set on devices with phone service
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Notification and alarm sounds are allowed without a phone; only the
                            // ringtone type needs one.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The whole item is passed as an extra, together with the list folder
                            // below, so the service can locate the file.
                            ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            // SetRingtoneReceiver receives the outcome as a broadcast.
                            startService(ringtoneIntent);
                        } else {
                            // Only the ringtone type reaches this toast, when the device has no
                            // phone.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        // Can't set live streams
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // No item at the stored index.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No list has been loaded yet.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show message to user
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to the user-facing name used in the failure toasts.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" with absent parts left out, appends the source for URL
     * items, and wraps the result in the listening_to string; with no title it uses the bare
     * source, and when nothing is available it returns an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // An empty result is returned as is, without the listening_to wording.
        String nowPlaying = "";

        if (item != null) {
            // The tags may have been filled by a finished track-info fetch.
            String title = item.title;
            // An empty title counts as missing and falls through to the source.
            if (title != null && title.length() > 0) {
                // Append album, artist, and/or year, if any are present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Set only when an album is present; it chooses the branch that starts the
                // parentheses with the album.
                boolean needComma = false;
                // Any of the three tags being non-empty adds the parentheses.
                boolean hasMetadata = false;
                // Example: title "T", album "A", artist "R" and year "Y" give "T (A, R, Y)".
                if (album != null && album.length() > 0) {
                    needComma = true;
                    hasMetadata = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasMetadata = true;
                }
                if (year != null && year.length() > 0) {
                    hasMetadata = true;
                }

                // Example: artist "R" and year "Y" give "T (R, Y)", and year "Y" alone gives "T
                // (Y)".
                if (hasMetadata) {
                    title = title + " (";
                    if (needComma) {
                        // Album was present
                        title = title + album;
                        if ((artist != null) && (artist.length() > 0)) {
                            title = title + ", " + artist;
                        }
                        if ((year != null) && (year.length() > 0)) {
                            title = title + ", " + year;
                        }
                    } else if ((artist != null) && (artist.length() > 0)) {
                        // Only artist available
                        title = title + artist;
                        if ((year != null) && (year.length() > 0)) {
                            title = title + ", " + year;
                        }
                    } else if ((year != null) && (year.length() > 0)) {
                        // Only year available
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Non-URL items stop here with the title and its tags.
                nowPlaying = title;

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    // The title is non-empty here, so the space is always added.
                    nowPlaying = title + item.source;
                }
            } else {
                // With no title, a non-empty source is the whole text; otherwise the result stays
                // empty.
                String location = item.source;
                if (location != null && location.length() > 0) {
                    nowPlaying = item.source;
                }
            }
        }

        // Format full text
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        // Returns either a listening_to sentence or an empty string, never null.
        return nowPlaying;
    }


    @Override
    public void onClick(View view) {
        // Dispatches on the view id of the transport and indicator buttons.
        if (view != null) {
            int id = view.getId();
            // Play hands the shown list to the service and starts its current track from 0 ms.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes this screen's list even when it was playing another one.
                    audioService.setPlaylist(currentPlaylist);
                    // Unlike playTrack, resume is not turned off here.
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Uses the list's current index, or 0 when there is no list.
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    // The action's name is taken from the service instance, so nothing happens
                    // before the service connects.
                    startService(playIntent);
                    // Analytics
                    getEventName();
                    getString(R.string.Audio239952_activity_title);
                    Analytics.logEvent("Audio",
                            "Play",
                            "Audio239952");
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever playlist it is playing.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service moves to the previous track;
                // otherwise only the shown list's index moves and the rows redraw.
                if (isPlaylistPlaying()) {
                    // audioService is non-null here, because isPlaylistPlaying requires it.
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    // No service playback on this list, so only the selection moves.
                    if (currentPlaylist != null) {
                        // How previous behaves at the first track is up to Playlist.
                        currentPlaylist.previous();

                        // Update display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as the previous button, moving forward instead.
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // MANUAL tells Playlist the move came from the user.
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        // Update display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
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
                    // Any other mode leaves the setting unchanged.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the refresh item's action view while the list expands; without the item it only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            // Expanding the action view swaps the item's icon for its action layout.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu starts the spinner when it finds this flag set.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without an item, so a menu created later does not start a spinner.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // Without a seek bar in the layout, nothing on the controls is updated.
        if (seekBar != null) {
            // Controls are live only while the service holds this screen's playlist; otherwise
            // they are reset.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // With no track loaded only the progress is reset; the title and times are left as
                // they are.
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit.
                    seekBar.setMax(audioService.getDuration());
                    // A title set by broadcasts is kept; it is replaced only when the title view
                    // was not found yet, no title exists, or the title is the no-track text.
                    if ((titleView == null) || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position yet, shown as 0:00.
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        // Progress and time show zero until the service reports a position.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // -1 means the duration is unknown, shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second polling while playing.
                    if (audioService.isPlaying()) {
                        // Another call while playing schedules an extra poll as well.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // No track: the bar is enabled but shows zero.
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; each one reads the fields when it runs, so
                // the newest call's state applies.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek the service when it is playing this playlist
                                if (isPlaylistPlaying()) {
                                    // Checked again, because the service may have switched
                                    // playlists since the listener was set.
                                    audioService.seekTo(progress);
                                }
                                // The time label follows the drag even when the service is not
                                // playing this list.
                                setCurrentTime(TimeFormatter.format(progress));

                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // audioService is non-null here because isPlaylistPlaying required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A disabled bar prevents seeking in a list the service is not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The no-track text also becomes statusText, which later lets updatePlaybackUi
                // write a real title.
                setTrackTitle(getString(R.string.no_track));
                // Stops any blinking and leaves the time visible.
                startTitleBlink();

                // The rows redraw so no row still shows a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list no older than maxAgeMillis; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Addressed by action and class to this screen's playlist manager.
        Intent loadIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239952_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239952_playlist.json");
        // The age limit is in milliseconds: 86400000 for 24 hours, or 0 as passed from onCreate.
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The load runs in the manager service, off this activity.
        startService(loadIntent);
    }

    /**
     * Saves currentPlaylist to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239952_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239952_playlist.json");

        // The manager saves its static current playlist, so this must be set before the intent is
        // sent.
        Audio239952_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // PLAYLIST_SAVED reaches the receiver afterwards, which ignores it.
        startService(saveIntent);
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when isPlaying is true and the
     * service holds this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Stays false when isPlaying is false, so the list is not compared.
        boolean playingPlaylist = false;
        // A true argument alone is not enough; the service must also be on this list.
        if (isPlaying) {
            playingPlaylist = isPlaylistPlaying();
        }

        // Looked up lazily, because onCreate may have run before the controls were inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hidden with GONE, so the pause button takes its place in the layout.
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Same lazy lookup as for the play button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // Visible only in the same case in which play is hidden.
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Tints the shuffle button dim (accentColor) for SEQUENTIAL and bright (normalColor) for
     * SHUFFLE.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // default sits with SEQUENTIAL, so any other mode looks like off.
            switch (mode) {
                default:
                // The drawable is reset here; SHUFFLE keeps whatever drawable is current.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes for SHUFFLE.
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the repeat icon and its tint: dim plain icon for OFF, bright repeat-one icon for
     * ONE_TRACK, bright plain icon for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // default sits with OFF, so any other mode looks like off.
            switch (mode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK uses the repeat-one icon.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS differs from OFF only in tint.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN call replaces the filter set just before it.
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a short toast through one reused instance, so quick messages replace each other
     * instead of queuing.
     */
    private void showToast(String msg) {
        // Show the toast message
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and then only its text changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the total-time view up lazily and sets its text when it exists.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Also feeds the blinker, which toggles this view's visibility.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Records the title even when no view is found, so it is saved and restored with the instance
     * state.
     */
    private void setTrackTitle(String title) {
        // Written first, so the no-track comparisons elsewhere see the newest title.
        statusText = title;
        // onStop and playTrack clear titleView, so the view is looked up again here.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; nothing happens until the time view
     * has been looked up.
     */
    private void startTitleBlink() {
        // titleBlinker is set in its field initializer, so this check always passes.
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                // Stopping first keeps a pending tick from hiding the view again.
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or a list nothing is synced.
        if (audioService != null && playlist != null) {
            // A service with no playlist skips the index work below and simply takes this one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons that follow.
                Playlist.validate();
                // A service list identical to the shown one needs no index work; only the player
                // state is copied.
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    // A different playlist is left in the service untouched, and the method
                    // returns without handing this one over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Starts from the service list's index and keeps it when that slot still holds
                    // the service's current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is -1, or its slot no longer holds the
                    // current item; the item is then looked up in the new list.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Looks for the same item first, then for any item with the same
                            // source.
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Example: the current item's source sits at index 6 of the
                                // expanded list, so the new list selects 6.
                                trackIndex = playlist.indexOfSource(currentItem.source);
                            }
                        } else {
                            // With no current item in the service, the index stays -1 and the
                            // list's own index is kept.
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves the list's own index as it was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state, so rows and saves show the
                // real state.
                playlist.playerState = audioService.getPlayerState();
            }
            // Reached when the service had no playlist or the same one, and in both cases it takes
            // the new list.
            audioService.setPlaylist(playlist);
            // startPosition 0 makes the next play start at the top of the track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives messages posted by the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's answers: loaded and expanded lists replace
         * currentPlaylist, not-loaded starts an expansion, and an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action string must match one added to the filter in onStart.
            String action = intent.getAction();
            // The manager's static playlist holds the loaded list when this broadcast arrives.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, so it compares the service's list
                // with the list shown before this broadcast.
                boolean isPlaying = false;
                if (audioService != null) {
                    // A service with no playlist also counts, so it receives the new list below.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        isPlaying = true;
                    }
                }
                // Saved modes override the ones stored with the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null list leaves the screen as it was.
                Playlist newPlaylist = Audio239952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // From here on the screen shows the manager's object.
                    currentPlaylist = newPlaylist;
                    // Set on the list before the sync, so the service's copy carries the same
                    // modes.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the service
                    syncServicePlaylist(currentPlaylist);

                    // Tell adapter data set changed
                    refreshPlaylistView();

                    // Set indicator states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylistToFile();

                    // The list is handed over again, so the service holds it even when the sync
                    // returned early.
                    if (isPlaying) {
                        // Send playlist to service
                        audioService.setPlaylist(currentPlaylist);
                        // startPosition 0 makes the next play start at the top of the track.
                        audioService.startPosition = 0;
                    }

                    // Update UI
                    updatePlaybackUi();

                    // A paused service on this list starts the blinking time display, as on
                    // connection.
                    if (audioService != null) {
                        // If playback is paused, start blinking
                        if (isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }

                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load new playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same pattern as PLAYLIST_LOADED, except the expanded list is not saved here and
                // the controls are not refreshed.
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        isPlaying = true;
                    }
                }

                // Saved modes override the modes of the expanded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239952_PlaylistManager.getCurrentPlaylist();
                // A null list still reaches the spinner stop below.
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the service
                    syncServicePlaylist(currentPlaylist);

                    // Tell adapter data set changed
                    refreshPlaylistView();

                    // Set indicator states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same handover as for a loaded list.
                    if (isPlaying) {
                        // Send playlist to service
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                }

                // Clear refresh spinner
                stopRefreshSpinner();

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant's name.
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                // No status means nothing to do.
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Load and save errors are ignored; only an expand error changes the UI.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Stops the spinner started by expandPlaylist.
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
     * Receives messages posted by the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are received and nothing is done with either.
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives messages posted by the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the title, time, seek bar, buttons and rows from the service's broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the playlist test below.
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist or no playlist, so
            // playback of another list does not change this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            // Each action string must match one added to the filter in onStart.
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Each state sets the buttons and time display; the rows are redrawn after the
                // switch.
                switch (state) {
                    // Preparing shows the pause button, the new title and zero progress before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            // The service's now-playing text becomes the title at once.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // true here, so pause shows because the service holds this list.
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing does a full refresh, which also starts the once-a-second polling.
                    case Playing:
                        // updatePlaybackUi sets the buttons too; the call below repeats that.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused shows the play button and makes the time display blink.
                    case Paused:
                        // false always shows the play button.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets progress and time, stops blinking and clears the title.
                    case Stopped:
                        // The seek bar may have been cleared by onStop and is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // Clear display
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // An empty title replaces a real one; the no-track text is left in
                            // place.
                            setTrackTitle("");
                        }
                        break;
                    // Other states change nothing but the rows.
                    default:
                        break;
                }
                // Update selected items in list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows, so the playing row updates.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar is known.
                if (seekBar != null) {
                    // A missing extra gives position 0.
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track string.
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Example: a null text gives no_track. A real text while the service is stopped
                // and statusText holds a real title gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // A stopped service only clears a real title and never shows new text.
                    if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                        // This only applies when statusText holds something other than the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                // Setting the title also records it in statusText.
                setTrackTitle(text);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Receives messages posted by the Audio Cache Service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Every cache broadcast redraws the rows, because each row shows its track's cache state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Needs both the recycler and its adapter; before the adapter exists nothing is
            // redrawn.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }


    /**
     * Brings the cache service's item states in line with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields from a
         * worker thread.
         */
        Audio239952 activity;

        /**
         * Walks the list once and corrects each known cache entry against the files on disk, the
         * cache settings and the player; it returns whether any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever an entry's state is written, so onPostExecute knows to redraw.
            boolean needsUiUpdate = false;
            // Read once; the loops below read activity.currentPlaylist again.
            Playlist playlist = activity.currentPlaylist;
            // A null service or list skips all work and returns false.
            AudioCacheService cacheService = activity.cacheService;

            // Check if there is a playlist and a cache service
            if (playlist != null && cacheService != null) {
                // Get cache settings state
                boolean isKeepCachedEnabled = CacheSettings.isEnabled();
                // When on, queued items are started below.
                boolean isAutoCacheOnEnabled = CacheSettings.isAutoDownloadEnabled();

                // Sync
                if (activity.audioService != null) {
                    // Current playlist may or may not be the service playlist
                    boolean sameItemBeingPlayed = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, an empty item stands in; it only matters
                    // together with sameItemBeingPlayed, which every use below checks too.
                    AudioItem currentItem =
                        sameItemBeingPlayed ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    // The size is read once, before the loop starts.
                    int numAudioItems = activity.currentPlaylist.size();
                    // Checks isCancelled for each item so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < numAudioItems; ++i) {
                        // Check if the task wants us to cancel
                        if (isCancelled()) {
                            break;
                        }

                        // If we got a playlist item, see if it's cached
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        // Null items are skipped.
                        if (audioItem != null) {
                            // The cache is keyed by the item's source.
                            String audioItemKey = audioItem.source;
                            // True only for the item the service is on.
                            boolean thisIsTheCurrentItem = audioItem.isSameItem(currentItem);

                            // If the cache knows this item...
                            if (cacheService.isLoaded(audioItemKey)) {

                                // If the item is cached but keeping cache is disabled or the file
                                // is no longer present, tell the cache service to reset its state.
                                CacheItem cacheItem = cacheService.getItem(audioItemKey);
                                // A saved entry stays saved only if keeping the cache is enabled,
                                // its file name is non-empty and the file exists; otherwise it is
                                // marked unsaved.
                                if (cacheItem.saved) {
                                    // Example: keeping the cache disabled makes this false, so the
                                    // entry is reset to unsaved.
                                    boolean cachedItemExists =
                                            isKeepCachedEnabled &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(cacheService.getPath(audioItemKey)).exists();

                                    // Only a failed check changes the entry.
                                    if (!cachedItemExists) {
                                        // The setSaved call changes only the saved flag; the state
                                        // is handled separately.
                                        cacheService.setSaved(audioItemKey, false);
                                        needsUiUpdate = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item counts as cached only if keeping cache is
                                    // enabled and the file is present; otherwise reset it.
                                    boolean isNotBeingCached =
                                            isKeepCachedEnabled &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(cacheService.getPath(audioItemKey)).exists();

                                    // The same file check: passing it marks the entry saved,
                                    // failing it puts the entry back to READY.
                                    if (isNotBeingCached) {
                                        cacheService.setSaved(audioItemKey, true);
                                    } else {
                                        // READY makes the entry look as if it had not been
                                        // downloaded.
                                        cacheService.setStatus(audioItemKey, CacheItem.CacheState.READY);
                                    }
                                    // A DOWNLOADED entry always changes, so the UI is always
                                    // updated.
                                    needsUiUpdate = true;
                                }

                                // Start queued downloads if auto caching is on; mark items that
                                // are no longer being played as stopped.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued downloadable item that is not a
                                // live stream is started now.
                                if (isAutoCacheOnEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            // Started through the bound service.
                                            cacheService.download(audioItem.source);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameItemBeingPlayed || !thisIsTheCurrentItem)) {
                                    // Example: the service moved to another track, so the entry
                                    // still marked PLAYING or STREAMING becomes STOPPED.
                                    cacheService.setStatus(audioItemKey, CacheItem.CacheState.STOPPED);
                                    needsUiUpdate = true;
                                }
                            }

                            // Make sure the cache data reflects the state of the current item
                            if (sameItemBeingPlayed && thisIsTheCurrentItem) {
                                // The current item's entry follows the player: STREAMING or
                                // PLAYING while it plays, PAUSED while paused; a stopped player
                                // leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    // Streaming playback gets its own state.
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(audioItemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(audioItemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUiUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Paused playback is recorded too.
                                    cacheService.setStatus(audioItemKey, CacheItem.CacheState.PAUSED);
                                    needsUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so consider only cache state
                    int numAudioItems = activity.currentPlaylist.size();
                    // Same file checks as above, without the player-state steps, which need a
                    // service.
                    for (int i = 0; i < numAudioItems; ++i) {
                        // Check if the task wants us to cancel
                        if (isCancelled()) {
                            break;
                        }

                        // If we got a playlist item, see if it's cached
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioItemKey = audioItem.source;

                            // If the cache knows this item...
                            if (cacheService.isLoaded(audioItemKey)) {

                                // If the item is cached but keeping cache is disabled or the file
                                // is no longer present, tell the cache service to reset its state.
                                CacheItem cacheItem = cacheService.getItem(audioItemKey);
                                // Same saved-entry check as in the branch with a service.
                                if (cacheItem.saved) {
                                    boolean cachedItemExists =
                                            isKeepCachedEnabled &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(cacheService.getPath(audioItemKey)).exists();

                                    if (!cachedItemExists) {
                                        cacheService.setSaved(audioItemKey, false);
                                        needsUiUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item counts as cached only if keeping cache is
                                    // enabled and the file is present; otherwise reset it.
                                    boolean isNotBeingCached =
                                            isKeepCachedEnabled &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(cacheService.getPath(audioItemKey)).exists();

                                    // Same DOWNLOADED handling as in the branch with a service.
                                    if (isNotBeingCached) {
                                        cacheService.setSaved(audioItemKey, true);
                                    } else {
                                        cacheService.setStatus(audioItemKey, CacheItem.CacheState.READY);
                                    }
                                    needsUiUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so the untyped AsyncTask can pass it to onPostExecute.
            return (Boolean) needsUiUpdate;
        }

        /**
         * Runs on the UI thread after doInBackground.
         */
        @Override
        protected void onPostExecute(Object object) {
            // The value is always a Boolean, since doInBackground returns one.
            Boolean needsUiUpdate = (Boolean) object;
            // The rows redraw only when some entry changed.
            if (!isCancelled() && needsUiUpdate && activity.recyclerView != null) {
                // Update the display
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancel; the loop already stopped.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ids passed to showDialog and removeDialog, and routed in onCreateDialog and onPrepareDialog.
     */
    final static class DialogId {
        /**
         * The info dialog; prepared from the track-info fields.
         */
        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Group ids for the context menu; the item id of each entry carries the track index.
     */
    protected final static class GroupId {
        /**
         * Track-info entries use group 6.
         */
        protected final static int TRACK_INFO = 6;

        // Context menu groups
        protected final static int RINGTONE = 1;
        /**
         * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND have the values 1, 2 and 3, like the type
         * codes passed to requestStoragePermission, but onContextItemSelected passes those codes
         * as literals.
         */
        protected final static int NOTIFICATION_SOUND = 2;
        protected final static int ALARM_SOUND = 3;
        protected final static int SHARE = 4;
        protected final static int DOWNLOAD_TO_CACHE_AND_PLAY = 11;
        protected final static int DOWNLOAD_WITHOUT_PLAYING = 12;
        protected final static int DELETE_FROM_CACHE = 13;
        protected final static int PLAY_AUDIO = 14;
        protected final static int PLAY_VIDEO = 15;
        protected final static int PLAY_NEXT = 16;
        protected final static int STOP_NOW = 17;
        protected final static int STOP_IMMEDIATELY = 18;
        protected final static int DELETE_CACHE_CONTENTS = 19;
    }

    /**
     * Listener instance for {@link MetadataFetchTask} results.
     */
    static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
        /**
         * Keeps a strong reference to the activity for as long as the task holds this listener.
         */
        final Audio239952 activity;
        final AudioItem item;

        TrackInfoResultListener(Audio239952 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Hands the result to showTrackInfo, which posts the dialog work to the UI thread.
         */
        @Override
        public final void onSuccess(StreamMetadata result) {
            this.activity.showTrackInfo(this.item, result);
        }

        /**
         * Other codes leave the progress dialog up until the user cancels it.
         */
        @Override
        public final void onError(String url, int status) {
            // Only these two codes keep the URL. Other codes are ignored, and nothing is
            // shown to the user.
            if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
                // With the URL recorded, isNewTrackUrl turns false, so the next request for this
                // stream skips the fetch.
                this.activity.lastBadPageHtml = url;
            }
        }
    }

    /**
     * A Media Metadata Callback that shows the track info.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        /**
         * Keeps a strong reference to the activity for as long as the task holds this callback.
         */
        final Audio239952 activity;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio239952 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fills the fields from the file tags, stores the tags on the item and shows the info
         * dialog.
         */
        @Override
        public final void onMetadataLoaded(TrackMetadata result) {
            // The progress dialog is removed first, so a later request creates it again and starts
            // a new fetch.
            this.activity.removeDialog(DialogId.GETTING_TRACK_INFO);

            // Clears every field first, so no value from an earlier track remains.
            this.activity.clearTrackInfo();
            this.activity.trackInfoTitle = this.item.title;

            if (result != null) {
                this.activity.trackInfoArtist = result.artist;
                this.activity.trackInfoAlbum = result.album;
                this.activity.trackInfoYear = result.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }

            // Files have no stream data, so that section is hidden.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;

            // Copies the tags onto the item and marks the fetch as finished.
            this.activity.updateTrackInfoViews();
            this.activity.showingTrackInfo = true;

            // Does nothing when the info dialog was never created, because trackInfoView is still
            // null; showDialog then prepares the dialog with these fields.
            this.activity.prepareTrackInfoView();
            // Showing the dialog runs onPrepareDialog, which fills the views again.
            this.activity.showDialog(DialogId.TRACK_INFO);

            // track this event
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * A Runnable that shows the track info with track title and description
     * but no other info.
     */
    final class TrackInfoFallbackTask implements Runnable {
        /**
         * Posted from onPrepareDialog when the asset cannot be opened.
         */
        final Audio239952 activity;
        final AudioItem item;

        TrackInfoFallbackTask(Audio239952 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Removes the progress dialog, so a later request creates it again.
            activity.removeDialog(DialogId.GETTING_TRACK_INFO);

            activity.clearTrackInfo();
            // Runs while the fields are still cleared; showDialog below prepares the dialog again
            // after they are filled.
            activity.prepareTrackInfoView();
            activity.trackInfoTitle = this.item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;

            // Stores the empty tags on the item and marks the fetch as finished.
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            // Preparing the dialog fills it with the title and description alone.
            activity.showDialog(DialogId.TRACK_INFO);

            // track this event
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * A Runnable that shows an error message saying that it was not
     * possible to get the track info.
     */
    final class TrackInfoErrorTask implements Runnable {
        /**
         * Posted from onPrepareDialog when there was no item to look up.
         */
        final Audio239952 activity;

        TrackInfoErrorTask(Audio239952 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The progress dialog is removed, then a long toast explains the failure.
            activity.removeDialog(DialogId.GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
