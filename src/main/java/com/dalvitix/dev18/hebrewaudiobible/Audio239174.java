/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives three services: AudioService for playback, AudioCacheService for downloads
 * and Audio239174_PlaylistManager for loading, expanding and saving the playlist file. onStart()
 * binds the two bound services and registers four local broadcast receivers, and onStop() unbinds
 * both and unregisters all four. User actions go out as intents or as direct calls on the bound
 * services, and results come back as local broadcasts that refresh the controls and the rows. When
 * this screen and the playback service describe the same playlist, the screen adopts the service's
 * object, so the current track and the modes live in one place. Track-info, permission and refresh
 * progress is kept in fields that onSaveInstanceState() stores, so it survives recreation.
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
import android.support.v7.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio239174 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Last text passed to setTrackTitle(), kept even when the title view is missing. It is saved
     * under StatusText and re-applied in onCreate(). Several places compare it with
     * R.string.no_track to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * -1 means no track. Only read as the argument to NowPlayingFormatter.getTitle() when share text
     * would otherwise be empty
     */
    int trackIndex = -1;
    /**
     * True when Playlist.isExpandable() reports that the track arrays need expanding. The playlist
     * then comes from the playlist manager service through load, expand and save requests instead
     * of being built in onCreate(), and onRestart() and onStop() also talk to that service.
     */
    private boolean playlistExpandable;

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Playback service, set in onServiceConnected(). It is not cleared by onStop() or
     * onServiceDisconnected(), only by onDestroy(), so a non-null value does not by itself mean
     * the service is still bound.
     */
    private AudioService service;
    /**
     * bindRequested is set as soon as bindService() is called, before the connection arrives, so
     * onStart() does not bind a second time. onStop() unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView, trackTitleView;

    /**
     * Bound cache service. While it is null, download and delete requests fall back to starting
     * AudioCacheService with an intent, and cancelling a download (group 13) does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Holds bindService()'s return value and is set again when the connection arrives; onStop()
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheObserver;

    /**
     * Background pass that reconciles cache states with the disk and the player; onStop() cancels
     * it and drops the reference.
     */
    private CacheStateTask cacheTask;
    /**
     * Running track-info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and the reference is dropped by showTrackInfo() and applyTrackInfo().
     */
    TrackInfoTask infoTask;
    /**
     * A stream source that isNewInfoPage() treats as already seen. A live stream whose source
     * equals it gets the info dialog at once with empty metadata instead of a fetch. It is saved
     * and restored with the instance state.
     */
    volatile String lastInvalidPage;
    /**
     * Item whose info is being fetched. While it is non-null, a recreated screen treats the info
     * as showing, and onPrepareDialog(3) starts the fetch for it again. It is written to the
     * bundle only when set.
     */
    AudioItem pendingItem;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel.
     * refreshTrackInfoViews() fills the views only while it is set, and onSaveInstanceState()
     * saves the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog(); the fill-in and the scroll-offset
     * save both look up their children in it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the dialog's scroll view. It is restored after layout only when a
     * description is shown, and reset to 0 whenever new info is loaded or cleared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Records a startRefresh() that came before the options menu existed. onCreateOptionsMenu()
     * starts the refresh indicator once the item exists, and startRefresh() or stopRefresh() clear
     * the flag.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item. It is set only for expandable playlists and saved, so a
     * recreated screen keeps the item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean retainingInstance;

    /**
     * The four can* flags gate both the context-menu entries and the matching cases in
     * onContextItemSelected(), so an entry that is not offered is also ignored if it is selected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Chooses in onCreateOptionsMenu() between pinning the share item to the toolbar and removing
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission,
     * with -1 meaning none. They survive the system settings screen and the permission dialog,
     * also through the saved state, and are cleared once a request ends either way.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    private static boolean initialized = true;

    /**
     * Static, so one state object is shared by every instance of this screen and outlives each
     * one.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Refreshed from PodcastPreferences on each onStart().
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * primaryColor tints the active controls, and secondaryColor tints the shuffle and repeat
     * indicators while their mode is off. Both are recomputed in applyToolbarColors().
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Blink phase for titleBlinker: the next tick shows the elapsed time when this is true and
     * hides it when false, then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Dialog changes after a fetch and
     * the fallback runnables go through it.
     */
    private final Handler handler = new Handler();

    /**
     * When set, track 0 is started once both the playlist and the service are available. It is
     * reset by whichever of refreshPlaylistView() and onServiceConnected() sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track position from the AutoPlayTrack extra, read only on a fresh start, with -1 meaning
     * none. The first of refreshPlaylistView() and onServiceConnected() that has both a playlist
     * and a service uses it up, whether or not it plays.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read once in onCreate(); it stays -1 when no display was available.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the type name and appends a suffix, so Audio gives audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A toolbarColor of -1 leaves the controls' background as it is. primaryColor is passed on to
     * applyToolbarColors(), where -1 means the tint is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int toolbarColor, int primaryColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)(findViewById(R.id.music_controls));
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * Derives both tints and applies them to each control that is present: primaryColor to play,
     * pause, previous, next, the title and both times, and secondaryColor to the shuffle and
     * repeat indicators. Missing views are skipped, so this can run before or after the controls
     * are inflated.
     */
    private void applyToolbarColors(int color)
    {
        // -1 means: take the text colors from the toolbar theme
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and a color of -1, primaryColor keeps whatever value it held
            // before.
            if (themeId != 0)
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
        }
        else
            primaryColor = color;

        // secondaryColor starts equal to primaryColor and is replaced by the theme's inactive
        // color only when a toolbar theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeId), primaryColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239174_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart(), which registers every receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239174_activity_title);

        // The controls live in a ViewStub. With NO_ID the inflated root keeps the id from its own
        // layout instead of taking the stub's, and the stub is replaced in the hierarchy once it
        // is inflated.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayingButtons() toggles
        // their visibility on each state change. Every control click comes back to onClick().
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // audio_main must provide R.id.recycler, since this call and later ones use it directly.
        // setHasFixedSize(true) tells the RecyclerView that changes to its items do not alter its
        // own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo;
        // On recreation the dialog, permission and refresh state comes from the bundle.
        // wasShowingTrackInfo also becomes true when a fetch was still running, which changes the
        // playlist age used below.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                // the info task is restarted from onPrepareDialog()
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once. updateControls() replaces it later only when it is
            // null or the no-track text, or when trackTitleView has been reset.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults mean that no permission request was pending.
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }
        else
        {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a screen rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not already loading or expanding, the playlist is either
        // requested from it or built here. Otherwise the refresh indicator is restored when an
        // expand is still running.
        if (!Audio239174_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio239174_track_types,
                    R.array.Audio239174_track_files));
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || wasShowingTrackInfo)
                {
                    // any cached playlist will do while the track info is up
                    maxAgeMillis = 0;
                }
                else
                {
                    // one day
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
                // starts an expand.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the same id that expandPlaylist() uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239174/playlist_351664_214224_239174";
                expander = expander.addTracks(this, R.array.Audio239174_track_files,
                    R.array.Audio239174_track_titles, R.array.Audio239174_track_descriptions,
                    R.array.Audio239174_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; a recreated screen keeps the values
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = (Playlist.isExpandable(this, R.array.Audio239174_track_types,
                        R.array.Audio239174_track_files));
            }

            // show the refresh indicator again if expanding is still going on
            if (Audio239174_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, topLayout, AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // The -1 takes the text tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read each time the screen becomes visible, so a changed preference takes effect without
        // recreating the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
        // travel with the bind intent.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop() unregisters it and
        // nulls the field, so repeated start and stop cycles do not register a receiver twice.
        if (serviceReceiver == null)
        {
            // create the filter and register for service broadcasts
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // create the filter and register for service broadcasts
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // create the filter and register for service broadcasts
            IntentFilter filter = new IntentFilter(
                "com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // the cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService() returns false when the bind cannot be made, and onStop() then skips
            // unbindService().
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Brings the seek bar, times and buttons up to date with whatever the service holds now.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, a return to the screen acts on the manager's last status.
        // EXPANDED starts a fresh expand, SAVED reloads the file with a one-day maximum age, and
        // any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio239174_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll position, player state and current track while the screen is still
        // intact.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout topLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, topLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding; an expand here is
        // started with SAVE_AFTER_EXPANDING.
        if (playlistExpandable)
        {
            if (!Audio239174_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // Cancelling with interruption lets the task's loop stop at its next isCancelled() check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService() is called when a bind was requested even if the connection never
        // arrived, pairing it with the earlier bindService() call.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // With seekBar cleared, progressUpdater stops rescheduling itself. The next
        // updateControls() and setTrackTitle() look both views up again.
        trackTitleView = null;
        seekBar = null;
        // While stopped, playlistReceiver is unregistered, so the result of an expand is picked up
        // through the status check in onRestart().
        stopRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a pending info fetch and stops the blinker before the activity is torn down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingItem = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        service = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause() resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when set, so its absence in onCreate() means that no fetch was running.
        if (this.pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        savedInstanceState.putString("LastBad7Html", this.lastInvalidPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog. When the info is not showing, no offset
        // is written and a restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                this.trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // the dialog is recreated in onCreateDialog(), so only the text is saved
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
        savedInstanceState.putInt("PendingPermissionType", this.pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", this.pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to build the full playlist from the four resource arrays and to
     * save it to Audio239174_playlist.json afterwards. The expander here adds no tracks; it only
     * gives the manager a current playlist with this screen's id, modes and owner class before the
     * service starts. The result arrives as PLAYLIST_EXPANDED, or as an ERROR with
     * ERROR_EXPANDING, and both stop the refresh indicator.
     */
    private void expandPlaylist()
    {
        Intent expand_i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio239174_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239174/playlist_351664_214224_239174";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio239174_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets resource ids, not the arrays themselves, and reads the arrays on its
        // side.
        expand_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio239174_track_files);
        expand_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio239174_track_titles);
        expand_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio239174_track_descriptions);
        expand_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio239174_track_types);
        expand_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
            "Audio239174_playlist.json");
        expand_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_i);
        startRefresh();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards. It then scrolls to the row stored by savePlaylistState() and handles a
     * requested auto-play once the service is there.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter
            (
                new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio239174)
            );
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter)(recyclerView.getAdapter()));
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex defaults to 0, the top of the list, before any state has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && service != null)
        {
            // Example: with autoPlayTrack 3 and the service paused on another playlist, track 3
            // starts. When the service is paused on this playlist, or is playing anything, nothing
            // starts.
            if (autoPlayTrack >= 0)
            {
                // start only if nothing else is playing
                boolean isSame = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when nothing started, so it does not fire a second
                // time.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSame = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Row clicks arrive here. A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio239174_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239174");
    }

    /**
     * Moves the playlist cursor to the selected row, hands this playlist to the service and sends
     * the play action with TRACK_INDEX. The row must exist in the adapter and the service must be
     * set; otherwise only the cursor moves.
     */
    private void playTrack(int selected)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(selected);

        AudioItem item = null;
        PlaylistAdapter adapter = ((PlaylistAdapter)(recyclerView.getAdapter()));
        if (adapter != null)
            item = (AudioItem)adapter.getItem(selected);
        if (item != null)
        {
            if (service != null)
            {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setResumePlayback(false);

                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", selected);
                startService(playIntent);

                // Clearing the cached title view makes the next updateControls() take the title
                // from the service again.
                trackTitleView = null;
                // serviceBound can be false while service is still set, as after
                // onServiceDisconnected(); the bind is then requested again.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateControls();
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return (getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon and stores the mode's
     * name under REPEAT_MODE, where getRepeatMode() reads it back. commit() writes before
     * returning, and the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (service != null)
            service.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences playlistPrefs = getAudioPreferences();
        if (playlistPrefs != null)
        {
            SharedPreferences.Editor edit = playlistPrefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Turning shuffle on reorders this playlist at once. Turning it off only sets the mode field,
     * with no reordering here. The stored PLAYLIST_MODE name is what getShuffleMode() returns
     * afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist original = (service != null ? service.getPlaylist() : null);
        if (original != null)
        {
            original.shuffleMode = mode;
            // an already shuffled list in the service keeps its order
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // needShuffle is true when there is no local playlist or when hasSameItems()
                // reports that the two lists differ. When onServiceConnected() has made them one
                // object, the shuffle above has already applied to it.
                boolean needShuffle = (playlist == null);
                if (!needShuffle)
                    needShuffle = !original.hasSameItems(playlist);
                if (needShuffle)
                    original.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences playlistPrefs = getAudioPreferences();
        if (playlistPrefs != null)
        {
            SharedPreferences.Editor edit = playlistPrefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored preference comes first. valueOf() either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallbacks below run only when the
     * preferences object is null. Example: with nothing stored the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (service != null)
                mode = service.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return (mode);
    }

    /**
     * Same lookup as getRepeatMode(), under PLAYLIST_MODE; with nothing stored the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (service != null)
                mode = service.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (mode);
    }

    /**
     * Writes to this activity's own preferences from getPreferences(), which refreshPlaylistView()
     * reads back for the scroll position. It runs from onPause() and before a manual refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (no row fully visible, as with an empty list or a row taller than the screen) is
            // stored as 0
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // playerState and currentTrack are written only when a playlist exists;
                        // otherwise the earlier values remain.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Runs each time the menu is created. The share item is pinned or removed, and the refresh
     * item is kept only when needRefreshAction is set. Otherwise refreshItem is cleared, so
     * startRefresh() only records the request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is shown now that refreshItem is set.
            if (progressWhenReady)
                startRefresh();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.addCommonMenuItems(inflater, menu));
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Example:
     * ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all and OFF checks
     * repeat_mode_off; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffleMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * A ret of true marks an item as handled here, and the superclass sees the item only when ret
     * is false. That covers unknown items, repeat entries without a playlist and the two shuffle
     * entries, which are also acted on here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId())
        {
            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                {
                    ret = true;
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Saves the scroll position, then expands the playlist again from its sources and
            // shows the refresh indicator.
            case R.id.refresh:
                {
                    ret = true;
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getString(R.string.Audio239174_activity_title);
                    Analytics.logEvent("Audio", "Refresh", "Audio239174");
                    Analytics.logEvent("Audio", "Refresh", null);
                }
                break;

            case R.id.repeat_mode_all:
                {
                    ret = (playlist != null);
                    if (ret)
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                {
                    ret = (playlist != null);
                    if (ret)
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                {
                    ret = (playlist != null);
                    if (ret)
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Share text comes from the service when it holds a track, else from this playlist's
            // current item, else from NowPlayingFormatter with trackIndex. Example: the service
            // reports the title Psalm 23 for a non-URL item, so the text is R.string.listening_to
            // formatted with Psalm 23.
            case R.id.share:
                {
                    ret = true;
                    String nowPlayingText = "";
                    if (service != null && service.hasTrack())
                    {
                        String songTitle = service.getNowPlayingText();
                        // The no-track placeholder text does not count as a title.
                        if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, songTitle);
                        }
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null && currentItem.isUrl())
                        {
                            // For a URL item the source follows the text after a space, outside
                            // the formatted listening text.
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += currentItem.source;
                        }
                    }
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                    if (nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, trackIndex));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                break;

            // Both shuffle entries set ret to false, so after the mode changes the item also
            // reaches the superclass.
            case R.id.shuffle_mode_off:
                {
                    ret = false;
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    ret = false;
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            // Sends the stop action to the service; without a service the item still counts as
            // handled.
            case R.id.stop:
                {
                    ret = true;
                    if (service != null)
                    {
                        Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            default:
                ret = false;
                break;
        }
        return (ret || super.onOptionsItemSelected(item));
    }

    /**
     * True only when a service is set and its playlist is the same as this screen's according to
     * isSamePlaylist(). The controls and the service receiver use it to ignore playback of another
     * playlist.
     */
    private boolean isPlaylistPlaying()
    {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id
     * and an action code as its group id, and onContextItemSelected() reads both back. An invalid
     * position gets no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as reported by isPhoneCapable().
            if (canSetRingtone && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19)
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                // Without a bound cache service, the entries are chosen from CacheItem.empty().
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Receives the cache service from its binder. On each connection it sets audio_cache.dat as
     * the current file, then calls mergeAndDeleteCache() with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239174_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its last value here; only the flag and the observer are reset.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Dispatches on the group id set in populateContextMenu(), with the item id as the playlist
     * position. INVALID_POSITION and unknown groups go to the superclass. Every handled group
     * returns true, even when its guard lets nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean ret = true;
        int index = item.getItemId();
        if (index != ListView.INVALID_POSITION)
        {
            int adapterChanged = 0;
            switch (item.getGroupId())
            {
                // Sound entries need write access to system settings first. Without it,
                // checkSettingsPermission() sends the user to the system screen, and
                // onActivityResult() continues with the storage check.
                case 1:
                    {
                        if (canSetRingtone)
                        {
                            if (canWriteSettings())
                                checkStoragePermission(1, index);
                            else checkSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    {
                        if (canSetNotification)
                        {
                            if (canWriteSettings())
                                checkStoragePermission(2, index);
                            else checkSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    {
                        if (canSetAlarm)
                        {
                            if (canWriteSettings())
                                checkStoragePermission(3, index);
                            else checkSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares one row's text from getNowPlayingText(), falling back to
                // NowPlayingFormatter when the item has neither a title nor a source. A missing
                // item or playlist gives an error toast instead.
                case 4:
                    {
                        Intent shareIntent = null;
                        if (canShare)
                        {
                            if (this.playlist != null)
                            {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    String nowPlayingText = getNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0)
                                        nowPlayingText = getString(R.string.listening_to,
                                            NowPlayingFormatter.getTitle(this, trackIndex));
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (shareIntent != null)
                                startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    {
                        // the info task is started from onPrepareDialog()
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                audioItem.type.isLiveStream();
                                // showDialog(3) shows the progress dialog, and onPrepareDialog()
                                // reads pendingItem to choose and start the fetch.
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                case 11:
                    {
                        AudioItem audioItem = null;
                        if (this.playlist != null)
                            audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // a fresh request code for each PendingIntent matters because flags
                            // are 0: an existing PendingIntent with the same request code and an
                            // equal intent would be handed back with its old extras, so a stale
                            // TRACK_INDEX could play. Both are immutable, as Android 12 and later
                            // require a mutability flag
                            int requestCode = RequestCodes.next();
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix, the title when it is not empty, and
                            // a PendingIntent that starts the manager's load of
                            // Audio239174_playlist.json.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239174_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);

                            Intent loadIntent = Audio239174_PlaylistManager.createLoadIntent(this, "Audio239174_playlist.json");
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                            // played once the download has finished
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                            // Both routes pass the same PendingIntent, so playback starts the same
                            // way whether or not the cache service is bound.
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(audioItem.source, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio239174_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239174");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download only: AUTOPLAY is false and no PendingIntent is passed.
                case 12:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.source);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    {
                        if (this.playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;

                case 14:
                    {
                        playTrack(index);
                        getEventName();
                        getString(R.string.Audio239174_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239174");
                    }
                    break;

                case 15:
                    {
                        playTrack(index);
                        getEventName();
                        getString(R.string.Audio239174_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239174");
                    }
                    break;

                // Pause and stop (groups 16 and 17) act only when the row is the service's current
                // track in this same playlist, and otherwise do nothing. Both reset startPosition
                // and resume before sending the action.
                case 16:
                    {
                        boolean isPlaylistSame = false;
                        if (service != null && playlist != null)
                            isPlaylistSame = playlist.isSamePlaylist(service.getPlaylist());
                        if (this.service != null && isPlaylistSame && playlist.isCurrentIndex(index))
                        {
                            this.service.startPosition = 0;
                            this.service.setResumePlayback(false);
                            Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    {
                        boolean isPlaylistSame = false;
                        if (this.service != null && playlist != null)
                            isPlaylistSame = playlist.isSamePlaylist(service.getPlaylist());
                        if (this.service != null && isPlaylistSame && playlist.isCurrentIndex(index))
                        {
                            this.service.startPosition = 0;
                            this.service.setResumePlayback(false);
                            Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewind: for the current track the player seeks to 0 and the stored progress is
                // cleared. For any other row only the stored progress is cleared, which needs the
                // cache service. Rows are redrawn only when one of these ran.
                case 18:
                    {
                        if (this.service != null && playlist != null)
                        {
                            boolean isPlaylistSame = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isPlaylistSame)
                            {
                                this.service.startPosition = 0;
                                this.service.setResumePlayback(false);
                                // back to the start of the track
                                this.service.seekTo(0);
                                if (this.cacheService != null)
                                    this.cacheService.setProgress(playlist.getSource(index), 0);
                                adapterChanged = 1;
                            }
                            else if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(playlist.getSource(index), 0);
                                adapterChanged = 1;
                            }
                            if (adapterChanged != 0)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes a downloaded file, directly through the cache service, or with a DELETE
                // intent when it is not bound.
                case 19:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                    cacheService.deleteDownload(audioItem.source);
                                else
                                {
                                    Intent deleteI = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteI.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    startService(deleteI);
                                }
                            }
                        }
                    }
                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        }
        else ret = super.onContextItemSelected(item);
        return (ret);
    }

    /**
     * The sound type doubles as the permission request code (1, 2 or 3), which
     * onRequestPermissionsResult() maps back to a RingtoneManager type. When storage access is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void checkStoragePermission(int type, int index)
    {
        // kept for onRequestPermissionsResult()
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the user declined before, an explanation dialog comes first. Only its OK button
            // issues the request, and Cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(Audio239174.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else
            {
                // Otherwise the system request is made directly; the pending values stay set for
                // the result callback.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    // pendingPermissionTrack equals index here, since it was set at the top.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * back presses and outside taps, which do not reach the button listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission(). An empty grant array, as when the
     * request is interrupted, or a denial sets nothing. The pending values are cleared for every
     * request code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks before opening the system write-settings screen with request code 50. The pending
     * values stay set across that screen, and onActivityResult() continues from them.
     */
    private void checkSettingsPermission(int type, int index)
    {
        // kept for onActivityResult()
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Before API level M there is no runtime grant to check, so true is returned; from M on,
     * Settings.System.canWrite() reports the user's choice.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return (true);
    }

    /**
     * Turns a fetch result into the info dialog. The fetch references are dropped at once; then,
     * on the main thread, the progress dialog is removed, the text fields are filled and dialog 2
     * is shown. Null or StreamMetadata.empty() metadata gives just the item title with no stream
     * section.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        this.pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // removeDialog(3) dismisses the progress dialog and discards it, so a later
                    // request builds a new one.
                    removeDialog(3);
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: title Radio with song title Song gives Radio, a blank line,
                        // then Song; an empty song title leaves just Radio.
                        String delimiter = System.getProperty("line.separator");
                        String audioTitle = "";
                        if (metadata.getSongTitle().length() > 0)
                            audioTitle = delimiter + delimiter + metadata.getSongTitle();
                        trackInfoTitle = item.title + audioTitle;

                        // The stream section has one line each for status (a nonzero streamStatus
                        // means online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (getString(metadata.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter +
                            getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    // These sections stay hidden because the fields are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog() fills the views only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    String url = item.source;
                    if (isNewInfoPage(url))
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URL or for the one stored in lastInvalidPage; with nothing stored, any
     * non-null URL counts as new.
     */
    private boolean isNewInfoPage(String url)
    {
        return (url != null && !url.equals(this.lastInvalidPage));
    }

    /**
     * Builds the two managed dialogs. The framework keeps each one and calls onPrepareDialog()
     * before every show, until removeDialog() discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info

                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so the fill-in and the scroll-offset save can reach the dialog's
                // children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both ways of closing clear the flag, which stops
                            // onSaveInstanceState() from saving a scroll offset and a recreated
                            // screen from treating the info as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // progress while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A cancel stops the fetch and forgets its item only when a task is running, and
                // removeDialog(3) then discards the dialog so the next request builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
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

        return (dialog);
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfo()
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
    void applyTrackInfo()
    {
        if (pendingItem != null)
        {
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
    void refreshTrackInfoViews()
    {

        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleTextView;

            titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                // An empty or null title shows track_has_no_title instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleTextView.setText(trackInfoTitle);
                else
                    titleTextView.setText(getString(R.string.track_has_no_title));
            }

            // Artist, album, year, stream and description follow one pattern: heading, divider and
            // text are shown when the field is non-empty, and all three are hidden otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Only this section restores trackInfoScrollY, so without a description the
                    // dialog opens at its default position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // restore the saved scroll position once laid out
                        scrollView.post(new Runnable()
                        {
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
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // fill in the track info
                refreshTrackInfoViews();
                break;

            // Chooses the fetch by item kind. Live streams get a MetadataFetchTask unless their
            // source matches lastInvalidPage, assets get an AssetInfoTask on an asset descriptor,
            // and anything else gets a FileInfoTask on the source string. This runs on every show
            // of dialog 3, including a restore after recreation.
            case 3: // start the task for the pending item

                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewInfoPage(item.source))
                        {
                            this.pendingItem = item;

                            MetadataFetchTask.ResultListener listener = new Audio239174_TrackInfoResultListener(this, item);

                            MetadataFetchTask metaTask = new MetadataFetchTask(listener);
                            infoTask = metaTask;
                            metaTask.execute(new String[]{item.source});
                        }
                        else
                        {
                            // A known stream source skips the fetch and shows the dialog at once
                            // with empty metadata.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = item;
                        MetadataCallback listener = new Audio239174_TrackInfoMetadataCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask;
                            assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try
                            {
                                // assets may live in the playlist's folder
                                String path = item.source;
                                // Example: folder audio and source a.mp3 open audio/a.mp3, while a
                                // null or empty folder opens a.mp3 from the assets root.
                                String folder = (playlist != null ? playlist.folder : null);
                                boolean isRoot = (folder == null || "".equals(folder));
                                if (!isRoot)
                                    path = folder + "/" + path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex)
                            {
                                // openFd() throws for a missing asset and for one stored
                                // compressed. The info dialog then shows what the item itself says
                                ex.printStackTrace();

                                if (handler != null)
                                    handler.post(new Audio239174_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask;
                            fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.source});
                        }
                    }
                }
                else
                {
                    // with no pending item there is nothing to fetch; the removal and its toast are
                    // posted rather than done inside onPrepareDialog()
                    if (handler != null)
                        handler.post(new Audio239174_UnableToGetTrackInfoRunnable(this));
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen. Its result code is not consulted;
     * canWriteSettings() is asked again, and a grant continues with the storage-permission step
     * for the same sound type and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; a cancelled dialog would have cleared
                // them.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as capable; only a reported PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager mgr = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and,
     * for ringtones, a phone-capable device. Each failure ends with a toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type)
    {
        final String state = Environment.getExternalStorageState();
        // Storage must report MEDIA_MOUNTED, which means readable and writable; any other state
        // stops here with a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index))
                    audioItem = this.playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass just these.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; with only artist "R" it
     * gives "T (R)". A URL item adds a space and its path. With no title only the path is used.
     * A non-empty result is wrapped in R.string.listening_to
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0)
            {
                nowPlayingText = songTitle;
                String album = audioItem.album;
                String actor = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveActor = (actor != null && actor.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parts join with a comma and a space in the order album, artist, year. Example:
                // album A, artist R and year Y give T (A, R, Y), and artist R with year Y gives T
                // (R, Y).
                if (haveAlbum || haveActor || haveYear)
                {
                    String addition = " (";
                    if (haveAlbum)
                    {
                        addition += album;
                        if (haveActor)
                        {
                            addition += (", " + actor);
                            if (haveYear)
                                addition += (", " + year);
                        }
                        else if (haveYear)
                            addition += (", " + year);
                    }
                    else
                    {
                        if (haveActor)
                        {
                            addition += actor;
                            if (haveYear)
                                addition += (", " + year);
                        }
                        else if (haveYear)
                            addition += year;
                    }
                    addition += ")";
                    nowPlayingText += addition;
                }
                if (audioItem.isUrl())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.source;
                }
            }
            else
            {
                // An empty source gives an empty string, which the share callers replace with the
                // NowPlayingFormatter text.
                String path = audioItem.source;
                boolean haveFile = (path != null && path.length() > 0);
                if (haveFile)
                {
                    nowPlayingText = audioItem.source;
                }
            }
        }
        if (nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return (nowPlayingText);
    }

    /**
     * Routes the control buttons. Play, pause and stop need a service. Previous and next go to the
     * service only when it plays this playlist; otherwise they just move this playlist's cursor
     * and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (service != null)
                {
                    // make sure the service plays the current playlist
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    Intent playIntent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                    // TRACK_INDEX is the playlist's current index, or 0 without a playlist.
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio239174_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239174");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (service != null)
                {
                    Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (service != null)
                {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast for each.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with a toast.
                Playlist.RepeatMode mode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view while the manager works; when the menu does not exist
     * yet, the request is remembered for onCreateOptionsMenu().
     */
    private void startRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;   // started once the menu item exists
    }

    /**
     * Collapses the action view when the item exists, and always clears a remembered request, so a
     * later menu creation does not restart the indicator.
     */
    private void stopRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Receives the playback service from its binder and reconciles the two playlists. A service
     * with an empty or missing list gets this playlist, a matching one replaces this screen's
     * object, and a different one is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            service = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // The controls refresh before the playlists are reconciled, using whatever the service
            // holds.
            updateControls();

            // A player paused on this playlist starts the blinking elapsed time again.
            if (service != null && isPlaylistPlaying())
            {
                if (service.getPlayerState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }
            if (playlist != null && service != null)
            {
                Playlist original = service.getPlaylist();
                if (original == null || original.size() == 0)
                {
                    // the service has nothing to play yet
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setResumePlayback(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(original))
                    {
                        // use the service's copy so both stay in sync
                        playlist = original;
                        service.startPosition = 0;
                        service.setResumePlayback(false);

                        // The adapter is switched too, so the rows and the service read the same
                        // list.
                        PlaylistAdapter adapter = ((PlaylistAdapter)(recyclerView.getAdapter()));
                        if (adapter != null)
                            adapter.setPlaylist(original);
                    }
                }

                // as in refreshPlaylistView(), the requested track starts only if nothing else is
                // playing
                if (autoPlayTrack >= 0)
                {
                    if (service.isStopped() || (service.isPaused() && !playlist.isSamePlaylist(service.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending auto-play starts from track 0.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes, which getShuffleMode() and getRepeatMode() read
            // before looking at the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Asks the manager to load Audio239174_playlist.json, passing age as MAX_AGE_MILLISECS.
     * Callers pass DateUtils.DAY_IN_MILLIS, or 0 while track info is showing.
     */
    private void loadPlaylist(long age)
    {
        Intent load_i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.action.LOAD",
            null, this, Audio239174_PlaylistManager.class);
        load_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239174_playlist.json");
        load_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(load_i);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist() before the SAVE intent goes out;
     * the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent save_i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.action.SAVE",
            null, this, Audio239174_PlaylistManager.class);
        save_i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239174_playlist.json");
        Audio239174_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save_i);
    }

    // blinks the elapsed time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current phase and flips it. Starting with titleVisible false, the
        // first tick hides the time and the second shows it again. Nothing happens until
        // currentTimeView has been looked up.
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // update the UI
    private void updateControls()
    {
        // The seek bar is looked up on every call because onStop() clears the field. It is enabled
        // and driven only while the service plays this playlist; otherwise every control is reset
        // to the no-track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (service != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (service.hasTrack())
                {
                    // The maximum and the progress both use the service's own position units, so
                    // positions are passed straight through.
                    seekBar.setMax(service.getDuration());

                    // The title is taken from the service only when none is shown yet, when it is
                    // the no-track text, or when the cached view was cleared, as playTrack() and
                    // onStop() do.
                    if (trackTitleView == null ||
                        this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int currentMillis = service.getCurrentPosition();
                    // A position of -1 means the service has none yet; the bar and the time then
                    // show zero.
                    if (currentMillis != -1)
                    {
                        seekBar.setProgress(currentMillis);
                        String currentTime = TimeFormatter.format(currentMillis);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = service.getDuration();
                    if (duration != -1)
                    {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTime(totalTime);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // keep the seek bar moving while playing
                    if (service.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist still plays, but the elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarObj) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarObj) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBarObj, int progress, boolean fromUser)
                    {
                        // only if changed by user
                        if (fromUser && service != null)
                        {
                            if (isPlaylistPlaying())
                                service.seekTo(progress);

                            String elapsedTime = TimeFormatter.format(progress);
                            setCurrentTime(elapsedTime);
                        }
                    }
                });
                boolean isPlaying = service.isPlaying();
                setPlayingButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // the current track highlight may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs once a second while the service plays: it moves the bar and the elapsed time, then
     * posts itself again. The chain ends when playback stops, the service is gone, or onStop() has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (service != null)
            {
                if (seekBar != null)
                {
                    int currentTime = service.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        String elapsedTime = TimeFormatter.format(currentTime);
                        setCurrentTime(elapsedTime);
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Pause is shown only when the player is playing and the service plays this playlist, and play
     * is shown in every other case, so playback of another playlist does not show pause here.
     */
    private void setPlayingButtons(boolean isPlaying)
    {
        // show pause while playing, play otherwise
        if (isPlaying && isPlaylistPlaying())
        {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it primaryColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable, tinted secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat-one drawable marks ONE_TRACK. ALL_TRACKS uses the plain drawable in primaryColor,
     * and OFF uses it in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The second setColorFilter() replaces the first, so the icon ends up tinted
                // primaryColor.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // one toast is reused so messages replace each other
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title setters look their view up once and cache it, and a missing view is
     * tolerated.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Forces the time visible after stopping, since the blinker may have left it hidden; does
     * nothing until currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the disk, and CacheStateTask calls it from its background thread. A null or empty
     * name, or a missing cache service, counts as no file.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(fileName).exists();
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // hands the loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist results)
    {
        // Callers pass the playlist field itself, so playlist and results are one object here. If
        // the service holds another playlist according to isSamePlaylist(), nothing is handed
        // over. Otherwise results take the service's current track and player state before they
        // replace the service's list.
        if (service != null && results != null)
        {
            Playlist original = service.getPlaylist();
            if (original != null)
            {
                Playlist.validate();
                if (!original.isIdenticalTo(playlist))
                {
                    if (!original.isSamePlaylist(results))
                        return;
                    // Example: when the service's list is at index 4 and that item is the
                    // service's current item, results point at 4. When the two disagree, the
                    // current item is looked up in results, first with indexOf() and then by
                    // source; a result of -1 fails isValidIndex(), and results keep their own
                    // index.
                    int newIndex = original.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(original.getItem(newIndex), service.getCurrentItem()))
                    {
                        AudioItem item = service.getCurrentItem();
                        if (item != null)
                        {
                            newIndex = results.indexOf(item);
                            if (newIndex == -1)
                                newIndex = results.indexOfSource(item.source);
                        }
                        else
                            newIndex = -1;
                    }
                    if (results.isValidIndex(newIndex))
                        results.setCurrentIndex(newIndex);
                }
                // playerState is copied whenever the service holds a playlist, even when that
                // playlist is identical to this one.
                results.playerState = service.getPlayerState();
            }
            service.setPlaylist(results);
            service.startPosition = 0;
        }
    }

    /**
     * Any of the four cache broadcasts redraws every row; no extra is read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Reconciles each row's cache entry with the disk and the player off the main thread, and
     * reports whether anything changed. activity must be assigned before execute(), since
     * doInBackground() reads it. Only entries that the cache service has loaded are checked, and
     * the loops stop early once the task is cancelled.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio239174 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean anyChanges = false;
            // Without a playlist and a bound cache service nothing is checked, and anyChanges
            // stays false.
            if (playlist != null && activity.cacheService != null)
            {
                boolean isCacheEnabled = CacheSettings.isEnabled();
                boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null)
                {
                    boolean isPlaylistSame = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem originalItem = isPlaylistSame ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.source;
                            boolean isCurrent = item.isSameItem(originalItem);
                            if (activity.cacheService.isLoaded(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A saved entry whose file is gone, or any saved entry while
                                // caching is off, is marked unsaved.
                                if (cacheItem.saved)
                                {
                                    // the cached file must still exist
                                    boolean isUrlValid = isCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isUrlValid)
                                    {
                                        activity.cacheService.setSaved(path, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes saved when its file exists and
                                    // goes back to READY otherwise; both count as a change.
                                    boolean isUrlValid = isCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (isUrlValid)
                                    {
                                        activity.cacheService.setSaved(path, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.READY);
                                    }
                                    anyChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only with auto-download on, and
                                // only for downloadable, non-live items.
                                if (isDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.source);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current one in this playlist becomes STOPPED.
                                    if (!isPlaylistSame || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING from the player's
                            // state, or PAUSED; this runs even when the cache service has not
                            // loaded its entry.
                            if (isPlaylistSame && isCurrent)
                            {
                                if (activity.service.isPlaying())
                                {
                                    if (activity.service.isStreaming())
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                }
                                else if (activity.service.isPaused())
                                {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the saved and downloaded states are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.source;
                            if (activity.cacheService.isLoaded(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.saved)
                                {
                                    boolean isUrlValid = isCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isUrlValid)
                                    {
                                        activity.cacheService.setSaved(path, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isUrlValid = isCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (isUrlValid)
                                    {
                                        activity.cacheService.setSaved(path, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.READY);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The Boolean reaches onPostExecute() on the main thread.
            return (new Boolean(anyChanges));
        }

        /**
         * Rows are redrawn only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean anyChanges = ((Boolean)result);
            if (!this.isCancelled() && anyChanges && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart() for the ringtone service's success and error actions, and
     * unregistered in onStop().
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED both replace this screen's playlist with
     * the manager's current one, re-apply the stored repeat and shuffle modes, reconcile with the
     * service and redraw. LOADED also saves the list and refreshes the controls, EXPANDED stops
     * the refresh indicator, and NOT_LOADED starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isPlaylistSame is computed before the playlist is replaced. Example: no service
                // gives false, a service with no playlist gives true, and a service holding
                // another playlist gives false. A true value implies that service is set, which
                // the later service calls rely on.
                boolean isPlaylistSame = true;
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))
                    isPlaylistSame = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist results = Audio239174_PlaylistManager.getCurrentPlaylist();
                if (results != null)
                {
                    playlist = results;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager, which receives it through
                    // setCurrentPlaylist().
                    savePlaylist();

                    if (isPlaylistSame)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    updateControls();
                    if (service != null && isPlaylistPlaying())
                    {
                        if (service.getPlayerState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no playlist was loaded, the playlist is built by
                // an expand instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Computed the same way as for PLAYLIST_LOADED.
                boolean isPlaylistSame = true;
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))
                    isPlaylistSame = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist results = Audio239174_PlaylistManager.getCurrentPlaylist();
                if (results != null)
                {
                    playlist = results;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaylistSame)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // The indicator stops even when the manager had no playlist to hand over.
                stopRefresh();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239174.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An ERROR carries a PlaylistStatus name; only ERROR_EXPANDING changes the screen,
                // by stopping the refresh indicator.
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = (PlaylistStatus.valueOf(statusString));
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    /**
     * Follows the playback service's broadcasts for this playlist. State changes set the buttons,
     * the blinking and the title; position changes move the bar; text changes update the title;
     * and errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // only broadcasts about this activity's playlist matter
            if (!isPlaylistPlaying())
                return;

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlaybackState constant, since
                // valueOf() below throws for anything else.
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the elapsed time.
                    case Preparing:
                        if (service != null)
                            setTrackTitle(service.getNowPlayingText());
                        setPlayingButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and clears a real title to an empty string, but
                    // leaves the no-track text in place.
                    case Stopped:
                        resetProgress();
                        setPlayingButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing goes through updateControls(), which starts the once-a-second
                    // progressUpdater again.
                    case Playing:
                        updateControls();
                        setPlayingButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        setPlayingButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track text. Non-empty text is blanked when the service
                // is stopped and a real title is shown, so a stopped player keeps an empty title.
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (service != null && service.getPlayerState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                // A TRACK_CHANGED broadcast matches none of these branches; an ERROR with a
                // message replaces the title with it.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves
     * with Home.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
