/*
 * Shows one audio playlist as a scrolling list with play, pause, stop, previous, next, shuffle and
 * repeat controls. Playback is done by a bound AudioService, and downloads by a bound
 * AudioCacheService. The playlist itself is built from resource arrays, or loaded, saved and
 * expanded by the Audio41117_PlaylistManager service, whose replies come back as local broadcasts.
 * onCreate picks the playlist source, onStart binds both services and registers the broadcast
 * receivers, and onStop saves state and undoes that work, so the broadcast handlers and the
 * service callbacks are what keep the screen in step with the player. A track-info dialog, cache
 * actions and a permission chain for setting a track as a ringtone, notification or alarm sound
 * hang off each row's context menu.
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
import android.graphics.drawable.Drawable;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves three listener roles at once: button clicks come in through onClick, row taps through
 * onTrackSelected and row long-presses through populateContextMenu. The PlaylistAdapter receives
 * this activity for both of its listener parameters.
 */
public class Audio41117 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Holds the last text passed to setTrackTitle. It is saved in the bundle and compared against
     * the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Each use checks for
     * null, because broadcasts and clicks can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null check in
     * onStart therefore stops the receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds what bindService returned in onStart, and is also set by the connection callbacks.
     * onStop unbinds cacheConnection only while this is true.
     */
    private boolean cacheBound;

    /**
     * Whether the audio service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so that a second onStart or playTrackAt does not bind
     * again before onServiceConnected sets serviceBound. onStop unbinds when either flag is set,
     * because the connection is registered as soon as bindService is called.
     */
    private boolean bindRequested = false;
    /**
     * Set to true when a non-configuration instance is retained across recreation, and reset to
     * false in onPause.
     */
    private boolean retainingInstance;

    // Fields for track info.
    View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is read from the live view
     * in onSaveInstanceState, reapplied after layout in refreshTrackInfoViews, and zeroed whenever
     * new info replaces the old.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. A non-null value marks a fetch in progress, and
     * it is saved in the bundle so that a recreated activity loads the playlist with a maximum age
     * of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running background fetch, which is a MetadataFetchTask, AssetInfoTask or FileInfoTask.
     * It is cancelled from the progress dialog's cancel listener or in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    // Cache the last URL checked as a "Bad 7.html" -- may not really be
    // an invalid station.
    volatile String lastCheckedUrl;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. In that case
     * the playlist comes from the manager (load or expand) instead of being built inline, and
     * onStop writes it back to file.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, refreshPlaylistAdapter and onServiceConnected start track 0. Both clear the flag
     * once they have acted on it.
     */
    private boolean autoPlayFirstTrack;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // These support the playlist.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. The refresh spinner is shown
     * by expanding this item's action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu. It follows playlistIsExpandable
     * and is saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. After binding it may become the very same object the service
     * holds, and broadcast handlers can swap in the manager's playlist.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Passed to NowPlayingFormatter.getTitle to build the fallback share text when no track text
     * could be built.
     */
    int selectedIndex = -1;

    /**
     * The three sound flags and shareEnabled decide which context-menu entries populateContextMenu
     * adds, and onContextItemSelected checks the matching flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private static boolean defaultFlag = true;
    /**
     * Static, so a single state object is shared by every instance of this screen.
     * checkActivityState hands it this activity together with the "none" argument.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Delegates to the shared ActivityState with this activity and the fixed "none" argument.
     */
    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    /**
     * Returns the string array resource activity_000_classes.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41117_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        this.setContentView(R.layout.audio_main);
    }
    /**
     * The order matters: the controls are inflated and wired first, the bundle is restored, the
     * launch intent is read, and only then is a playlist source chosen. The colours come last, so
     * that the views they tint already exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver registration and removal in this class goes through this manager, so only
        // broadcasts sent inside the app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio41117_activity_title);

        // Apply the stub if the player layout specifies we have one.
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        // A layout without the stub skips inflation, and the controls are then looked up directly
        // by id below.
        if (musicControlsStub != null)
        {
            // The stub is filled with the shared music_controls layout before inflating, so the
            // ids looked up below come from that layout.
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated root keeps whatever id its own layout declares.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedLayout = musicControlsStub.inflate();
            if (inflatedLayout == null)
            {
                // If we were unable to inflate it, dismiss the stub.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Create references to the individual controls and set the listeners.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility later. The other buttons only need this activity as their listener, and
        // onClick tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Any of these buttons may be absent from a layout variant, so each listener is attached
        // only when findViewById finds the view.
        ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Create a reference to the recycler view.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // Set this flag to true if the layout size of the recycler view does
        // not depend on the content of the items.
        recyclerView.setHasFixedSize(true);

        // Add the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the bundle still holds a track-info item, meaning a fetch was running
        // when the activity was destroyed. It then forces a maximum age of 0 for the playlist load
        // below.
        boolean reconnectForTrackInfo = false;
        // Only present after recreation. The keys read here are the same ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");

            // The same bundle key is written only while a fetch is in progress, so a null value
            // means there is nothing to reconnect.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                reconnectForTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText and writes it into the title
            // view, which restores the on-screen title as well.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so that a spinner requested before recreation is started again once the
            // menu is built.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the default and means no request pending. Restoring these lets a permission
            // result that arrives after recreation still find the track position and sound type.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemId = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // See if we were launched via an intent that told us to auto-play.
        Intent intent = this.getIntent();
        // Only a fresh launch reads the auto-play extra. After recreation the bundle path is taken
        // instead, so the same track is not started a second time.
        if (intent != null && savedInstanceState == null)
        {
            // -1, the default, means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only code that sets it later can trigger a start from track
        // 0.
        autoPlayFirstTrack = false;

        // When the manager holds no playlist yet, this screen builds or loads one here. Otherwise
        // the manager's playlist is taken, and the flags and the spinner are set up.
        if (!Audio41117_PlaylistManager.isActive(this))
        {
            // Decided from the track types and files arrays alone.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41117_track_types, R.array.Audio41117_track_files);

            if (playlistIsExpandable)
            {
                // Expandable playlists keep the refresh menu item, which starts expandPlaylist.
                needRefreshAction = true;

                // If we have one or more expanders, try to load the saved playlist.
                long maxAgeInMillis = 0;
                // A saved file up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is requested
                // normally. When the track-info dialog is showing or being reconnected, 0 is
                // passed instead, and the manager interprets that value.
                if (showingTrackInfo || reconnectForTrackInfo)
                {
                    maxAgeInMillis = 0;
                }
                else
                {
                    maxAgeInMillis = DateUtils.DAY_IN_MILLIS;
                }
                // The reply arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
                // PlaylistManagerReceiver, so playlist stays null until then.
                loadPlaylist(maxAgeInMillis);
            }
            else
            {
                // Create the playlist directly.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds its playlist with this same id, so both paths produce
                // playlists under one id.
                builder.id = "Audio41117/playlist_351664_214224_41117";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio41117_track_files, R.array.Audio41117_track_titles, R.array.Audio41117_track_descriptions, R.array.Audio41117_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a freshly built playlist
                // starts in the mode the user last chose.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                // Records this activity's class name as the playlist's owner.
                trackBuilder.ownerClass = this.getClass().getName();
                // After build, playlist is set before refreshPlaylistAdapter, which needs it to
                // fill the adapter.
                playlist = trackBuilder.build();

                // The service is usually not bound yet at this point, so the auto-play part of
                // refreshPlaylistAdapter returns early. onServiceConnected repeats those checks
                // after binding.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager already holds a playlist, for example one still loading from an earlier
            // instance, so it is reused and no new load is requested.
            playlist = Audio41117_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                refreshPlaylistAdapter();

            // On recreation, the bundle values restored above are kept instead of being
            // recomputed.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41117_track_types, R.array.Audio41117_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // If the manager says it is expanding, display the progress icon.
            if (Audio41117_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if appropriate.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Records the current display rotation in the rotation field.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Passing Color.WHITE takes the branch that reads the primary colour from the toolbar
        // theme.
        applyColors(Color.WHITE);
    }

    /**
     * Derives a primary colour and a secondary colour and tints the controls. Play, pause,
     * previous, next and the time texts get the primary colour; the shuffle and repeat indicators
     * get the secondary one until updateShuffleIcon or updateRepeatIcon switch an active mode to
     * primary.
     */
    private void applyColors(int primary)
    {
        // -1 means: take the colour from the toolbar theme.
        if (primary == Color.WHITE)
        {
            int anchorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute did not resolve, so primaryColor keeps
            // whatever value it already had.
            if (anchorId != 0)
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, anchorId));
        }
        else
        {
            primaryColor = primary;
        }

        // The secondary colour falls back to the primary one when the theme gives no toolbar
        // colours.
        secondaryColor = primaryColor;

        // The inactive colour is worked out from the toolbar colours relative to the primary
        // colour chosen above.
        int anchorId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (anchorId != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, anchorId), primaryColor);

        ImageView p = (ImageView) findViewById(R.id.play);
        if (p != null)
            p.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pa = (ImageView) findViewById(R.id.pause);
        if (pa != null)
            pa.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        ImageView iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators start in the secondary colour.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * Called with a background colour and a content colour. A background of -1 leaves the controls
     * background untouched; the content colour is always passed on to the private overload.
     */
    @Override
    protected final void applyColors(int colorBackground, int colorContent)
    {
        // The controls' background colour is changed only when a background other than -1 is
        // given.
        if (colorBackground != -1)
        {
            controlsBackground = colorBackground;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackground);
        }
        applyColors(colorContent);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each step is guarded by a flag or a null check, so repeated onStart calls without onStop
     * neither bind twice nor register a receiver twice. updateSeekBarAndControls runs last and
     * usually shows the no-track state, because the service connection arrives later.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a change made in the preferences elsewhere takes effect when
        // the screen returns.
        this.playbackSource = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is already in flight or complete.
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so that playTrackAt and a repeated onStart see a bind already
            // pending.
            bindRequested = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 0, the same value the play button and the
            // download-and-play intent send.
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. audioService stays null
            // until serviceConnection.onServiceConnected runs.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // These five actions match the branches of AudioServiceReceiver. TRACK_CHANGED is
            // received, but no branch there acts on it.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            // The same actions are matched by string in AudioServiceReceiver, so a renamed action
            // must change in both places.
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            // The two result actions of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Replies from the playlist manager to the load, save and expand requests this screen
            // sends, plus its error report.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound)
        {
            // The service is started as well as bound, so downloads go on after onStop unbinds.
            // Starting it first keeps it alive when the bind ends.
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            // startService runs before bindService, so the service is already started when the
            // unbind in onStop happens.
            startService(cacheIntent);
            // bindService returns false when the binding cannot be made. cacheBound then stays
            // false, and onStop does not unbind.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            // Any of these cache broadcasts only redraws the rows, which show each track's cache
            // state.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs on every start, because onStop dropped the cached seek bar and title views.
        updateSeekBarAndControls();
    }

    /**
     * Views are cached lazily by the setters and cleared in onStop, so each is looked up again
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Also kept in fields so updatePlayPauseButtons can show one of the two and hide the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Only expandable playlists act here. A manager status of EXPANDED expands again from the
     * resource arrays, SAVED reloads the file accepting up to one day of age, and any other status
     * leaves the current playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh the ad and re-check the manager's status.
        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio41117_PlaylistManager.getStatus(this);
            // Status values other than EXPANDED and SAVED fall through without action.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the playlist from the file again.
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The scroll position and current track are saved on every pause, so they survive being killed
     * in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Writes listIndex, playerState and currentTrack into the activity's private preferences.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * The banner is loaded again after the base class refreshes its ads.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // Ensure that the banner ad is loaded.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The order matters: the playlist file is saved while playlist is still set, then the service
     * and receivers are released, then the cached views are dropped, so that late broadcasts
     * cannot touch stale views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only playlists that came from the manager are written back to file.
        if (playlistIsExpandable)
        {
            // No save is queued while the manager is busy with its own save or expand.
            if (playlist != null && !Audio41117_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }

        // cancel(true) interrupts the sync task, whose loops stop on isCancelled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An unbind is needed even when the bind was only requested, because the connection is
        // registered when bindService is called.
        if (serviceBound || bindRequested)
        {
            // serviceBound and bindRequested are both cleared next, so the following onStart binds
            // afresh.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is set to null after unregistering, which makes the null checks in onStart
        // register it again.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Only the binding ends here; the started cache service keeps running its downloads.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these makes updateSeekBarAndControls and setTrackTitle look the views up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        // stopRefreshSpinner also clears startProgressWhenActionReady, so a restarted screen shows
        // a spinner only if something asks for it again.
        stopRefreshSpinner();
    }

    /**
     * The info task is cancelled before super.onDestroy so its callback cannot show a dialog on a
     * finished activity. The blink timer is stopped for the same reason.
     */
    @Override
    protected void onDestroy()
    {
        // Cancelling drops the task's pending result.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // Stopping the timer ends the visibility toggling of the current-time view.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Sets retainingInstance before the base class returns its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * GettingTrackInfo is written only while a fetch is in progress, and its presence is what
     * makes onCreate reconnect. The remaining keys are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // A null item means no fetch was running, so no key is written.
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Kept so a URL already known to lack a status page still skips the fetch after
        // recreation.
        bundle.putString("LastBad7Html", lastCheckedUrl);

        // Pack the current state of the track info dialog.
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no key is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so the spinner survives recreation if the menu had not been built yet.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        bundle.putString("StatusText", statusText);
        // -1 in either key means no permission request is pending.
        bundle.putInt("PendingPermissionType", pendingRequestCode);
        bundle.putInt("PendingPermissionTrack", pendingItemId);
    }

    /**
     * Everything is restored in onCreate; this override only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle restoredInstanceState)
    {
        super.onRestoreInstanceState(restoredInstanceState);
    }

    /**
     * Registers a playlist carrying only the id and modes with the manager, then starts the
     * manager with the resource array ids it expands into tracks. Because SAVE_AFTER_EXPANDING is
     * true, the result is also written to Audio41117_playlist.json. The reply comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // The application context is used so the request does not keep a reference to this
        // activity.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio41117_PlaylistManager.class);

        // Construct the playlist instance for the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio41117/playlist_351664_214224_41117";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // The manager's current playlist is replaced before the service starts, so the expand
        // works on this new playlist and not on an older one.
        Audio41117_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41117_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41117_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41117_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41117_track_types);
        // The same file name is used by loadPlaylist, savePlaylistFile and the download-and-play
        // load intent, so all of them share one saved playlist.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41117_playlist.json");
        // With this set to true, the manager writes the expanded playlist to the file.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the spinner to indicate that we are refreshing.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or hands the existing one the new playlist, then scrolls to
     * the saved listIndex. Last, it starts a requested or first track, but only when both playlist
     * and audioService exist.
     */
    private void refreshPlaylistAdapter()
    {
        // Called from onCreate after the recycler view is set up, so this guard only matters if a
        // broadcast arrives without the view.
        if (recyclerView == null)
            return;

        // The adapter receives this activity for both listener roles, together with the row layout
        // for this screen.
        if (recyclerView.getAdapter() == null)
        {
            // Create and set the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio41117));
        }
        else
        {
            // Keeps the existing adapter and swaps in only the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Try to restore the scroll position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // The listIndex written by savePlaylistState, or 0 when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a playlist or a service nothing can be played yet, so the auto-play checks are
        // left to onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        // If the intent requested a specific track, play it.
        if (autoPlayTrack >= 0)
        {
            // True when the viewed playlist is the one the service holds.
            boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or paused on a different playlist.
            // For example, if the service is paused on this same playlist nothing restarts; if it
            // is paused on another playlist, the requested track plays; if it is playing, nothing
            // happens.
            if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded)
            {
                playTrackAt(autoPlayTrack);
            }

            // The request is cleared even when it was not played, so later refreshes do not replay
            // it.
            autoPlayTrack = -1;
        }
        else if (!autoPlayFirstTrack)
            return;
        else
        {
            // If the service is also not playing, start with the first song.
            boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
            // Uses the same stopped-or-paused-elsewhere test as the requested-track branch.
            if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded)
            {
                playTrackAt(0);
            }
        }

        // Cleared after either branch, so a start from track 0 happens at most once per request.
        autoPlayFirstTrack = false;
    }

    /**
     * The sound type and row position held across the rationale dialog, the system settings
     * screen, the permission prompt and recreation. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * These codes go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where they select the ringtone type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the write-settings screen, and kept apart from the
     * three permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for managed dialogs: 2 is the info display and 3 is the progress dialog that starts the
     * fetch.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The track index from the AutoPlayTrack extra, or -1 when none was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds the display rotation read in onCreate; -1 when it could not be read.
     */
    int rotation = -1;

    /**
     * Called by the adapter when a row is tapped. The position is used as a playlist index.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // A negative position comes from a header row, which has no track to play.
        if (position < 0)
            return; // Must be a header.

        playTrackAt(position);

        buildEventName();
        getString(R.string.Audio41117_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41117");
    }

    /**
     * The same position is used as the playlist index and as the adapter position. Nothing plays
     * when audioService is null, although the playlist index has already moved. The service
     * receives this playlist, a start position of 0 and no resume, and then a play intent carrying
     * the track index.
     */
    private void playTrackAt(int position)
    {
        // The playlist index is moved before the service is told, so the rows show the new current
        // track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem track = null;
        // recyclerView was set in onCreate and is assumed to exist here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = (AudioItem)adapter.getItem(position);

        if (track != null)
        {
            if (audioService != null)
            {
                // Hands the service this screen's playlist, so the play intent's index refers to
                // these tracks.
                audioService.setPlaylist(playlist);
                // Together with setResumePlayback(false), this starts the track from its beginning
                // instead of a remembered position.
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                // The play action and the service class are taken from the bound service itself.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                startService(intent);

                // Make sure the controls show the new track title.
                trackTitleView = null;

                // After a disconnect audioService is still set while serviceBound is false, so
                // binding is requested again using the play intent.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // When already bound, the controls are refreshed at once; otherwise
                    // onServiceConnected does it.
                    updateSeekBarAndControls();
                }
            }
        }
    }

    /**
     * A named preferences file shared by callers of this method, holding REPEAT_MODE and
     * PLAYLIST_MODE. It is separate from getPreferences, which holds this activity's scroll and
     * track state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and stores the enum
     * name. A null or empty message shows no toast, which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        // Only the indicator button passes a message; the options menu passes null.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Stores the shuffle mode on the viewed playlist and on the service's playlist, shuffling each
     * one when the mode is SHUFFLE. The local playlist is shuffled first, so the comparison below
     * sees its new order. The mode name is then saved and the icon updated.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SEQUENTIAL only changes the mode field; no reordering is done here.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service may hold a different playlist object, so its mode is set separately.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Re-shuffle unless the service playlist already has the same order as ours.
                boolean needsShuffle = playlist == null ? true : !servicePlaylist.hasSameItems(playlist);
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }

        // The icon changes before the preference is written, so it reflects the choice even if
        // storing fails.
        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads the stored name, defaulting to OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException on an unknown name, so the fallback below runs only when
     * getAudioPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode s = null;

        SharedPreferences preferences = getAudioPreferences();
        // With no stored value the default name OFF is read, so a first run reports OFF.
        if (preferences != null)
            s = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Order of preference: the playlist's mode, then the service's mode, then OFF.
        if (s == null)
        {
            // Without a stored setting, report what the playlist or service says.
            if (playlist != null)
                s = playlist.repeatMode;
            else if (audioService != null)
                s = audioService.getRepeatMode();
            else
                s = Playlist.RepeatMode.OFF;
        }

        return s;
    }

    /**
     * Works the same way as getRepeatMode, with SEQUENTIAL as the default name and the same
     * condition for reaching the fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode s = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            s = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Order of preference: the playlist's mode, then the service's mode, then SEQUENTIAL.
        if (s == null)
        {
            // Without a stored setting, report what the playlist or service says.
            if (playlist != null)
                s = playlist.shuffleMode;
            else if (audioService != null)
                s = audioService.getShuffleMode();
            else
                s = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return s;
    }

    /**
     * Records the first fully visible row as listIndex, plus the playlist's player state name and
     * current index. Nothing is written while layoutManager is null.
     */
    private void savePlaylistState()
    {
        // Save the scroll position and the current track.
        if (layoutManager != null)
        {
            // The first row that is completely on screen, so a partly scrolled-off row is not
            // restored as the top row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1 and happens with an empty list; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Stored by enum name; the player state and current index are kept only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Written synchronously, which matters because this also runs just before an
                    // expand.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, shows or removes share, keeps or removes refresh, then lets the base
     * class add its common items and return the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the appropriate menu from XML resources.
        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh items must exist in this menu resource for the lookups below.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction starts true.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping the item reference lets startRefreshSpinner expand its action view later.
        if (needRefreshAction)
        {
            // Replays a spinner request made before the menu existed, such as one from onCreate
            // while the manager was expanding.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Display the spinner now if we were already loading.
            if (startProgressWhenActionReady)
                startRefreshSpinner();
        }
        else
        {
            // Remove it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class decides the return value and adds its own shared items.
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens, because those modes can change through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                int resId = R.id.shuffle_mode_off;
                // Sequential order means shuffle is off, so the "off" item is the one checked.
                boolean enabled = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL;
                if (enabled)
                    resId = R.id.shuffle_mode_off;
                else
                    resId = R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                // The same stored value that the indicator button cycles through.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                // A missing item leaves the submenu unchecked.
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the base class. The shuffle items leave handled false, so the
     * base class also sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // This entry shows the no-current-track message in every case.
            case R.id.goto_current_track:
                CharSequence noTrackText = getResources().getText(R.string.no_current_track);
                Toast noTrackToast = Toast.makeText(this, noTrackText, Toast.LENGTH_LONG);
                noTrackToast.show();
                handled = true;
                break;

            // The shuffle choice applies even without a playlist, since it is also stored in
            // preferences.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices are applied only when a playlist exists; otherwise the item goes to
            // the base class.
            case R.id.repeat_mode_off:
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

            // Ask the manager to rebuild the playlist from its sources, after saving the list
            // state first.
            case R.id.refresh:
                // Store current state, in case expanding fails and we can only reload what was saved.
                savePlaylistState();

                // Also starts the spinner, which stops on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
                expandPlaylist();

                // Log refresh event.
                buildEventName();
                getString(R.string.Audio41117_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41117");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // Text is chosen in this order: the service's now-playing text plus the item source
            // for URL items, then the viewed playlist's current item via buildShareText, then the
            // formatter's title. For example, now-playing "Song A" on a URL item gives
            // listening_to("Song A"), a space, and its source.
            case R.id.share:
                // Build text to describe the currently playing track.
                String shareText = "";
                // The service is only asked when it actually holds a track.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Sources that are not URLs, such as asset names, are left out of the text.
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // The viewed playlist's current track is used when the service has no track.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }

                // We may have no text, if there is no current track.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));

                // Any app that accepts plain text can receive the share.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;

            // Stops playback through the service's stop action; nothing happens without a bound
            // service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        // Unhandled items are passed to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service's playlist is the same one this screen shows. Controls,
     * broadcasts and the seek bar listener use this test to ignore playback started elsewhere.
     */
    private boolean isPlayingPlaylist()
    {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry uses the row position as its item id and an action constant as its group id, and
     * onContextItemSelected reads both back. The cache entries depend on the cache state: a saved
     * file offers delete, a queued or downloading file offers cancel, and anything else offers
     * download-and-play and download.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Make sure the playlist is non-null, and that it has a track at this position.
        if (playlist == null)
            return;
        // A stale position, for example after the playlist was replaced, shows no menu.
        if (!playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs telephony as well as the flag; the other sound entries do not.
        if (ringtoneEnabled && this.isPhoneCapable())
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationSoundEnabled)
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmSoundEnabled)
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

        // Remote files are downloaded to the audio cache (then played, or not), cancelled while
        // queued or downloading and deleted from it once there.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
            // Without a bound cache service CacheItem.empty() is used instead of a cache lookup.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.source) : CacheItem.empty();
            // Whether the file is saved is checked before the download state, so a saved item only
            // offers delete.
            if (cacheItem.saved)
                menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            else
            {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Group ids are the action selectors for context items. Each value differs from the others,
     * and the row position travels separately as the item id.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_SELECT = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18; // back to the start of the track
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * The item id is the row position and the group id is the action. Groups not listed here go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int currentIndex = item.getItemId();
        // An item id of -1 is passed straight to the base class.
        if (currentIndex == -1)
            return super.onContextItemSelected(item);

        // The group id set in populateContextMenu selects the action.
        int menuGroup = item.getGroupId();

        switch (menuGroup)
        {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the right
            // fetch for it.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // onPrepareDialog reads this field, so it must be set before showDialog.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            // A two-step permission chain: write-settings comes first, through the system settings
            // screen, and storage permission second. Before API 23 canWriteSettings is true, so
            // only the storage step runs.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Both paths record the sound type and row position as the pending request.
                    if (canWriteSettings())
                        requestStoragePermissionForSet(REQUEST_CODE_SET_RINGTONE, currentIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, currentIndex);
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionForSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, currentIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, currentIndex);
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermissionForSet(REQUEST_CODE_SET_ALARM_SOUND, currentIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, currentIndex);
                }
                return true;

            // Shares the chosen row's text, not the playing track's.
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem desiredTrack = playlist.getItem(currentIndex);
                        if (desiredTrack != null)
                        {
                            // Tags left on the item by an earlier info fetch through
                            // applyTrackInfo appear here.
                            String shareText = buildShareText(desiredTrack);

                            // An item with neither title nor source gives empty text, which falls
                            // back to the formatter's title.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
                return true;

            // Builds a play intent for AudioService, wraps it in a PendingIntent, and hands it to
            // the cache service, which fires it once the download completes. A second
            // PendingIntent inside the play intent lets the service reload the saved playlist file
            // if it needs to.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    // Live streams and items that cannot be downloaded are ignored without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Create a pending intent that will play the track after the download. Both
                        // pending intents are immutable, as Android 12 and later require a
                        // mutability flag.
                        int requestCode = RequestCodes.next();
                        // FLAG_IMMUTABLE exists only from API 23, so earlier versions pass no
                        // flags.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                        Playlist sourcePlaylist = playlist;

                        String titleText = audioItem.title;

                        // The intent names the track index, the player type, the playlist id, the
                        // manager's action prefix and, when present, the title, so the service can
                        // locate the track without this screen.
                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", currentIndex);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (sourcePlaylist != null)
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", sourcePlaylist.id);
                        // The action prefix lets the service address this playlist's manager.
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41117_PlaylistManager.getActionPrefix());
                        if (titleText != null && !titleText.isEmpty())
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", titleText);

                        // Points at the same playlist file that this screen saves and loads.
                        Intent loadIntent = Audio41117_PlaylistManager.createLoadIntent(this, "Audio41117_playlist.json");
                        // Each PendingIntent here takes its own code from RequestCodes.next(). Two
                        // PendingIntents whose intents differ only in extras and share a request
                        // code are the same one. Without FLAG_UPDATE_CURRENT an existing one keeps its
                        // old extras, so a reused code would replay an earlier track.
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                        // Uses the request code taken at the start of this branch, which differs
                        // from the load intent's code.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                        if (playPendingIntent != null)
                        {
                            // A bound service gets the PendingIntent directly; otherwise a
                            // DOWNLOAD intent carries the same PendingIntent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.source, false, true, playPendingIntent);
                            }
                            else
                            {
                                // The cache service is not bound, so start it with a download intent.
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            // Log play event.
                            buildEventName();
                            getString(R.string.Audio41117_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41117");
                        }
                        else
                        {
                            CharSequence text = getResources().getText(R.string.error_unable_to_start_audio_service);
                            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            }
            return true;

            // Downloads without playing, either through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY set to false.
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The bound service is called directly; otherwise a started-service intent
                        // does the same job.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.source);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);

                            // Queue only; don't auto-play.
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
            }
            return true;

            // Removes the cached file, through the bound service or a DELETE intent.
            case MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteDownload(audioItem.source);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(cacheIntent);

                        }
                    }
                }
                return true;

            // Cancelling needs the bound service; there is no intent fallback.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.source);
                }
                return true;

            // Plays the row's track in the same way as a tap.
            case MENU_GROUP_SELECT:
                playTrackAt(currentIndex);

                buildEventName();
                getString(R.string.Audio41117_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41117");
                return true;

            case MENU_GROUP_PLAY:
                playTrackAt(currentIndex);

                buildEventName();
                getString(R.string.Audio41117_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41117");
                return true;

            // Pauses only when the service plays this playlist and the row is its current track.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Only pause if the playlist that is playing is the one being viewed.
                    boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex);
                    if (playlistLoaded)
                    {
                        // The start position and resume flag are cleared before the pause action
                        // is sent.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            // Stops only when the service plays this playlist and the row is its current track.
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    // Only stop if the playlist that is playing is the one being viewed.
                    boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex);
                    if (playlistLoaded)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;

            // For the playing row this seeks to 0 and zeroes the cached progress; for any other
            // row it only zeroes the cached progress, and only when the cache service is bound.
            // The rows redraw when either happened.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex);
                    if (playlistLoaded)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // The service moves back to position 0 of the current track.
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getSource(currentIndex), 0);
                        // playlistLoaded is reused from here on to mean that something changed and
                        // the rows need redrawing.
                        playlistLoaded = true;
                    }
                    else if (cacheService != null)
                    {
                        // Only the cached progress of a row that is not playing is reset.
                        cacheService.setProgress(playlist.getSource(currentIndex), 0);
                        playlistLoaded = true;
                    }

                    // Redraws the rows only when a reset took place.
                    if (playlistLoaded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                return true;

        }

        // Groups not matched above go to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for the storage permission, with a rationale dialog
     * when Android says one is due, or sets the sound at once when it is already granted. A
     * prompt's answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionForSet(int requestCode, int itemId)
    {
        // Recorded first so that onRequestPermissionsResult and the dialog buttons can find them.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // The sound is set straight away only when WRITE_EXTERNAL_STORAGE is already granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier refusal, when an explanation should come first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an alert that explains why we need the permission.
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // The field is read at click time; it holds the same code
                                    // recorded above unless a dialog button reset it.
                                    ActivityCompat.requestPermissions(Audio41117.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request, so a later result does
                                    // nothing.
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Dismissing the dialog with back behaves like declining.
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // Our app already has the permission.
            switch (requestCode)
            {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtoneFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtoneFromTrack(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared once the sound has been set directly.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which, while back or an outside tap
     * goes to cancelListener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The positive and negative buttons share okListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Uses pendingItemId for the row. An empty grantResults array, as when a request is
     * interrupted, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                // Only the first result is checked, because each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;

            // Codes not raised by this screen go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset state.
        pendingRequestCode = -1;
        // Cleared in every case, including the default branch, so a pending request never outlives
        // its answer.
        pendingItemId = -1;
    }
    /**
     * Records the request, then explains and sends the user to the system page where
     * write-settings access is granted. The return lands in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
        // Set before the dialog, so onActivityResult can continue with the same row and sound
        // type.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Show an alert that explains why we need the permission.
        String message = getString(R.string.write_settings_permission_request);

        // This permission can only be granted from the system settings page.
        showPermissionDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            // Opens the system page that manages write-settings access.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI narrows the settings page to this app.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // The result code tells onActivityResult to check the permission
                            // again.
                            Audio41117.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * Before API 23 the permission was granted at install time, so the method reports true.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        // Settings.System.canWrite exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            granted = Settings.System.canWrite(this);
        return granted;
    }

    /**
     * True while the info dialog is up. It is saved in the bundle, gates refreshTrackInfoViews,
     * and is cleared by the OK button or a cancel.
     */
    boolean showingTrackInfo;

    /**
     * Clears the fetch markers right away, then posts the dialog work to handler. Because the
     * handler is created with this activity, removing and showing dialogs runs on the main thread
     * whatever thread called in.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clearing these marks the fetch as finished, so onSaveInstanceState no longer saves
        // GettingTrackInfo.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // Dialog calls must run on the main thread, which is where this handler's queue is.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismisses the progress dialog before the info dialog is shown.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Any metadata other than the object StreamMetadata.empty() returns fills the
                    // stream fields.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line. For
                        // example, item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero streamStatus is reported as online, and zero as offline.
                        sb.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        // The listener counts, peak, maximum and bitrate are each placed on their
                        // own line.
                        sb.append(lineSeparator).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(lineSeparator).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(lineSeparator).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // A stream has no tags, so these three sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Clear any saved scroll position.
                    trackInfoScrollY = 0;

                    // Now display the dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Logs whether the source differed from lastCheckedUrl.
                    if (isNewUrl(item.source))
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
     * A null URL never counts as new. For example, with lastCheckedUrl set to X, X gives false and
     * Y gives true; with lastCheckedUrl null, any non-null URL gives true.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastCheckedUrl);
    }

    /**
     * Builds each managed dialog once for its id. Content is filled in onPrepareDialog each time
     * the dialog is shown, and removeDialog discards the instance so the next showDialog builds it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflate the dialog's XML layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is kept in trackInfoView so refreshTrackInfoViews can fill it and
                // onSaveInstanceState can read its scroll offset.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so refreshTrackInfoViews stops
                            // writing to the dialog.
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

            case DIALOG_GET_TRACK_INFO:
            {
                // An indeterminate spinner, since a fetch gives no progress figures.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                // Configure the dialog.
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the dialog cancels the running task.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancels only when a task is running, then discards the progress dialog
                        // so a later request builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            Audio41117.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfo()
    {
        // Empty strings hide every optional section in refreshTrackInfoViews.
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
        if (trackInfoItem != null)
        {
            trackInfoItem.artist = trackInfoArtist;
            trackInfoItem.album = trackInfoAlbum;
            trackInfoItem.year = trackInfoYear;
        }
        // Clearing both marks the fetch as finished, so onSaveInstanceState no longer saves
        // GettingTrackInfo.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews()
    {
        // Nothing is written unless the dialog is flagged as showing and its view has been
        // inflated.
        if (!showingTrackInfo || trackInfoView == null)
            return;

        // First, show the title of the track.
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
        {
            // An empty title shows the track_has_no_title string instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                tv.setText(trackInfoTitle);
            else
                tv.setText(getString(R.string.track_has_no_title));
        }
        // Each optional section below follows one pattern: its heading, divider and text are
        // visible only for a non-empty value, and GONE otherwise, so empty fields take no space.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (tv != null)
            {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (tv != null)
            {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (tv != null)
            {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        // The stream status block is present only for live streams with metadata.
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (tv != null)
            {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (tv != null)
            {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);

                // scrollTo is posted because the text has to be laid out before the scroll view
                // can scroll that far.
                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                {
                    // Restore the scroll position once the layout is done.
                    sv.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
        }
    }

    /**
     * For the info dialog, the views are filled from the fields. For the progress dialog, the
     * fetch that suits trackInfoItem starts: a metadata fetch for a live stream, an AssetInfoTask
     * for an asset, and a FileInfoTask otherwise. With no item, the failure runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refreshed from the fields every time it is shown.
        if (id == DIALOG_TRACK_INFO)
        {
            refreshTrackInfoViews();
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // A local copy, because the callbacks below clear the field before they use the item.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams use the metadata fetch; other items have their tags read.
                if (item.type.isLiveStream())
                {
                    // A URL already known to lack a status page shows the item at once with empty
                    // metadata.
                    if (!isNewUrl(item.source))
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    trackInfoItem = item;

                    // The listener keeps this activity and the item, so a success calls
                    // showTrackInfo and some errors record the URL.
                    MetadataFetchTask.ResultListener metadataListener = new TrackInfoLoadListener(this, item);

                    MetadataFetchTask theTask = new MetadataFetchTask(metadataListener);
                    // Stored before execute, so the progress dialog's cancel can reach the task.
                    trackInfoTask = theTask;
                    theTask.execute(item.source);
                }
                else
                {
                    trackInfoItem = item;

                    // Receives tags read from an asset or a file and shows them through handler on
                    // the main thread.
                    MetadataCallback tagsListener = new MetadataCallback()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata)
                        {
                            // Unreadable tags leave artist, album and year blank.
                            final String title = metadata != null ? metadata.title : null;
                            final String artist = metadata != null ? metadata.artist : "";
                            final String album = metadata != null ? metadata.album : "";
                            final String year = metadata != null ? metadata.year : "";

                            // Cleared before posting, so a state save in between does not record a
                            // finished fetch as still running.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // The dialog is shown only when a handler is available.
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        // The tag title wins when present. For example, tag title
                                        // "Psalm 1" replaces item title "Track 1", while a null or
                                        // empty tag keeps "Track 1".
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        // Clear any saved scroll position.
                                        trackInfoScrollY = 0;

                                        // Now display the dialog.
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    };

                    // Assets are read through a file descriptor and other items by their source
                    // path.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask;
                        assetInfoTask = new AssetInfoTask(tagsListener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String assetPath = item.source;
                            // The playlist folder is put in front of the asset name. For example,
                            // folder "audio" and source "a.mp3" give "audio/a.mp3"; a null or
                            // empty folder leaves the source as it is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetPath = audioFolder + "/" + assetPath;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which sends the flow to the fallback below.
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException ex)
                        {
                            // The error is printed and the dialog still opens with the title and
                            // description.
                            ex.printStackTrace();

                            // Display what we already know.
                            if (handler != null)
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    }
                    else
                    {
                        // Non-asset items are read from their source path.
                        FileInfoTask fileInfoTask;
                        fileInfoTask = new FileInfoTask(tagsListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.source);
                    }
                }
            }
            else
            {
                // Nothing to show, so dismiss the spinner and say so.
                if (handler != null)
                    handler.post(new TrackInfoFailureRunnable(this));
                // A null item can follow a recreation in which the item was not restored.
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * On return from the system settings page, write access is checked again. If it is now granted
     * and a request is pending, the chain goes on to the storage step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes go straight to the base class below.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // If we got the permission from the settings screen, continue the pending request.
            boolean granted = canWriteSettings();
            if (granted)
            {
                // Both values must still be set; a cancel in between reset them to -1.
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    requestStoragePermissionForSet(pendingRequestCode, pendingItemId);
            }
            else
            {
                // Without the permission the request is abandoned.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // The base class always runs, whether or not this screen handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the device has telephony, so that a ringtone makes sense.
     */
    private boolean isPhoneCapable()
    {
        // Asks the system telephony service for the phone type.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set one of the sounds (ringtone, notification, or alarm)
     * to be a specific track in the current playlist.
     * @param itemId is the position of the AudioItem to set, in the currently viewed playlist.
     * @param type is the type of sound to set, which is ringtone, notification or alarm.
     */
    private void setRingtoneFromTrack(int itemId, int type)
    {
        // Checked first so that each failure gets a message naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            // An invalid position leaves audioItem null and leads to the could-not-get-item
            // message.
            if (playlist.isValidIndex(itemId))
                audioItem = playlist.getItem(itemId);

            if (audioItem != null)
            {
                // Live streams are refused, since a stream has no file to use as a sound.
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // A ringtone is refused on devices without telephony; notification and alarm
                    // sounds are still allowed.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // The service does the file work and reports back through RINGTONE_SET or
                        // ERROR, which SetRingtoneReceiver receives.
                        Intent setRingtoneEvent = new Intent(this, SetRingtoneService.class);
                        setRingtoneEvent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);

                        // The playlist holds the folder of the file.
                        setRingtoneEvent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        // One of the three RingtoneManager type constants passed down from the
                        // permission chain.
                        setRingtoneEvent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                        // A started service does the work, so no binding is needed.
                        startService(setRingtoneEvent);
                    }
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws. The callers
     * here pass only those three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Reached only if a caller passes a type other than the three handled here.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds the share text for a track as title (artist, album, year), leaving out empty parts,
     * followed by the URI for web items. For example, title "T", no artist, album "B" and year "Y"
     * give "T (B, Y)". Without a title, the URI alone is used, or an empty string. A non-empty
     * result passes through the listening_to format.
     */
    private String buildShareText(AudioItem audioItem)
    {
        // A null item gives "" and so an empty result.
        String titleText = "";
        if (audioItem != null)
        {
            titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0)
            {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;

                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                // The parts are joined by ", " inside one pair of parentheses. For example, artist
                // "A", no album and year "Y" give "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    titleText = titleText + " (";
                    // The first part present starts the list and each later one adds ", " before
                    // itself.
                    if (hasArtist)
                    {
                        titleText += artistText;
                        if (hasAlbum)
                        {
                            titleText += ", " + albumText;
                            if (hasYear)
                                titleText += ", " + yearText;
                        }
                        else if (hasYear)
                            titleText += ", " + yearText;
                    }
                    else if (hasAlbum)
                    {
                        titleText += albumText;
                        if (hasYear)
                            titleText += ", " + yearText;
                    }
                    else if (hasYear)
                    {
                        titleText += yearText;
                    }

                    titleText += ")";
                }

                // URL items add their source after a space. Assets and local files do not.
                if (audioItem.isUrl())
                {
                    if (titleText.length() > 0)
                        titleText += " ";
                    titleText += audioItem.source;
                }
            }
            else
            {
                // Fall back to just the file name or URL.
                titleText = audioItem.source;
                // A null or empty source becomes "", so the final length check sees an empty
                // string.
                if (titleText != null && titleText.length() > 0)
                {
                    titleText = audioItem.source;
                }
                else
                {
                    titleText = "";
                }
            }
        }

        // An empty result stays "", which tells callers to use their own fallback.
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop go to the service as actions.
     * Previous and next go to the service only when it plays this playlist, and otherwise just
     * move the viewed playlist's index. Shuffle toggles its mode and repeat cycles through its
     * three modes.
     */
    @Override
    public void onClick(View v)
    {
        // Clicks without a view are ignored.
        if (v == null)
            return;

        int id = v.getId();

        if (id == com.dalvitix.dev18.hebrewaudiobible.R.id.play)
        {
            // Every control except previous, next, shuffle and repeat needs the bound service.
            if (audioService != null)
            {
                // Hands the service this playlist before playing, as in playTrackAt, but the
                // resume flag is left unchanged here.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log play event.
                buildEventName();
                getString(com.dalvitix.dev18.hebrewaudiobible.R.string.Audio41117_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41117");
            }
        }
        else if (id == com.dalvitix.dev18.hebrewaudiobible.R.id.pause)
        {
            // Pausing depends only on the bound service, not on which playlist it is playing.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.dalvitix.dev18.hebrewaudiobible.R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.dalvitix.dev18.hebrewaudiobible.R.id.prev)
        {
            // When the service plays another playlist, or none, only this screen's current index
            // moves back and the rows redraw.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Moves the viewed playlist's index back without starting playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, com.dalvitix.dev18.hebrewaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == com.dalvitix.dev18.hebrewaudiobible.R.id.next)
        {
            // Mirrors previous: the service advances when it plays this playlist; otherwise only
            // the local index moves.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist that the user asked for the move.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, com.dalvitix.dev18.hebrewaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == com.dalvitix.dev18.hebrewaudiobible.R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, and shows a toast that names the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == com.dalvitix.dev18.hebrewaudiobible.R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode)
            {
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
     * Registered in onStart and unregistered in onStop for the two result broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action tells a successful set apart from an error.
            String broadcastAction = intent.getAction();

            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
            {
                // Ringtone has been set.
            }
            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(broadcastAction))
            {
                // An error occurred.
            }
        }
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. When the menu does not exist
     * yet, the request is kept in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        // Show the progress spinner.
        if (refreshMenuItem != null)
        {
            // Expanding the item's action view is what shows the spinner.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // Deferred until onCreateOptionsMenu runs.
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always drops any deferred request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared even without a menu, so a later onCreateOptionsMenu does not start the spinner.
        startProgressWhenActionReady = false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists on
     * disk. With no bound service every file counts as missing.
     */
    private boolean localFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected where possible.
     */
    private void applyPlaylistLoaded(Playlist loadedPlaylist)
    {
        // Nothing happens without both a service and a loaded playlist.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // When the service already holds a playlist identical to the viewed one, only the
                // player state is copied below. Otherwise the current track is carried over to the
                // loaded playlist.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // A service playing some other playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually on.
                    int index = servicePlaylist.getCurrentIndex();
                    // A missing index, or one that points at a different item than the one
                    // playing, triggers a search in the loaded playlist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Matches by item first and by source second. For example, if the
                            // playing item's source S sits at index 5 of the loaded list, the
                            // loaded current index becomes 5.
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfSource(currentItem.source);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A search that found nothing (-1) leaves the loaded playlist's index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // Copying the player state lets the rows show whether the track is playing or
                // paused.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Unless an early return happened, the service ends up holding the loaded playlist and
            // starts from position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both take the manager's playlist, apply
     * the stored modes, hand it to the service and redraw. LOADED also saves the file again and
     * refreshes the controls; EXPANDED stops the spinner. NOT_LOADED starts an expand, and ERROR
     * stops the spinner only for an expand failure.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
            {
                // The playlist was loaded from disk.
                boolean shouldJumpToFirst = false;
                // Worked out before playlist is replaced, so the comparison is against the
                // previous viewed playlist. It is true when the service has no playlist or holds
                // that same one.
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist))
                        shouldJumpToFirst = true;
                }

                // Read before the swap, so the user's stored modes override whatever the file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager publishes its result as its current playlist; the broadcast carries
                // no playlist.
                Playlist loadedPlaylist = Audio41117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Called before refreshPlaylistAdapter so the rows draw with the current index
                    // already carried over.
                    applyPlaylistLoaded(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the re-loaded playlist file.
                    savePlaylistFile();

                    // audioService is non-null here, because shouldJumpToFirst can only be true
                    // when it was set.
                    if (shouldJumpToFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndControls();

                    // A paused track makes the current time blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
            {
                // No usable saved file, so the playlist is built from its sources instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
            {
                // Same rule as for LOADED: the service follows the new playlist only if it had
                // none or held the old viewed one.
                boolean shouldJumpToFirst = false;
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist))
                        shouldJumpToFirst = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio41117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylistLoaded(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The expand branch does not save the file here, because the expand request
                    // asked the manager to save after expanding.
                    if (shouldJumpToFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started.
                stopRefreshSpinner();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
            {
                // The playlist has been saved.
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
            {
                // The error kind travels as a PlaylistStatus name.
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum.valueOf throws on a name it does not know.
                    PlaylistStatus e = PlaylistStatus.valueOf(status);
                    switch (e)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Could not expand the playlist, so stop the spinner.
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws every row, since the rows show the cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Checked because the broadcast can arrive before the adapter exists.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service plays this
     * screen's playlist, so playback started from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            // Also filters out broadcasts that arrive before the service is bound.
            if (!isPlayingPlaylist())
                return;

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(broadcastAction))
            {
                String stateValue = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState e = AudioService.PlaybackState.valueOf(stateValue);
                switch (e)
                {
                    // Preparing shows the track's text and the pause button, stops the blinking
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the whole control set, which also restarts the seek bar
                    // updates.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // The rows redraw after any state change so the current row shows its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(broadcastAction))
            {
                // Position updates are shown only while a seek bar is present.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
            {
                // An empty text shows no_track.
                String statusMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string.
                if (statusMessage == null || statusMessage.length() == 0)
                {
                    statusMessage = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, clear the new text unless "no track" is already shown.
                    if (audioService != null)
                    {
                        AudioService.PlaybackState desiredState = audioService.getPlayerState();
                        // While stopped, a new text is blanked when the title shows something
                        // other than no_track, so a stopped player does not display a track as if
                        // it were playing.
                        if (desiredState == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
                            statusMessage = "";
                    }
                }
                setTrackTitle(statusMessage);
            }
            else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(broadcastAction)
                    && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(broadcastAction))
            {
                // Only the ERROR action reaches this branch; its message replaces the title.
                String statusMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * On connect, the service is taken from the binder, the controls are refreshed and the
     * playlists are reconciled: an empty service gets this screen's playlist, and a service
     * holding the same one has its instance adopted. Pending auto-play runs next, then the icons
     * are updated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            ServiceBinder theBinder = (ServiceBinder)binder;
            // The binder holds a reference to the service; get() can return null, hence the checks
            // below.
            audioService = (AudioService) theBinder.serviceReference.get();
            serviceBound = true;

            // Refreshed at once so the seek bar and buttons show the service's current state.
            updateSeekBarAndControls();

            // A playlist paused on connect starts the current time blinking straight away.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Playlist reconciliation needs both sides.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                // A service without tracks simply takes the viewed playlist.
                if (p == null || p.size() == 0)
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    // Use the service's playlist if it is the same as ours.
                    if (playlist.isSamePlaylist(p))
                    {
                        // Sharing the service's instance means index changes made by the service
                        // show up in the rows without copying.
                        playlist = p;

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // The adapter is pointed at the service's instance too.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }

                // If the intent requested a specific track, play it.
                if (autoPlayTrack >= 0)
                {
                    // The same precedence as in refreshPlaylistAdapter: stopped, or paused on
                    // another playlist.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    // Unlike the requested-track branch, this starts track 0 without checking the
                    // player's state.
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Drawn from the stored modes, whatever the service reported.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only clears serviceBound. audioService keeps its reference, so playTrackAt sees
        // serviceBound false and binds again.
        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            // Only the bound flag is cleared.
            serviceBound = false;
        }
    };

    /**
     * Set in cacheConnection.onServiceConnected. Callers fall back to started-service intents
     * while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * On connect, names the shared state file and then merges this screen's own cache file into
     * it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            ServiceBinder theBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) theBinder.serviceReference.get();
            // Marks the cache service as bound.
            cacheBound = true;

            // Specify the state file.
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge the activity's own cache file.
            cacheService.mergeAndDeleteCache("Audio41117_cache.dat");
        }

        // Clears the bound flag and trackInfoLoader.
        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Created with the activity on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view between visible and invisible, which makes a paused
     * position blink. The tick interval comes from BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * The visibility applied on the next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Moves the seek bar and time text to the player's position and posts itself again 1000 ms
     * later while playing. The chain ends once playback stops or the seek bar is dropped in
     * onStop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // With no service the chain simply stops.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the player has no position.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    // SeekBar clamps a negative progress to its minimum, so -1 shows an empty bar
                    // alongside "0:00".
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Reposted only while playing, so a pause ends the updates.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Looks up the seek bar again, then shows either the no-track state, when there is no service
     * or it plays another playlist, or the live state: duration, title, position, total time, the
     * per-second updates, a listener for user seeks, and the play or pause button.
     */
    private void updateSeekBarAndControls()
    {
        // Looked up again because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Disabled so the user cannot seek a track this screen does not control.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // statusText becomes the no_track string, which later lets a real title replace
                // it.
                setTrackTitle(getString(R.string.no_track));

                // Stops any blinking and leaves the time visible.
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                // With no track loaded the bar is only reset.
                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track's duration, so progress values are in the
                    // same units as getDuration.
                    seekBar.setMax(audioService.getDuration());

                    // Set the currently playing song.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // -1 means no position yet and shows as 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 means the duration is unknown and shows as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-per-second update chain.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // Listen for change of current position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });


                // Play or pause is shown to match whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to read Audio41117_playlist.json if it is no older than maxAgeInMillis. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.action.LOAD", null, this, Audio41117_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41117_playlist.json");
        // The age limit travels as a long in milliseconds.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Save the playlist to a file through the playlist manager.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41117.PlaylistManager.action.SAVE", null, this, Audio41117_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41117_playlist.json");

        // The manager saves its current playlist, so it is set to this one before the SAVE request
        // is sent.
        Audio41117_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows pause only when the caller asks for it and the service plays this playlist; otherwise
     * play is shown. Exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean setVisible)
    {
        boolean playing;
        // A playing track from another playlist still shows the play button here.
        if (setVisible && isPlayingPlaylist())
            playing = true;
        else
            playing = false;

        // Looked up lazily, since the fields may still be null when a broadcast arrives.
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.dalvitix.dev18.hebrewaudiobible.R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev18.hebrewaudiobible.R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the icon with the primary colour and keeps the current drawable. SEQUENTIAL
     * and any other value restore the shuffle drawable in the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode e)
    {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            switch(e)
            {
                case SEQUENTIAL:
                    {
                        Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                        iconView.setImageDrawable(icon);
                        iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                // Only the tint changes for SHUFFLE.
                case SHUFFLE:
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The same look as SEQUENTIAL.
                default:
                    {
                        Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                        iconView.setImageDrawable(icon);
                        iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
     * primary colour; OFF and any other value use the plain drawable in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode e)
    {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null)
        {
            switch(e)
            {
                case OFF:
                    {
                        Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        iconView.setImageDrawable(icon);
                        iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                // The only mode that uses the repeat-one drawable.
                case ONE_TRACK:
                    {
                        Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                        iconView.setImageDrawable(icon);
                        iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                // The same drawable as OFF; only the colour tells them apart.
                case ALL_TRACKS:
                    {
                        Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        iconView.setImageDrawable(icon);
                        iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                        // This second filter replaces the one set on the line above, so the
                        // primary colour is what shows.
                        iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    {
                        Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        iconView.setImageDrawable(icon);
                        iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Reused so repeated taps replace the message shown instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Creates the toast once with empty text and then only swaps its text. A null or empty message
     * shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once and reused for every later message.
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
     * Looks the view up on first use, then writes the text.
     */
    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(com.dalvitix.dev18.hebrewaudiobible.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * The same view that blinkTimer and startTitleBlink show and hide.
     */
    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(com.dalvitix.dev18.hebrewaudiobible.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Also records the text in statusText, which the broadcast handlers and onSaveInstanceState
     * read.
     */
    private void setTrackTitle(String title)
    {
        // Stored even when the view cannot be found, so the text is still saved and compared.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(com.dalvitix.dev18.hebrewaudiobible.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Stops the blink timer and leaves the current time visible. It does nothing until the
     * current-time view has been looked up.
     */
    private void startTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "Audio".
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Overridden with an empty body.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * In the background, matches each track's cache entry to the files on disk and to the player,
     * and reports whether any entry changed. The rows redraw afterwards only if the task was not
     * cancelled. It reads everything through the activity field.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Every access in the task goes through this reference to the activity.
         */
        Audio41117 activity;

        /**
         * The work happens only with both a playlist and a bound cache service. The branch taken
         * depends on whether the audio service is bound.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true when any cache entry was changed.
            boolean cacheListUpdated = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Bring the cache state of each track in line with the files and the player.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the player known, entries for tracks that are playing are also brought into
                // line.
                if (activity.audioService != null)
                {
                    // Player states apply only when the service plays this playlist.
                    boolean playlistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty item matches no track, so no row is treated as the player's.
                    AudioItem playerItem = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String trackUri = item.source;
                        // Marks the row whose track the service is currently on.
                        boolean hasPlayerItem = item.isSameItem(playerItem);

                        // Only entries the cache service has loaded are reconciled.
                        if (activity.cacheService.isLoaded(trackUri))
                        {
                            CacheItem entry = activity.cacheService.getItem(trackUri);
                            // A saved entry whose file is gone, or whose cache is disabled, is
                            // marked unsaved.
                            if (entry.saved)
                            {
                                // The file must exist and caching must be enabled for the entry to
                                // stay saved.
                                if (!(cacheEnabled && activity.localFileExists(entry.fileName)))
                                {
                                    // We can reset this entry, since we have no file.
                                    activity.cacheService.setSaved(trackUri, false);
                                    cacheListUpdated = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download becomes saved when its file exists and
                                // caching is enabled, and READY otherwise.
                                if (cacheEnabled && activity.localFileExists(entry.fileName))
                                {
                                    activity.cacheService.setSaved(trackUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.READY);
                                }
                                cacheListUpdated = true;
                            }

                            // Read from the entry fetched before the changes above, so updates
                            // made in this pass do not affect this check.
                            CacheItem.CacheState cacheState = entry.state;
                            // With auto-download on, a queued downloadable track that is not a
                            // live stream starts downloading.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.source);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistLoaded || !hasPlayerItem))
                            {
                                // A row marked playing or streaming that the player is no longer
                                // on is set to STOPPED.
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                cacheListUpdated = true;
                            }
                        }

                        // The player's own row gets STREAMING, PLAYING or PAUSED to match the
                        // service.
                        if (playlistLoaded && hasPlayerItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                // A stopped player leaves that row's status as it is.
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                            }

                            cacheListUpdated = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved and downloaded states are checked.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String trackUri = item.source;

                        if (activity.cacheService.isLoaded(trackUri))
                        {
                            CacheItem entry = activity.cacheService.getItem(trackUri);
                            if (entry.saved)
                            {
                                // A saved entry with its file in place needs no change.
                                if (cacheEnabled && activity.localFileExists(entry.fileName))
                                    continue;

                                // We can reset this entry, since we have no file.
                                activity.cacheService.setSaved(trackUri, false);
                            }
                            else
                            {
                                // Entries that are neither saved nor downloaded are skipped.
                                if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && activity.localFileExists(entry.fileName))
                                {
                                    activity.cacheService.setSaved(trackUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.READY);
                                }
                            }
                            cacheListUpdated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean result is unwrapped in onPostExecute.
            return new Boolean(cacheListUpdated);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the rows on the main thread when the background pass changed something.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            boolean cacheListUpdated = ((Boolean)o).booleanValue();

            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && cacheListUpdated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Background colour applied to the controls by applyColors when one is given.
     */
    private int controlsBackground;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Posted when the get-info dialog has no item: it discards the progress dialog and shows the
     * unable-to-get-track-info message.
     */
    final class TrackInfoFailureRunnable implements Runnable {
        final Audio41117 owner;

        TrackInfoFailureRunnable(Audio41117 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened: it shows what the playlist already knows, meaning the
     * title and description.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio41117 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio41117 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GET_TRACK_INFO);
            // Blanks the fields so no values from an earlier track remain.
            owner.clearTrackInfo();

            // The views are refreshed here before the fields are filled in.
            owner.refreshTrackInfoViews();

            // Only the title and description are known without reading the file.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Ends the fetch and copies the blank tags onto the item.
            owner.applyTrackInfo();
            // Set before showDialog, so onPrepareDialog fills the views.
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);

            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Keeps the owner and item so the owner can show the track info once the fetch finishes.
     */
    static final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {
        final Audio41117 owner;
        final AudioItem item;

        TrackInfoLoadListener(Audio41117 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Passes the item and its metadata to showTrackInfo, which shows them on the main thread.
         */
        @Override
        public final void onSuccess(StreamMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        /**
         * Only the not-a-stream-server and no-status-page errors are remembered. Afterwards
         * isNewUrl returns false for this URL, so the next request skips the fetch.
         */
        @Override
        public final void onError(String url, int errorCode) {
            // Remember the URL for these error codes
            if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                    || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
                // Written here and read by isNewUrl and onSaveInstanceState.
                owner.lastCheckedUrl = url;
            }
        }
    }
}
