/*
 * Shows an audio playlist and controls playback through a bound player service, with a second
 * bound service that caches downloads. onCreate builds the playlist from resource arrays, or has
 * the playlist manager service load a saved JSON copy or expand one. onStart binds both services
 * and registers local broadcast receivers, and onStop releases all of them. The playlist field is
 * the shared state: it feeds the list adapter, goes to the player service when a track plays or
 * the service connects, and is replaced when the manager reports a loaded or expanded list.
 * Shuffle and repeat modes live in shared preferences, so every instance reads the same values.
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
 * Implements the click listener for the player buttons and the adapter's two callbacks. A tap on a
 * row arrives in onTrackSelected. A long press asks populateContextMenu for entries, and the
 * chosen entry comes back through onContextItemSelected.
 */
public class Audio41102
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one state object. checkActivityState passes
     * it this activity and the fixed string "none".
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    /**
     * As bits, -1 has every bit set, and clearing 0x20000000 leaves 0xDFFFFFFF. applyThemeColors
     * replaces this when the toolbar theme attribute resolves, or with any explicit color other
     * than -1. It then copies the primary value into secondaryColorValue before possibly replacing
     * that too.
     */
    private int primaryColorValue = -1 & ~0x20000000;
    private int secondaryColorValue = -1 & ~0x20000000;

    /**
     * Kept as a field so savePlaybackState can read the first fully visible row and refreshList
     * can scroll back to the saved one.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * These views are looked up lazily by the setters and by refreshPlaybackUi. onStop sets
     * trackTitleText and seekBar back to null, and a null trackTitleText tells refreshPlaybackUi
     * to rewrite the title on the next pass.
     */
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Fixed switches for the long-press menu. With ringtone, notification and alarm off, groups 1
     * to 3 are neither offered nor acted on. shareEnabled gates group 4, and shareActionEnabled
     * decides whether the toolbar share action stays in the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onStop saves and whether onRestart reloads or expands. It is written to the
     * saved state and read back in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. When true, the item stays so an
     * expandable list can be expanded again.
     */
    private boolean needRefreshAction;
    /**
     * Set by startRefresh when the refresh menu item does not exist yet. onCreateOptionsMenu then
     * starts the progress view once it has captured the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Captured in onCreateOptionsMenu only while needRefreshAction holds. startRefresh and
     * stopRefresh expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list shown in the rows. After onServiceConnected it may be the very object returned by
     * audioService.getPlaylist(). The manager receiver replaces it on each LOADED or EXPANDED
     * broadcast, and playTrack and onClick hand it to the service.
     */
    private Playlist playlist;
    /**
     * Starts at -1 and is passed to NowPlayingFormatter.getTitle to build the fallback share
     * text when no track text is available.
     */
    int selectedIndex = -1;

    /**
     * autoPlayTrackIndex comes from the AutoPlayTrack extra, and -1 means none. onServiceConnected
     * or refreshList, whichever first sees a bound service with a playlist, consumes it and resets
     * it to -1. autoPlayPending plays track 0 the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * serviceBindingStarted is set before bindService, and serviceBound only when
     * onServiceConnected runs. onStart checks both flags so a bind still in progress is not
     * repeated. onStop unbinds when either flag is set and then clears both.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * A single Toast kept by showToast so that repeated mode toggles replace its text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Contents of the track-info dialog (id 2). Every one of these fields is written in
     * onSaveInstanceState and read back in onCreate, so the dialog can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose info dialog 3 is fetching. It is set before showDialog(3) and cleared by
     * showTrackInfo, updateTrackInfoFields or a cancelled spinner. A restored non-null value makes
     * onCreate treat the info flow as in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that a cancelled spinner or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog(2). updateInfoDisplay fills its child views, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Request code for the write-settings screen opened with startActivityForResult. It differs
     * from codes 1 to 3, which go to requestPermissions.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * The sound request waiting for a permission or settings round trip: a PERMISSION_RC code and
     * a playlist position, with -1 meaning none. Both are saved in the instance state so the flow
     * can finish after the activity is recreated.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Set by applyColors from its text color and used as the background of the controls bar.
     */
    private int controlsColor;

    /**
     * The last text passed to setTrackTitle. It is saved for recreation and compared with the
     * no_track string to decide whether a title needs clearing or refreshing.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheController;

    /**
     * Created while the activity is constructed on the main thread. Runnables posted from the
     * track-info callbacks therefore run their dialog work on that thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once bindService connects. It stores the service and refreshes the controls, then
        // reconciles playlists. If the service holds the same playlist, the local field takes the
        // service's object. If it holds none or an empty one, it receives the local list. A
        // different non-empty list is left alone. Last, any pending auto-play is consumed.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // called when the connection is made.
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceReference through get(), so audioService
            // can still be null. Every use below checks it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first show whatever the
            // service already plays.
            refreshPlaybackUi();

            // AudioServiceReceiver starts blinking when a Paused state broadcast arrives. This
            // check covers a service that was already paused before this connection was made.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlayerState() == AudioService.PlaybackState.Paused))
            {
                // make sure the current time is blinking
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // if the current playlist is not null, give it to the service
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        // When isSamePlaylist holds, the adapter is also pointed at the service's
                        // object, so the rows and the service agree on the current index.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // our playlists are the same. Just update the data without changing the playlist index
                            playlist = servicePlaylist;
                            // startPosition 0 and resume false are set whenever this activity
                            // adopts or hands over a playlist. playTrack sets the same pair before
                            // its play intent.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // An empty or missing service playlist takes the local one, so play
                        // intents sent later refer to this screen's tracks.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }

                    // The requested track plays only when the service is stopped, or is paused on
                    // another playlist. Audio that is playing, or paused on this same list, is not
                    // interrupted. The index is cleared either way, so the request acts once. The
                    // autoPlayPending branch calls playTrack(0) without this state check.
                    if (autoPlayTrackIndex >= 0)
                    {
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false; // no longer pending
                    }
                    else if (autoPlayPending)
                    {
                        // automatically play
                        playTrack(0);
                        autoPlayPending = false; // no longer pending
                    }
                }
            }

            // update the icons as needed
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // onStop is what clears serviceBindingStarted, so onStart does not bind again until then.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * The binding to the download cache service. Its broadcasts redraw the rows through
     * AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // called when the connection is made.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder must be a ServiceBinder with its reference set. Unlike the player
            // connection, cacheService is used here without a null check.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Points the service at the shared cache file first, so the merge on the next line
            // lands in that file.
            cacheService.setCurrentFile("audio_cache.dat");

            // check for cached data of this activity to migrate
            cacheService.mergeAndDeleteCache("Audio41102_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheController is dropped along with the binding.
            cacheBound = false;
            cacheController = null;
        }
    };

    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41102_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick flips currentTimeText between visible and invisible, so a paused track shows a
     * blinking time. stopBlinking stops the timer and forces the text visible, so the time is
     * never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Before setCurrentTime has found the view, ticks do nothing and blinkVisible stays as
            // it is.
            if (currentTimeText != null)
            {
                // flash the text on and off.
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. The
     * recycler exists before any path calls refreshList. The saved state is read before deciding
     * whether a saved playlist loads regardless of its age or only when it is under a day old.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41102_activity_title);

        // create controls and turn them into child views of the parent view
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub is replaced by the music_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id declared in its own layout instead of taking
        // the stub's.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                // inflation failed; hide the view so it takes no space
                controlsStub.setVisibility(View.GONE);
            }
        }

        // set up play button UI
        if (playButton == null)
        {
            // Play and pause occupy one slot, and updatePlayPauseButtons shows only one of them.
            // Both are cached in fields because that method toggles them often, while the other
            // buttons are looked up once here.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the recycler that adapter changes never resize the view itself, which
        // saves a layout pass on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state shows that the info dialog was open or its fetch
        // was running. The expandable path then loads the saved playlist with a maximum age of 0
        // instead of one day.
        boolean recreatedTrackInfo = false;
        // check if we're recreating from a prior instance state
        if (savedInstanceState != null)
        {
            // were we showing track info?
            recreatedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = recreatedTrackInfo;

            // The stream URL whose metadata fetch last failed. Restoring it keeps onPrepareDialog
            // from fetching that same stream again after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                recreatedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // get the status text set in receiver on prior instance
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText, so this restores the field and the title view
            // together.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restored so that a write-settings or permission round trip that recreated the
            // activity can still finish in onActivityResult.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // get the auto-play track
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play. A value of 0 or more is consumed once, by onServiceConnected
            // or refreshList.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // build the playlist if the playlist manager has none
        final boolean expandNow = !Audio41102_PlaylistManager.isActive(this);
        // When Audio41102_PlaylistManager.isActive reports false, this screen builds or requests
        // its own playlist. Otherwise it takes the manager's current playlist and restarts the
        // refresh indicator only if the manager is still loading or expanding.
        if (expandNow)
        {
            // isExpandable reads the track types and files arrays. An expandable list is not built
            // in this branch. The manager loads or expands it, and its broadcasts later set the
            // playlist field.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41102_track_types, R.array.Audio41102_track_files);
            if (playlistExpandable)
            {
                // Expandable lists keep the refresh action so the user can expand them again.
                needRefreshAction = true;

                if (showingTrackInfo || recreatedTrackInfo)
                {
                    // set the last saved playlist
                    loadPlaylist(0);
                }
                else
                {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day. If the manager answers
                    // PLAYLIST_NOT_LOADED, PlaylistManagerReceiver starts an expansion instead.
                    loadPlaylist(86400000L); // load if less than a day old
                }
            }
            else
            {
                // A fixed list is assembled here from the four resource arrays. It is given the
                // same id string that expandPlaylist uses.
                Playlist.PlaylistExpander labeledExpander = new Playlist.PlaylistExpander(this);
                labeledExpander.id = "Audio41102/playlist_351664_214224_41102";
                Playlist.PlaylistExpander trackExpander = labeledExpander.addTracks(
                        this,
                        R.array.Audio41102_track_files,
                        R.array.Audio41102_track_titles,
                        R.array.Audio41102_track_descriptions,
                        R.array.Audio41102_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from preferences, and ownerClass is this class's name, so a list
                // built here matches one built in expandPlaylist in these fields.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                this.playlist = trackExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager's playlist may still be null while it works. The rows then stay empty
            // until the LOADED or EXPANDED broadcast calls refreshList.
            this.playlist = Audio41102_PlaylistManager.getPlaylist();
            if (this.playlist != null)
            {
                refreshList();
            }
            // Only a fresh start recomputes these two flags. After recreation, the values restored
            // above stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41102_track_types,
                    R.array.Audio41102_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio41102_PlaylistManager.isLoadingOrExpanding(this))
            {
                startRefresh();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // track display rotation changes, so we can tell when the screen rotated
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // color the controls and the UI
        applyThemeColors(-1);
    }

    /**
     * Colors the player controls. A color of -1 means "read the active toolbar color from the
     * theme". As an ARGB int, -1 is opaque white, so that color always takes the theme path. The
     * secondary color starts equal to the primary and becomes the theme's inactive color when the
     * attribute resolves, giving shuffle and repeat a separate off-state color.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeResourceId(this,
                R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute is absent, and the previous
            // primaryColorValue stands.
            if (themeResId != 0)
            {
                primaryColorValue = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeResId));
            }
        }
        else
        {
            primaryColorValue = color;
        }
        secondaryColorValue = primaryColorValue;

        // use the secondary color from the toolbar_theme if present
        int themeResId = ThemeUtils.getThemeResourceId(this,
            R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColorValue = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeResId), primaryColorValue);
        }

        // set the primary color for the player text and buttons
        {
            // set the primary color for the play and pause buttons
            {
                // Play, pause, previous, next, the title and both times take the primary color.
                // Shuffle and repeat take the secondary color until updateShuffleIcon or
                // updateRepeatIcon switches an active mode to the primary one.
                ImageView playImage = (ImageView) findViewById(R.id.play);
                if (playImage != null)
                {
                    // SRC_IN keeps the icon's alpha shape and paints every visible pixel in the
                    // filter color.
                    playImage.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                }
            }

            {
                ImageView pauseImage = (ImageView) findViewById(R.id.pause);
                if (pauseImage != null)
                {
                    pauseImage.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                }
            }

            // set the primary color for the text
            {
                TextView trackTitle = (TextView) findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    trackTitle.setTextColor(primaryColorValue);
                }

                TextView currentTimeText = (TextView) findViewById(R.id.time_current);
                if (currentTimeText != null)
                {
                    currentTimeText.setTextColor(primaryColorValue);
                }
            }
        }

        // set the colors for the other player icons and text
        {
            {
                ImageView prevImage = (ImageView) findViewById(R.id.prev);
                if (prevImage != null)
                {
                    prevImage.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                }
            }

            {
                ImageView nextImage = (ImageView) findViewById(R.id.next);
                if (nextImage != null)
                {
                    nextImage.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                }
            }

            // set the secondary color for the shuffle and repeat icons
            {
                ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
                if (shuffleImage != null)
                {
                    shuffleImage.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                }
            }

            {
                ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
                if (repeatImage != null)
                {
                    repeatImage.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                }
            }

            {
                TextView totalTimeText = (TextView) findViewById(R.id.time_total);
                if (totalTimeText != null)
                {
                    totalTimeText.setTextColor(primaryColorValue);
                }
            }
        }
    }

    /**
     * A textColor other than -1 becomes the background of the controls bar and is stored in
     * controlsColor. backColor goes to applyThemeColors, where -1 again means "use the theme".
     */
    @Override
    protected final void applyColors(int textColor, int backColor)
    {
        if (textColor != -1)
        {
            controlsColor = textColor;

            // The cast requires the view found under music_controls to be a LinearLayout. Any
            // other view type throws ClassCastException.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(backColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Steps run in this order: the player service bind, the three local receivers, the cache
     * service and its receiver, then a refresh of the controls from whatever audioService is
     * known. onStop undoes each step, guarded by the same fields.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read fresh from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio player service if not already bound
        // or already starting up.
        if (!serviceBound && !serviceBindingStarted)
        {
            // prevent calling bindService if already called.
            serviceBindingStarted = true;

            // The bind carries the START action and a player type of 0. BIND_AUTO_CREATE creates
            // the service if needed, and the connection arrives later in playerConnection.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // create receiver for player service
        if (audioServiceReceiver == null)
        {
            // LocalBroadcastManager delivers only within this process. Each receiver is created
            // only after onStop has cleared the previous one, so a repeated onStart never
            // registers the same receiver twice.
            IntentFilter audioFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // create receiver for ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        // create receiver for playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's return value at once, before the connection callback.
            // onStop therefore unbinds whenever the bind was accepted, even if the connection
            // never completed.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // On a first start audioService is still null here, so the controls show the stopped state
        // until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Runs only when returning from the stopped state, not on the first start. For expandable
     * lists, the manager's status picks the next step. EXPANDED asks for a fresh expansion, and
     * SAVED reloads the file if it is under a day old. Other statuses do nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // only if the playlist is expandable
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Read from the manager before deciding. Between them, onStop's save and this reload
            // keep the list current across stops.
            PlaylistStatus status = Audio41102_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // load the saved playlist if it's less than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private int displayRotation = -1;

    /**
     * The list position and current track are saved on every pause. The preferences outlive the
     * process, so refreshList can scroll back in a later run.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Releases everything that onStart bound or registered. The cached title and seek bar views
     * are dropped, so the next refreshPlaybackUi looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save the playlist if it's expandable and not saved yet
        if (playlistExpandable && playlist != null && !Audio41102_PlaylistManager.isSavingOrExpanding(this))
        {
            // Runs only when the manager is neither saving nor expanding, so this save never
            // starts while the manager writes the file itself.
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) also interrupts the task's thread, and doInBackground checks
            // isCancelled on each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind the service when stopping
        if (serviceBound || serviceBindingStarted)
        {
            // unbindService throws IllegalArgumentException when bindService was never called,
            // hence the guard on both flags.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }

        // remove service receiver for player service
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // remove service receiver for ringtone service
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // remove service receiver for playlist manager
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // With trackTitleText null, refreshPlaybackUi rewrites the title on the next start even if
        // statusText looks current.
        trackTitleText = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Cancels any running info fetch and stops the blinker before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // just clear out the reference so GC can release it
        pendingTrackItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. A key renamed on only one side silently
     * restores the default value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            // AudioItem is stored as a Parcelable, and onCreate casts it back to AudioItem.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog shows. Otherwise
        // the key is not written, and onCreate's getInt then restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // save the status text
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved)
    {
        super.onRestoreInstanceState(saved);
    }

    /**
     * Gives the manager a playlist that has the id, modes and owner but no tracks. The EXPAND
     * intent then asks the manager to fill it from the four resource arrays and save it as
     * Audio41102_playlist.json. The result arrives as PLAYLIST_EXPANDED, and the refresh indicator
     * runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41102_PlaylistManager.class);

        Playlist.PlaylistExpander labeledExpander = new Playlist.PlaylistExpander(this);
        labeledExpander.id = "Audio41102/playlist_351664_214224_41102";
        labeledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        labeledExpander.shuffleMode = getShuffleMode();
        labeledExpander.repeatMode = getRepeatMode();
        labeledExpander.ownerClass = getClass().getName();
        // The manager receives this playlist through a static setter, not through the intent. The
        // intent carries only resource ids, the file name and the save flag.
        Audio41102_PlaylistManager.setPlaylist(labeledExpander.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41102_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41102_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41102_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41102_track_types);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41102_playlist.json");

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    /**
     * Points the adapter at the current playlist, scrolls to the row that savePlaybackState
     * stored, then runs any pending auto-play. Auto-play needs a bound service, so without one the
     * request waits for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio41102));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(MODE_PRIVATE) is this activity's own file, named after its class, unlike
        // the shared file behind getAudioPreferences. listIndex defaults to 0, the top row.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null)
        {
            // get the item number from prefs
            final int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // if autoplay track was specified, play it
                if (autoPlayTrackIndex >= 0)
                {
                    // Same rule as in onServiceConnected: only a stopped service, or one paused on
                    // another playlist, is taken over.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                    {
                        // we are stopped, or paused on a different playlist
                        playTrack(autoPlayTrackIndex);
                    }
                    // Cleared even when nothing played, so the AutoPlayTrack extra acts once per
                    // activity instance.
                    autoPlayTrackIndex = -1;
                }
                else
                {
                    // Without a pending request, the method returns here and autoPlayPending keeps
                    // its value.
                    if (!autoPlayPending)
                    {
                        return;
                    }
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                    {
                        // we are stopped, or paused on a different playlist
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True only with a bound service and a local playlist that isSamePlaylist accepts against the
     * service's list. The receiver, the seek bar, the play/pause toggle and the previous/next
     * buttons use it to tell whether the service's audio belongs to this screen.
     */
    private boolean isPlayingPlaylist()
    {
        final boolean playingPlaylist;
        if ((audioService == null) || (playlist == null))
        {
            playingPlaylist = false;
        }
        else
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingPlaylist;
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION from a row already detached, are
        // ignored.
        if (position < 0)
        {
            return; // invalid ID
        }

        playTrack(position);

        String event = getEventName();
        String activityTitle = getString(R.string.Audio41102_activity_title);
        String eventData = "Audio";
        Analytics.logEvent(eventData, "Play", "Audio41102");
    }

    /**
     * Moves the local index first, so it changes even when the service is not bound. Then it gives
     * the playlist to the service and sends a play intent carrying the position. Nothing reaches
     * the service when the adapter has no item at that position or audioService is null.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter rather than the playlist, so the position must
        // exist in the adapter's current data.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                // start the player service to play this audio item
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The play action name comes from the service itself, and startService delivers it
                // together with this TRACK_INDEX.
                playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                startService(playerIntent);

                // so that we create a new status text
                trackTitleText = null;

                // audioService can be set while serviceBound is false, after onStop or a lost
                // connection. The play intent is then also used to bind again, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound)
                {
                    // prevent calling bindService if already called.
                    serviceBindingStarted = true;
                    bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // show the correct text to the user
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * One named preferences file, opened by name, so shuffle and repeat carry across instances and
     * recreations of this screen.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference, in
     * that order. The preference is what getRepeatMode returns afterwards. A non-empty showText
     * appears as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String showText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // set the value on the playlist
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences state = getAudioPreferences();
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk before returning, so the mode survives even if the process
                // ends right after.
                editor.commit();
            }
        }

        if ((showText != null) && (showText.length() > 0))
        {
            showToast(showText);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list every time. The service's list is reshuffled
     * only when hasSameItems reports that it holds other tracks than the local list. With no local
     * list, the service's list is always shuffled. Turning shuffle off only changes the mode and
     * restores no order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String showText)
    {
        // set the value on the playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // also set it on the service's playlist
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameItems(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences state = getAudioPreferences();
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((showText != null) && (showText.length() > 0))
        {
            showToast(showText);
        }
    }

    /**
     * The preference wins whenever the preferences object exists, because getString with a default
     * never returns null for a missing key. The playlist and service fallbacks run only without
     * that object. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // always get the value from preferences so we are consistent between instances.
        SharedPreferences state = getAudioPreferences();
        if (state != null)
        {
            String modeString = state.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // always get the value from preferences so we are consistent between instances.
        SharedPreferences state = getAudioPreferences();
        if (state != null)
        {
            String shuffleModeString = state.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null)
        {
            // retrieve locally. If not available from service
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores listIndex in this activity's own preferences, plus the player state name and current
     * index when there is a playlist. Without a layout manager nothing is written.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;

        // save the current position in the list
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
        // visible, for example with an empty list, and that case is stored as 0.
        if (position == RecyclerView.NO_POSITION)
        {
            position = 0;
        }

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                // save the item number
                editor.putInt("listIndex", position);

                // save the player state and current track
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds the toolbar menu from audio_list_options_menu and removes share or refresh when they
     * are switched off. refreshMenuItem is captured here because startRefresh needs it. A refresh
     * requested earlier was parked in startProgressWhenReady and starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // don't show any share items if disabled
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    // always show the share action, using the defined default icon
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // don't show the refresh action if not needed
        if (needRefreshAction)
        {
            // onStop's stopRefresh collapses whatever item is captured here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshMenuItem = null; // no longer needed
            menu.removeItem(R.id.refresh);
        }
        // The superclass adds its common items and supplies the return value that decides whether
        // the menu shows.
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs before each showing of the menu, so the checked shuffle and repeat entries follow the
     * stored preferences and not state cached in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the items for the current shuffle and repeat modes
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK checks the single item and ALL_TRACKS the all item. OFF and any other
                // value keep the off item.
                switch (repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                case OFF:
                    break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set handled return true. The rest, including both shuffle entries, also go to the
     * superclass after doing their own work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.refresh:
        {
            // save the playback state before expanding
            savePlaybackState();

            // savePlaybackState runs first, so the list position survives the playlist swap that
            // the expansion brings.
            expandPlaylist();

            String event = getEventName();
            String activityTitle = getString(R.string.Audio41102_activity_title);
            String eventData = "Audio";
            // Logged twice, once with this screen's label and once with a null label.
            Analytics.logEvent(eventData, "Refresh", "Audio41102");
            Analytics.logEvent(eventData, "Refresh", null);

            handled = true;
            break;
        }
        case R.id.goto_current_track:
            // This entry always answers with the no_current_track message and changes nothing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Neither shuffle case sets handled, so super.onOptionsItemSelected also receives these
        // items.
        case R.id.shuffle_mode_off:
            // preference is set in setShuffleMode
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            // preference is set in setShuffleMode
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat entries do nothing without a playlist and then fall to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
        {
            if (audioService != null)
            {
                // enqueue the stop intent in the player service
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            }
            handled = true;
            break;
        }
        // When the service has a track, the text is its now-playing text wrapped in listening_to,
        // unless it equals no_track, with the URL appended for URL items. Otherwise the playlist's
        // current item goes through getListeningText. An empty result falls back to
        // NowPlayingFormatter with selectedIndex.
        case R.id.share:
        {
            // displays a system-defined "share" dialog using an intent
            String message = "";

            // The service's track is preferred even when it belongs to another screen's playlist.
            if ((audioService != null) && audioService.hasTrack())
            {
                // get the listening to text
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0))
                {
                    if (!trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += currentItem.source; // add the URL
                }
            }
            else
            {
                // get information from the current playlist
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = getListeningText(currentItem);
                }
            }

            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            // A plain ACTION_SEND lets the system choose the receiving app from those that accept
            // text/plain.
            startActivity(sendIntent);

            handled = true;
            break;
        }
        default:
            break;
        }

        // call the base method here if we didn't process the message
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The stream URL whose last metadata fetch ended with ERROR_NOT_SHOUTCAST or
     * ERROR_NO_STATUS_PAGE. It is volatile so that a write from TrackLoadCallback is seen by later
     * reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URL that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null URL counts as new. A false result makes onPrepareDialog skip the fetch and show
     * only the item's own info.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * These are managed dialogs: 2 shows track info, 3 is a cancelable spinner shown while it is
     * fetched. The framework calls this once per id and onPrepareDialog before each show, which is
     * where fields are filled or the fetch starts. removeDialog(3) forces a fresh creation next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the dialog supplies its own container. The view is
            // kept in trackInfoView for later updates.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // make sure we don't open this dialog again
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // make sure we don't open this dialog again
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        }
        case 3: // getting track info (progress dialog)
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Back cancels the spinner. If a task is recorded, it is cancelled, the pending item
            // is cleared and dialog 3 is removed, so the next showDialog(3) builds a new one.
            // Without a recorded task, only the dismissal happens.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel the track info task
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void resetTrackInfo()
    {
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
    void updateTrackInfoFields()
    {
        if (pendingTrackItem != null)
        {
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
    void updateInfoDisplay()
    {
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                // set the fields
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows track_has_no_title. Each following section hides its
                // heading, rule line and text together when empty, so no bare heading is left.
                if (title != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        title.setText(trackInfoTitle);
                    }
                    else
                    {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null)
                    {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // Only the description section restores the scroll position, so with an
                        // empty description the saved offset is not applied.
                        if (scrollView != null)
                        {
                            // restore the scroll position once the view is laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null)
                    {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * For dialog 2, copies the fields into the views. For dialog 3, starts the fetch that suits
     * pendingTrackItem: a metadata download for live streams, an asset or file tag read otherwise.
     * A posted fallback or failure task runs when neither can start. Each path ends by removing
     * dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
        {
            updateInfoDisplay();
            break;
        }
        case 3:
            if (pendingTrackItem != null)
            {
                final AudioItem item = pendingTrackItem;
                // For live streams, MetadataFetchTask downloads from the item's source. A source
                // equal to lastBadHtml goes straight to showTrackInfo with StreamMetadata.empty(),
                // which shows the item's title and description.
                if (item.type.isLiveStream())
                {
                    boolean downloadNeeded = isNewHtml(item.source);

                    if (downloadNeeded)
                    {
                        final MetadataFetchTask.ResultListener listener = new TrackLoadCallback(this, item);

                        // start the download
                        pendingTrackItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        // The source URL is the task's only argument, and TrackLoadCallback
                        // receives the outcome.
                        metadataTask.execute(new String[] {item.source});
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // this is a file, so get its info with an async task
                    pendingTrackItem = item;

                    final MetadataCallback listener = new TrackInfoCallback(this, item);

                    // Assets bundled with the app are read through an AssetFileDescriptor. Any
                    // other source is read by path through FileInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        // create the file descriptor for the asset
                        try
                        {
                            // Under a playlist folder an asset is opened as folder/source. For
                            // example, folder "music" and source "a.mp3" give "music/a.mp3". A
                            // null or empty folder uses the source unchanged.
                            String url = item.source;
                            String folder = playlist != null ? playlist.folder : null;
                            String fileDescriptorName = folder != null && !"".equals(folder) ? folder + "/"
                                    + url : url;
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the APK, because a file descriptor needs
                            // uncompressed data.
                            AssetFileDescriptor afd = getAssets().openFd(fileDescriptorName);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog shows what the item itself
                            // says.
                            e.printStackTrace();

                            if (handler != null)
                            {
                                // Posted rather than run inline, so the fallback's removeDialog(3)
                                // runs after showDialog has finished preparing the dialog.
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any non-asset source is read as a file, with the source as the task's
                        // only argument.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {item.source});
                    }
                }
            }
            else
            {
                // could not get pending item
                if (handler != null)
                {
                    // Posted for the same reason as the fallback: dialog 3 is removed only after
                    // this preparation returns.
                    handler.post(new TrackInfoFailureTask(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Clears the pending fetch at once, then posts the display work so that the dialog calls run
     * on the handler's thread. With real metadata, the title gains the song title and
     * trackInfoShoutcast gets five lines. Otherwise only the item's title and description show.
     * Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // clean up as we're done...
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // metadata is compared by reference with StreamMetadata.empty(), so only that
                    // exact object counts as "no metadata".
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        final String newline = System.getProperty("line.separator");

                        // build the track info from the downloaded metadata
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // For example, item title "Radio" and song title "Song" give "Radio",
                            // two line separators, then "Song".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline and any other value as online. The
                        // listener, peak, maximum and bitrate lines are formatted through string
                        // resources with the metadata's values, one per line.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                    {
                        // no metadata -- just show what we already know
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // not scrolled

                    // show the track info
                    showingTrackInfo = true;
                    showDialog(2);

                    // Also reached from the failed-URL path, where isNewHtml is false and the
                    // event is logged as the invalid variant.
                    if (isNewHtml(item.source))
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Each context-menu entry carries the playlist position as item id and the action as group id;
     * populateContextMenu adds groups 1 to 4 and 6. Handled groups return true, while unknown
     * groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent i = null;
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId)
        {
        case 1:
            // Groups 1 to 3 share one flow. With write-settings access, setSoundWithPermission
            // checks the storage permission next. Without it, the system settings page is offered
            // first and onActivityResult resumes afterwards. The PERMISSION_RC code picks the
            // RingtoneManager type at the end.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(PERMISSION_RC_RINGTONE, position);
                }
                else
                {
                    // open settings so we can enable "write settings" permission
                    requestWriteSettings(PERMISSION_RC_RINGTONE, position);
                }
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(PERMISSION_RC_NOTIFICATION, position);
                }
                else
                {
                    // open settings so we can enable "write settings" permission
                    requestWriteSettings(PERMISSION_RC_NOTIFICATION, position);
                }
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(PERMISSION_RC_ALARM, position);
                }
                else
                {
                    // open settings so we can enable "write settings" permission
                    requestWriteSettings(PERMISSION_RC_ALARM, position);
                }
            }
            break;

        case 4:
            if (shareEnabled)
            {
                // get the selected item
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The share text is built from this row's item, not from the track the
                        // service is playing.
                        String message = getListeningText(audioItem);
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to,
                                    NowPlayingFormatter.getTitle(this, selectedIndex));
                        }

                        i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

                if (i != null)
                {
                    startActivity(i);
                }
            }
            break;

        // Group 6 only records the item and shows dialog 3, and onPrepareDialog then starts the
        // fetch.
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // the track info is fetched when the progress dialog is prepared
                    pendingTrackItem = audioItem;
                    // pendingTrackItem must be set before this call, because onPrepareDialog reads
                    // it while showDialog runs.
                    showDialog(3);
                }
            }
            break;

        // Download and play. The cache service receives the source together with a PendingIntent
        // that, when sent, starts the player with PLAY for this track index, the playlist id, the
        // manager prefix, an optional title, and a nested PendingIntent that loads the saved
        // playlist file. A bound cache service gets it directly; otherwise a DOWNLOAD intent
        // carries it.
        case 11: // download and play
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Two fresh request codes keep this track's PendingIntents apart. Without
                    // FLAG_UPDATE_CURRENT, getService hands back an existing PendingIntent when the
                    // intent and request code are equal, and that intent keeps its old extras. A
                    // reused code could therefore play an earlier track. Both are immutable, as
                    // Android 12 and later require a mutability flag.
                    final int requestCode = RequestCodes.next();
                    final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                    final Playlist playlist = this.playlist;
                    final String title = audioItem.title;

                    final Intent downloadIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
                            this,
                            AudioService.class);

                    downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                    downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                    if (playlist != null)
                    {
                        downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                    }
                    downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio41102_PlaylistManager.getActionPrefix());

                    // A null or empty title adds no TITLE extra.
                    if (title != null && !title.isEmpty())
                    {
                        downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                    }

                    // lets the audio service load the playlist before it plays the track
                    Intent loadIntent = Audio41102_PlaylistManager.createLoadIntent(this,
                            "Audio41102_playlist.json");
                    // The load intent gets its own fresh request code, for the same reason as the
                    // play intent above.
                    downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                    final PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode, downloadIntent, flags);

                    if (pendingIntent != null)
                    {
                        // The bound path passes the same PendingIntent that the unbound path puts
                        // in the AUTOPLAY_INTENT extra.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                            cacheIntent
                                    .putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                            startService(cacheIntent);
                        }

                        String event = getEventName();
                        String activityTitle = getString(R.string.Audio41102_activity_title);
                        String eventData = "Audio";
                        Analytics.logEvent(eventData, "Play", "Audio41102");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            break;
        }

        // Download only: no PendingIntent, and AUTOPLAY is false in the intent sent when no
        // service is bound.
        case 12: // download
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.source);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                        cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

                        startService(cacheIntent);
                    }
                }
            }
            break;
        }

        case 13: // cancel download
        {
            // Cancelling needs a bound cache service. There is no intent path, so without a
            // binding this entry does nothing.
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.source);
                }
            }
            break;
        }

        // Groups 14 and 15 both play the row the way a tap does, and both log a Play event.
        case 14: // start playing
        {
            playTrack(position);

            String event = getEventName();
            String activityTitle = getString(R.string.Audio41102_activity_title);
            String eventData = "Audio";
            Analytics.logEvent(eventData, "Play", "Audio41102");
            break;
        }

        case 15: // start playing
        {
            playTrack(position);

            String event = getEventName();
            String activityTitle = getString(R.string.Audio41102_activity_title);
            String eventData = "Audio";
            Analytics.logEvent(eventData, "Play", "Audio41102");
            break;
        }

        case 16: // pause
        {
            // Pause and stop act only on the row the service is on in this same playlist. For any
            // other row they send nothing.
            if (audioService != null)
            {
                boolean sameList = false;

                if (playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            sameList = true;
                        }
                    }
                }

                if (sameList)
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            }
            break;
        }

        case 17: // stop
        {
            if (audioService != null)
            {
                boolean sameList = false;

                if (playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            sameList = true;
                        }
                    }
                }

                if (sameList)
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            }
            break;
        }

        case 18: // reset audio position
        {
            // On the current row of this playlist, the service seeks to 0 and the cached position
            // is reset too. On other rows only the cached position is reset, which needs the cache
            // service. The rows are redrawn only when something was reset.
            if ((audioService != null) && (playlist != null))
            {
                boolean refresh = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    // acts like the seek bar changed to zero
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getSource(position), 0);
                    }
                    refresh = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setPlaybackPosition(playlist.getSource(position), 0);
                    refresh = true;
                }

                if (refresh)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        case 19: // delete
        {
            // Deletes the cached file through the bound service, or, when unbound, through a
            // DELETE intent naming the source.
            if ((playlist != null))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteDownload(audioItem.source);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);

                        startService(cacheIntent);
                    }
                }
            }
            break;
        }
        default:
        {
            return super.onContextItemSelected(item);
        }
        }
        // Every group in the switch consumes the click, even when its checks failed and nothing
        // happened.
        return true;
    }

    /**
     * Invalid positions leave the menu empty. Track info is offered only when the item exists, and
     * the ringtone entry also needs telephony. The cache entries follow the item's cache state:
     * saved gives delete, queued or downloading gives cancel, and any other state gives
     * download-and-play plus download.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add relevant item(s)
        if (ringtoneEnabled && hasTelephony())
        {
            // Ringtones are offered only on a device with telephony. setAsSound checks this again
            // and shows unable_to_set_ringtone_on_wifi when it fails.
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
        // cancelled while queued or downloading (13) and deleted from it once there (19).
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
            // With no bound cache service, the entries are chosen from CacheItem.empty().
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.source) : CacheItem.empty();
            if (cacheItem.saved)
            {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Request codes passed to requestPermissions and also stored as the pending type.
     * onRequestPermissionsResult maps each one back to its RingtoneManager type.
     */
    private static final int PERMISSION_RC_RINGTONE = 1;
    private static final int PERMISSION_RC_NOTIFICATION = 2;
    private static final int PERMISSION_RC_ALARM = 3;

    /**
     * Continues only when the first requested permission was granted. Every result, including a
     * denial or the empty array of an interrupted request, then clears both pending fields. Codes
     * other than 1 to 3 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_RC_RINGTONE:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_RC_NOTIFICATION:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_RC_ALARM:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Remembers the request, then needs WRITE_EXTERNAL_STORAGE. If the permission is missing, it
     * asks for it, after a rationale dialog when the system says one is due, and the answer
     * arrives in onRequestPermissionsResult. If it is granted, the sound is set right away and the
     * pending fields are cleared.
     */
    private void setSoundWithPermission(int includePermission, int itemIndex)
    {
        pendingPermissionType = includePermission;
        pendingItemIndex = itemIndex;

        boolean doingPermission = false;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            doingPermission = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show an explanation of why we need the permission to the user first.
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingPermissionType as read when OK is
                                    // pressed. It still holds includePermission unless a cancel
                                    // cleared it in between.
                                    ActivityCompat.requestPermissions(Audio41102.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showPermissionDialog(message, onClickListener, onCancelListener);

            }
            else
            {
                // No rationale is due, so the request goes straight out with the PERMISSION_RC
                // code as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        includePermission);
            }
        }

        // Only the already-granted path sets the sound here. The other paths finish later, in a
        // callback.
        if (!doingPermission)
        {
            switch (includePermission)
            {
            case PERMISSION_RC_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_RC_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_RC_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * resultCode is not consulted. canWriteSettings is checked again instead, and with access the
     * stored request continues into the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_WRITE_SETTINGS)
        {
            // check if we're allowed to set ringtone, etc.
            if (canWriteSettings())
            {
                // Both pending values must have survived the trip to the settings page. onCreate
                // restores them if the activity was recreated meanwhile.
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1))
                {
                    setSoundWithPermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else
            {
                // we're not allowed to write settings -- don't continue
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains the need, then opens the system page for this package's write-settings access with
     * request code 50, and onActivityResult continues from there. Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettings(int includePermission, int itemIndex)
    {
        pendingPermissionType = includePermission;
        pendingItemIndex = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings entry of this app rather than
                            // the full list of apps.
                            intent.setData(Uri
                                    .parse("package:" + "com.dalvitix.dev18.hebrewaudiobible"));
                            startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE. A
     * missing manager also counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // no phone type means a device without telephony
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so this reports true. From M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, the device has telephony. Only then does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows its own toast.
     */
    private void setAsSound(int position, int soundType)
    {
        // Only MEDIA_MOUNTED passes. Read-only or absent storage both end in the
        // unable_to_set_no_external_storage toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // get the selected item
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean phoneEnabled = hasTelephony();
                        if (!phoneEnabled && (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // start the ringtone service
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            final String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName = "";
        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Builds the share text. After a title, non-empty artist, album and year follow in
     * parentheses, separated by commas. Title "T", artist "A" and year "Y" give "T (A, Y)"; album
     * "B" alone gives "T (B)". A URL item appends its url after a space, and without a title the
     * url is used alone. A non-empty result goes through the listening_to format.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String message = "";

        // display track name and its details
        if (audioItem != null)
        {
            String trackName = audioItem.title;
            if ((trackName != null) && (trackName.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // For example, artist "A" and year "Y" without an album give "T (A, Y)", and all
                // three give "T (A, B, Y)" for album "B". With none of them, the title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";

                    if (hasArtist)
                    {
                        trackName += artist;

                        if (hasAlbum)
                        {
                            trackName += ", " + album;
                        }

                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackName += album;
                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName += year;
                    }

                    trackName += ")";
                }

                message = trackName;

                // add the URL if there is one
                if (audioItem.isUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }

                    message += audioItem.source;
                }
            }
            else
            {
                // Without a title, a non-empty source becomes the whole text. An item with neither
                // yields an empty string, which callers replace with the NowPlayingFormatter text.
                final String fileName = audioItem.source;
                if ((fileName != null) && (fileName.length() > 0))
                {
                    message = audioItem.source;
                }
            }
        }

        // return the message with the "listening to" prefix
        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * One listener serves all the player controls, keyed by view id. Play, pause and stop need a
     * service reference. Previous and next go to the service only while it plays this playlist;
     * otherwise they move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play)
        {
            // Play goes to the service even when it holds another playlist, because setPlaylist
            // replaces the service's list first.
            if (audioService != null)
            {
                // always change the playlist so settings remain consistent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // start the player service to play this audio item
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                // Play starts from the playlist's current index, or 0 without a playlist. Unlike
                // playTrack, it leaves setResumePlayback untouched.
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }

                playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(playerIntent);

                String event = getEventName();
                String activityTitle = getString(R.string.Audio41102_activity_title);
                String eventData = "Audio";
                Analytics.logEvent(eventData, "Play", "Audio41102");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // enqueue the pause intent in the player service
                Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // enqueue the stop intent in the player service
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Away from this playlist, previous and next only move the local index. Nothing plays
            // until play is pressed.
            if (isPlayingPlaylist())
            {
                // enqueue the previous intent in the player service
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // set the previous track
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // While the service plays this playlist, the service does the advancing, and the list
            // follows through its broadcasts.
            if (isPlayingPlaylist())
            {
                // enqueue the next intent in the player service
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // advance to the next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between two modes. Any mode other than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // get the current repeat mode, then switch to the
            // next one, saving it to preferences
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a toast.
            switch (mode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh action view. Before onCreateOptionsMenu has
     * captured the item, it only sets startProgressWhenReady so the menu can start the progress
     * later.
     */
    private void startRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always drops a deferred start.
     */
    private void stopRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. While the service plays this playlist, the
     * seek bar is enabled with its maximum set to the duration, the title is refreshed if stale,
     * the times are filled, and a one-second update chain starts while playing. Otherwise
     * everything returns to the stopped look and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop sets seekBar to null. A layout without a seek bar
        // makes this method do nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        // The state check comes first, so controls for another screen's playback stay disabled
        // here.
        if ((audioService != null) && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten when no view is cached, when nothing has been shown yet,
                // or when it shows no_track. Otherwise the title set by broadcasts stays.
                if ((trackTitleText == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int status = audioService.getCurrentPosition();
                if (status != -1)
                {
                    seekBar.setProgress(status);
                    final String currentTime = TimeFormatter.format(status);
                    setCurrentTime(currentTime);
                }
                else
                {
                    // set zeroed text for progress bar
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    final String totalTime = TimeFormatter.format(duration);
                    setTotalTime(totalTime);
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Starts progressUpdater, which reposts itself every 1000 ms for as long as the
                // service reports isPlaying.
                if (audioService.isPlaying())
                {
                    // update the status every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Each call installs a new listener, which replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only touches by the user seek. setProgress calls made by this code report
                    // fromUser as false, so updating the bar never loops back into seekTo.
                    if (fromUser && (audioService != null))
                    {
                        // only change the position if it is the same playlist
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        final String currentTime = TimeFormatter.format(progress);
                        setCurrentTime(currentTime);
                    }
                }
            });

            // Passes the service's playing flag, and updatePlayPauseButtons checks again that it
            // is this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Taken when there is no service or it plays another playlist. The rows are redrawn so
            // they drop any playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the position every second through the seek bar's message queue. The chain ends once
     * the service stops playing, or when seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int status = audioService.getCurrentPosition();
                    // A -1 position is passed to setProgress unchanged and shown as 0:00.
                    if (status != -1)
                    {
                        seekBar.setProgress(status);
                        final String currentTime = TimeFormatter.format(status);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(status);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // update the status every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager service to read Audio41102_playlist.json with the given maximum age in
     * milliseconds. The answer comes to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.action.LOAD", null, this,
                Audio41102_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41102_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Passes the playlist to the manager through its static setter, then asks the manager to write
     * it to Audio41102_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.action.SAVE", null, this,
                Audio41102_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41102_playlist.json");
        Audio41102_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the service, keeping the service's current track
    // when it is playing the same playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. Both manager callbacks call this right
        // after setting the playlist field to newPlaylist.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.validate();
            // isIdenticalTo compares against the playlist field, which here is newPlaylist. When
            // they differ, the service's list must at least be the same playlist, or the service
            // is left unchanged and the method returns early.
            if (!servicePlaylist.isIdenticalTo(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // The service's index is used only if the item at that index matches the service's
                // current item. Otherwise the current item is looked up in the new list with
                // indexOf, then by source. For example, a current item found only by source at
                // position 6 gives 6. If it is not found, the index stays -1.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfSource(currentItem.source);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An invalid index, such as -1, leaves the new list's own current index as it was.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copied whenever the service has a playlist, so the new list carries the service's
            // playback state.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        // Also reached when the service had no playlist. The new list is then installed without an
        // index sync.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Shows pause only while the service plays this screen's playlist, and play otherwise. When
     * both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in the secondary color. SHUFFLE keeps the current
     * drawable and only recolors it to the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the repeat drawable in the secondary color. ONE_TRACK uses the repeat-one drawable,
     * and ALL_TRACKS the plain repeat drawable, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
            default:
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reusing one Toast means quick toggles replace its text instead of queueing several toasts. A
     * null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        // instantiate a toast if necessary, or update the text if it was reused
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached. The same pattern is used by setCurrentTime and
     * setTrackTitle.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null)
        {
            trackTitleText.setText(trackTitle);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Needs currentTimeText to have been found already. Before setCurrentTime has run once, the
     * blinker is left running.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeText != null))
        {
            blinker.stop();

            // show it - no blinking
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // broadcast receiver for the audio player service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every player broadcast is dropped unless the service plays this screen's playlist, so
         * another screen's playback never moves these controls. Each STATE_CHANGED also redraws
         * the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");

                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                // Preparing already shows pause and resets the time to 0:00 before any audio
                // starts.
                case Preparing:
                {
                    // set the name of the track
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                // Stopping resets the bar and time, then blanks the title unless it already shows
                // no_track.
                case Stopped:
                {
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                }
                // refreshPlaybackUi restarts the one-second progress chain and rewrites the title
                // if it is stale.
                case Playing:
                {
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
                // Pause swaps back to the play button and starts blinking the current time.
                case Paused:
                {
                    updatePlayPauseButtons(false);

                    if (blinker != null)
                    {
                        // show it - blinking
                        blinker.start();
                    }
                    break;
                }
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a cached seek bar, position broadcasts are ignored until
                // refreshPlaybackUi finds it again.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    final String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent
                        .getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty title shows no_track. A non-empty one is blanked while the service is
                // stopped and the title is not already no_track.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null)
                            && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and stays until the next title update.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // broadcast receiver for the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // ringtone was set by the service
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
            {
                // the service reports errors itself
            }
        }
    }

    // broadcast receiver for Audio41102_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both swap in the manager's playlist, reapply the stored modes, sync
         * it into the service and redraw, and LOADED also saves it back. NOT_LOADED starts an
         * expansion. Of the error statuses, only ERROR_EXPANDING ends the refresh indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service has no playlist or plays ours
                boolean changingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // changingPlaylist, just above, is computed against the old list before the field
                // is replaced. A service that had no list, or played the old one, is switched to
                // the new list further down.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio41102_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist already sets the service's list when the lists match.
                    // The changingPlaylist step below repeats the hand-over.
                    syncServicePlaylist(playlist);

                    // update the view list
                    refreshList();

                    // update the icons as needed
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save the playlist to our filename
                    savePlaylist();

                    // audioService is non-null whenever changingPlaylist is true, because the flag
                    // requires it.
                    if (changingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                        {
                            // make sure the current time is blinking
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
                // stopRefresh runs even when the manager had no playlist to give.
                stopRefresh();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand instead
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // the service has no playlist or plays ours
                boolean changingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio41102_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // update the view list
                    refreshList();

                    // update the icons as needed
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (changingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefresh();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41102.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus = intent
                        .getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    // Loading and saving errors leave the indicator as it is. A failed load is not
                    // followed by an expansion here.
                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    // broadcast receiver for stream/cache downloads
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Any of the four cache broadcasts redraws every row, and the intent's extras are not
         * read.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks each playlist item's cache entry against the files on disk and the player's state,
     * off the main thread. It redraws the rows when any entry changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute read it
         * without a null check.
         */
        Audio41102 activity;

        CacheSyncTask()
        {
        }

        /**
         * Runs on a background thread while reading activity fields that the main thread can
         * change. For each item, a saved entry whose file is gone becomes unsaved. A DOWNLOADED
         * entry becomes saved if its file exists and READY otherwise. A QUEUED entry is downloaded
         * again when auto-download is on. A PLAYING or STREAMING entry that is not the current
         * track becomes STOPPED.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            // update the cache item statuses of the playlist items
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                final boolean enableCache = CacheSettings.isEnabled();
                final boolean enableDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player service, the current track is then set to STREAMING, PLAYING or
                // PAUSED.
                if (activity.audioService != null)
                {
                    // get the current item, if the current list is playing
                    final boolean usingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While another playlist plays, AudioItem.empty() is compared instead of the
                    // service's item.
                    final AudioItem currentItem = usingCurrentPlaylist ?
                            activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        // isCancelled is checked on each item, so onStop's cancel(true) ends the
                        // loop early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String itemUrl = item.source;
                        final boolean isCurrentItem = item.isSameItem(currentItem);

                        if (activity.cacheService.isLoaded(itemUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            if (cacheItem.saved)
                            {
                                // With caching disabled, fileExists is false for every item, so
                                // every saved entry is marked unsaved.
                                boolean fileExists = (enableCache && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(
                                        activity.cacheService.getPath(itemUrl))
                                        .exists()));

                                if (!fileExists)
                                {
                                    // the saved file is gone
                                    activity.cacheService.setSaved(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // A DOWNLOADED entry always counts as a change, whichever way it
                                // is resolved.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean fileExists = (enableCache && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(
                                            activity.cacheService.getPath(itemUrl))
                                            .exists()));

                                    if (!fileExists)
                                    {
                                        // the downloaded file is gone
                                        activity.cacheService
                                                .setStatus(itemUrl, CacheItem.CacheState.READY);
                                    }
                                    else
                                    {
                                        activity.cacheService
                                                .setSaved(itemUrl, true);
                                    }
                                    changed = true;
                                }
                            }

                            // status comes from the cacheItem fetched before this item's updates
                            // above.
                            CacheItem.CacheState status = cacheItem.state;

                            // Requires auto-download to be on and the item to be a downloadable
                            // file that is not a live stream.
                            if (enableDownload && (status == CacheItem.CacheState.QUEUED))
                            {
                                // re-enqueue the queued download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.source);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING)
                                    || (status == CacheItem.CacheState.STREAMING))
                            {
                                // Any row that is not the service's current track, in this
                                // playlist, drops its play state.
                                if (!usingCurrentPlaylist || !isCurrentItem)
                                {
                                    // the item is not the one being played
                                    activity.cacheService
                                            .setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // set the status of the item being played from this playlist
                        if (usingCurrentPlaylist && isCurrentItem)
                        {
                            // A current track that is neither playing nor paused keeps whatever
                            // state the checks above left.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService
                                            .setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService
                                            .setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService
                                        .setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // no player service; only check the downloaded files
                    final int playlistSize = activity.playlist.size();
                    // Without a player service only the file checks run, and the play states are
                    // left untouched.
                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String itemUrl = item.source;

                        if (activity.cacheService.isLoaded(itemUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            if (cacheItem.saved)
                            {
                                boolean fileExists = (enableCache && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(
                                        activity.cacheService.getPath(itemUrl)))
                                        .exists());

                                if (!fileExists)
                                {
                                    // the saved file is gone
                                    activity.cacheService.setSaved(itemUrl, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean fileExists = (enableCache && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(
                                            activity.cacheService.getPath(itemUrl)))
                                            .exists());

                                    if (!fileExists)
                                    {
                                        // the downloaded file is gone
                                        activity.cacheService
                                                .setStatus(itemUrl, CacheItem.CacheState.READY);
                                    }
                                    else
                                    {
                                        activity.cacheService
                                                .setSaved(itemUrl, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                // Redraws only when some entry changed.
                if (result && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Callback that shows the track info once its metadata has been retrieved.
     *
     */
    final class TrackInfoCallback
      implements MetadataCallback {
        private final Audio41102 audio;
        private final AudioItem item;

        /**
         * Constructor with outer reference and given {@link AudioItem}.
         *
         * @param audio the audio activity
         * @param item  the item for which to show track info
         */
        TrackInfoCallback(final Audio41102 audio,
                          final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Removes the spinner, fills the fields from the tag metadata (blank when null), copies
         * artist, album and year onto the item, then shows dialog 2. updateInfoDisplay fills the
         * views if dialog 2 already exists. onPrepareDialog fills them again when the dialog
         * shows.
         */
        @Override
        public final void onMetadataLoaded(final TrackMetadata metadata) {
            // Hide the progress dialog.
            this.audio.removeDialog(3);

            // Construct the track info fields.
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            if (metadata != null) {
                this.audio.trackInfoArtist = metadata.artist;
                this.audio.trackInfoAlbum = metadata.album;
                this.audio.trackInfoYear = metadata.year;
            } else {
                // Can't get any metadata.
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;

            // Show the track info.
            this.audio.updateTrackInfoFields();
            // Set before updateInfoDisplay, which writes the views only while this flag is true.
            this.audio.showingTrackInfo = true;
            this.audio.updateInfoDisplay();
            this.audio.showDialog(2);

            Analytics.logEvent("Audio",
              "Show Track Info",
              "MediaMetadata");
        }
    }

    /**
     * Task that reports that the track info couldn't be retrieved.
     *
     */
    final class TrackInfoFailureTask
      implements Runnable {
        private final Audio41102 audio;

        /**
         * Constructor with outer reference.
         *
         * @param audio the audio activity
         */
        TrackInfoFailureTask(final Audio41102 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Removes the spinner and shows the unable_to_get_track_info toast. No info dialog
            // follows.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info,
              Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Task that shows basic track info when retrieving the track's metadata fails.
     *
     */
    final class TrackInfoFallbackTask
      implements Runnable {
        private final Audio41102 audio;
        private final AudioItem item;

        /**
         * Constructor with outer reference and given {@link AudioItem}.
         *
         * @param audio the audio activity
         * @param item  the item for which to show track info
         */
        TrackInfoFallbackTask(final Audio41102 audio,
                              final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Shows the item's own title and description without tags. The updateInfoDisplay call here
         * acts only if showingTrackInfo is already true. onPrepareDialog then fills dialog 2 from
         * the fields set below when it shows.
         */
        @Override
        public final void run() {
            // Hide the progress dialog.
            this.audio.removeDialog(3);

            // Construct the track info fields.
            this.audio.resetTrackInfo();
            this.audio.updateInfoDisplay();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;

            // Show the track info.
            this.audio.updateTrackInfoFields();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);

            Analytics.logEvent("Audio",
              "Show Track Info",
              "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Callback of track load tasks to display the loaded track's info.
     *
     */
    static final class TrackLoadCallback
      implements MetadataFetchTask.ResultListener {
        private final Audio41102 audio;
        private final AudioItem item;

        /**
         * Constructor with outer reference and audio item.
         *
         * @param audio the audio activity
         * @param item  the track to get info about
         */
        TrackLoadCallback(final Audio41102 audio,
                          final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * showTrackInfo clears the pending fetch and posts the dialog work to the activity's
         * handler.
         */
        @Override
        public final void onSuccess(final StreamMetadata result) {
            this.audio.showTrackInfo(this.item, result);
        }

        /**
         * The url parameter given here, not the item's source, is what isNewHtml later compares
         * against.
         */
        @Override
        public final void onError(final String url, final int status) {
            // Remember the stream's URL for these error statuses.
            if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
                // Only statuses -3 and -1 overwrite lastBadHtml; other statuses keep the previous
                // value.
                this.audio.lastBadHtml = url;
            }
        }
    }
}
