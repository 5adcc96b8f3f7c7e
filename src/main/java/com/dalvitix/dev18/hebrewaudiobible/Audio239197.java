/*
 * Shows one playlist of audio tracks in a list with playback controls. It drives playback by
 * binding to AudioService and sending it intents, and binds to AudioCacheService for download and
 * cache state. onCreate obtains the playlist in one of three ways: it reuses the playlist
 * manager's playlist, asks the manager to load a saved JSON playlist, or builds one from
 * string-array resources. onStart binds both services and registers four local broadcast
 * receivers, and onStop releases each of them. The playlist field is shared state: the manager's
 * broadcasts replace it, the service receives it when it connects or a track is played, and
 * isSamePlaylist decides whether service events concern this screen. Shuffle and repeat modes are
 * kept in a private preferences file and mirrored in both playlists.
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

/*
 * Audio activity: lists the tracks of the playlist and controls playback through the AudioService.
 */
public class Audio239197 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * A static field, so one state object is shared by every instance of this activity for the
     * life of the process and outlives recreation; checkActivityState hands it to the base class
     * check.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    /**
     * Background color of the music controls bar, stored by applyColors only when it is given
     * something other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * The playlist shown in the list. It is replaced by the service's own instance when the
     * service already holds the same playlist, and by the playlist manager's result on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, so an older reference held across those events no
     * longer matches what the list shows.
     */
    private Playlist playlist;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored across recreation and compared with the no_track string to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM; ///< read from the preferences in onStart

    private Toast statusToast = null; ///< used to show statuses in toast bubbles after changing modes, etc.

    private int primaryColor = 0xDFFFFFFF;  ///< color of the playback controls and their texts
    private int accentColor = 0xDFFFFFFF; ///< color of the shuffle and repeat indicators when they are off

    /**
     * The value -1 means nothing to auto-play. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a service and a playlist consumes it and resets it to
     * -1, so the requested track is started at most once per creation.
     */
    private int autoPlayTrack = -1; ///< intent extra AutoPlayTrack, auto-plays specified track when the service is ready

    private boolean pendingAutoPlay; ///< if set, the first track is played once the service and playlist are ready

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Raised just before each bindService call; together with serviceBound it keeps onStart from
     * binding twice and lets onStop unbind a connection that was requested but has not yet been
     * established.
     */
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so it is true once the bind request is accepted,
     * before onServiceConnected runs; cacheService can therefore still be null while this flag is
     * true, which is why callers test cacheService itself.
     */
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheHelper;

    /**
     * Cancelled with interruption and dropped in onStop, so its background loop ends at the next
     * isCancelled check.
     */
    private CacheUpdateTask cacheUpdateTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private boolean ringtoneEnabled = false; ///< add "set as ringtone" to context menu?
    private boolean notificationEnabled = false; ///< add "set as notification sound" to context menu?
    private boolean alarmEnabled = false; ///< add "set as alarm sound" to context menu?
    private boolean shareEnabled = true; ///< add "share" to context menu?
    private boolean shareActionEnabled = true; ///< add "share" menu action?

    private LocalBroadcastManager localBroadcastManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes it flash
     * while playback is paused. Starting from blinkVisible false, the first tick hides the view
     * and sets the flag, the second shows it again, and so on; resetBlink stops the timer and
     * forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, on the main thread, so runnables posted to it by the track info
     * code run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second: it copies the current position to the seek bar and the
     * elapsed-time text, then reschedules itself only while the service reports playing, so
     * pausing or stopping ends the loop. A position of -1 shows "0:00". Setting seekBar to null,
     * as onStop does, also ends it on the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos;
                    curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Passed to NowPlayingFormatter.getTitle to build a fallback share text when neither the
     * service nor the playlist gives one.
     */
    int lastTrackIndex = -1;
    /**
     * Display rotation seen in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Manage AudioService connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService connects. It refreshes the controls first,
        // then reconciles the playlists: the service keeps its own playlist unless it has none,
        // and if it holds the same playlist this screen adopts that instance. A pending auto-play
        // request is handled last, once both sides agree on the playlist.
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder, and serviceReference.get() can yield null,
            // which is why every later step checks audioService.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            updateServiceState();
            // If the service is already paused on this playlist, the elapsed time resumes flashing
            // just as it would after a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                    if (blinkTimer != null)
                        blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                // A missing or empty background playlist is replaced by this screen's playlist,
                // set to start at position 0 without resuming, so nothing that is playing is
                // interrupted.
                if ((backgroundPlaylist == null || backgroundPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // When the service plays the same playlist, its instance is used here too, so
                    // the current index and player state shown in the list are those of the
                    // background player rather than of the freshly built copy.
                    if (playlist.isSamePlaylist(backgroundPlaylist)) {
                        playlist = backgroundPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // update the adapter just in case items have changed or maybe sort order is different
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(backgroundPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // Because && binds tighter than ||, this reads "stopped, or paused on another
                    // playlist". For example, if the service is paused on this same playlist the
                    // request is dropped and the paused track is kept; both flags are cleared
                    // either way so the request runs once.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed from the saved preferences now that the service is known,
            // because the modes may have changed while the screen was away.
            updateShuffleIcon(Audio239197.this.getShuffleMode());
            updateRepeatIcon(Audio239197.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference and serviceBinding is
        // left as it was.
        @Override public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect it points the cache service at the shared "audio_cache.dat" file and then
        // calls mergeAndDeleteCache with this screen's own cache file name; the order matters
        // because the merge needs the current file to be set.
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // get a reference to the service so we can use it
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239197_cache.dat");
        }

        // Called when connection to the service has been lost.
        @Override public void onServiceDisconnected(ComponentName componentName) {
            // cacheHelper is dropped together with the flag when the connection is lost.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected final boolean checkActivityState() {
        // Delegates to the static activityState with the literal "none".
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the string-array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239197_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the recycler view, which onCreate uses without a null check, and
        // may contain the music_controls ViewStub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and restores dialog and permission state from savedInstanceState. It
     * then obtains the playlist in one of three ways: it reuses the playlist manager's playlist,
     * asks the manager to load the saved expandable playlist, or builds it from the string-array
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239197_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's inflated id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty space is reserved.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need their click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // improve performance because content is not changing size
        recyclerView.setHasFixedSize(true);
        // Kept in a field because savePlaybackState reads the first visible row from it and
        // refreshPlaylistAdapter scrolls it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag becomes true if either track info dialog was open: dialog 2 (the saved
        // ShowingTrackInfo) or dialog 3 (a saved GettingTrackInfo item means the info was still
        // being fetched).
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            // Restoring the last bad page keeps isNewPage from fetching metadata again for a
            // stream whose info page already failed.
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text puts back an error or status message that was shown before
            // recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            // Remembers that the refresh progress should appear once onCreateOptionsMenu finds the
            // refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Pending permission state is restored so that a ringtone request survives recreation
            // while the system permission screens are shown; -1 means no request.
            pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can name a track to start; it is played once both the service and
            // the playlist are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay starts false on every creation.
        pendingAutoPlay = false;

        // isActive asks the playlist manager whether it already holds a playlist for this screen.
        if (!Audio239197_PlaylistManager.isActive(this)) {
            // the playlist manager has no playlist yet, so check for an expandable playlist and
            // fall back to building a playlist from simple string array resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239197_track_types, R.array.Audio239197_track_files);
            if (playlistExpandable) {
                // load the expanded playlist from the file system
                needRefreshAction = true;
                // 86400000 ms is one day, sent as MAX_AGE_MILLISECS; when a track info dialog was
                // open before recreation, 0 is passed instead. No adapter exists until the manager
                // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylistFromDisk(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // build the local playlist only; it is replaced by the service's playlist when the
                // service is connected and plays the same playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio239197.this);
                // The same id is given to the expander in requestExpandPlaylist, so both routes
                // build playlists under one id.
                expander.id = "Audio239197/playlist_351664_214224_239197";
                // addTracks reads the files, titles, descriptions and types arrays, and the
                // returned expander is configured and built; shuffle and repeat modes come from
                // the saved preferences rather than defaults.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(Audio239197.this, R.array.Audio239197_track_files, R.array.Audio239197_track_titles, R.array.Audio239197_track_descriptions, R.array.Audio239197_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // reuse playlist previously loaded
            if (savedInstanceState == null) {
                // On a fresh start these two flags are computed here; with saved state they were
                // already restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239197_track_types, R.array.Audio239197_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, only the progress indicator is shown; the
            // playlist arrives with the PLAYLIST_EXPANDED broadcast.
            if (Audio239197_PlaylistManager.isExpanding(this))
                // still expanding playlist...
                showRefreshItem();
            else {
                playlist = Audio239197_PlaylistManager.getPlaylist();
                refreshPlaylistAdapter();
            }
        }

        // Set actions when the volume keys are pressed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // find layout to insert ad banners into and refresh the ads
        AdManager.loadAd(Audio239197.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The rotation is kept in lastRotation when a display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the primary color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Update the primary and accent colors and apply them to the music controls.
     *
     * @param color A color to override the value provided by the toolbar theme, if -1
     * then use the value provided by the toolbar theme
     */
    private void applyColorTheme(int color) {
        // -1 selects the theme value. Because -1 is also the int value of opaque white, that color
        // cannot be requested explicitly through this parameter.
        if (color == -1) {
            int navTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute (id 0), primaryColor keeps its previous value, which
            // starts as the field initializer.
            if (navTheme != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, navTheme));
            }
        } else {
            primaryColor = color;
        }
        // The accent starts equal to the primary color and is replaced by the theme's inactive
        // color when a toolbar theme exists, so without a theme the shuffle and repeat indicators
        // share the primary color.
        accentColor = primaryColor;
        int navTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (navTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, navTheme), primaryColor);
        }
        // set the colors of the controls on the playback toolbar
        ImageView playControl = (ImageView)findViewById(R.id.play);
        // SRC_IN tints each icon with the color while keeping the icon's own shape and
        // transparency.
        if (playControl != null) {
            playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView)findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevControl = (ImageView)findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView)findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleControl = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            // Shuffle and repeat get the accent color here; updateShuffleIcon and updateRepeatIcon
            // switch them to the primary color when their mode is on.
            shuffleControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatControl = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A controlsBackgroundColor of -1 leaves the controls bar untouched, and primaryColor is
     * passed on to applyColorTheme, where -1 again means the theme's value.
     */
    @Override
    protected final void applyColors(int controlsBackgroundColor, int primaryColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            // set the background color of the linear layout that contains the music controls
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
        }
        applyColorTheme(primaryColor);
    }

    /**
     * Lower-cases the literal, so it always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pairs with onStop: each binding and receiver made here is released there, and each step is
     * guarded by its flag or null field so a second onStart without onStop does not register
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // decide which player to use at run-time
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the AudioService so we can communicate with it
        if (!serviceBound && !serviceBinding) {
            // The flag is raised before bindService so that onStop can unbind even if
            // onServiceConnected has not yet run.
            serviceBinding = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // handle playback status broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent within this
            // process reach them. All five service actions reach AudioServiceReceiver, which drops
            // them unless the service holds this playlist.
            final IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // handle ringtone set broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, for a set ringtone or an error.
            final IntentFilter ringtoneFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // use to receive notifications from the playlist manager
        if (playlistManagerReceiver == null) {
            // Playlist manager results for loading, saving, expanding and errors, each handled in
            // PlaylistManagerReceiver.
            final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // Status changes, downloads, deletions and loads all trigger the same action, a redraw
            // of the whole list.
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Until onServiceConnected runs, this works with whatever audioService holds, showing the
        // idle state while it is null.
        updateServiceState();
    }

    /**
     * Saved and restored across recreation; true when isExpandable accepts the track-type and file
     * arrays, in which case the playlist manager loads, expands and saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only while the menu keeps its refresh item; showRefreshItem and hideRefreshItem use
     * null to know the menu is not there.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the refresh item existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean startProgressWhenReady;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the screen comes back from being stopped.
        // EXPANDED status triggers a new expansion and returns, SAVED reloads the saved file
        // accepting one day of age, and any other status does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239197_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // playlist is saved so load it
                loadPlaylistFromDisk(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // normal AppCompatActivity behavior
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, so they are current if
        // the process ends while the screen is away.
        savePlaybackState();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(Audio239197.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist back through the manager unless it is already saving or expanding.
        if (playlistExpandable && !Audio239197_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        // The task is cancelled before the services are released, so its loop stops reading them.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, because serviceBinding is checked as
            // well.
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // no longer need to handle playback status broadcasts from the AudioService
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceBound) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updateServiceState look them up again; with
        // seekBar null the progress updater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears startProgressWhenReady.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // The running track info task is cancelled and the pending item dropped before the base
        // class tears the activity down.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        // Only the reference is cleared; the binding itself was already released in onStop.
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same name; renaming it on one side
     * alone loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // GettingTrackInfo is written only while an info fetch is pending; onCreate treats its
        // presence as an open progress dialog.
        if (pendingTrackItem != null)
            out.putParcelable("GettingTrackInfo", pendingTrackItem);
        out.putString("LastBad7Html", lastBadPage);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    out.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
        out.putInt("PendingPermissionType", pendingRequestType);
        out.putInt("PendingPermissionTrack", pendingItemIndex);
    }

    /**
     * The values are read in onCreate, so nothing more is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without tracks but with this screen's id and modes, then
     * asks the manager service to fill it from the string arrays and save it; the result comes
     * back as a PLAYLIST_EXPANDED broadcast.
     */
    private void requestExpandPlaylist() {
        // The intent is built with the application context.
        Intent expandIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239197_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio239197.this);
        expander.id = "Audio239197/playlist_351664_214224_239197";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // hand the playlist to the playlist manager which expands it
        Audio239197_PlaylistManager.setPlaylist(expander.build());
        // setPlaylist above has already handed over the playlist, before startService below, so it
        // is in place when the EXPAND intent is handled.
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239197_track_files);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239197_track_titles);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239197_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239197_track_types);
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239197_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same file
        // that loadPlaylistFromDisk reads.
        expandIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows or defers the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status hides it.
        showRefreshItem();
    }

    /**
     * Makes the list show the current playlist, restores the saved scroll position, and starts any
     * pending auto-play once the service is available.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            // we are not ready to create the adapter yet because the recycler view isn't setup
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // create an adapter for the playlist
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239197));
        } else {
            // set the playlist of the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaybackState in this activity's own preferences; 0, the top
        // row, when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start a pending auto-play
        if (playlist != null && audioService != null) {
            // The same start rule as in onServiceConnected applies: play when the service is
            // stopped, or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else {
                // With nothing pending the method returns here, so pendingAutoPlay is only cleared
                // in the two branches above.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /* Handle clicks on list items */

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Plays the tapped row and logs a Play event under this screen's name.
        getEventKey();
        getString(R.string.Audio239197_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239197");
    }

    /**
     * Selects the track, hands the whole playlist to the service and starts that index with a play
     * intent; without a service only the selection changes.
     */
    private void playTrack(int trackIndex) {
        // set the playlist's currently selected item to the item that is played
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The adapter item only serves as an existence check: an index the adapter cannot resolve
        // stops here, though the playlist index above has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Start position 0 and no resume, so the chosen track plays from its beginning.
            audioService.setResumePlayback(false);

            // send intent for audio service to play the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in TRACK_INDEX; startService keeps the service running beyond the
            // binding.
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);

            // start or resume playback of the audio file
            startService(intent);
            // Forcing a new lookup of the title view makes the next updateServiceState rewrite the
            // title with the new now-playing text.
            trackTitleView = null;
            // If the binding was lost it is made again, so onServiceConnected refreshes the
            // controls; otherwise they are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * Gets the SharedPreferences of the audio player.
     *
     * @return SharedPreferences instance
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file holding the shuffle and repeat modes, separate from
        // getPreferences, which holds this activity's list position and playback state.
        String prefsName = "com.example.dev18.hebrewaudiobible.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, stores it under REPEAT_MODE and
     * shows the optional message; commit writes the file before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String statusMessage) {
        // save the setting in the audioService
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * The activity's playlist is shuffled at once. The service's playlist is shuffled separately
     * unless hasSameItems reports it holds the same tracks, so a shared playlist is shuffled only
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String statusMessage) {
        // Choosing SEQUENTIAL only records the mode; shuffle() is called only for SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist backgroundPlaylist;
        if (audioService != null)
            backgroundPlaylist = audioService.getPlaylist();
        else
            backgroundPlaylist = null;
        if (backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist samePlaylist is false, so the service's playlist is
                // shuffled on its own.
                boolean samePlaylist = playlist != null ? backgroundPlaylist.hasSameItems(playlist) : false;
                if (!samePlaylist) {
                    backgroundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Reads the saved mode, OFF by default. valueOf never returns null and throws for a stored
     * name that is not a RepeatMode constant, so the fallbacks below are reached only when the
     * preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default; the fallbacks
     * again run only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Skipped entirely while layoutManager is null. Stores the first fully visible row and, with a
     * playlist, its player state name and current index in this activity's preferences;
     * refreshPlaylistAdapter scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                // this component is empty or too small to even show the first item
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* Methods for action bar menus */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from the playlist options resource, then adjusts the share and
        // refresh items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as an action with the share icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem actionShare = menu.findItem(R.id.share);
            if (actionShare != null) actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (actionShare != null) {
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and progress requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class adds its common items and decides the return value.
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Checks the submenu entry matching the saved modes before each display. For shuffle,
     * SEQUENTIAL checks shuffle_mode_off and any other mode checks shuffle_mode_on; for repeat,
     * any mode besides ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case ONE_TRACK:
                    repeatModeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(repeatModeItemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; cases that set it false let the base class see the item as well.
        boolean handled = true;

        int id = item.getItemId();

        switch(id) {
        case R.id.goto_current_track:
            // goto_current_track always shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Repeat items need a playlist; without one the item goes to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        case R.id.shuffle_mode_off:
            // Shuffle items change the mode and, because handled is false, also pass the item to
            // the base class.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                // Stop is sent only when a service is known.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.share:
            // The share text is chosen in order: the service's now-playing text unless it is the
            // no_track text, with a URL source appended; else the playlist's current item; else a
            // title from NowPlayingFormatter for lastTrackIndex.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String tmp = audioService.getNowPlayingText();
                if (tmp != null && tmp.length() > 0 && !tmp.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, tmp);
                }
                AudioItem pendingItem = audioService.getCurrentItem();
                if (pendingItem != null && pendingItem.isUrl()) {
                    // For example now-playing text "T" and a URL item give the listening_to text
                    // for "T", then a space and the URL.
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += pendingItem.source;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildShareText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, lastTrackIndex));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sharingIntent);
            break;
        case R.id.refresh:
            // The list position is saved before re-expanding, so refreshPlaylistAdapter can scroll
            // back when the new playlist arrives.
            savePlaybackState();
            requestExpandPlaylist();
            getEventKey();
            getString(R.string.Audio239197_activity_title);
            // Two Refresh events are logged, one labelled with this screen and one without a
            // label.
            Analytics.logEvent("Audio", "Refresh", "Audio239197");
            Analytics.logEvent("Audio", "Refresh", null);
            break;
        default:
            handled = false;
            break;
        }
        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Does not look at the player state: it is true whenever the service and the playlist both
     * exist and isSamePlaylist says the service holds this playlist, even when stopped. Broadcast
     * handling and the controls use it to decide whether an event concerns this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /* Context menu methods */

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action and its item id carries the row position, which
        // onContextItemSelected reads back. Nothing is added without a playlist or for an invalid
        // position.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info (group 6) is offered only when the item exists.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, since isCellularPhone is false only
                // for PHONE_TYPE_NONE.
                if (ringtoneEnabled && isCellularPhone())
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
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service, CacheItem.empty() is checked instead.
                    CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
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
    }

    /**
     * Dispatches on the group id set in populateContextMenu; the item id is the playlist position,
     * and an id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
        case 1:
            // Ringtone, notification and alarm (groups 1 to 3) need the write settings permission
            // first, then storage; the group number doubles as the request type carried through
            // both permission steps.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
            }
            break;
        case 4:
            // Uses buildShareText for the chosen row, falling back to the lastTrackIndex title
            // when that text is empty.
            if (shareEnabled) {
                Intent sharingIntent = null;
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemIndex);
                    if (playlistItem != null) {
                        String listeningTo = buildShareText(playlistItem);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, lastTrackIndex));
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sharingIntent != null)
                    startActivity(sharingIntent);
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(itemIndex);
                if (playlistItem != null) {
                    playlistItem.type.isLiveStream();
                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // pendingTrackItem to start the matching info loader.
                    pendingTrackItem = playlistItem;
                    showDialog(3);
                }
            }
            break;
        case 7:
            handled = false;
            break;
        case 11:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(itemIndex);
                if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next.
                    // PendingIntents that differ only in extras count as the same one, so a shared
                    // code would let a later request replace an earlier one. Both are immutable, as
                    // Android 12 and later require a mutability flag.
                    int requestCodeToPlayTrack = RequestCodes.next();
                    // FLAG_IMMUTABLE exists from API 23 (M), so earlier versions pass 0.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                    // Local copies of the playlist and title are taken for the play intent built
                    // below.
                    Playlist pendingPlaylist = this.playlist;
                    String trackTitle = playlistItem.title;

                    // start playing the specified track
                    Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                    // The play intent carries the track index, player type, playlist id and the
                    // manager's action prefix, for the service to use when the cache service fires
                    // it.
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    if (pendingPlaylist != null) {
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", pendingPlaylist.id);
                    }
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239197_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
                    }

                    // make it so the corresponding playlist is loaded from the filesystem
                    Intent loadIntent = Audio239197_PlaylistManager.createLoadIntent(this, "Audio239197_playlist.json");
                    // A second PendingIntent, asking the manager to load the saved JSON playlist,
                    // rides inside the play intent.
                    int requestCodeToLoadPlaylist = RequestCodes.next();
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, requestCodeToLoadPlaylist, loadIntent, flags);
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    /* Use the Audio Cache Service to auto-play the specified track using a PendingIntent */

                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCodeToPlayTrack, playIntent, flags);
                    if (pendingPlayIntent != null) {
                        // A bound service takes the request directly; otherwise the same download
                        // with AUTOPLAY true goes by intent.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(playlistItem.source, false, true, pendingPlayIntent);
                        } else {
                            // start caching the audio and set it to auto-play after it is cached
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", playlistItem.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        getEventKey();
                        getString(R.string.Audio239197_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239197");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(itemIndex);
                if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        // Download only, with no auto-play, either directly or by intent.
                        cacheService.download(playlistItem.source);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", playlistItem.source);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound service; there is no intent route here.
            if (playlist != null && cacheService != null) {
                AudioItem playlistItem = playlist.getItem(itemIndex);
                if (playlistItem != null) {
                    cacheService.cancelDownload(playlistItem.source);
                }
            }
            break;
        case 14:
            // Groups 14 and 15 both play the row and log a Play event.
            playTrack(itemIndex);
            getEventKey();
            getString(R.string.Audio239197_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239197");
            break;
        case 15:
            playTrack(itemIndex);
            getEventKey();
            getString(R.string.Audio239197_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239197");
            break;
        case 16:
            if (audioService != null && playlist != null) {
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                // Rewind (18): the current track of the service's playlist is sought to 0 and its
                // cached position reset; any other row only has its cached position reset, which
                // needs the cache service. The list is redrawn when either happened.
                boolean autoPlay = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getSource(itemIndex), 0);
                    }
                    autoPlay = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getSource(itemIndex), 0);
                        autoPlay = true;
                    }
                }
                if (autoPlay) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(itemIndex);
                if (playlistItem != null) {
                    if (cacheService != null)
                        cacheService.deleteDownload(playlistItem.source);
                    else {
                        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", playlistItem.source);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            handled = false;
            break;
        }

        // Unhandled groups fall back to the base class.
        if (!handled)
            return super.onContextItemSelected(item);
        return handled;
    }

    /**
     * -1 means no request in flight. Both values are set when a ringtone action starts, kept
     * across recreation, and reset after every completion, refusal or cancel.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Asks for WRITE_EXTERNAL_STORAGE using the request type as request code, after a rationale
     * dialog when the platform advises one; if the permission is already held it calls
     * setAsRingtone at once.
     */
    private void requestStoragePermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // check for permission to write to storage
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(Audio239197.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio239197.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking for it
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // open Android's permission window
                            ActivityCompat.requestPermissions(Audio239197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // open Android's permission window
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // permission is already granted, start the service to set the ringtone
            switch (requestType) {
            // Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons, told apart by which; the cancel listener covers back
     * or a touch outside.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Codes 1 to 3 finish a ringtone request using pendingItemIndex, stored before the system
     * dialog opened; other codes go to the base class. The pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code for the system write settings screen, outside the 1 to 3 range used for the
     * storage permission request.
     */
    private final static int WRITE_SETTINGS_PERMISSION_CALLBACK = 50;

    /**
     * Explains why write settings is needed, then opens the system screen for this app; the answer
     * comes back through onActivityResult, which checks canWriteSettings again.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // open the system screen that grants the write settings permission
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI names the app whose setting the screen shows.
                    intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CALLBACK);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        showPermissionRationale(message, onClickListener, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime check, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Values shown by dialog 2, filled by showTrackInfo or by a loader's callbacks and saved
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The info dialog's inflated view, set by onCreateDialog.
     */
    private View trackInfoView;

    volatile String lastBadPage;  ///< URI of the last stream whose info page was not valid

    /**
     * Called from the metadata loader's callback. The shared state is cleared at once, and the
     * dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        // display the dialog box on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (3), so a later showDialog(3) builds it anew.
                    removeDialog(3);

                    // Without metadata the dialog shows only the item's title and no stream
                    // status.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // For example item title "A" and song title "B" give "A", two line
                            // breaks, then "B".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // streamStatus 0 selects the offline text and any other value the online
                        // text; listener counts, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast =
                            (metadata.streamStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked, so their sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // reset the scroll position of the track info
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), since refreshTrackInfoViews fills
                    // the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logged as valid when the source differs from lastBadPage.
                    if (isNewPage(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Blanks the track-info fields before a loader's result fills them.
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
     * Ends the loader and keeps the tags it found with its item, where the share text reads them.
     */
    void applyTrackInfo() {
        // The tags are copied onto the item, so a later share of that row through buildShareText
        // includes them.
        if (pendingTrackItem != null) {
            pendingTrackItem.artist = trackInfoArtist;
            pendingTrackItem.album = trackInfoAlbum;
            pendingTrackItem.year = trackInfoYear;
        }
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Does nothing until the dialog view exists and the info is marked as showing.
        if (showingTrackInfo && trackInfoView != null) {
            // set title
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title falls back to track_has_no_title.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            // set artist, album, year, shoutcast, description fields (or hide them)
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            // Each optional section, its heading, divider line and text, is shown only when its
            // value is non-empty and set to GONE otherwise, so no space is left for it.
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // restore the scroll position once the scroll view is laid out
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll offset is restored only when there is a description to
                    // show.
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null source that differs from lastBadPage. With lastBadPage null any
     * non-null source counts as new; a null source never does.
     */
    private boolean isNewPage(String html) {
        if (html != null && !html.equals(lastBadPage)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while the info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case 2:  // Audio Info dialog
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in trackInfoView, where refreshTrackInfoViews and
            // onSaveInstanceState find it.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    // ok
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo, so the saved state no
                            // longer reports the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = alertDialogBuilder.create();
            break;
        case 3: // Get Audio Info dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog, so the next
                        // showDialog(3) builds a new one; nothing happens when no loader runs.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                }
            );
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs before each display of a managed dialog.
        super.onPrepareDialog(id, dialog);

        // set the dialog box content just before showing it
        if (id == 2) {
            // Show Track Info dialog
            refreshTrackInfoViews();
        } else if (id == 3) {
            // Get Track Info dialog
            final AudioItem item = pendingTrackItem;
            // Live streams fetch stream metadata unless their URI is the last known bad page.
            // Other items read file or asset tags.
            if (item != null) {
                // Live streams use MetadataFetchTask; a source equal to lastBadPage skips the
                // fetch and shows the title alone through showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (isNewPage(item.source)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio239197_TrackInfoResultListener(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        // Stored so onDestroy and the progress dialog's cancel listener can stop
                        // it.
                        trackInfoLoader = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.source});
                    } else {
                        // showTrackInfo posts its work, so dialog 3 is removed only after this
                        // preparation finishes.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    MetadataCallback listener = new Audio239197_TrackInfoMetadataCallback(this, item);

                    if (item.isAsset()) {
                        // read the info of a bundled asset
                        AssetInfoTask assetLoader = new AssetInfoTask(listener);
                        trackInfoLoader = assetLoader;
                        try {
                            String fromUri = item.source;

                            // the playlist's folder tells where the file is located
                            String folder = playlist != null ? playlist.folder : null;
                            // For example folder "audio" and source "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder leaves the source as is.
                            if (folder != null && !"".equals(folder)) {
                                fromUri = folder + "/" + fromUri;
                            }
                            // openFd only works for assets stored uncompressed; otherwise it
                            // throws and the fallback below runs.
                            AssetFileDescriptor assetFd = getAssets().openFd(fromUri);
                            assetLoader.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            // Removal is posted rather than done here, so the dialog is removed
                            // after showDialog has finished preparing it; the info dialog then
                            // shows what the item itself says.
                            if (handler != null) {
                                handler.post(new Audio239197_TrackInfoFallbackRunnable(this, item));
                            }
                        }

                    } else {
                        // get file or stream info

                        FileInfoTask fileLoader = new FileInfoTask(listener);
                        trackInfoLoader = fileLoader;
                        // Files and streams are read from the source URI by FileInfoTask.
                        fileLoader.execute(new String[]{item.source});
                    }
                }
            } else {
                // No pending item can happen after recreation without saved state. The empty
                // progress dialog is removed the same way, and a toast tells why.
                if (handler != null) {
                    handler.post(new Audio239197_UnableToGetTrackInfoRunnable(this));
                }
                // Logged as an error since there was no item to fetch.
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True while dialog 2 is open; saved so onCreate can pick the age passed when loading the
     * playlist.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched; set before showDialog(3) and cleared when a result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info task, if any, kept so it can be cancelled.
     */
    TrackInfoTask trackInfoLoader;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the write settings screen, a granted permission continues with the storage step
        // using the saved request; a refusal drops the request.
        if (requestCode == WRITE_SETTINGS_PERMISSION_CALLBACK) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                // write settings permission was not granted
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A null TelephonyManager is treated as a phone; otherwise only PHONE_TYPE_NONE counts as not
     * a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device is a phone; each failure shows its
     * own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // RingtoneManager uses 1 for ringtone, 2 for notification and 4 for alarm; any other type
        // throws IllegalArgumentException.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds "listening to" text such as "Title (Artist, Album, Year)". Missing parts are skipped,
     * so title "T" and year "Y" give "T (Y)". Web URLs get a space and the URI appended, an item
     * without a title is shared by its URI alone, and a null item gives empty text.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part joins the present fields with ", ". With artist "A" and
                // year "Y" but no album, "T" becomes "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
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
                // title cannot be empty here, so a URL item always gets a space before its source.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.source : title;
            } else {
                String uri = item.source;
                if (uri != null && uri.length() > 0) {
                    text = item.source;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; otherwise "" is returned so
        // callers can apply their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Play sends the playlist's current index to the service, and the other transport buttons send
     * pause, stop, previous or next; shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Unlike playTrack, only the start position is reset here and the resume flag
                    // keeps its value. getCurrentIndex is sent unchanged, even when it returns -1.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio239197_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239197");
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
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the list's selection moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
                // with its own message.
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
     * False without a bound cache service or a name; otherwise checks the file at the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist backgroundPlaylist = audioService.getPlaylist();
            if (backgroundPlaylist != null) {
                Playlist.validate();
                // If the service's playlist is identical to this screen's playlist no index is
                // repaired; a different playlist altogether returns without touching the service.
                if (!backgroundPlaylist.isIdenticalTo(playlist)) {
                    if (!backgroundPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // make sure the current track's index is correct
                    int backgroundIndex = backgroundPlaylist.getCurrentIndex();
                    // The index is repaired when the service's playlist has none selected or its
                    // selected item is not the one the service reports. The item is looked up in
                    // the loaded playlist with indexOf, then by source; for example, if it now
                    // sits sixth, index 5 is selected.
                    if (backgroundIndex == -1 || !AudioItem.areSame(backgroundPlaylist.getItem(backgroundIndex), audioService.getCurrentItem())) {
                        // the service's current track and the selected index don't match
                        AudioItem backgroundTrack = audioService.getCurrentItem();
                        if (backgroundTrack != null) {
                            backgroundIndex = loadedPlaylist.indexOf(backgroundTrack);
                            if (backgroundIndex == -1) {
                                // try to find the position of the URI
                                backgroundIndex = loadedPlaylist.indexOfSource(backgroundTrack.source);
                            }
                        } else {
                            backgroundIndex = -1;
                        }
                    }
                    // -1, or an index outside the loaded playlist, leaves its selection unchanged.
                    if (loadedPlaylist.isValidIndex(backgroundIndex))
                        loadedPlaylist.setCurrentIndex(backgroundIndex);
                }
                // The loaded playlist takes over the service's player state before it is handed to
                // the service, so the list shows the service's state.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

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
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * audio service plays, in the background, and redraws the list when any record changed.
     * activity must be set before execute, since both methods read it.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio239197 activity;

        @Override
        protected final void onPostExecute(Object pendingUpdate) {
            Boolean updateUI = (Boolean)pendingUpdate;
            // Nothing is redrawn after cancellation.
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Runs off the main thread and reads the activity's fields directly.
            Playlist currentPlaylist = activity.playlist;
            boolean updateUI = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With an audio service, play state is reconciled too; without one only saved and
                // downloaded records are.
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the active-row updates below, which
                    // also need activePlaylist, do not apply, and every PLAYING or STREAMING
                    // record is reset to STOPPED.
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.source;
                            boolean activeItem = item.isSameItem(currentItem);
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved record whose file is gone, or with caching disabled, is
                                // marked unsaved.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setSaved(uri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes saved when its file exists and
                                    // caching is on, and READY otherwise.
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    updateUI = true;
                                }
                                // state holds the value read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live item is
                                // started; a record still PLAYING or STREAMING for a row that is
                                // not the service's current track is reset to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activePlaylist || !activeItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its record as it is.
                            if (activePlaylist && activeItem) {
                                // item is the track the service is playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.source;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // Without a service the same saved and downloaded rules apply;
                                    // continue skips rows needing no change, so updateUI stays as
                                    // it was.
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so onPostExecute can unbox it.
            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Every registered cache action is handled the same way: the whole list is redrawn.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Receive player events from the AudioService and adjust play button accordingly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each service broadcast; all are ignored while the service
         * holds another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore the intent if another playlist is playing
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                // Preparing shows the new title and the pause control and resets the elapsed time
                // before audio starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // Paused swaps back to the play control and makes the elapsed time flash.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;
                case Playing:
                    // Playing goes through updateServiceState, which sets the seek bar length and
                    // restarts the progress updater.
                    updateServiceState();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                case Stopped:
                    // The seek bar may have been dropped in onStop, so it is looked up again.
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    // The title is cleared unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after any state change so the playing row's look follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the seek bar and elapsed time without waiting for
                    // the progress updater.
                    int curPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPosition);
                    setCurrentTime(TimeFormatter.format(curPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service has
                // already stopped, because the stop may have been handled before this broadcast
                // arrived.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    String text = getString(R.string.no_track);
                    nowPlaying = text;
                } else {
                    // in case the stopped state changed before this broadcast was received
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED takes no action; ERROR puts its message in the title.
                String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist, reapply the saved modes and sync the service, and
     * LOADED also saves it back to disk; NOT_LOADED starts an expansion; ERROR with
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so the service is compared with the old
                // playlist: true when the service has none or holds the same one, false without a
                // service.
                boolean updateService;
                if (audioService != null)
                    updateService = audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;
                else
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239197_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist takes the modes from preferences, not those stored with
                    // it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    boolean needToSyncService = updateService;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(Audio239197.this.getShuffleMode());
                    updateRepeatIcon(Audio239197.this.getRepeatMode());

                    // write changes to file system
                    savePlaylistToDisk();

                    // needToSyncService is true only with a service, so audioService is non-null
                    // here.
                    if (needToSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is built by expansion instead.
                requestExpandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if (audioService != null)
                    updateService = audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;
                else
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239197_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    boolean needToSyncService = updateService;

                    // The expanded playlist is not saved here; the EXPAND request already asked
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(Audio239197.this.getShuffleMode());
                    updateRepeatIcon(Audio239197.this.getRepeatMode());

                    if (needToSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // hideRefreshItem runs even when no playlist came back.
                hideRefreshItem();
            } else if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                    // Saving and loading errors end here without changes.
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        // remove the refresh progress indicator
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the refresh progress now, or records the request when the menu item does not exist
     * yet, for onCreateOptionsMenu to show later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // show refresh progress indicator
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred request, so progress asked for before the menu existed is not
     * shown later.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // hide refresh progress indicator
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refresh UI elements such as the button icons and seek bar position based on the audio service's state.
     */
    private void updateServiceState() {
        // Looked up on each call because onStop drops the seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this playlist drives the controls; in every other case the
            // idle state is shown.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped or the current text is
                    // null or no_track, so an error message set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // get the elapsed time and set the seek bar accordingly
                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        // start the seek bar progress updates
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // no track is playing
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service holds this playlist; the elapsed text follows the drag whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // seek through the audio
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play or pause control follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // no file loaded and no stored position to display
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The title shows no_track, and the rows are redrawn so none looks active.
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /* Send Intents to the playlist manager so it can save or load the playlist */

    private void loadPlaylistFromDisk(long maxAge) {
        // maxAge in milliseconds is forwarded to the manager with the JSON file name; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.LOAD", null, this, Audio239197_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239197_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylistToDisk() {
        Intent saveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239197.PlaylistManager.action.SAVE", null, this, Audio239197_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239197_playlist.json");
        // The playlist is handed to the manager before the SAVE intent is sent.
        Audio239197_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean showPlayPauseStatus) {
        // The pause control shows only when asked and the service holds this playlist; exactly one
        // of the two buttons is visible when both exist.
        boolean isPlaying = showPlayPauseStatus && isCurrentPlaylistPlaying();
        // find play and pause controls and set play/pause button states
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                // shuffle is off
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                // SHUFFLE keeps the current drawable and uses the primary color; every other mode
                // resets the drawable and uses the accent.
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
                // no repeat, switch back to normal repeat icon
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                // loop current track
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                // loop all tracks
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter replaces the first, so the primary color is what
                // shows.
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                // no repeat, switch back to normal repeat icon
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is reused, with its text replaced before each show, so quick mode changes update a
     * single bubble.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Each time setter finds its view lazily and caches it; before the controls exist the view is
     * null and the call does nothing.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so saved state and the no_track
        // checks still see the text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void resetBlink() {
        // Stops the flashing and leaves the elapsed time visible; nothing happens until the view
        // has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType() {
        // "Audio" names this activity's type for the base class.
        return "Audio";
    }

    /**
     * The empty override means nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
