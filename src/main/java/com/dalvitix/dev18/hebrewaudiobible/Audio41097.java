/*
 * Shows a playlist of audio tracks, built from resource arrays, as rows in a RecyclerView with
 * play, pause, previous, next, shuffle and repeat controls that drive a bound AudioService. When
 * Playlist.isExpandable reports that the tracks need expanding, the list comes from the
 * Audio41097_PlaylistManager service instead. That service answers load, expand and save requests
 * with local broadcasts, which swap in its current playlist and pass it to the audio service
 * through syncServicePlaylist. A bound AudioCacheService downloads tracks, and its broadcasts
 * redraw the rows. Services are bound and receivers registered in onStart and released in onStop;
 * long-pressing a row offers track info, sharing, downloads and ringtone setting.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.Manifest;
import android.app.Activity;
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

public class Audio41097 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean sharedFlag = true;

    /**
     * Static, so one ActivityState is kept for the whole process and shared by every instance of
     * this screen; checkActivityState passes it this activity with the tag "none".
     */
    private static ActivityState activityState = new ActivityState();

    /**
     * LocalBroadcastManager delivers only within this app's process; all four receivers below are
     * registered through it in onStart and removed through it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, and comparing it with the no_track string tells whether a real track title is on
     * screen.
     */
    private String statusText;

    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * stop a second onStart from registering a duplicate, and onStop nulls each field after
     * unregistering it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds what bindService returned, so onStop unbinds only a binding that was accepted; the
     * connection callbacks also set and clear it.
     */
    private boolean cacheServiceBound;

    /**
     * A cache reconciliation pass; onStop cancels it with interruption allowed and then drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Null until cacheServiceConnection connects. Callers check it and, when it is null, mostly
     * send the same request to AudioCacheService as an Intent instead.
     */
    private AudioCacheService audioCacheService;

    private TrackInfoLoader cacheObserver;

    /**
     * Content view of the info dialog (id 2), replaced each time onCreateDialog builds that
     * dialog; refreshTrackInfoViews fills it and onSaveInstanceState reads the offset of its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState records it
     * while the dialog shows, refreshTrackInfoViews reapplies it after layout, and fresh info
     * resets it to 0 so a new track opens at the top.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the text of the info dialog's sections. Each survives recreation
     * through the bundle, and a null or empty value hides its section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched, non-null while the progress dialog (id 3) works. It is
     * parcelled into the bundle, so a recreated activity counts the dialogs as showing and
     * onPrepareDialog can start the fetch again.
     */
    AudioItem trackInfoItem;

    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and applyTrackInfo clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A live stream whose source equals this value is not fetched again: isNewHtml returns false
     * for it, so onPrepareDialog shows the info with empty metadata. volatile makes a write on one
     * thread visible to reads on other threads.
     */
    volatile String lastInvalidHtml;

    /**
     * True when Playlist.isExpandable says the resource tracks need expanding. The playlist is
     * then loaded, expanded and saved through Audio41097_PlaylistManager; onStop saves it and
     * onRestart picks up the manager's state.
     */
    private boolean playlistIsExpandable;

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. A recreated
     * activity that had it set loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, set only when needRefreshAction keeps it. While it is
     * null, a request to animate it is remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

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
        return getString(R.string.Audio41097_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores what onSaveInstanceState wrote, then gets the playlist in one
     * of three ways. If the manager is already loading or expanding, it waits for that broadcast.
     * If the tracks are expandable, it asks the manager to load the saved list. Otherwise it
     * builds the list straight from the resource arrays and shows it. Playback waits for the
     * service connection that onStart requests.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41097_activity_title);

        // Inflates the music controls into the stub's place before any control is looked up,
        // because findViewById finds them only after inflation. A null result hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            final View mc = stub.inflate();
            if (mc == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional: a missing id leaves that control unwired instead of failing.
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later, and
        // the null check reuses a button found earlier.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used here without a null check.
        // setHasFixedSize tells RecyclerView that changes to the rows do not resize the list
        // itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Becomes true when either the info dialog or its fetch was active before recreation.
        // Either one makes the load below ask for a max age of 0 instead of 86400000 ms (24
        // hours).
        boolean dialogsShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogsShowing = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                dialogsShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The key is written only while the info dialog was showing, so the default of 0
            // applies otherwise.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen; setTrackTitle also stores it in statusText
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A value of -1 in either field means that no ringtone request is pending. A request
            // still waiting on the settings screen or the permission dialog survives recreation
            // through these keys.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemId = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once the audio service is known, or -1. Whichever of
            // refreshPlaylistView and onServiceConnected first finds both the service and a
            // playlist consumes it and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // With this false, neither refreshPlaylistView nor onServiceConnected starts track 0 on
        // its own.
        autoScrollPending = false;
        // While the manager is mid-load or mid-expansion, no new request is sent; its broadcast to
        // PlaylistManagerReceiver brings the playlist instead.
        if (!Audio41097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41097_track_types,
                    R.array.Audio41097_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a first launch has both flags false and asks for 86400000 ms (24
                // hours); a recreation with the info dialog up asks for 0.
                final long maxAgeMillis = (showingTrackInfo || dialogsShowing) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built in memory from the four parallel
                // resource arrays, so no round trip to the manager is needed. Shuffle and repeat
                // come from the saved preferences.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id that expandPlaylist gives this screen's playlist.
                expander.id = "Audio41097/playlist_351664_214224_41097";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio41097_track_files, R.array.Audio41097_track_titles,
                        R.array.Audio41097_track_descriptions, R.array.Audio41097_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                // audioService is still null during onCreate, so refreshPlaylistView skips its
                // auto-play step and onServiceConnected handles autoPlayTrack later.
                refreshPlaylistView();
            }
        } else {
            // A recreated activity has already restored playlistIsExpandable and needRefreshAction
            // from the bundle; only a fresh one works them out here.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio41097_track_types,
                        R.array.Audio41097_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Only an expansion shows the refresh animation, not a plain load; the animation may
            // be deferred until the menu exists.
            if (Audio41097_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the primary tint from the toolbar theme.
        applyColors(-1);
    }

    /**
     * toolbar is a color, with -1 meaning read it from the theme's toolbar colors. primaryTint
     * colors the play, pause, previous and next icons and the title and time texts. secondaryTint
     * is the theme's inactive color for shuffle and repeat, which updateShuffleIcon and
     * updateRepeatIcon switch to primaryTint when the mode is on. Without a toolbar theme
     * (resource id 0), primaryTint keeps its current value and secondaryTint equals it.
     */
    private void applyColors(final int toolbar) {
        if (toolbar == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
            }
        } else {
            primaryTint = toolbar;
        }
        secondaryTint = primaryTint;
        final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), primaryTint);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryTint);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryTint);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    /**
     * Overrides the two-color hook. A background of -1 leaves backgroundColor and the controls'
     * background untouched, and toolbar is passed on with the same -1 meaning.
     */
    @Override
    protected final void applyColors(final int background, final int toolbar) {
        if (background != -1) {
            backgroundColor = background;
            final LinearLayout mcView = (LinearLayout) findViewById(R.id.music_controls);
            if (mcView != null) {
                mcView.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(toolbar);
    }

    /**
     * Returns "audio_event": the word Audio in lower case followed by _event.
     */
    private static String buildEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Runs on each return to the foreground. updateControls runs last: on the first start
     * audioService is still null, so the controls show the stopped look until onServiceConnected
     * calls updateControls again. After an earlier stop, audioService still holds the reference
     * from the previous binding.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between asking to bind and the connection callback, so
        // repeated onStart calls do not bind twice; onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE 0 travel with the bind Intent.
            final Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Receives the manager's answers about this screen's playlist: loaded, not loaded,
            // saved, expanded or an error.
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // All four cache events lead to the same row redraw in AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        updateControls();
    }

    /**
     * Runs only on a return from a stop, not on the first launch. For an expandable playlist it
     * picks up the manager's last state: EXPANDED starts a new expansion, and SAVED loads the
     * saved file with a max age of 86400000 ms. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio41097_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Saves the scroll position and the current track on every pause, so a later
     * refreshPlaylistView scrolls back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only after
        // a configuration-change retain that follows the last pause.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Releases in reverse what onStart took. An expandable playlist is saved first, unless the
     * manager is already busy saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio41097_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested counts too: a binding that has been asked for but has not yet connected
        // still has to be unbound.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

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
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updateControls look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any deferred animation request.
        stopRefreshAnimation();
    }

    /**
     * Cancels the running info fetch, drops the item and service references and stops the blink
     * timer before the base class finishes the teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Marks the activity as being torn down for a configuration change; the base class still
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. GettingTrackInfo is written only while a fetch is
     * running, so its absence reads back as null. The scroll offset is taken from the live view
     * only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastInvalidHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingItemId);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. It first publishes, as the
     * manager's current playlist, one built without addTracks that carries this screen's id and
     * current modes. It then passes the four resource array ids and the file name, and
     * SAVE_AFTER_EXPANDING asks the manager to write the result. The answer arrives in
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and either ends the animation started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41097_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41097/playlist_351664_214224_41097";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio41097_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41097_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41097_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41097_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41097_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41097_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and applies any pending auto-play. The adapter is created once
     * and afterwards only handed the new playlist, and the list scrolls back to the row
     * savePlaybackState stored, or 0 if none. Auto-play needs both a playlist and the service;
     * without them autoPlayTrack and autoScrollPending stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio41097));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack is consumed whether or not it plays. Example: with the service paused
            // on this same playlist, nothing starts; if it were stopped, or paused on another
            // playlist, track autoPlayTrack would start.
            if (autoPlayTrack >= 0) {
                final boolean typesMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !typesMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an index to auto-play, track 0 starts only when autoScrollPending asks
                // for it, under the same stopped-or-paused-elsewhere rule.
                if (!autoScrollPending) {
                    return;
                }
                final boolean typesMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !typesMatch)) {
                    playTrack(0);
                }
            }
            autoScrollPending = false;
        }
    }

    /**
     * Row tap from the adapter; a negative position means no row and is ignored. Each track played
     * this way logs an Audio/Play analytics event for this screen.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String eventName = buildEventName();
        final String activityTitle = getString(R.string.Audio41097_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41097");
    }

    /**
     * Moves the playlist's current index first, so the rows and later share text follow the
     * selection even when nothing plays. A play is sent only when the adapter has an item at
     * position and the service is known. The service then gets this playlist, a start position of
     * 0 and no resume, followed by a play Intent naming the index; trackTitleView is dropped so
     * the next title update finds the view again.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem pi = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (pi != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                startService(i);
                trackTitleView = null;
                // If the connection was lost, binding again lets onServiceConnected refresh the
                // controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, the activity-private file that holds listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, redraws the icon and
     * stores the mode name under REPEAT_MODE, which getRepeatMode reads back. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist and then on the service's, shuffling when the mode
     * is SHUFFLE. It then redraws the icon and stores the name under PLAYLIST_MODE, which
     * getShuffleMode reads back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // From here on, playlist is the service's list and this.playlist the activity's; the local
        // variable shadows the field.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameItems reports tracks different
            // from the activity's, or when the activity has no playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist != null ? !playlist.hasSameItems(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved name wins over every other source, and OFF is the default when nothing is stored;
     * for example, a stored ONE_TRACK returns ONE_TRACK. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a constant. The playlist, service and OFF
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode, reading PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Records the first fully visible row so that refreshPlaylistView can scroll back to it.
     * NO_POSITION, as with an empty list or no row wholly on screen, is stored as 0. When a
     * playlist exists, its player state and current index are stored with it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the app bar when enabled and removed otherwise. Refresh is kept only when
     * needRefreshAction is set, and a refresh animation requested before the menu existed starts
     * now through startProgressWhenReady. The result comes from addCommonMenuItems.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Checks the submenu entries for the saved modes each time the menu opens, so they follow
     * changes made with the shuffle and repeat buttons. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item. Shuffle items set it false after
     * applying the mode, so they reach the superclass too. Repeat items do so only when there is
     * no playlist, while share, stop, refresh and goto_current_track end here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers what the service is playing: its now-playing text wrapped in listening_to,
            // unless that text is the no_track string, followed by the source when the item is a
            // URL. Without a track in the service, the playlist's current item goes through
            // buildShareText. If both give nothing, the title NowPlayingFormatter gives for
            // currentIndex is used.
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && (audioService.hasTrack())) {
                        final String statusText = audioService.getNowPlayingText();
                        if (statusText != null && statusText.length() > 0 &&
                                !statusText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, statusText);
                        }
                        final AudioItem playbackTrack = audioService.getCurrentItem();
                        if (playbackTrack != null && playbackTrack.isUrl()) {
                            // A separating space is added only when text already precedes the URL.
                            // For example, text T and source U give "T U", while an empty text
                            // gives just "U".
                            shareText += (shareText.length() > 0) ? " " : "";
                            shareText += playbackTrack.source;
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                final AudioItem playlistTrack = playlist.getCurrentItem();
                                shareText = buildShareText(playlistTrack);
                            }
                        }
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                                NowPlayingFormatter.getTitle(this, currentIndex));
                    }

                    // ACTION_SEND with text/plain lets the user pick any app that accepts shared
                    // text.
                    final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Stop is sent only when the service is known, using the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Saves the scroll position first, then rebuilds the playlist through the manager. The
            // refresh is logged once with this screen's label and once without one.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                final String eventName = buildEventName();
                final String activityTitle = getString(R.string.Audio41097_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41097");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when the service exists and plays a playlist that isSamePlaylist matches with this
     * screen's. Only then do the controls, the playback receiver and the seek bar act on the
     * service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Formats "title (author, book, chapter)" and leaves out empty parts. For example, title "T",
     * author "A", no book and chapter "C" give "T (A, C)". A space and the URI follow when
     * shouldShareUri allows it. Without a title, only the URI is used. A non-empty result goes
     * through the listening_to string; an empty one stays empty.
     */
    private String buildShareText(final AudioItem playlistTrack) {
        String shareText = "";
        if (playlistTrack != null) {
            String trackTitle = playlistTrack.title;
            if (null != trackTitle && trackTitle.length() > 0) {
                final String author = playlistTrack.album;
                final String book = playlistTrack.year;
                final String chapter = playlistTrack.shoutcast;
                final boolean hasAuthor = (author != null && author.length() > 0);
                final boolean hasBook = (book != null && book.length() > 0);
                final boolean hasChapter = (chapter != null && chapter.length() > 0);
                if (hasAuthor || hasBook || hasChapter) {
                    trackTitle += " (";
                    if (hasAuthor) {
                        trackTitle += author;
                        if (hasBook) {
                            trackTitle += ", " + book;
                        }
                        if (hasChapter) {
                            trackTitle += ", " + chapter;
                        }
                    } else if (hasBook) {
                        trackTitle += book;
                        if (hasChapter) {
                            trackTitle += ", " + chapter;
                        }
                    } else if (hasChapter) {
                        trackTitle += chapter;
                    }
                    trackTitle += ")";
                }
                shareText = trackTitle;
                if (playlistTrack.isUrl()) {
                    shareText += (shareText.length() > 0) ? " " : "";
                    shareText += playlistTrack.source;
                }
            } else {
                final String fileUri = playlistTrack.source;
                if (null != fileUri && fileUri.length() > 0) {
                    shareText = playlistTrack.source;
                }
            }
        }

        shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";

        return shareText;
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back. The ringtone, notification
     * and alarm entries depend on flags that start false, and the ringtone entry also needs phone
     * hardware.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Info (group 6) is offered only when the row has an item; a missing item
                    // gives a generic header instead.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneCapable()) {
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
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // When no cache service is bound, the saved flag and state of
                    // CacheItem.empty() decide which download entries appear.
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.source) : CacheItem.empty();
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

    /**
     * The item id is the row position set by populateContextMenu; -1 and any unknown group fall
     * through to the superclass. Groups: 6 info; 1, 2 and 3 ringtone, notification and alarm; 4
     * share; 11 to 13 and 19 download actions; 14 and 15 play; 16 pause; 17 stop; 18 restart from
     * the beginning.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item has to be stored before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads trackInfoItem to
                            // choose and start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone, notification and alarm share one chain. On Android 6.0 and later,
                    // the write-settings grant comes first through requestWriteSettings, and its
                    // settings screen resumes the chain in onActivityResult. Next comes the
                    // storage permission, then setRingtone. The request code equals the group
                    // number, 1 to 3.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // The share Intent starts only when the row yields one; a missing playlist or
                    // item shows a toast instead.
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem playlistTrack = playlist.getItem(position);
                            if (playlistTrack != null) {
                                String shareText = buildShareText(playlistTrack);

                                // Same fallback as the options menu share: an empty result uses
                                // the NowPlayingFormatter title for currentIndex.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            NowPlayingFormatter.getTitle(this, currentIndex));
                                }

                                final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no Intent route when it is not bound.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem playlistTrack = playlist.getItem(position);
                        if (playlistTrack != null) {
                            audioCacheService.cancelDownload(playlistTrack.source);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem playlistTrack = playlist.getItem(position);
                        if (playlistTrack != null && playlistTrack.isDownloadable() &&
                                !playlistTrack.type.isLiveStream()) {
                            // Download without playing: directly through the bound cache service,
                            // or as a DOWNLOAD Intent with AUTOPLAY false when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistTrack.source);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        playlistTrack.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row the same way a tap does, with the same
                    // analytics event.
                    playTrack(position);

                    final String eventName = buildEventName();
                    final String activityTitle = getString(R.string.Audio41097_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41097");
                    break;
                // Download and play. A PendingIntent that plays this row through AudioService is
                // built first and then handed to the cache service with the download request. The
                // play Intent carries the index, player type 0, the playlist id, the manager's
                // action prefix, the track title when it is non-empty, and a PendingIntent
                // wrapping the manager's load Intent for Audio41097_playlist.json.
                case 11:
                    if (playlist != null) {
                        final AudioItem playlistTrack = playlist.getItem(position);
                        if (playlistTrack != null && playlistTrack.isDownloadable() &&
                                !playlistTrack.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Extras are not part of PendingIntent matching,
                            // so with a shared code a tap on another row could get back the first
                            // row's PendingIntent with its old TRACK_INDEX.
                            final int code = RequestCodes.next();
                            // Both are immutable, as Android 12 and later require a mutability flag.
                            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                            final Playlist pl = playlist;

                            final String episodeTitle = playlistTrack.title;
                            final Intent i = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                    null, this, AudioService.class);
                            i.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                            i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", pl.id);
                            }
                            i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio41097_PlaylistManager.getActionPrefix());
                            if (episodeTitle != null && !episodeTitle.isEmpty()) {
                                i.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", episodeTitle);
                            }
                            final Intent playlistIntent = Audio41097_PlaylistManager
                                    .createLoadIntent(this, "Audio41097_playlist.json");
                            i.putExtra(
                                    "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, flags));
                            final PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, code, i, flags);
                            // A null PendingIntent shows the unable-to-start toast instead of
                            // queuing the download.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(
                                            playlistTrack.source, false, true, autoPlayIntent);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                            playlistTrack.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                final String eventName2 = buildEventName();
                                final String activityTitle2 = getString(R.string.Audio41097_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio41097");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 15:
                    playTrack(position);

                    final String eventName3 = buildEventName();
                    final String activityTitle3 = getString(R.string.Audio41097_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41097");
                    break;
                case 16:
                    // Pause and stop (16 and 17) act only when the long-pressed row is the track
                    // the service is playing from this playlist. A start position of 0 and no
                    // resume are set before the Intent is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                // Restart from the beginning. For the row being played, the service seeks to 0 and
                // the cached playback position is reset. For another row only the cached position
                // is reset, which needs the cache service. The rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getSource(position), 0);
                            }
                            refreshList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getSource(position), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem playlistTrack = playlist.getItem(position);
                        if (playlistTrack != null) {
                            // Deletes through the bound cache service, or with a DELETE Intent
                            // naming the source when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(playlistTrack.source);
                            } else {
                                final Intent deleteIntent =
                                        new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        playlistTrack.source);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23). Earlier versions grant
     * WRITE_SETTINGS at install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A ringtone request waiting for a grant: the request code (1 ringtone, 2 notification, 3
     * alarm) and the row position, with -1 meaning none. They carry the request across the
     * settings screen and the permission dialog, and onCreate restores them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once and clears the pending values. If the user declined before,
     * a confirm dialog explains first: OK asks with the stored code, and any other button or a
     * cancel drops the request. The grant result arrives in onRequestPermissionsResult with the
     * same code.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio41097.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, and any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by which, with BUTTON_POSITIVE
     * for OK. Dismissing with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 are this screen's ringtone requests and use the stored row. Only the first
     * result is checked because one permission is asked for, and an empty grantResults, as an
     * interrupted request gives, counts as denied. The pending values are cleared afterwards for
     * every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the user to let this app change system settings. OK opens the system screen for this
     * package with request code 50 and keeps the pending values for onActivityResult; any other
     * button or a cancel clears them.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points ACTION_MANAGE_WRITE_SETTINGS at this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Delivers fetched info to the screen. The work is posted to handler, which was created on the
     * main thread with the activity, so this may be called from a background thread while the
     * dialogs are still handled on the main thread. The fetch is marked finished at once, the
     * progress dialog (3) is removed so the next request builds a new one, the fields are filled
     * and the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Live stream metadata adds the current song below the item title after a
                    // blank line: title T and song S give T, two line separators, then S. The
                    // stream section lists status, listeners, peak, maximum and bitrate on
                    // separate lines, with online chosen when streamStatus is non-zero.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (getString(metadata.streamStatus != 0 ? R.string
                                .metadata_status_online : R.string.metadata_status_offline)) +
                                newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners
                                        , metadata.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Without metadata, only the title shows, and the empty stream text hides
                        // the stream section.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so that their sections hide; on this path
                    // only the title, stream and description carry text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label tells whether the source matched lastInvalidHtml.
                    if (isNewHtml(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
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
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews() {
        // Does nothing while the info is not showing, or before onCreateDialog has inflated
        // trackInfoView.
        if (showingTrackInfo && trackInfoView != null) {
            final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            final View trackInfoArtistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            final View trackInfoArtistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            final TextView trackInfoArtistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream and description sections all follow one pattern.
            // Heading, divider line and text become VISIBLE together when the field has text and
            // GONE otherwise, and GONE frees their space in the dialog.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistTextView != null) {
                    trackInfoArtistTextView.setText(trackInfoArtist);
                    trackInfoArtistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.GONE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.GONE);
                }
                if (trackInfoArtistTextView != null) {
                    trackInfoArtistTextView.setVisibility(View.GONE);
                }
            }
            final View trackInfoAlbumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            final View trackInfoAlbumLine =
                    trackInfoView.findViewById(R.id.album_line);
            final TextView trackInfoAlbumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumTextView != null) {
                    trackInfoAlbumTextView.setText(trackInfoAlbum);
                    trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.GONE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.GONE);
                }
                if (trackInfoAlbumTextView != null) {
                    trackInfoAlbumTextView.setVisibility(View.GONE);
                }
            }
            final View trackInfoYearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            final View trackInfoYearLine =
                    trackInfoView.findViewById(R.id.year_line);
            final TextView trackInfoYearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearTextView != null) {
                    trackInfoYearTextView.setText(trackInfoYear);
                    trackInfoYearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.GONE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.GONE);
                }
                if (trackInfoYearTextView != null) {
                    trackInfoYearTextView.setVisibility(View.GONE);
                }
            }
            final View trackInfoShoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            final View trackInfoShoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView trackInfoShoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoShoutcastHeading != null) {
                    trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastTextView != null) {
                    trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                    trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoShoutcastHeading != null) {
                    trackInfoShoutcastHeading.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastTextView != null) {
                    trackInfoShoutcastTextView.setVisibility(View.GONE);
                }
            }
            final View trackInfoDescriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            final View trackInfoDescriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            final TextView trackInfoDescriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoDescriptionHeading != null) {
                    trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionTextView != null) {
                    trackInfoDescriptionTextView.setText(trackInfoDescription);
                    trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                    // Only a shown description restores trackInfoScrollY.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the dialog has been laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoDescriptionHeading != null) {
                    trackInfoDescriptionHeading.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionTextView != null) {
                    trackInfoDescriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * False for a null url and for the url last marked invalid. Example: with lastInvalidHtml
     * equal to U, isNewHtml(U) is false and any other non-null url gives true.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * Managed dialogs: the activity creates each id once and reuses it until removeDialog. Id 2 is
     * the info dialog, whose OK and cancel both clear showingTrackInfo so a recreation does not
     * reopen it. Id 3 is the indeterminate progress dialog shown while info loads. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                final ProgressDialog trackInfoProgressDialog;
                trackInfoProgressDialog = new ProgressDialog(this);
                dialog = trackInfoProgressDialog;
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running, only the dismissal
                // happens.
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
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
        }
        return dialog;
    }

    /**
     * Runs before each showing. For id 2 it fills the views from the fields, and for id 3 it
     * starts the fetch for trackInfoItem. Live streams use MetadataFetchTask on the source, or go
     * straight to showTrackInfo with empty metadata when the source equals lastInvalidHtml. Assets
     * use AssetInfoTask on a file descriptor, and other items use FileInfoTask on the source. With
     * no item, an error runnable is posted and logged.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                refreshTrackInfoViews();
                break;
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.source)) {
                            trackInfoItem = item;
                            final MetadataFetchTask.ResultListener metadataCallback = new Audio41097_TrackInfoResultListener(this, item);
                            final MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.source});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        // Live streams are finished here; the return skips the asset and file
                        // paths below.
                        return;
                    }
                    trackInfoItem = item;
                    final MetadataCallback callback = new Audio41097_TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String file = item.source;
                            // Asset path is folder + "/" + uri when the playlist has a non-empty
                            // folder. For example, "audio" and "a.mp3" give "audio/a.mp3".
                            // A missing playlist counts as no folder.
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            // AssetManager.openFd throws an IOException, such as
                            // FileNotFoundException, when the asset is missing or stored
                            // compressed; the fallback runnable is then posted in place of the
                            // fetch.
                            task.execute(getAssets().openFd(file));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Audio41097_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        final FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.source});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio41097_UnableToGetTrackInfoRunnable(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. Its outcome is
     * read from canWriteSettings rather than from resultCode. When the grant is there and a
     * request is pending, the chain continues with the storage permission; otherwise the pending
     * request is dropped. Other codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE, as a device without a phone radio
     * does; a missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final boolean phoneCapable = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phoneCapable;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that itemId is
     * a valid index with an item, that the item is not a live stream, and that a ringtone is not
     * being set on a device without phone hardware. Each failure shows a toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int itemId, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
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
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Label used in messages for the three RingtoneManager types. Any other type throws, so
     * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(final int type) {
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
     * Handles the music control buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts the playlist's current index, or
                // 0 without a playlist, from position 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = buildEventName();
                    final String activityTitle = getString(R.string.Audio41097_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41097");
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
                // Previous and next go to the service when it plays this playlist. Otherwise the
                // activity's playlist index moves and the rows redraw, so the choice applies the
                // next time play is pressed.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // the saved mode.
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
    }

    // Brings the service's playlist in step with a freshly loaded one, keeping the current track
    private void syncServicePlaylist(final Playlist targetPlaylist) {
        // Does nothing without the service or a target. When the service has no playlist, the
        // target is handed over directly. When the service's playlist is the activity's own
        // (isIdenticalTo), only the player state is copied before the hand-over. A service playing
        // some other playlist keeps it, because the early return below skips the hand-over.
        if (audioService != null && targetPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list, first with indexOf and then by URI, so the playing track is found
                    // again after a reload that rebuilt the items.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = targetPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = targetPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index that cannot be found (-1) leaves the target's current index
                    // unchanged. Example: the service played the item at index 4 of the old list;
                    // after a reload that item sits at 6, so 6 becomes the target's current index.
                    if (targetPlaylist.isValidIndex(servicePlaylistIndex)) {
                        targetPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's playback state is copied onto the target before the service
                // receives it.
                targetPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the manager's results for this screen. LOADED and EXPANDED both replace the
     * playlist with the manager's current one, reapply the saved shuffle and repeat modes, sync
     * the service and redraw. LOADED also saves the list back and refreshes the controls, while
     * EXPANDED ends the refresh animation. NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the previous playlist. It is true when the service has no playlist or was
                // playing the same playlist.
                final boolean serviceNeedsNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist savedPlaylist = Audio41097_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager, with the modes just
                    // applied.
                    savePlaylist();
                    if (serviceNeedsNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service playing this playlist gets the blinking elapsed time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When nothing was loaded, a full expansion follows, and its result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean serviceNeedsNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist savedPlaylist = Audio41097_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceNeedsNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a string that names no constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Any of the four registered cache broadcasts redraws every row; the Intent itself is not
     * read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while the service plays this
     * screen's playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant. Preparing shows
                // the new title and resets the time and seek bar. Playing refreshes everything,
                // and Paused shows the play button and starts the blink. Stopped resets the time
                // and seek bar and blanks a real title. Every state then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops seekBar, so Stopped looks it up again in order to reset it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A stopped track's title is blanked, while the no_track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the elapsed time only while the seek bar
                // is known.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives after a stop is replaced with an
                // empty title when a real title was showing, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlayerState() ==
                            AudioService.PlaybackState.Stopped) &&
                            statusText != null && !statusText.equals(getString(
                            R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                final String errorMessage = intent.getStringExtra(
                        "com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * One Toast is created and reused, so each new message replaces the shown text instead of
     * queuing another toast.
     */
    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        (CharSequence) (""), Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view starts the animation. Before the options menu
     * exists, the request is recorded in startProgressWhenReady, which onCreateOptionsMenu
     * replays.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, looking up the seek
     * bar on each call because onStop drops it. The bar is enabled only while the service plays
     * this playlist. With a track loaded, its max becomes the duration, a position or duration of
     * -1 shows as 0:00, and progressUpdater ticks while playing. Otherwise everything resets to
     * the stopped look with the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, no title is set or the no_track text shows, so an error message set
                    // by the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek; progress set by code reports fromUser false
                        // and is ignored. A drag while another playlist plays only updates the
                        // time text.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and the elapsed time every 1000 ms and posts itself again on the seek
     * bar only while the service plays, so it ends on pause or stop. It also does nothing once
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio41097_playlist.json with the given max age in milliseconds.
     * The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.action.LOAD",
                null, this, Audio41097_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41097_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The Intent names only the file; the playlist itself goes through setCurrentPlaylist before
     * the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.dalvitix.dev18.hebrewaudiobible.Audio41097.PlaylistManager.action.SAVE",
                null, this, Audio41097_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41097_playlist.json");
        Audio41097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. A playing state counts only while the service plays
     * this playlist. Example: when the service plays another screen's list, isPlaying is true, yet
     * the play button shows.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = isPlaying;
        if (playing) {
            if (!isPlayingPlaylist()) {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE recolors the current drawable with primaryTint; SEQUENTIAL and any other mode set
     * the shuffle drawable in the inactive secondaryTint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other mode use the repeat drawable in secondaryTint. ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the repeat drawable, both in primaryTint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The time views are found on first use and cached; a layout without them makes these calls do
     * nothing.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is kept even when the view is missing, so the saved state and the no_track checks
     * still see the latest title.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Stops blinkHelper and makes the elapsed time visible again, in case a blink left it
     * INVISIBLE.
     */
    private void startTitleBlink() {
        // Does nothing until setCurrentTime has cached currentTimeView.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without the cache service or with an empty name; otherwise it checks on disk the path
     * the service maps the name to.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set by onServiceConnected and cleared only in onDestroy, so after onStop it still holds the
     * last service.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from the connection until a disconnect or unbind, and bindRequested
     * from the bind call until unbind; onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries the context menu and options menu show: alarm, ringtone and
     * notification start off, while row sharing and the pinned share menu item start on.
     */
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int autoPlayTrack = -1;
    /**
     * When true, the next refreshPlaylistView or onServiceConnected starts track 0; onCreate
     * clears it.
     */
    private boolean autoScrollPending;
    private boolean retainingInstance;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private boolean blinkToggle = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Starting tints, kept until applyColors sets them.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Index handed to NowPlayingFormatter when the share text would otherwise be empty; starts at
     * -1.
     */
    int currentIndex = -1;
    private Toast toast = null;
    private int rotation = -1;
    private int backgroundColor;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own object,
     * after which both share one list, so index and mode changes made through either show in the
     * other.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    // Reconciles the cached state of every track with the files on disk and the current playback
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the pass reads. It must be set before execute,
         * because doInBackground dereferences it.
         */
        Audio41097 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every row, stopping early once cancelled, and returns whether any cache entry
         * changed so that onPostExecute redraws only then. With an audio service, the row the
         * service is playing from this playlist is also marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(final Object[] parms) {
            final Playlist currentPlaylist = activity.playlist;
            boolean updatedAdapter = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheDownloads = CacheSettings.isEnabled();
                final boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem ni = activity.playlist.getItem(i);
                        if (ni != null) {
                            final String uri = ni.source;
                            final boolean isCurrentTrack = ni.isSameItem(currentItem);
                            // A saved entry stays saved only while caching is on and its file
                            // exists. A DOWNLOADED entry becomes saved when both hold and READY
                            // otherwise. Example: with caching off, a saved track loses its saved
                            // flag.
                            if (activity.audioCacheService.isLoaded(uri)) {
                                final CacheItem audioCacheItem = activity.audioCacheService.getItem(uri);
                                if (audioCacheItem.saved) {
                                    if (!(cacheDownloads && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        updatedAdapter = true;
                                    }
                                } else if (audioCacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheDownloads && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    updatedAdapter = true;
                                }
                                final CacheItem.CacheState cacheState = audioCacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable track
                                // that is not a live stream starts downloading. A PLAYING or
                                // STREAMING entry becomes STOPPED when it is no longer the
                                // service's current track, or when the service is not playing this
                                // playlist.
                                if (queueDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (ni.isDownloadable() && !ni.type.isLiveStream()) {
                                        activity.audioCacheService.download(ni.source);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingPlaylist) || (!isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updatedAdapter = true;
                                    }
                                }
                            }
                            // The current track follows the service: STREAMING or PLAYING while it
                            // plays and PAUSED when paused. In any other state the entry is left
                            // as it is and the rest of this row is skipped.
                            if (playingPlaylist && isCurrentTrack) {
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
                                updatedAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the saved and DOWNLOADED reconciliation
                    // runs, since no track can be current.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem ni = activity.playlist.getItem(i);
                        if (ni != null) {
                            final String uri = ni.source;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                final CacheItem audioCacheItem = activity.audioCacheService.getItem(uri);
                                if (audioCacheItem.saved) {
                                    if (cacheDownloads && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheDownloads && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                updatedAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // Boxed as an Object because the task uses raw AsyncTask types.
            return new Boolean(updatedAdapter);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // onPostExecute runs on the main thread, where the adapter can be told to redraw; a
            // cancelled pass redraws nothing.
            final Boolean refreshPlaylist = (Boolean) o;
            if (!isCancelled() && refreshPlaylist && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, the binder's serviceReference gives the service, and a null result is tolerated
     * by the checks below. The controls are refreshed, and a paused service on this playlist
     * starts the blink. Then the two playlists are reconciled and any auto-play request is carried
     * out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist matches becomes the playlist of
                // both the activity and the adapter, so the rows follow the service's order and
                // index. An empty or missing service playlist is replaced with the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    final boolean typesMatch = playlist.isSamePlaylist(servicePlaylist);
                    if (typesMatch) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Example: autoPlayTrack 2 with the service stopped plays row 2, while with the
                // service paused on this playlist nothing starts. Either way the request is
                // consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoScrollPending = false;
                } else if (autoScrollPending) {
                    playTrack(0);
                    autoScrollPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at audio_cache.dat and Audio41097_cache.dat is
     * passed to mergeAndDeleteCache. On disconnect, the bound flag and cacheObserver are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41097_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The ticks have no effect until setCurrentTime has cached currentTimeView.
            if (currentTimeView != null) {
                if (blinkToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkToggle = !blinkToggle;
            }
        }
    });
}
