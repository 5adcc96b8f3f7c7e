/*
 * Shows one playlist of audio tracks with a transport bar, and runs playback through a bound
 * AudioService and downloads through an AudioCacheService that is both started and bound. onCreate
 * either builds the playlist at once from the track resource arrays or, when those arrays need
 * expanding, asks Audio239186_PlaylistManager to load or expand it; PlaylistManagerReceiver then
 * installs the result, hands it to the audio service and fills the RecyclerView through
 * refreshList. onStart binds both services and registers four local broadcast receivers. onStop
 * saves an expandable playlist, unbinds both services and unregisters the receivers. Service
 * broadcasts and the one-second progressUpdater keep the seek bar, times, title and play/pause
 * buttons current. Row context menus and option items start playback, downloads, sharing, the
 * track-info dialogs and a permission flow for setting a track as a system sound.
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
 * The three interfaces route transport button clicks, row taps and row context menus from the
 * PlaylistAdapter back into this activity. The adapter is built in refreshList with this object
 * passed as context and as both listeners.
 */
public class Audio239186 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so one ActivityState object is shared by every instance of this screen, including a
     * new instance after rotation; checkActivityState hands it this activity and the tag "none".
     */
    private static ActivityState activityState = new ActivityState();
    /**
     * Holds the controls bar background. It is set only when applyColors(int, int) receives a
     * primary colour other than -1, and keeps its previous value otherwise.
     */
    private int controlsBackgroundColor;
    /**
     * The last text passed to setTrackTitle, kept even while no title view is attached. It is
     * saved under "StatusText". updateControls and the broadcast handlers compare it with the
     * no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Assigned from the binder in playbackConnection.onServiceConnected and cleared only in
     * onDestroy. Until the first connection it is null, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService for the cache service, so onStart does not bind twice and
     * onStop unbinds only when a bind was accepted.
     */
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download, download-and-play and
     * delete menu actions send intents to AudioCacheService instead of calling it directly;
     * cancelling a download has no such fallback.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so its loop, which polls isCancelled
     * between items, stops once the screen is hidden.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the track-info dialog's content, replaced each time dialog 2 is created.
     * refreshTrackInfoViews fills it, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved only while the dialog
     * shows and is re-applied in a posted runnable by refreshTrackInfoViews.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose details are being fetched. When it is non-null it is saved as
     * "GettingTrackInfo", and on restore it makes onCreate treat the info dialog as showing, which
     * gives a playlist load with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata, asset or file info task. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption; showTrackInfo and applyTrackInfo drop it when a fetch
     * ends.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write from one thread is seen by reads on another. isNewHtml compares item
     * sources against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastInvalidHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager. The playlist then
     * arrives by broadcast instead of being built in onCreate, onStop saves it, and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or playback connection plays track 0 if the service is idle.
     * onCreate resets it to false, and each path that acts on it clears it again.
     */
    private boolean pendingPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared in every onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, found in onCreateOptionsMenu only when refreshNeeded is true. It is
     * null before the menu exists or when refresh is removed, which is why start and stop of the
     * animation check it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh-animation request made before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved under "StartProgressWhenActionReady" so a recreated screen still
     * shows the spinner.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It gates refreshTrackInfoViews
     * and the scroll save, and a restored true value gives a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader pendingTask;
    /**
     * Looked up again on each updateControls call and set to null in onStop. This ends the
     * progressUpdater chain, which reschedules itself only while the field is non-null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    /**
     * Passed to NowPlayingFormatter.getTitle to build the share text when neither the service nor
     * describeTrack produces any.
     */
    int currentItemIndex = -1;
    /**
     * Together with the field below, this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) and which row are waiting on a permission. -1 means nothing is
     * pending. Both values are saved in the bundle so the flow can resume after the system
     * settings screen returns to a recreated activity.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the text of the toast
     * already shown instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Default ARGB colours, 0xDF alpha over white. primaryColor tints the active controls and
     * secondaryColor the inactive shuffle and repeat indicators; applyColors derives both from the
     * toolbar theme when one is set.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true on connection and bindRequested as soon as bindService is called.
     * onStop unbinds when either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three start false, so populateContextMenu adds no ringtone, notification or alarm
     * items and onContextItemSelected ignores groups 1 to 3 unless they are switched on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Share starts enabled both in row context menus (group 4) and as the always-shown share
     * action in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking time label: the next blinker tick shows the label when true and hides
     * it when false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built without arguments uses the looper of the thread that creates it, here the
     * thread constructing the activity. Runnables posted by showTrackInfo and onPrepareDialog
     * therefore run on that thread, whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation as read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever of refreshList or
     * the playback connection sees it first with a playlist and a bound service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex = -1;

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTime, so a tick before that first
            // lookup does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the update makes successive ticks alternate visible and
                // invisible; startBlink stops the timer and forces the label back to visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected final boolean checkActivityState() {
        // Delegates to the shared static state with this activity and the fixed tag "none".
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        // Yields "audio_event": "Audio" lowercased followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239186_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, the content ad is reloaded into contentAdLayout, the same
        // container onCreate fills.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body and no super call, so whatever the base class would do when
     * the user leaves by the home key does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Must be set before onStart, which registers all four receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239186_activity_title);

        // The control bar lives in a ViewStub, so it is inflated here with the music_controls
        // layout before any control is looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than one taken
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later. Each button that exists gets this activity as its click listener, and onClick
        // tells them apart by id.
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
        // Previous, next, stop, shuffle and repeat need only the listener, so they are not kept in
        // fields.
        ImageButton ibRewind = (ImageButton) findViewById(R.id.prev);
        if (ibRewind != null) {
            ibRewind.setOnClickListener(this);
        }
        ImageButton ibForward = (ImageButton) findViewById(R.id.next);
        if (ibForward != null) {
            ibForward.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            ibShuffle.setOnClickListener(this);
        }
        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            ibRepeat.setOnClickListener(this);
        }

        // The adapter is not attached here; refreshList attaches it once a playlist exists.
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Becomes true when the info dialog was showing or a fetch was still pending at save time.
        // Either case selects the zero max age for the playlist load below.
        boolean isShowingTrackInfo = false;
        if (icicle != null) {
            // Restores the dialog and track-info state saved by onSaveInstanceState, using the
            // same keys.
            isShowingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            String lastBad = icicle.getString("LastBad7Html");
            lastInvalidHtml = lastBad;
            // A restored pending item counts as the info dialog showing, even when the saved
            // ShowingTrackInfo flag was false.
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            // Default 0 covers saves made while the info dialog was not showing, because the
            // scroll key is written only then.
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // setTrackTitle also stores the text back into statusText and puts it into the title
            // view when that view is found.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh-item flags are restored so onCreateOptionsMenu rebuilds the
            // menu as it was before recreation.
            refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
            // The -1 defaults mean no sound action is waiting on a permission.
            pendingPermissionType = icicle.getInt("PendingPermissionType", -1);
            pendingPermissionIndex = icicle.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start; a recreated activity (icicle non-null)
        // does not replay it.
        if (intent != null && icicle == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared here, so an automatic play of track 0 happens only if later code sets the
        // flag.
        pendingPlay = false;

        // A new request starts only when the manager is neither loading nor expanding. Otherwise
        // the running request's broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio239186_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability depends on the track types and files arrays. An expandable playlist is
            // fetched from the manager and gets a refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239186_track_types, R.array.Audio239186_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMsecs;
                // With the info dialog showing or a fetch pending, the load is asked for with a
                // max age of 0 instead of one day.
                if (showingTrackInfo || isShowingTrackInfo) {
                    maxAgeMsecs = 0;
                    startPlaylistLoad(maxAgeMsecs);
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart
                    // passes as a literal.
                    maxAgeMsecs = 24 * 60 * 60 * 1000;
                    startPlaylistLoad(maxAgeMsecs);
                }
            } else {
                // Non-expandable tracks become a playlist right away from the files, titles,
                // descriptions and types arrays, with the shuffle and repeat modes stored in
                // preferences.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id, so playlists built on both paths share one id.
                pe.id = "Audio239186/playlist_351664_214224_239186";
                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Audio239186_track_files, R.array.Audio239186_track_titles, R.array.Audio239186_track_descriptions, R.array.Audio239186_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // refreshList attaches this playlist to the RecyclerView at once and may consume
                // autoPlayIndex if the service is already bound.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // During a running request, expandability is recomputed only on a fresh start; after
            // recreation it was already restored from the bundle.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239186_track_types, R.array.Audio239186_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Starts the spinner while an expansion is running. Since the menu does not exist yet,
            // startRefreshAnimation only sets refreshPending for onCreateOptionsMenu to act on.
            boolean isExpanding = Audio239186_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }
        // While this screen has focus, the hardware volume keys change the music stream, the
        // stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);

        // Rotation is read once here; a display that cannot be obtained leaves it at -1.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to take its colours from the toolbar theme.
        applyColors(-1);
    }

    private void applyColors(int baseColor) {
        // -1 selects the theme path. Because opaque white has the int value -1 (0xFFFFFFFF), it
        // cannot be passed as a plain colour.
        if (baseColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute is absent, and primaryColor keeps
            // its current value, initially 0xDFFFFFFF.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
            }
        } else {
            primaryColor = baseColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's inactive
        // colour only when the toolbar theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeId), primaryColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its colour with the filter colour.
        // Transport icons and the time and title texts get primaryColor here.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // Each view is looked up and checked for null because the music controls layout may
            // lack any of them.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleButton and
        // updateRepeatButton switch them to primaryColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int colorPrimary, int colorSecondary) {
        // A primary colour of -1 leaves the controls background unchanged; any other value becomes
        // the control bar background.
        if (colorPrimary != -1) {
            this.controlsBackgroundColor = colorPrimary;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // The secondary argument becomes the foreground colour of the controls; -1 falls back to
        // the toolbar theme.
        applyColors(colorSecondary);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read at each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding happens only when no bind is live or pending, so repeated onStart calls do not
        // stack connections.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates AudioService if it is not running. Play requests later use
            // startService as well, so playback does not depend on this binding alone.
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent inside this app process. Each is created once per start and unregistered and
        // cleared in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // These five actions are the answers Audio239186_PlaylistManager sends for load, save and
        // expand requests; PlaylistManagerReceiver acts on them.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            // The same intent is used to start and to bind. Because the service is started, it
            // keeps running after onStop unbinds it.
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Before the playback connection arrives, audioService is usually null, so this shows the
        // idle state: seek bar disabled, times at 0:00 and the no_track title.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return to the screen. EXPANDED status
        // re-runs the expansion, SAVED reloads the file with a one-day max age (86,400,000 ms),
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239186_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Stores the first fully visible row and the playlist's player state and current track, so
        // refreshList can scroll back after a reload.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so this save does not overlap a running job.
        if (!playlistExpandable || Audio239186_PlaylistManager.isSavingOrExpanding(this)) {
        } else {
            savePlaylist();
        }
        // Cancelling before the unbind makes the cache reconciliation loop stop at its next
        // isCancelled check instead of running on while the screen is hidden.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Both flags are reset, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Unbinding does not stop the cache service because onStart also started it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these makes setTrackTitle and updateControls look the views up again. The null
        // seekBar also ends the progressUpdater chain at its next tick.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the pending item dropped, so a late result has no item to
        // fill in.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null)
            blinker.stop();
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going away for a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running. On restore, its presence alone
        // makes onCreate treat the info dialog as showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the info dialog shows.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The info fields are saved even when no dialog shows, so a restored dialog 2 redisplays
        // the same text without fetching again.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingPermissionIndex);
    }

    /**
     * All four cache actions take the same path. notifyDataSetChanged redraws every row, not only
     * the track named in the broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the audio service's
     * playback state, off the UI thread, then redraws the list on the UI thread if anything
     * changed. The activity field has no constructor and must be assigned before execute, since
     * doInBackground dereferences it at once.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio239186 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built at the end of doInBackground. A cancelled task skips
            // the redraw even when items changed.
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh.booleanValue()) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] records) {
            // Set by every branch that changes a cache record; the final Boolean carries it to
            // onPostExecute.
            boolean itemChanged = false;

            // Without both a playlist and a bound cache service nothing is checked, and the task
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the first loop also mirrors playback state into
                // the cache records. Without it, the second loop below runs only the file checks.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = false;
                    // True when the service's playlist is the same playlist as this screen's, so
                    // the service's current item is one of these rows.
                    if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                        isPlaylistPlaying = true;
                    }
                    // For a different playlist, each row is compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the walk
                    // between items instead of after the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.source;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            // Only sources the cache service has records for are checked against
                            // the disk.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved record whose file cannot be confirmed loses its saved
                                // flag. A file counts as present only when caching is enabled, the
                                // record names a file and that path exists.
                                if (cacheItem.saved) {
                                    boolean isInFilesFile;
                                    // This check is repeated in the other three file branches
                                    // below: a disabled cache or an empty file name counts as no
                                    // file without touching the disk.
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                        isInFilesFile = false;
                                    } else {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            isInFilesFile = true;
                                        } else {
                                            isInFilesFile = false;
                                        }
                                    }
                                    // A missing file is the only change for a saved record. A file
                                    // that is present leaves the record untouched and does not
                                    // mark the list as changed.
                                    if (!isInFilesFile) {
                                        activity.cacheService.setSaved(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (!(cacheItem.state != CacheItem.CacheState.DOWNLOADED)) {
                                    boolean isInFilesFile;
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                        isInFilesFile = false;
                                    } else {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            isInFilesFile = true;
                                        } else {
                                            isInFilesFile = false;
                                        }
                                    }
                                    // Example: a record in DOWNLOADED with the cache disabled goes
                                    // to READY, because a disabled cache counts as no file.
                                    if (!isInFilesFile) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    } else {
                                        activity.cacheService.setSaved(uri, true);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED record is sent to download, but
                                // only for downloadable tracks that are not live streams. This
                                // branch alone does not mark the list as changed.
                                if (autoQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean hasCacheDirective = false;
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        hasCacheDirective = true;
                                    }
                                    if (hasCacheDirective) {
                                        activity.cacheService.download(audioItem.source);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // This runs even for sources the cache has not loaded. The service's
                            // current row takes STREAMING or PLAYING while playing and PAUSED
                            // while paused, and each pass marks it as changed.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no current item, so only the saved and
                    // downloaded file checks from the loop above are repeated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.source;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean isInFilesFile;
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                        isInFilesFile = false;
                                    } else {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            isInFilesFile = true;
                                        } else {
                                            isInFilesFile = false;
                                        }
                                    }
                                    if (!isInFilesFile) {
                                        activity.cacheService.setSaved(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isInFilesFile;
                                    if (!cacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                        isInFilesFile = false;
                                    } else {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            isInFilesFile = true;
                                        } else {
                                            isInFilesFile = false;
                                        }
                                    }
                                    if (!isInFilesFile) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    } else {
                                        activity.cacheService.setSaved(uri, true);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for AsyncTask's Object result, then unboxed in onPostExecute.
            return new Boolean(itemChanged);
        }
    }

    private void updateControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle display is used when no service is bound or the service holds another
            // playlist: seek bar disabled at 0, both times 0:00, the no_track title and the
            // blinker stopped with the time visible.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // startBlink stops the blinker and makes the time label visible, provided the
                // label has been found.
                startBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // From here the service is bound and holds this playlist, so the seek bar accepts
                // drags even before a track is loaded.
                seekBar.setEnabled(true);

                boolean isPlaying;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // While the title view is cached, the title is replaced only when it is empty
                    // or shows no_track, so text set by broadcasts, such as an error message,
                    // stays. After onStop or playTrack the view field is null, and the title is
                    // always reloaded from the service.
                    if (titleView != null) {
                        if (statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                    } else {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no known position, shown as 0:00 with the bar at
                    // 0. The duration below follows the same rule.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    isPlaying = audioService.isPlaying();
                    // Starts the one-second refresh only while audio is playing. progressUpdater
                    // keeps rescheduling itself for as long as the service reports playing.
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags act: they seek
                // when this playlist is playing and update the time label in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made by setProgress calls in code report fromUser false, so
                        // updates from the service never seek back into it.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Asked again here because the playing state may have changed while the fields
                // above were being set.
                isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMsecs) {
        // Asks the manager to load Audio239186_playlist.json if it is no older than maxAgeMsecs.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers, and
        // NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.action.LOAD", null, this, Audio239186_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239186_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    private void savePlaylist() {
        // The current playlist goes into the manager's static slot before the SAVE intent is sent,
        // and startService delivers that intent to the service later, after this method returns.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.action.SAVE", null, this, Audio239186_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239186_playlist.json");
        Audio239186_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1) {
                    if (pendingPermissionIndex != -1) {
                        // If the user granted write settings and a sound action is still recorded,
                        // the flow goes on to the storage permission step with the saved type and
                        // row.
                        requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                }
            } else {
                // Returning without the grant drops the waiting action.
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so older versions
        // always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isNewHtml(String htmlContent) {
        // A null source gives false. Example: with lastInvalidHtml null, any non-null source gives
        // true; with it equal to the item's source, the result is false.
        return htmlContent != null && !htmlContent.equals(lastInvalidHtml);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch state is cleared before the dialog is posted, so later checks see no running
        // fetch.
        infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            // The body is posted because this method can be called from a fetch's result listener;
            // dialog and view calls then run on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    // With no stream metadata, only the item's title is shown, and an empty
                    // shoutcast text hides that section of the dialog.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes after two line breaks. Example: item "Radio"
                        // with song "Tune" gives "Radio", a blank line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The status reads online for any non-zero streamStatus. It is followed by
                        // the current/unique listeners, peak, max and bitrate, each on its own
                        // line.
                        trackShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // These fields are blanked because this path has no artist, album or year,
                    // which hides those sections in the dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 calls onPrepareDialog, which fills its views through
                    // refreshTrackInfoViews.
                    showDialog(2);

                    // The analytics label records whether the item's source differed from
                    // lastInvalidHtml.
                    if (isNewHtml(item.source)) {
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
        Dialog dialog = null;

        // These are managed dialogs: each id is built here once and reused until removeDialog, and
        // onPrepareDialog runs before every showing. Id 2 is the info dialog and id 3 the fetch
        // progress.
        switch (id) {
            case 2:
                // The content view is inflated fresh with each new dialog and kept in
                // trackInfoView for refreshTrackInfoViews.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later save no longer restores
                        // the info dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // The progress dialog shows an endless spinner; cancelling it, for example with
                // the back key, stops the fetch through the listener below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. The pending item is dropped and the
                        // dialog removed, so the next info request starts afresh.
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
        // Empty strings rather than null hide every optional section in refreshTrackInfoViews and
        // make the title fall back to track_has_no_title.
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
     */
    void applyTrackInfo() {
        if (pendingItem != null) {
            // The tags go onto the item object itself, so describeTrack can put album, artist and
            // year into later share text for this row.
            pendingItem.artist = trackArtist;
            pendingItem.album = trackAlbum;
            pendingItem.year = trackYear;
        }
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        TextView txtView;
        View viewHeading;
        View viewRule;
        // Nothing is filled unless the info is meant to show and the dialog's content view exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        txtView.setText(trackTitle);
                    } else {
                        txtView.setText(getString(R.string.track_has_no_title));
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                viewRule = trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each follow one rule: with text,
                // the heading, rule line and text are shown; with a null or empty value, all three
                // are GONE, so no empty section takes space.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewRule != null) viewRule.setVisibility(View.GONE);
                    if (txtView != null) txtView.setVisibility(View.GONE);
                }

                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewRule = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewRule = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewRule = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section is empty for files, whose info path sets no shoutcast text, and is
                // filled from stream metadata by showTrackInfo.
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                } else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewRule = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.GONE);
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                } else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewRule != null)
                        viewRule.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackDescription);
                        txtView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is re-applied only when the description section
                        // is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the new text has been laid out;
                            // before layout the ScrollView could not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the fields each time it shows, so a reused instance never
        // keeps another track's text.
        switch (id) {
            case 2:
                refreshTrackInfoViews();
                break;
            case 3:
                // Each showing of the progress dialog starts a fetch for the item that
                // onContextItemSelected stored in pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata, while other tracks read tags from an
                    // asset or file.
                    if (item.type.isLiveStream()) {
                        // When the source equals lastInvalidHtml, no fetch runs, and the dialog is
                        // built from the item's own fields with empty metadata.
                        if (isNewHtml(item.source)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener listener = new Audio239186_TrackInfoResultListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(item.source);
                        } else {
                            // showTrackInfo clears pendingItem and removes this progress dialog,
                            // then shows dialog 2.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback fiListener = new Audio239186_TrackInfoMetadataCallback(this, item);
                        // Asset paths are relative to the playlist's folder. Example: folder
                        // "audio" and source "t1.mp3" open "audio/t1.mp3"; a null or empty folder
                        // leaves the source as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fiListener);
                            infoTask = assetTask;
                            try {
                                String uri = item.source;
                                // Without a playlist the folder is null, and the source is opened
                                // as it stands.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, and the catch below handles that.
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, no task runs, and the info dialog
                                // shows what the item itself says.
                                e.printStackTrace();
                                if (handler != null) {
                                    handler.post(new Audio239186_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read from its
                            // source string by FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(fiListener);
                            infoTask = fileTask;
                            fileTask.execute(item.source);
                        }
                    }
                } else {
                    // No item means nothing to fetch. The error runnable is posted and the event
                    // recorded, and no task starts.
                    if (handler != null) {
                        handler.post(new Audio239186_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // With no playlist, or a position outside it, the menu stays empty.
        if (playlist != null) {
            // Each entry's item id is the row position and its group id the action, so
            // onContextItemSelected reads the row from getItemId.
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                // A null item gets a generic header and no info entry, but may still get the sound
                // and share entries.
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a phone radio as well as the flag; notification and
                // alarm entries need only their flags.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Remote files are downloaded to the audio cache (11 then plays it, 12 only
                // downloads), cancelled while queued or downloading (13) and deleted once there
                // (19).
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Without a bound cache service, the state comes from CacheItem.empty()
                    // instead of a real record.
                    CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.source) : CacheItem.empty();
                    // Example: a track still queued shows only cancel; a track that is neither
                    // saved nor queued or downloading shows both download entries.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position that populateContextMenu stored.
        int index = item.getItemId();

        // -1 is not a row, so such items and unknown groups go to the base class.
        if (index != -1) {
            String activityTitle;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first make sure system settings may be written (needed before API
                // 23 returns true), then ask for storage permission. The group number travels
                // along as the sound type.
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access, the user is sent to the system screen
                        // first; onActivityResult with code 50 resumes with the storage step.
                        boolean writeAllowed = canWriteSettings();
                        if (writeAllowed) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        boolean writeAllowed = canWriteSettings();
                        if (writeAllowed) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        boolean writeAllowed = canWriteSettings();
                        if (writeAllowed) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Sharing falls back to NowPlayingFormatter's title when describeTrack finds
                // neither a title nor a source for the row.
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                // describeTrack returns an empty string only when the item has no
                                // title and no source.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentItemIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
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
                // Group 6 only records the item and shows the progress dialog; onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: a play intent for this row is wrapped in a PendingIntent and
                // handed to the cache service with the download request as its autoplay intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean hasStreamInfo = false;
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                hasStreamInfo = true;
                            }
                            if (hasStreamInfo) {
                                // The play PendingIntent uses this first code; the reload
                                // PendingIntent draws its own code below.
                                int reloadRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent carries the row, the playlist id, the manager's
                                // action prefix and a non-empty title. The PendingIntent for the
                                // manager's load intent is added below.
                                Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239186_PlaylistManager.getActionPrefix());
                                if (title != null) {
                                    if (!title.isEmpty()) {
                                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                                    }
                                }
                                // The manager's load intent for the same playlist file is wrapped
                                // and travels inside the play intent under PLAYLIST_LOAD_INTENT.
                                Intent reloadIntent = Audio239186_PlaylistManager.createLoadIntent(this, "Audio239186_playlist.json");
                                // Each PendingIntent gets its own code from RequestCodes.next().
                                // Otherwise an equal intent with the same code would match an
                                // existing PendingIntent instead of making a new one. Both are
                                // immutable, as Android 12 and later require a mutability flag.
                                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                                PendingIntent reloadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, flags);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, reloadRequestCode, playIntent, flags);
                                // When no PendingIntent is returned, nothing is queued and the
                                // user is told the audio service could not start.
                                if (pendingPlayIntent != null) {
                                    // A bound cache service queues the download directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent starts the service through the application
                                    // context.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.source, false, true, pendingPlayIntent);
                                    } else {
                                        // The application context gives the service start no tie
                                        // to this activity's lifetime.
                                        Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    activityTitle = getString(R.string.Audio239186_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio239186");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download: the same two routes as above, without a play intent, and
                // AUTOPLAY false on the fallback intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean hasStreamInfo = false;
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                hasStreamInfo = true;
                            }
                            if (hasStreamInfo) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.source);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; without one, nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row from the start through playTrack and log a
                // Play event.
                case 14:
                    playTrack(index);
                    getEventName();
                    activityTitle = getString(R.string.Audio239186_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239186");
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    activityTitle = getString(R.string.Audio239186_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239186");
                    break;
                // Pause acts only when the row is the current track of the playlist the service
                // holds. The start position and resume flag are reset before the pause intent is
                // sent.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean shouldBePlayed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                shouldBePlayed = true;
                            }
                            if (shouldBePlayed) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Stop follows the same rule as pause and sends the service's stop action.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean shouldBeStopped = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                shouldBeStopped = true;
                            }
                            if (shouldBeStopped) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Group 18 rewinds a row to its start. For the service's current track it seeks to
                // 0 and clears the stored position; for any other row it only clears the stored
                // position, which needs the cache service.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isItemInCurrentPlaylist = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                isItemInCurrentPlaylist = true;
                            }
                            boolean wasItemUpdated = false;
                            // The stored position is cleared through playlist.getSource(index),
                            // the same source string the cache keys its records by elsewhere in
                            // this class.
                            if (isItemInCurrentPlaylist) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getSource(index), 0);
                                }
                                wasItemUpdated = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getSource(index), 0);
                                    wasItemUpdated = true;
                                }
                            }
                            // The redraw lets the rows show the cleared position.
                            if (wasItemUpdated) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Delete works like download: a direct call when bound, otherwise a DELETE intent
                // with the source through the application context.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.source);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Any known group reports the item as handled, even when its flag or a missing
            // playlist skipped the action.
            return true;
        }

        // Item id -1 reaches the base class here.
        return super.onContextItemSelected(item);
    }

    private void requestStoragePermission(int requestCode, int index) {
        // The type and row are stored before the check, so the dialog listener and
        // onRequestPermissionsResult can read them later.
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        // WRITE_EXTERNAL_STORAGE is checked at run time; a missing grant goes through the
        // rationale dialog or the system prompt, and an existing grant sets the sound at once.
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, the request waits for the
            // user's OK in the confirm dialog.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldExplain) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button requests the permission with the
                            // remembered type as request code, so onRequestPermissionsResult can
                            // match it. Any other button and cancel drop the action.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio239186.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogIface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The sound type (1, 2 or 3) is the request code, so onRequestPermissionsResult
                // can tell which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types, the only
            // types soundTypeName accepts.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Once the sound is handed off, nothing is pending any more.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1, 2 and 3 set the row stored in pendingPermissionIndex as ringtone, notification or
     * alarm sound when the first result is a grant. Any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;

        // The pending action is cleared after every result, granted or not, including codes
        // handled by the base class.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, given when the request is interrupted, counts as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The type and row are stored before the dialog, so onActivityResult can resume the flow after
     * the system screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for writing settings for the package named in
                        // the data Uri, with request code 50. Any other button or a cancel drops
                        // the action.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                        // onActivityResult resumes the flow for this code.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogIface) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * External storage must be in the "mounted" state. Live streams are refused, and a ringtone is
     * refused on devices without telephony; any other track is handed to SetRingtoneService with
     * the item, playlist folder and sound type.
     */
    private void setAsSound(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // Any storage state other than "mounted" ends here with a message naming the sound type.
        if ("mounted".equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // soundTypeName throws for types other than ringtone, notification and alarm,
                    // and callers pass only those three.
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        String typeName = soundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The service receives the folder too, since asset tracks are stored
                        // relative to it.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeName = soundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the ringtone, notification and alarm types are valid; others throw.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts that are present, followed by the
     * source for URL items. Example: title "T", artist "R", year "1999", no album gives "T (R,
     * 1999)".
     */
    private String describeTrack(AudioItem trackID) {
        String str = "";
        if (trackID != null) {
            String title = trackID.title;
            // A null or empty title falls back to the source alone, without tags.
            if (title != null && title.length() > 0) {
                String album = trackID.album;
                String artist = trackID.artist;
                String year = trackID.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: a title with only an album gives "T (A)"; no tags at all leaves the
                // title without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // URL items always add their source, after a space.
                if (trackID.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackID.source;
                }
                str = title;
            } else {
                // No title and no source leave the result empty.
                String uri = trackID.source;
                if (uri != null && uri.length() > 0) {
                    String source = trackID.source;
                    str = source;
                }
            }
        }
        // A non-empty result passes through the listening_to format. Nothing found gives "".
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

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
     * The refresh item's action view expands to show progress. Before the menu exists, the request
     * is kept in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // onCreateOptionsMenu replays this request once the refresh item exists.
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu, so a later onCreateOptionsMenu does not
     * restart a finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Share is kept as an always-shown action when enabled. The refresh item is kept only for
     * playlists that need refreshing and starts its animation if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share disabled, the item is removed from the inflated menu.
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
            menu.removeItem(R.id.share);
        }

        // refreshItem is set here, the only place it gets a value.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its common items to the same menu and supplies the return value.
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Checks the shuffle and repeat radio items to match the modes stored in preferences before
     * each display of the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleOptionId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks "on".
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleOptionItem = shuffleMenu.findItem(shuffleOptionId);
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                // OFF, and any mode not listed, checks the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOptionItem = repeatMenu.findItem(repeatOptionId);
                if (repeatOptionItem != null) {
                    repeatOptionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set retVal to false fall through to the base class at the end, including the
     * shuffle items after their mode is applied and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the expansion, so refreshList can scroll back
                // to it when PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                String activityTitle = getString(R.string.Audio239186_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239186");
                Analytics.logEvent("Audio", "Refresh", null);
                retVal = true;
                break;
            // Choosing a mode from the menu passes a null message, so no toast appears.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat is applied only when a playlist exists; otherwise the base class gets the
                // item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio239186.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.stop:
                // Stop is sent only to a bound service, but the item counts as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retVal = true;
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text plus the URL of its
                // current item. When the service has no track, describeTrack of the playlist's
                // current item is used. NowPlayingFormatter is the last fallback.
                String trackDescription = "";
                // The service's track is used even when it belongs to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0) {
                            // The no_track placeholder is never shared as a title.
                            if (!nowPlayingText.equals(this.getString(R.string.no_track))) {
                                trackDescription = getString(R.string.listening_to, nowPlayingText);
                            }
                        }
                    }
                    // Only a URL item adds its source, separated by a space from any text before
                    // it.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += currentItem.source;
                        }
                    }
                } else {
                    // -1 means the playlist has no current track, and then the formatter fallback
                    // applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackDescription = describeTrack(audioItem);
                    }
                }
                // An empty description gets NowPlayingFormatter's title, so the shared text is
                // never empty.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentItemIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackDescription);
                startActivity(intent);
                retVal = true;
                break;
            default:
                retVal = false;
                break;
        }

        // Every item not handled above is passed on to the base class.
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Sends the manager an EXPAND request with the four track array resource ids, the playlist
     * file name and SAVE_AFTER_EXPANDING. PlaylistManagerReceiver installs the result on
     * PLAYLIST_EXPANDED or stops the spinner on an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239186_PlaylistManager.class);
        // The expander carries the same id as in onCreate and the modes stored in preferences,
        // without tracks, since the manager adds them from the arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239186/playlist_351664_214224_239186";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        // This local shadows the field, so the screen's current playlist stays in place until the
        // expanded one arrives.
        Playlist playlist = expander.build();
        // The built playlist goes into the manager's static slot before the intent is started, and
        // the service handles the intent later.
        Audio239186_PlaylistManager.setPlaylist(playlist);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239186_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239186_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239186_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239186_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239186_playlist.json");
        // With this flag set, the receiver's EXPANDED branch does not save again, unlike the
        // LOADED branch.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Sets the row as current, hands the playlist to the service and starts the PLAY action from
     * the beginning. Without an adapter item or a bound service, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before the service gets the playlist, so the service
            // receives it already pointing at the chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // The adapter item must exist, which also requires refreshList to have attached an
        // adapter.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and no resume make the track start at its beginning rather than at a
            // stored position.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            // Sending PLAY through startService keeps the service running after this activity
            // unbinds.
            startService(playIntent);
            // Clearing the cached title view makes updateControls take the new title from the
            // service.
            titleView = null;
            // The play intent doubles as the bind intent when no connection is live; a live
            // connection just refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the repeat indicator, then stores
     * its name under "REPEAT_MODE", which getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatButton(repeat);
        // These preferences are the named file from getPrefs, not the per-activity file used for
        // the list position.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so getRepeatMode called right afterwards already
                // reads the new value.
                editor.commit();
            }
        }
        // A null or empty message shows no toast, which is how menu choices stay silent.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * The local playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled
     * only when its items differ from the local one's or there is no local playlist, and then the
     * mode name is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // Turning shuffle off only sets the mode; no reordering is done.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
            // Example: with the same items on both sides, only the local playlist is shuffled, and
            // the service's copy gets the new mode without a reshuffle.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameItems(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this value back through Enum.valueOf.
                editor.putString("PLAYLIST_MODE", shuffle.name());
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
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist shows the play button here.
        boolean isPlaylistPlaying = isPlaying && this.isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The single toast is created on first use with empty text, then only its text changes; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Later calls reuse this toast, so a new message replaces the one on screen
                // instead of queueing.
                if (toast == null) {
                    toast = Toast.makeText(Audio239186.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Means the service holds this playlist, not that audio is sounding; a paused or stopped track
     * of the same playlist also returns true.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * OFF and any other mode show the plain icon in the inactive colour, ONE_TRACK the repeat-one
     * icon in primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only this mode swaps in the repeat-one drawable; the other modes set the plain
                // one back.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour; SHUFFLE keeps the
     * current drawable and tints it primaryColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // No drawable is set for SHUFFLE, so the icon from the layout or an earlier
                // SEQUENTIAL call stays.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String timeString) {
        // Looked up on first use and kept, since onStop does not clear this view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Stores the text even when no title view exists, so saved state and the no_track comparisons
     * elsewhere see it.
     */
    private void setTrackTitle(String text) {
        // Set before the view lookup, so the text survives onStop, which clears titleView, and
        // comes back in the bundle.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blinker and makes the time visible, so the label is never left hidden after a
     * blink phase; does nothing before the label has been found.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * A fixed-name file shared by every instance of this screen holds the repeat and shuffle
     * modes. savePosition and refreshList use the per-activity file from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes "listIndex", and with a playlist also "playerState" and "currentTrack", to the
     * per-activity preferences file; commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example on an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences uses a file named after this activity class, separate from the
            // getPrefs file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for a
     * name that is not a RepeatMode constant, so only setRepeatMode's name() values may be written
     * under this key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // With no stored value, the OFF name is parsed, giving RepeatMode.OFF.
        Playlist.RepeatMode rm = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Same scheme as getRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as default; a
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode sm = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    @Override
    public void onClick(View v) {
        // Each control is told apart by view id. Play, pause and stop need a bound service,
        // previous and next fall back to moving the local cursor, and the indicators toggle modes
        // with a toast.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index from the
                // start; without a playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can also be -1 when the playlist has no current track, and
                    // that value is passed on as it is.
                    int itemIndex = 0;
                    if (playlist != null) {
                        itemIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    String activityTitle = getString(R.string.Audio239186_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239186");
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
                // When the service holds this playlist, it moves to the previous track. Otherwise
                // only the local cursor moves and the list redraws.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Without a playlist there is nothing to move, and an error toast appears.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other row plays from its start through playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        // A row tap always starts playback, even on the track that is already playing.
        if (position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String activityTitle = getString(R.string.Audio239186_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239186");
        }
    }

    /**
     * Connects the screen to AudioService. On connection, the controls are refreshed, the screen's
     * and the service's playlists are reconciled, and a pending autoplay or first-track play is
     * run.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service whose get may yield null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateControls();
            // A service already paused on this playlist starts the blinking time label straight
            // away.
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState currentState = audioService.getPlayerState();
                    if (currentState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // The reconciling needs both a local playlist and the service. A playlist that arrives
            // later is reconciled by PlaylistManagerReceiver instead.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no playlist or an empty one gets this screen's playlist.
                    if (serviceList != null && serviceList.size() != 0) {
                        // When the service already plays this playlist, its instance replaces the
                        // local one and goes to the adapter, so the screen and the service share
                        // one object. A service holding a different playlist is left unchanged.
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // The service gets the playlist with a zero start position and no resume,
                        // so a later play starts at the beginning.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    // The autoplay row plays only when the service is stopped, or paused on
                    // another playlist, so a track already playing here is not cut off. Either way
                    // the index is consumed.
                    if (autoPlayIndex >= 0) {
                        // Example: the service paused on this same playlist keeps its paused
                        // track, and autoPlayIndex is still reset to -1.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        pendingPlay = false;
                    } else if (pendingPlay) {
                        playTrack(0);
                        pendingPlay = false;
                    }
                }
            }
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy, so code that
        // checks only for null can still reach a service whose connection was lost.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service and prepares its record file as soon as it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is set as current before the old per-screen file is merged
            // into it and deleted, so the merged records go into audio_cache.dat.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239186_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags and pendingTask are cleared; cacheService keeps its reference.
            cacheBound = false;
            pendingTask = null;
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service holding no playlist
        // gets the new one directly, without any index carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.validate();
                // Callers assign the field before calling, so this compares the service's playlist
                // with the new one. When the two are identical, the index search is skipped.
                if (!activePlaylist.isIdenticalTo(playlist)) {
                    // A service playing some other playlist keeps it; this method returns without
                    // handing anything over.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // Example: the service at index 3 whose row 3 no longer matches the item
                    // playing causes a search for that item in the new list.
                    if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem mostRecentTrack = audioService.getCurrentItem();
                        if (mostRecentTrack != null) {
                            // The item is searched for by equality first and then by source, so a
                            // reloaded copy with the same source still matches.
                            trackIndex = newPlaylist.indexOf(mostRecentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfSource(mostRecentTrack.source);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track not found (-1) leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new playlist whenever the
                // service had a playlist, identical or not.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached only when the service had no playlist or holds the same one. The start
            // position is reset to 0 so a later play starts at the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED install the playlist from the
     * manager's static slot, NOT_LOADED starts an expansion, and ERROR stops the spinner only for
     * expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Callbacks: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, ERROR.

            String action = intent.getAction();
            // A loaded playlist replaces the current one, gets the stored modes, goes to the
            // service and the list, and is saved back before the controls refresh.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when a service is bound and holds no
                // playlist or the same one as the screen. Example: a service playing another
                // playlist gives false, and that playlist is left in the service below.
                boolean shouldSync = audioService == null || !(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is taken from the manager's static slot, not from the intent; when it
                // is null, nothing changes.
                Playlist newPlaylist = Audio239186_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes stored in preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Saving right after loading writes the playlist back with the stored modes
                    // through the manager's static slot.
                    savePlaylist();
                    // When this is true, the service gets the new playlist again with a zero start
                    // position, after syncServicePlaylist may already have done so.
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // After reloading, a service paused on this playlist restarts the blinking
                    // time label.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState currentState = audioService.getPlayerState();
                            if (currentState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that cannot be loaded from the file is built again by expanding the
                // track arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the LOADED branch, without the save (the expansion already
                // saved it) and without the controls refresh.
                boolean shouldSync = audioService == null || !(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio239186_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // As in the LOADED branch, the service is re-pointed only when it had no
                    // playlist or the same one.
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239186.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect; saving and loading errors, and an
                // error without a status extra, are ignored.
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a constant name of PlaylistStatus. Only
                    // an expand error stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    switch (playlistStatus) {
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
     * Attaches or updates the adapter, scrolls back to the saved position and, with a bound
     * service, runs a pending autoplay or first-track play.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        // The first call builds the adapter with this activity as context and both listeners;
        // later calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239186));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row savePosition stored, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // The autoplay and pending-play checks need both a playlist and a bound service; otherwise
        // they wait for onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay plays only a stopped service, or one paused on another playlist, and
                // then always consumes the index.
                if (autoPlayIndex >= 0) {
                    boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else {
                    // Without a requested play, the method ends here.
                    if (!pendingPlay) {
                        return;
                    }
                    boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                        playTrack(0);
                    }
                }
                // Any requested play has been handled once the service was checked, whether it
                // started or not.
                pendingPlay = false;
            }
        }
    }

    /**
     * Runs on the UI thread through seekBar.postDelayed. Each run shows the service's position and
     * schedules the next one after 1000 ms while the service is playing. The chain ends when
     * playback stops, the service reference is null or onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service or a seek bar the chain ends, and updateControls starts a new one
            // on the next play.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no known position; the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    // Rescheduling only while playing lets a pause end the chain by itself.
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Turns playback broadcasts into control updates, but only while the service holds this
     * playlist; broadcasts for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every action is dropped when no service is bound or it holds another playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // rejects any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the bar and time to 0, shows play, stops the blinker and
                    // clears the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        // The no_track placeholder is kept, and any other title is emptied.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing title and the pause button at
                    // once, with the time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs the full updateControls, which also restarts the progress
                    // chain.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    // Paused shows play and starts the blinker; the next Playing or Stopped
                    // broadcast stops it through startBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since rows show playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra moves the bar and time; without a seek bar the broadcast
                // is ignored.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text is replaced by an
                // empty string when the service is stopped and the title is not already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // This stopped-state rule matches the Stopped case above, which also empties
                    // the title.
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
