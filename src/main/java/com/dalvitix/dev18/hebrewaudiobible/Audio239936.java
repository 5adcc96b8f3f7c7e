/*
 * Shows a list of audio tracks and drives playback, seeking, shuffle and repeat through a bound
 * AudioService, while a bound AudioCacheService handles per-track downloads. onCreate builds the
 * playlist straight from resource arrays, or, when those arrays need expanding, asks
 * Audio239936_PlaylistManager to load or expand it, and the answer comes back as a local
 * broadcast. onStart binds both services and registers the local broadcast receivers, and onStop
 * unbinds and unregisters them again. The lifecycle methods, receivers and click handlers share
 * the playlist field, the audioService reference and the lazily found control views. Shuffle and
 * repeat choices persist in a named preferences file.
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
 * Acts as the click listener for the transport and mode buttons and as the adapter's item-click
 * and context-menu callback, so each row's tap and menu are handled here.
 */
public class Audio239936 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so the state checked by checkActivityState outlives any single instance of this
     * screen.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();


    /**
     * Passed to NowPlayingFormatter as the fallback title source when no share text can be built.
     */
    int selectedIndex = -1;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item once it is found. Kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Ringtone type 1 (ringtone), 2 (notification) or 3 (alarm) that is waiting for a permission,
     * or -1 for none. The same value doubles as the runtime permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index that the pending ringtone request applies to, or -1; always cleared together
     * with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built, or when the refresh item was removed; showRefreshAction and
     * hideRefreshAction then work through the startProgressWhenReady flag instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Tint for active controls; replaced by applyThemeColors whenever the toolbar theme yields
     * colors or an override color is given.
     */
    private int accentColor = -536870913;
    private int controlsColor;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off.
     */
    private int inactiveColor = -536870913;


    /**
     * Null until it is built from resources in onCreate or delivered by a PlaylistManager
     * broadcast; most handlers check for null before using it.
     */
    private Playlist playlist = null;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * A single Toast reused by showToast, so quick repeated presses replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Looked up lazily, either in onCreate or in setPlayButtonVisible; only one of the play and
     * pause pair is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * These switches decide which context-menu entries populateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the options menu, separate from the per-track share entry in the
     * context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkState = false;


    /**
     * Obtained from the binder on connect and cleared in onDestroy; onServiceDisconnected leaves
     * it set and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connect, and serviceBinding marks a bind call in flight. Either
     * one being set makes onStart skip a new bind and makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;


    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;


    /**
     * Holds the bindService result at first, then true on connect; onStart only starts and binds
     * the cache service while it is false.
     */
    private boolean cacheConnected;
    /**
     * Cancelled and dropped in onStop, which also discards any row refresh the task would post.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved so that a recreated dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields back the info dialog: setTrackInfo and clearTrackInfo write them,
     * refreshTrackInfoViews shows them and the saved state carries them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while track info is being fetched for this item; when it is restored, onCreate
     * treats the info as showing.
     */
    AudioItem pendingTrack;
    /**
     * The fetch in progress, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream uri equal to this value skips the metadata fetch and shows the info at once;
     * see isNewTrackHtml.
     */
    volatile String lastInvalidTrackHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first moment both the playlist and the service are ready plays track 0; it is
     * cleared after one try.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    boolean showingTrackInfo;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; it is played once the service
     * and the playlist are both ready, then reset.
     */
    private int m_AutoPlayTrack = -1;


    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    /**
     * Last text put in the title view; it is compared with the no_track string to tell whether a
     * real title is showing.
     */
    private String statusText;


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
        return getString(R.string.Audio239936_activity_title);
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
     * Wires the control buttons and restores per-instance state. It then either builds the
     * playlist at once or asks the playlist manager for it, and finally sets the volume stream,
     * the ad and the theme colors. Playback itself waits for the service connection made in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setActivityTitle(R.string.Audio239936_activity_title);


        // The controls live in a ViewStub; a layout without the stub simply has no controls, and
        // every later lookup of them is null-checked.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID leaves the inflated root's own id in place.
            // applyColors later finds the controls as R.id.music_controls, so it relies
            // on the ids in that layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let setPlayButtonVisible, which also looks the buttons up on demand,
        // share the same fields.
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

        // Each control routes its click to onClick, which dispatches on the view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the controls, the list is not null-checked, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field, so a restored pendingTrack can count as showing for the
        // maxAge choice below without changing the field itself.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            /**
             * LastBad7Html is the last track html that did not provide any metadata.
             */
            lastInvalidTrackHtml = savedInstanceState.getString("LastBad7Html");

            /**
             * If pendingTrack != null then track info was being fetched when the state was saved.
             */
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }

            // Missing keys restore null, or 0 for the scroll, matching the keys written in
            // onSaveInstanceState.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title so the controls read the same as before recreation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults mean that no ringtone permission flow was under way.
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }


        /**
         * Get extras from intent
         */
        Intent i = getIntent();
        if (i != null) {
            m_AutoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

            // Value is not used but is still read from the intent.
            i.getBooleanExtra("fromNotification", false);
        }


        /**
         * Initialize playlist
         */
        autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is started; its
        // broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio239936_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track types and files arrays; an expandable playlist is built by
            // the manager service, not here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239936_track_types, R.array.Audio239936_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                /**
                 * Load the saved playlist if it is at most one day old, or whatever age it has
                 * if track info is showing or was being fetched.
                 */
                long maxAge = 1000 * 60 * 60 * 24;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the
                // receiver turns into a full expand.
                loadPlaylistFile(maxAge);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The id ties this playlist to the service's copy; expandPlaylist uses the same
                // id.
                expander.id = "Audio239936/playlist_351664_214224_239936";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio239936_track_files,
                        R.array.Audio239936_track_titles,
                        R.array.Audio239936_track_descriptions,
                        R.array.Audio239936_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();

                // This also scrolls to the saved row and may autoplay if the service is already
                // bound.
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation during a load the saved flags already hold these values; only a
            // fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239936_track_types, R.array.Audio239936_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the refresh progress; a plain load does not.
            if (Audio239936_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }


        /**
         * This makes pressing the "Volume Up" and "Volume Down" buttons affect the music. Without
         * this they would only affect ringtone volume.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, l, AdConfig.AdPlacement.CONTENT);


        /**
         * Remember the current screen rotation
         */
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme.
        applyThemeColors(-1);
    }




    /**
     * -1 means accentColor is derived from the toolbar theme; any other value is used as given.
     * Since colors are ARGB ints, an override of -1 (opaque white) also takes the theme path. If
     * no toolbar theme resolves, accentColor keeps its previous value.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int[] c = ThemeUtils.getToolbarColors(this, toolbarTheme);
                accentColor = ThemeUtils.getActiveColor(c);
            }
        }
        else {
            accentColor = overrideColor;
        }

        // Falls back to the accent when no theme is found, so indicators that are off then look
        // the same as active ones.
        this.inactiveColor = accentColor;

        int inputDialogTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (inputDialogTheme != 0) {
            int[] c = ThemeUtils.getToolbarColors(this, inputDialogTheme);
            inactiveColor = ThemeUtils.getInactiveColor(c, accentColor);
        }


        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        ImageView btnPlay = (ImageView)findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = (ImageView)findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView btnPrev = (ImageView)findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnNext = (ImageView) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }


    /**
     * A toolbarColor of -1 leaves the controls background alone. The text color becomes the new
     * accent, and -1 keeps the theme colors.
     */
    @Override
    protected final void applyColors(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.controlsColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }


    /**
     * Lower-cases the type and appends the suffix, giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Bound in onStart and in playTrack. On connect it reconciles the activity playlist with the
     * one the service already holds and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder only carries a reference to the service; the null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;


            // Refreshes the controls now that the service can be queried.
            updatePlaybackUi();
            isVerboseLogging();


            // A service paused on this playlist restarts the blinking time display that marks a
            // pause.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service is empty, it takes the activity playlist. If it holds the same
                // playlist, the activity adopts the service's instance, so both share one current
                // index and state, and the adapter is pointed at it. A different playlist in the
                // service is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isCachingSupported());
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isCachingSupported());
                    isCachingSupported();

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                isCachingSupported();

                // Autoplay happens only when the service is stopped, or paused on another
                // playlist; a service paused on this playlist is left to resume. The request is
                // consumed either way, so a rotation does not replay it.
                if (m_AutoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(m_AutoPlayTrack);
                    }
                    m_AutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }


            // The icons follow the saved modes, which may differ from what the layout shows by
            // default.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };




    /**
     * Bound from onStart together with a startService call; the service keeps the cache state and
     * downloads that the rows display.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheConnected = true;

            // Points the service at the shared cache file, then folds this screen's own cache file
            // into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239936_cache.dat");
            isCachingSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Cleared so that the next onStart starts and binds the service again.
            cacheConnected = false;
            trackInfoLoader = null;
            isCachingSupported();
        }
    };



    /**
     * Binds the audio service, registers receivers for playback, ringtone, playlist and cache
     * broadcasts, then starts and binds the cache service. Every step is guarded, so a repeated
     * onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);


        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play intents carry.
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }


        // All receivers here use the LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }



        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheConnected) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns whether binding was started; its result is stored before the
            // connection callback sets the flag again.
            cacheConnected = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }


        // Before the first bind completes audioService is null, so this shows the idle no-track
        // state until onServiceConnected refreshes it.
        updatePlaybackUi();
    }



    /**
     * When the screen returns from being stopped, an expandable playlist is updated from the
     * manager's last status. EXPANDED triggers a fresh expand, SAVED reloads the file if it is
     * under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio239936_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000L * 60 * 60 * 24);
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
        // Saves the list scroll, current track and player state each time the screen loses focus,
        // so refreshPlaylistAdapter can return to the same row.
        super.onPause();


        savePlaylistPosition();
        retainingInstance = false;
    }




    @Override
    public final void refreshAds() {
        super.refreshAds();


        LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, l, AdConfig.AdPlacement.CONTENT);
    }




    /**
     * Undoes what onStart set up: saves the expandable playlist, cancels the cache sync, unbinds
     * the audio service, unregisters all receivers and unbinds the cache service.
     */
    @Override
    protected void onStop() {
        super.onStop();


        // Skipped while the manager is saving or expanding, so this write does not race the
        // manager's own.
        if (playlistExpandable && !Audio239936_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Either flag counts, because a bind in flight still holds a connection that must be
        // released.
        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (cacheConnected) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }


        // Nulling these cached views makes later updates look them up again. It also ends the
        // progressUpdater loop, which stops when seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress shown in the menu.
        hideRefreshAction();
    }



    /**
     * Cancels a running metadata fetch and stops the blink timer, so neither calls back into a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }


        pendingTrack = null;


        audioService = null;


        titleBlinkTimer.stop();
        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the instance is handed over across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads; renaming a key on either side loses that value
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Written only while a fetch is running, so onCreate reads null otherwise.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }


        outState.putString("LastBad7Html", lastInvalidTrackHtml);


        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View root = trackInfoView.findViewById(R.id.scrollview);
            if (root != null) {
                trackInfoScrollY = root.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }


        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionRequest);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Starts the manager service to rebuild the playlist from the resource arrays. A bare playlist
     * with the right id and modes is placed in the manager first, and the expanded result is saved
     * to the JSON file. The outcome returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239936_PlaylistManager.class);


        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio239936/playlist_351664_214224_239936";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The manager reads this shared static playlist; the intent itself carries only resource
        // ids and flags.
        Audio239936_PlaylistManager.setCurrentPlaylist(expander.build());


        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239936_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239936_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239936_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239936_track_types);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239936_playlist.json");

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshAction.
        showRefreshAction();
    }




    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll row and, if the service is already bound, runs any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create the adapter, give it the two listeners and the playlist
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239936));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }


            // getPreferences is private to this activity and separate from the named player
            // preferences; savePlaylistPosition writes the same "listIndex" key.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null) {
                // Without a bound service the autoplay request waits for onServiceConnected, which
                // runs the same checks.
                if (audioService != null) {
                    if (m_AutoPlayTrack >= 0) {

                        // Start the track manually unless the service is already playing this playlist.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(m_AutoPlayTrack);
                        }

                        m_AutoPlayTrack = -1;
                    }
                    else if (autoPlayPending) {

                        // Start the first track manually unless the service is already playing this playlist.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    }

                    // Cleared even when nothing was started, so a playing service does not trigger
                    // the autoplay later.
                    autoPlayPending = false;
                }
            }
        }
    }


    /**
     * Called by the adapter when a row is tapped; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {


        if (position < 0) {
            return;
        }


        playTrack(position);


        getEventPrefix();
        getString(R.string.Audio239936_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239936");

    }


    /**
     * Marks the index as current in the activity playlist. If the adapter has an item there and
     * the service is bound, it then hands the playlist to the service and starts it at that index.
     * With no service reference only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Playback starts from the beginning of the track rather than a remembered
                // position.
                audioService.setResumePlayback(false);


                // Using the service's own play action and class keeps this intent in step with the
                // service the binder returned.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                startService(intent);


                // Force it to be looked up again next time it is needed
                trackTitleView = null;


                // When not yet bound, the same intent doubles as the bind intent, and the
                // connection callback then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }


    private SharedPreferences getPlayerPrefs() {
        // Repeat and shuffle modes live in this named file.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Applies the mode to the service and the playlist, updates the icon, stores it under
     * REPEAT_MODE and shows the optional toast. commit writes to disk before it returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);


        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    /**
     * Sets the mode on both playlists, shuffling each one when shuffle is turned on, then updates
     * the icon and stores the mode under PLAYLIST_MODE. Turning shuffle off only changes the mode
     * field; the order is not undone here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !p.hasSameItems(playlist)) {
                        // Don't re-shuffle if the service playlist is already in the same order as the
                        // activity playlist.
                        p.shuffle();
                    }
                }
            }
        }


        updateShuffleIcon(shuffleMode);


        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    /**
     * The saved name wins. The playlist, then the service, then OFF are used only when no
     * preferences object is returned. valueOf throws IllegalArgumentException if the stored string
     * names no RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;


        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String savedMode = prefs.getString("REPEAT_MODE", defaultValue);

            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }


        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }


        return repeatMode;
    }


    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default name and the same
     * exception for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;


        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String savedMode = prefs.getString("PLAYLIST_MODE", defaultValue);

            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }


        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }


        return shuffleMode;
    }


    /**
     * Example: with rows 3 to 9 fully visible, listIndex is 3. If no row is fully visible,
     * NO_POSITION becomes 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) return;


        // Save current position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putInt("listIndex", listIndex);


                if (playlist != null) {
                    // playerState is stored by enum name and the index as an int, beside the
                    // scroll row.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }


                editor.commit();
            }
        }
    }


    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int rotation = -1;


    /**
     * Inflates the menu, shows or removes the share and refresh items, and lets the base class add
     * its common items; the returned value comes from addCommonMenuItems.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // Show share action unless disabled
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(0x00000002);
                if (share != null) {
                    share.setShowAsAction(0x00000002);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }


        /**
         * The refresh action turns into a progress indicator while the playlist is being refreshed.
         */
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // When progress was requested before the menu existed, it is shown now that the item
            // is found.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.addCommonMenuItems(inflater, menu);
    }


    /**
     * Checks the submenu entry that matches the saved shuffle and repeat modes each time the menu
     * opens. Example: SHUFFLE checks shuffle_mode_on, and a RepeatMode other than ONE_TRACK or
     * ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }


        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();


                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem checkedItem = repeatModeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was handled here; otherwise the superclass gets it.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle cases leave result false, so the base class also receives these items.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat changes need a loaded playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            // When the service has a track, the share text comes from it: its now-playing text,
            // unless that is the no_track placeholder, plus the item source when it is a URL.
            // Otherwise the playlist's current item goes through buildShareText. An empty result
            // falls back to NowPlayingFormatter.
            case R.id.share: {
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isUrl()) {
                            if (trackTitle.length() > 0) {
                                trackTitle = trackTitle + " ";
                            }
                            trackTitle = trackTitle + audioItem.source;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildShareText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    String nowPlayingText = NowPlayingFormatter.getTitle(this, selectedIndex);
                    trackTitle = getString(R.string.listening_to, nowPlayingText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }

            // The scroll row is saved first so the rebuilt list can return to it. Two events are
            // logged, one tagged with this screen and one without a tag.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio239936_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239936");
                Analytics.logEvent("Audio", "Refresh", null);

                result = true;
                break;
            }

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }


    /**
     * True only when the service is known and holds this same playlist; many UI paths use it so
     * that another screen's playback is not shown as this one's.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }



    // Create the context menu for a playlist item
    @Override
    public final void populateContextMenu(ContextMenu menu, int contextItemIndex) {
        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(contextItemIndex)) {

            AudioItem audioItem = playlist.getItem(contextItemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an item that resolves; the other entries still
                // appear for an index without one.
                menu.add(6, contextItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // A ringtone needs telephony; see isPhoneDevice.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, contextItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, contextItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, contextItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, contextItemIndex, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service an empty CacheItem is checked, so the entry shown
                // depends on its default saved flag and state.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(19, contextItemIndex, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, contextItemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(11, contextItemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, contextItemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }




    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index set in populateContextMenu; -1 marks an item not built
        // there, which goes to the superclass. Handled groups return true.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one flow: first the write-settings grant (a
            // system screen, result code 50), then the storage permission, then setAsRingtone.
            case 1: { // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: { // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: { // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }


            case 4: { // share
                // Uses buildShareText for the chosen row and falls back to NowPlayingFormatter
                // when it yields nothing; a missing playlist or item shows an error toast and
                // nothing is sent.
                if (shareEnabled) {


                    Intent intent = null;


                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareMessage = buildShareText(audioItem);


                            if (shareMessage.length() == 0) {
                                String nowPlayingText = NowPlayingFormatter.getTitle(this, selectedIndex);
                                shareMessage = getString(R.string.listening_to, nowPlayingText);
                            }


                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }



                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: { // show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: { // Play

                // Queues a download whose completion starts playback: a PLAY intent for
                // AudioService is wrapped in a PendingIntent that the cache service fires when the
                // download is done. Live streams and items that cannot be downloaded are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, since extras alone
                        // do not make two PendingIntents differ.
                        int requestCode = RequestCodes.next();
                        // Immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                        Playlist playlistPending = playlist;

                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, Audio239936.this, AudioService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);


                        if (playlistPending != null) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlistPending.id);
                        }


                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239936_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
                        }


                        // A second PendingIntent lets the audio service reload this playlist from
                        // its JSON file.
                        Intent reloadIntent = Audio239936_PlaylistManager.createLoadIntent(this, "Audio239936_playlist.json");
                        PendingIntent pendingReloadIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, flags);


                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);


                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, flags);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true asks the started service to do
                            // the same.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, Audio239936.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio239936_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239936");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // Download
                // Download only: AUTOPLAY is false and no playback intent is attached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.source);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, Audio239936.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: { // Cancel Download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.source);
                    }
                }
                break;
            }

            case 14: {
                // Groups 14 and 15 both play the row through playTrack and log a play event.
                playTrack(index);

                getEventPrefix();
                getString(R.string.Audio239936_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239936");
                break;
            }

            case 15: {
                playTrack(index);

                getEventPrefix();
                getString(R.string.Audio239936_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239936");
                break;
            }

            case 16: { // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; otherwise nothing is sent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            }

            case 18: { // Reset Position
                // For the current track the service seeks to 0 and the saved cache position is
                // cleared. For any other row only the cache position is cleared, which needs the
                // cache service. The rows redraw when anything changed.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);


                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        }


                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // Delete
                // Deletes the downloaded file, directly through the bound service or through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.source);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, Audio239936.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(intent);
                        }
                    }
                }
                break;
            }



            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }



    /**
     * Records the request, then checks the storage permission. Without it, either a rationale
     * dialog leads to the system request or the request is made at once, with ringtoneType as the
     * request code so onRequestPermissionsResult can tell the three types apart. With it, the type
     * is mapped to its RingtoneManager constant and applied now.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = itemIndex;


        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionRequest still holds ringtoneType here
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Audio239936.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or dismissing clears the pending request, so a
                                        // later result cannot apply it.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }



    /**
     * Request codes 1 to 3 are the ringtone types used by requestRingtonePermission. An empty
     * grantResults, as when the request is interrupted, counts as denied. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Let superclass handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }




    /**
     * Sends the user to the system write-settings screen for this package; onActivityResult with
     * code 50 resumes the flow.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));

                                Audio239936.this.startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 this permission is granted at install, so the check returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }


        return canWriteSettings;
    }


    /**
     * Called with a fetch result. It clears the fetch fields at once, then, on the handler's
     * thread, swaps the progress dialog for the info dialog. The analytics label depends on
     * whether the uri differs from lastInvalidTrackHtml.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata result) {
        metadataTask = null;
        pendingTrack = null;


        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the cached progress dialog, so the next fetch creates it
                    // anew.
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);


                    if (isNewTrackHtml(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }


    /**
     * With metadata, the title gains the stream's song title after a blank line, and
     * trackShoutcast lists status, listeners, peak, maximum and bitrate, one per line. Example:
     * item "Station" with song "Song" gives "Station", two line breaks, "Song". Without metadata
     * only the item title is kept. Artist, album and year are blanked, and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata result) {
        // The empty result is compared by reference, so only that shared instance counts as empty.
        if (result != null && result != StreamMetadata.empty()) {


            String eol = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackTitle = audioItem.title + eol + eol + result.getSongTitle();
            }
            else {
                trackTitle = audioItem.title;
            }

            // A nonzero streamStatus reads as online.
            trackShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }


        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }


    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfo() {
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
        if (pendingTrack != null) {
            pendingTrack.artist = trackArtist;
            pendingTrack.album = trackAlbum;
            pendingTrack.year = trackYear;
        }
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; the
     * dialog is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Each field has a heading, a divider line and a text; all three are hidden with GONE when
        // the field is null or empty, so the dialog closes up around missing data. Only the title
        // always shows, with track_has_no_title when it is empty.
        if (showingTrackInfo && trackInfoView != null) {
            // Track Info / Title
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    titleText.setText(trackTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }


            // Track Info / Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackArtist);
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


            // Track Info / Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackAlbum);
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


            // Track Info / Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackYear);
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


            // Track Info / Shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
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


            // Track Info / Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);


                    // Posted so the scroll runs after layout, when the view's content height
                    // matches the new text.
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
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
     * False for a null uri; true for any other uri unless it equals lastInvalidTrackHtml, which
     * includes the case where that field is null.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastInvalidTrackHtml);
    }


    /**
     * These are managed dialogs: the platform creates each id once and calls onPrepareDialog
     * before every show, so per-show work belongs there. Id 2 is the info dialog and id 3 the
     * fetch progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // trackInfoView is replaced on each creation, so refreshTrackInfoViews always
                // fills the current dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);


                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo keeps a later recreation from reopening the
                        // dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the dialog, so
                        // the next request starts from scratch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the fields every time it is shown.
        if (id == 2) {
            refreshTrackInfoViews();
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch for pendingTrack. Live streams use
            // MetadataFetchTask, unless their uri equals lastInvalidTrackHtml, in which case the
            // info is shown at once with no stream data. Assets use AssetInfoTask on a file
            // descriptor. Everything else uses FileInfoTask.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {

                    if (isNewTrackHtml(audioItem.source)) {
                        pendingTrack = audioItem;

                        MetadataFetchTask.ResultListener metadataTaskListener = new Audio239936_TrackInfoResultListener(this, audioItem);

                        MetadataFetchTask task = new MetadataFetchTask(metadataTaskListener);
                        // The task is kept in metadataTask so the cancel paths can reach it.
                        metadataTask = task;
                        task.execute(new String[]{audioItem.source});
                        return;
                    }

                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                pendingTrack = audioItem;

                MetadataCallback trackInfoListener = new Audio239936_TrackInfoMetadataCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    metadataTask = assetTask;
                    try {
                        String uri = audioItem.source;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
                        // empty folder uses the uri as is. Without a loaded playlist the folder
                        // counts as null.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package, which lands in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // On failure the info dialog shows what the item itself says.
                        e.printStackTrace();
                        if (handler != null) {
                            handler.post(new Audio239936_TrackInfoFallbackRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                FileInfoTask remoteTask = new FileInfoTask(trackInfoListener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.source});
                return;
            }

            // With no pending item there is nothing to fetch, so an error is posted and logged
            // instead.
            if (handler != null) {
                handler.post(new Audio239936_UnableToGetTrackInfoRunnable(this));
            }

            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Code 50 is the write-settings screen. Its grant is read back through canWriteSettings
        // rather than resultCode; if granted the flow goes on to the storage permission, otherwise
        // the pending request is dropped.
        if (requestCode == 50) { // 50 == permission to write settings
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }




    /**
     * Counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager is
     * also treated as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = false;


        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }


        return isPhone;
    }



    /**
     * Needs mounted external storage and a valid row. Live streams cannot be set, and a ringtone
     * cannot be set on a device without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);


                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);


                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager types to display names, and any other value throws. Every
     * caller here passes one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;


        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }


        return name;
    }


    /**
     * Example: title "Track 3", parent "Book", search "Query", source "Feed" gives "Track 3 (Book,
     * Query, Feed)". A space and the uri follow when it is shareable. Missing parts drop out of
     * the parentheses. Without a title only the uri is used, and a non-empty result is wrapped
     * in the listening_to string.
     */
    private String buildShareText(AudioItem trackItem) {
        String result = "";

        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String parentTitle = trackItem.album;
                String searchTitle = trackItem.artist;
                String sourceTitle = trackItem.year;

                boolean isChildTrack = parentTitle != null && parentTitle.length() > 0;
                boolean isSearchResultTrack = searchTitle != null && searchTitle.length() > 0;
                boolean source = sourceTitle != null && sourceTitle.length() > 0;
                if (isChildTrack || isSearchResultTrack || source) {
                    trackTitle += " (";
                    if (isChildTrack) {
                        trackTitle += parentTitle;

                        if (isSearchResultTrack) {
                            trackTitle += ", " + searchTitle;
                        }

                        if (source) {
                            trackTitle += ", " + sourceTitle;
                        }
                    }
                    else if (isSearchResultTrack) {
                        trackTitle += searchTitle;

                        if (source) {
                            trackTitle += ", " + sourceTitle;
                        }
                    }
                    else if (source) {
                        trackTitle += sourceTitle;
                    }

                    trackTitle += ")";
                }

                if (trackItem.isUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    result = trackTitle + trackItem.source;
                }
                else {
                    result = trackTitle;
                }
            }
            else {
                String uri = trackItem.source;
                if (uri != null && uri.length() > 0) {
                    result = trackItem.source;
                }
            }
        }

        // An empty string, not the wrapped text, is returned when nothing was found, so callers
        // can test the length and fall back.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }



    /**
     * Dispatches control clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands the activity playlist to the service and starts at its
                        // current index, or at 0 when there is no playlist; unlike playTrack, the
                        // resume flag is left as it is.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;


                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        startService(intent);


                        getEventPrefix();
                        getString(R.string.Audio239936_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239936");

                    }

                    break;
                }


                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }


                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }


                case R.id.prev: {
                    // When the service is playing this playlist it changes tracks itself;
                    // otherwise only the selection moves in the activity playlist and the rows
                    // redraw.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle: {


                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode
                    // from preferences.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * Expanding the refresh item's action view shows progress; with no item yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any remembered request, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }



    /**
     * Re-reads the seek bar. If the service plays this playlist, it fills duration, position,
     * title and buttons and schedules the per-second progress updates. Otherwise it resets
     * everything to the idle no-track state and stops the blink.
     */
    private void updatePlaybackUi() {


        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {


            if (audioService != null && isPlaylistPlaying()) {


                seekBar.setEnabled(true);


                if (audioService.hasTrack()) {


                    int max = audioService.getDuration();

                    seekBar.setMax(max);
                    // The title is only replaced when no real title is showing, so text set by
                    // broadcasts, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the position is unknown and is shown as 0:00; the duration below is
                    // handled the same way.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }


                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        String text = TimeFormatter.format(totalTime);
                        setTotalTimeText(text);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }


                    // The updater reposts itself each second while playing; see progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }


                // Only user drags seek, and only on this playlist; setProgress calls from code
                // arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                // Shows pause while playing and play otherwise.
                setPlayButtonVisible(audioService.isPlaying());


            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);


                setPlayButtonVisible(false);


                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));


                resetTitleBlink();


                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    /**
     * Runs every second while the service plays: copies the position to the seek bar and the time
     * label, then reposts itself. It stops when playback stops or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    }
                    else {
                        // The seek bar clamps a -1 position to its minimum, while the label shows
                        // 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isVerboseLogging();
            }
        }
    };



    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
     * latter into an expand.
     */
    private void loadPlaylistFile(long allowedAge) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.action.LOAD", null, this, Audio239936_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239936_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        startService(intent);
    }


    /**
     * The playlist travels through the manager's static holder, set before the service starts; the
     * intent names only the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.action.SAVE", null, this, Audio239936_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239936_playlist.json");
        Audio239936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * The argument means "show pause". It is forced false unless this playlist is the one playing,
     * so play shows whenever another playlist owns the service.
     */
    private void setPlayButtonVisible(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }




    /**
     * SHUFFLE only changes the tint to the accent; the other modes reset the drawable and use the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }


    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the accent
     * tint, while OFF and other values use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);

                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }


    private void showToast(String message) {
        // Null or empty messages are ignored.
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
        // The view is found on first use and cached; onStop does not clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Records the text in statusText first, so it is saved and compared with no_track even when
     * the view is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * The blink acts on the current-time view, and stopping it leaves that view visible. Nothing
     * happens until the view has been found.
     */
    private void resetTitleBlink() {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void startTitleBlink() {
        if (titleBlinkTimer != null) {
            titleBlinkTimer.start();
        }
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


    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }


    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }


    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // If the service playlist is the activity's own object, the index is already
                // shared and only the state is copied. A service playlist that is not the same
                // playlist is left alone, and nothing is handed over.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service shows index 4 and its current item is that row, so
                    // index 4 is set on the new list if it is valid there. If they disagree, the
                    // item is searched in the new list, first as an item, then by source; when it
                    // is not found the index is -1 and left unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfSource(currentItem.source);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state so the rows show the right
                // play state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    private static boolean isSeekSupported() {
        return true;
    }


    private static boolean isVerboseLogging() {
        return false;
    }


    private static boolean isNowPlayingSupported() {
        return true;
    }


    private static boolean isCachingSupported() {
        return false;
    }


    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * where views may be changed.
     */
    private final Handler handler = new Handler();


    /**
     * Each tick flips the current-time view between visible and invisible to mark paused playback.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkState = !titleBlinkState;
            }
        }
    });




    /**
     * Handles the audio service's local broadcasts; all of them are ignored unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (!isPlaylistPlaying()) {
                return;
            }


            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String extraState = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);


                // The state extra must name a PlaybackState constant; valueOf throws on anything
                // else, null included.
                switch (AudioService.PlaybackState.valueOf(extraState)) {
                    // Preparing already shows pause and clears the time, so the controls react
                    // before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }


                        setPlayButtonVisible(true);


                        resetTitleBlink();


                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }


                        setCurrentTimeText("0:00");


                        break;
                    }


                    // Stopped clears a real title to empty but keeps the no_track placeholder.
                    case Stopped: {
                        resetSeekBar();


                        setPlayButtonVisible(false);


                        resetTitleBlink();


                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }


                        break;
                    }


                    // Playing reruns updatePlaybackUi, which also restarts the per-second updates.
                    case Playing: {
                        isSeekSupported();
                        updatePlaybackUi();


                        setPlayButtonVisible(true);


                        resetTitleBlink();


                        break;
                    }


                    // Paused shows play and starts the blink.
                    case Paused: {
                        setPlayButtonVisible(false);


                        startTitleBlink();


                        break;
                    }


                    default: {
                    }
                }


                // The rows redraw after every state change so the playing row updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position in milliseconds, 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isVerboseLogging();
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingSupported();
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text is blanked when the service is
                // stopped and a real title already shows, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState stopState = AudioService.PlaybackState.Stopped;
                        if (audioService.getPlayerState() == stopState && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }


                setTrackTitleText(nowPlayingText);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title update.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }



    /**
     * Any cache broadcast, whatever its action, redraws the rows so the download states stay
     * current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingSupported();
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }


    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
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
     * Takes the manager's results. A loaded or expanded playlist becomes the activity's, gets the
     * saved modes, is synced to the service and is shown; an error while expanding ends the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {


                // Decided before the playlist field is replaced, so it compares the service with
                // the old playlist. Because && binds tighter than ||, it is false when unbound or
                // when the service holds a different playlist, and true when the service holds
                // none or the same one.
                boolean needsPlayback = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio239936.this.playlist)) {
                    needsPlayback = false;
                }


                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static holder; null means there is nothing to
                // take.
                Playlist loadedPlaylist = Audio239936_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    syncServicePlaylist(playlist);


                    refreshPlaylistAdapter();


                    updateModeIcons();


                    // Written back to the file right after loading.
                    savePlaylistFile();


                    // audioService is non-null here, since needsPlayback is false whenever it is
                    // null.
                    if (needsPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }


                    isSeekSupported();
                    updatePlaybackUi();
                    isVerboseLogging();


                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }


                    isCachingSupported();
                }


            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved playlist, a full expand from the resources follows.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {


                boolean needsPlayback = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio239936.this.playlist)) {
                    needsPlayback = false;
                }


                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio239936_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    syncServicePlaylist(playlist);


                    refreshPlaylistAdapter();


                    updateModeIcons();


                    if (needsPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }


                    isCachingSupported();
                }


                // Runs even when no playlist came back, which ends the progress.
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239936.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, and valueOf throws otherwise;
                // only ERROR_EXPANDING needs the progress ended.
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }








    /**
     * Reconciles each track's cache record with the files on disk and with what the audio service
     * is playing, off the main thread. The activity field must be set before execute, since every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio239936 activity;


        @Override
        protected final void onPostExecute(Object result) {

            Boolean updated = (Boolean)result;


            // Cancelled tasks skip the redraw; onStop cancels this task.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final Object doInBackground(Object[] cacheInfo) {

            boolean updated = false;

            // Needs both a playlist and the bound cache service; otherwise nothing changes and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();


                if (activity.audioService != null) {
                    boolean isActivityPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());


                    // Tracks from another playlist are compared against an empty item, so none of
                    // them counts as playing.
                    AudioItem playingTrack = isActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();


                    int trackCount = activity.playlist.size();
                    // isCancelled is checked for each track, so cancel(true) stops the loop
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.source;
                            boolean trackPlaying = audioItem.isSameItem(playingTrack);


                            if (activity.audioCacheService.isLoaded(trackUrl)) {


                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A saved record without its file, or with caching off, is marked
                                // unsaved. A DOWNLOADED record is promoted to saved when its file
                                // exists, and otherwise set back to READY.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(trackUrl, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(trackUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.READY);
                                    }


                                    updated = true;
                                }


                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track is started. A record still
                                // PLAYING or STREAMING for a track that is not playing is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.source);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivityPlaylist || !trackPlaying)) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }


                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and untouched otherwise.
                            if (isActivityPlaylist && trackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }


                                updated = true;
                            }
                        }
                    }
                }
                else {


                    // With no bound audio service, only the saved and downloaded records are
                    // reconciled; play states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.source;
                            if (activity.audioCacheService.isLoaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(trackUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(trackUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.READY);
                                    }
                                }


                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

    }

}
