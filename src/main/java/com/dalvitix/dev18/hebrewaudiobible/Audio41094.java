/*
 * Runs a screen that lists a playlist of audio tracks and gives play, pause, previous, next,
 * shuffle and repeat controls for a bound AudioService. In onCreate the list is either built
 * straight from four parallel resource arrays or requested from Audio41094_PlaylistManager. The
 * manager answers with local broadcasts, and PlaylistManagerReceiver adopts the list it publishes
 * and passes it on to the service. onStart binds the audio and cache services and registers four
 * receivers, and onStop releases each one, so those fields are only live between the two calls.
 * Service broadcasts drive the seek bar, title and play/pause buttons. The row context menu offers
 * track info, cache download or delete, sharing, and setting a track as ringtone, notification or
 * alarm sound after a two-step permission flow.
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
import android.graphics.Color;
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

import com.dalvitix.dev18.hebrewaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The class implements the click listener and both PlaylistAdapter listener interfaces itself. The
 * control buttons, row taps and row context menus therefore all call back into this one instance,
 * which is passed three times to the adapter's constructor.
 */
public class Audio41094 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Filled in by playerConnection.onServiceConnected from the binder's reference and set back to
     * null in onDestroy. Most methods test it for null because button and menu events can arrive
     * before the bind completes, and because the reference the binder holds may already be empty.
     */
    private AudioService audioService;
    /**
     * Filled in by cacheConnection. When it is null, the download and delete actions start
     * AudioCacheService with explicit intents instead of calling it directly, so the work still
     * reaches the service.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService for the cache service. onStop unbinds only while it is true,
     * and the next onStart binds again only while it is false.
     */
    private boolean cacheBound;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the recycler. It may be replaced by one published by the playlist manager,
     * or by the service's own instance when onServiceConnected finds both are the same playlist;
     * after that the screen and the service share one object.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheHelper;
    private static boolean initialLaunch = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int controlsBackground;
    private TextView titleView;
    /**
     * Cancelled with interruption and set to null in onStop, so a reconciliation pass never
     * outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a list the manager must expand rather than one built
     * in place. It is saved and restored with the instance state and decides whether onRestart and
     * onStop involve the manager at all.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item; it is set only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefresh;

    @Override
    protected final boolean checkActivityState() {
        // The ActivityState is static, so this check uses state shared by every instance of this
        // screen, including ones recreated after rotation.
        return activityState.check(this, "none");
    }

    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41094_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, which always gives audio_event.
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41094_activity_title);

        // The controls layout is put into the stub with the inflated id set to NO_ID, so the
        // inflated root keeps the id from its own layout. applyColors later finds the controls by
        // R.id.music_controls. If inflation returns nothing, the stub is hidden instead.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields and looked up only if still null;
        // setPlayPauseVisible uses the same lazy lookup, so whichever runs first fills them.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) button.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Declares that the recycler's own size does not change with adapter content, which lets
        // notifyDataSetChanged calls skip relayout of the parent.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Becomes true only when a track-info fetch was in flight when the state was saved; the
        // expandable branch then loads the playlist with a maximum age of 0 instead of a day.
        boolean loadCacheIfCurrent = false;

        // Restores exactly the keys written by onSaveInstanceState, so any key renamed in one
        // place must be renamed in the other. Missing int keys default to -1, which means no
        // pending permission request.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            loadCacheIfCurrent |= (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title text back right away keeps the title from flashing empty
            // before the service connects.
            if(statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingRequestTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent i = getIntent();
        if(i != null) {
            // An index of a track to play once the service is available; -1 means none.
            // refreshTrackList and onServiceConnected both consume it and reset it to -1.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotif = i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        //by default, we refresh after a day except when loading the track info
        if(!Audio41094_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the screen decides whether to load or build the list. When
            // the manager is busy on a fresh start, only the flags are recomputed, and the
            // progress is shown if it is expanding. When it is busy after recreation, only the
            // progress is resumed, because the flags came from the saved state.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41094_track_types,
                    R.array.Audio41094_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // With track info open or a fetch pending, the age limit is 0; otherwise it is
                // DAY_IN_MILLIS, which is 86,400,000 ms. The value travels to the manager as the
                // MAX_AGE_MILLISECS extra.
                long maxAgeMillis = (showingTrackInfo || loadCacheIfCurrent ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string is set in expandPlaylist, so a list built here and one
                // expanded later carry matching ids.
                builder.id = "Audio41094/playlist_351664_214224_41094";
                builder = builder.addTracks(this, R.array.Audio41094_track_files,
                                R.array.Audio41094_track_titles,
                                R.array.Audio41094_track_descriptions,
                                R.array.Audio41094_track_types);
                // Shuffle and repeat modes come from the shared audio preferences, so the user's
                // last choice applies to a newly built list before it reaches the adapter.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else if(savedInstanceState == null) {
            needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41094_track_types,
                    R.array.Audio41094_track_files);
            if(Audio41094_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        } else if(Audio41094_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adview = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adview, AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) displayRotation = display.getRotation();
        // White is the sentinel that applyThemeColor reads as use the toolbar theme's colors, so
        // this call tints the controls from the theme.
        applyThemeColor(Color.WHITE);
    }

    /**
     * With white, primaryColor becomes the toolbar theme's active color; with a toolbar theme of 0
     * it keeps its previous value. Any other color is used as given. secondaryColor starts equal
     * to primaryColor and becomes the theme's inactive variant when a toolbar theme exists.
     * Primary tints the transport buttons, title and times; secondary tints the shuffle and repeat
     * indicators, which the update icon methods switch to primary when on.
     */
    private void applyThemeColor(int color) {
        if(color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarTheme), primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) tv.setTextColor(primaryColor);
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) tv.setTextColor(primaryColor);
        iv = (ImageView)findViewById(R.id.prev);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null) tv.setTextColor(primaryColor);
    }

    @Override
    protected final void applyColors(int color, int themeColor) {
        // Only a non-white color replaces the controls' background; white leaves the layout's own
        // background and only passes the theme color on.
        if(color != Color.WHITE) {
            controlsBackground = color;
            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null) llayout.setBackgroundColor(controlsBackground);
        }

        applyThemeColor(themeColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first is still connecting, and serviceBound
        // blocks one after it has connected. onStop clears both, so exactly one bind is made per
        // start.
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            // The player type is always sent as 0 here, as it is in the play button and
            // download-and-play intents.
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets it back to null, so every start registers each receiver once.
        if(stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if(stateReceiver != null) broadcastManager.registerReceiver(stateReceiver, filter);
        }

        if(ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if(!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // The service was started just before, so unbinding in onStop does not end it; the
            // bind itself exists to reach cacheService.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Runs before the audio service has connected, so on a fresh start it shows the idle
        // state; onServiceConnected calls it again with the real state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists involve the manager. An EXPANDED status expands the list
        // again, a SAVED status reloads the file if it is under a day old, and any other status
        // does nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41094_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if(status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and player state current even if the
        // process is later killed without onStop.
        savePlaybackState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
        // between a configuration-change retain and the next pause.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adview = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adview, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the playlist file never start together.
        if(playlistExpandable && !Audio41094_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens after a completed or still pending connection. bindPending is reset so
        // the next onStart binds again.
        if(serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if(stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Setting these to null makes setTrackTitle and updatePlaybackUi look the views up again,
        // and it also stops progressUpdater from reposting, because it does nothing without a seek
        // bar.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled, and pendingItem is cleared, so a result arriving
        // after destruction finds nothing pending.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            // The offset read from the scroll view is also stored in trackInfoScrollY, so
            // refreshTrackInfoViews restores the same position if the dialog is refilled.
            if(sv != null) outState.putInt("TrackInfoScrollY", trackInfoScrollY = sv.getScrollY());
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingRequestType);
        outState.putInt("PendingPermissionTrack", pendingRequestTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes an empty builder, with only id and modes set, as the manager's current playlist.
     * It then starts the EXPAND action with the four resource array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast, and
     * PlaylistManagerReceiver stops the progress started at the end of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41094_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio41094/playlist_351664_214224_41094";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio41094_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41094_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41094_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41094_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41094_track_types);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41094_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, and later calls swap its playlist, so the rows keep
     * their adapter. The scroll position comes back from listIndex, which savePlaybackState wrote,
     * with a default of 0. Autoplay needs both a playlist and a service. For example, with
     * AutoPlayTrack 3 and the service paused on this same list, nothing plays, but autoPlayTrack
     * is still reset to -1.
     */
    private void refreshTrackList() {
        if(recycler == null) return;

        if(recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio41094));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int layoutIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(layoutIndex);
        }

        if(playlist == null || audioService == null) return;

        if(autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on a different list, so
            // an autoplay request never interrupts a list already running here.
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if(!autoPlayPending) {
            return;
        } else {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
        }

        autoPlayPending = false;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as the -1 a recycler reports for a row no longer bound, are
        // ignored before any service call.
        if(position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio41094_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41094"); //$NON-NLS-2$ //$NON-NLS-1$
    }

    private void playTrack(int position) {
        // The playlist's index is moved first, so the adapter shows the new current row even if
        // the service call below is skipped. No intent is sent when the adapter has no item at
        // that position.
        if(playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        boolean error = item == null;
        if(audioService != null && !error) {
            // The service gets this playlist, a start position of 0 and no resume, so the chosen
            // track plays from the beginning rather than from a saved position.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the title view up again.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then writes its enum name
     * under REPEAT_MODE with commit, which writes synchronously. Menu items pass a null message,
     * so no toast appears; the indicator button passes text, which is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Shuffles the activity's list when turning shuffle on. The service's list is shuffled only
     * when there is no activity list, or when it does not have the same items as the activity's
     * list. The mode is stored under PLAYLIST_MODE in the same preferences file as the repeat
     * mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if(p != null) {
            p.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if((playlist != null ? !p.hasSameItems(playlist) : true)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * The preferences file named here holds the repeat and shuffle modes. The scroll index and
     * player state go to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default. For example, a fresh install yields "OFF"
     * and so RepeatMode.OFF. An unknown stored name makes valueOf throw IllegalArgumentException,
     * and the playlist or service fallback runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default stored name. Any result other than
     * SEQUENTIAL counts as shuffle on in onPrepareOptionsMenu and onClick.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        if(layoutManager == null) return;

        // Uses the first fully visible row. NO_POSITION, which is -1 and occurs for example with
        // an empty list, is stored as 0, so refreshTrackList always scrolls to a valid start.
        int layoutIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(layoutIndex == RecyclerView.NO_POSITION) layoutIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", layoutIndex);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When allowed, the share item is pinned to the action bar with its icon; otherwise it is
        // removed from the menu.
        if(shareIconAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and it is remembered so start and
        // stop refresh animations can expand and collapse it. A progress request made before this
        // point is replayed here.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if(mi != null) {
            SubMenu sub = mi.getSubMenu();
            if(sub != null) {
                // Only two choices exist, so every mode other than SEQUENTIAL checks the on entry.
                mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(mi != null) mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if(mi != null) {
            SubMenu sub = mi.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                final int menuId;
                switch(mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                mi = sub.findItem(menuId);
                if(mi != null) mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch(id) {
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists; with no list the
                // selection is left to the superclass.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList can scroll
                // back once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio41094_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41094");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The text comes from the service's now-playing text, unless it equals no_track,
            // followed by the source when the current item is a URL. Without a loaded track, the
            // playlist's current item is used. If both give nothing, the formatted title for
            // currentTrackIndex is used. For example, now-playing "Intro" on a URL item gives the
            // listening_to text for "Intro", then a space and the URL.
            case R.id.share:
                String albumTitle = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        albumTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrl()) {
                        if(albumTitle.length() > 0) albumTitle += ' ';
                        albumTitle += currentItem.source;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    albumTitle = getListeningToText(playlist.getCurrentItem());
                }
                if(albumTitle.length() == 0) {
                    albumTitle = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, albumTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and its playlist matches this one. Receivers, controls and
     * the seek listener all use it so that another screen's playback does not change this UI.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
                if(cacheItem.saved) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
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
        // The item id is the row position set in populateContextMenu; -1 goes straight to the
        // superclass.
        int which = item.getItemId();
        if(which != -1) {
            int group = item.getGroupId();
            switch(group) {
                case 11:
                    // The play request is wrapped in a PendingIntent for AudioService that carries
                    // the row index, playlist id, manager action prefix and title. It also carries
                    // a second PendingIntent that runs the manager's load intent for the playlist
                    // file. Each uses a fresh request code from RequestCodes.next(). The cache
                    // service receives it with the download, or, when unbound, gets it through a
                    // DOWNLOAD intent with AUTOPLAY set to true.
                    AudioItem ai = playlist != null ? playlist.getItem(which) : null;
                    if(ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // Both are immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        final Playlist p = playlist;
                        Intent addIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        addIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", which);
                        addIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if(p != null) addIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", p.id);
                        addIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41094_PlaylistManager.getActionPrefix());
                        if(ai.title != null && !ai.title.isEmpty()) addIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", ai.title);

                        final String filename = "Audio41094_playlist.json";
                        final Intent loadIntent = Audio41094_PlaylistManager.createLoadIntent(this, filename);
                        addIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, flags));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, addIntent, flags);
                        if(pendingIntent != null) {
                            if(cacheService != null) {
                                cacheService.enqueueDownload(ai.source, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", ai.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio41094_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41094"); //$NON-NLS-2$ //$NON-NLS-1$
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
                case 12:
                    // A plain download: the same two routes as above, but with AUTOPLAY set to
                    // false and no play request attached.
                    ai = playlist != null ? playlist.getItem(which) : null;
                    if(ai != null) {
                        if(ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(ai.source);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", ai.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // with no binding the choice does nothing.
                    if(playlist != null && cacheService != null) {
                        ai = playlist.getItem(which);
                        if(ai != null) cacheService.cancelDownload(ai.source);
                    }
                    break;
                case 14:
                    playTrack(which);
                    getEventName();
                    getString(R.string.Audio41094_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41094"); //$NON-NLS-2$ //$NON-NLS-1$
                    break;
                case 15:
                    playTrack(which);
                    getEventName();
                    getString(R.string.Audio41094_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41094"); //$NON-NLS-2$ //$NON-NLS-1$
                    break;
                case 16:
                    // Pause, and stop in the next case, act only when the row is the current track
                    // of the list the service is playing, so another list's playback is left
                    // untouched.
                    if(audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if(audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the current track of the playing list, playback seeks to 0 and the
                    // cached position is reset. For any other row, only the cached position is
                    // reset. In both cases the rows are redrawn so they show the change.
                    boolean handled = false;
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(which)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if(cacheService != null) cacheService.setPlaybackPosition(playlist.getSource(which), 0);
                            handled = true;
                        } else if(cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getSource(which), 0);
                            handled = true;
                        }

                        if(handled) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if(adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if(playlist != null) {
                        if((ai = playlist.getItem(which)) != null) {
                            if(cacheService != null) {
                                cacheService.deleteDownload(ai.source);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", ai.source);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Sound settings need write-settings access first, then storage access. The group
                // number (1 ringtone, 2 notification, 3 alarm) is carried through as the pending
                // type and as the permission request code.
                case 1: //Ringtone
                    if(ringtoneAllowed) {
                        if(!canWriteSettings()) {
                            requestWriteSettingsPermission(1, which);
                        } else {
                            requestStoragePermission(1, which);
                        }
                    }
                    break;
                case 2: //Notification
                    if(notificationAllowed) {
                        if(!canWriteSettings()) {
                            requestWriteSettingsPermission(2, which);
                        } else {
                            requestStoragePermission(2, which);
                        }
                    }
                    break;
                case 3: //Alarm
                    if(alarmAllowed) {
                        if(!canWriteSettings()) {
                            requestWriteSettingsPermission(3, which);
                        } else {
                            requestStoragePermission(3, which);
                        }
                    }
                    break;
                case 4:     // Share
                    Intent si = null;
                    // The share text falls back to the formatted title for currentTrackIndex when
                    // getListeningToText returns empty. Each failure shows its own toast instead
                    // of starting an empty share.
                    if(shareAllowed) {
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if(audioItem != null) {
                                String shareText = getListeningToText(audioItem);
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
                                }
                                si = new Intent();
                                si.setAction(Intent.ACTION_SEND);
                                si.setType("text/plain");
                                si.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(si != null) startActivity(si);
                    }
                    break;
                case 6: // track info
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is stored and the progress dialog shown;
                            // onPrepareDialog for that dialog starts the actual fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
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

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Request code for the system write-settings screen; it is kept apart from 1 to 3, which are
     * used as the storage permission request codes.
     */
    private static final int REQUEST_SYSTEM_WRITE_PERMISSION = 50;
    private boolean retainingInstance;
    /**
     * The pending sound type and row live in fields and in the saved state, because the permission
     * result can arrive after the activity was recreated; -1 means nothing pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * The pending type and track are recorded first, because the result arrives later in
     * onRequestPermissionsResult. Without storage access, a rationale dialog appears if the
     * platform asks for one, and its OK button requests with code pendingRequestType; otherwise
     * the request is made directly. With access already granted, the sound is set now and the
     * pending pair is cleared.
     */
    private void requestStoragePermission(int type, int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int titleRes = R.string.file_save_permission_request;
                showPermissionDialog(getString(titleRes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch(buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio41094.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch(type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by button id. Dismissing with back
     * reaches the cancel listener, which callers use to clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array, which comes from an interrupted request, counts as
                // not granted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed to the
        // superclass, so a later result cannot reuse a stale track.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * OK opens the system screen for changing settings for this package; its result returns
     * through onActivityResult with REQUEST_SYSTEM_WRITE_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;
        int titleRes = R.string.write_settings_permission_request;
        showPermissionDialog(getString(titleRes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch(buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS).
                                setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent,
                                REQUEST_SYSTEM_WRITE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Ids of the two managed dialogs; DIALOG_TRACK_INFO is 2, declared further down.
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog and filled by refreshTrackInfoViews; onSaveInstanceState reads
     * its scroll view offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is saved as a parcelable, so a recreated screen
     * knows a fetch was pending and loads the playlist without an age limit.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live item's source by isNewTrackHtml, and saved and restored with the
     * instance state.
     */
    volatile String lastHtmlUrl;
    /**
     * The last text passed to setTrackTitle. It is compared with no_track in several places to
     * tell whether the title shows real track text.
     */
    private String statusText;

    /**
     * Clears the pending task and item at once, then does all view work in a Runnable on handler,
     * so results delivered off the main thread are safe to show. The metadata is checked by
     * identity against StreamMetadata.empty(). With a song title, the dialog title becomes the
     * item title, two line separators and the song title; otherwise it is the item title alone.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero stream status shows as online. The listener counts and
                        // bitrate follow on separate lines.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so refreshTrackInfoViews hides those
                    // sections. The description comes from the item, and scrolling starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Logs whether the source differs from lastHtmlUrl, using the same test that
                    // onPrepareDialog uses to decide whether to fetch.
                    boolean validHtml7 = isNewTrackHtml(item.source);
                    if(validHtml7) {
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
        if(pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews() {
        // Does nothing unless the info dialog is marked as showing and its view exists. An empty
        // title falls back to the no-title string. Each other section shows its heading, divider
        // and text only when its field is non-empty, and hides all three otherwise.
        if(showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(tv != null) {
                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(headingView != null) headingView.setVisibility(View.VISIBLE);
                if(lineView != null) lineView.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) headingView.setVisibility(View.GONE);
                if(lineView != null) lineView.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(headingView != null) headingView.setVisibility(View.VISIBLE);
                if(lineView != null) lineView.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) headingView.setVisibility(View.GONE);
                if(lineView != null) lineView.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(headingView != null) headingView.setVisibility(View.VISIBLE);
                if(lineView != null) lineView.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) headingView.setVisibility(View.GONE);
                if(lineView != null) lineView.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(headingView != null) headingView.setVisibility(View.VISIBLE);
                if(lineView != null) lineView.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) headingView.setVisibility(View.GONE);
                if(lineView != null) lineView.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(headingView != null) headingView.setVisibility(View.VISIBLE);
                if(lineView != null) lineView.setVisibility(View.VISIBLE);
                if(tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(sv != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; restoring the offset sooner would be limited by the old content
                        // height.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(headingView != null) headingView.setVisibility(View.GONE);
                if(lineView != null) lineView.setVisibility(View.GONE);
                if(tv != null) tv.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewTrackHtml(String url) {
        // Example: with lastHtmlUrl null, any non-null url counts as new; a null url never does.
        return url != null && !url.equals(lastHtmlUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onSaveInstanceState stops
                            // reporting the dialog as open and onCreate goes back to the one-day
                            // age limit.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling closes the progress dialog only when a task is running.
                        // Clearing pendingItem keeps a late result from applying to it.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts on every preparation of the progress dialog. A live stream
                // fetches metadata only when its source differs from lastHtmlUrl, and otherwise
                // shows the info at once with empty metadata. Other items read file tags through
                // AssetInfoTask or FileInfoTask, both reporting to an
                // Audio41094_TrackInfoMetadataCallback.
                if(pendingItem != null) {
                    if(pendingItem.type.isLiveStream()) {
                        if(isNewTrackHtml(pendingItem.source)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            final MetadataFetchTask.ResultListener listener =
                                    new Audio41094_TrackInfoResultListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{ item.source });
                        } else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        final MetadataCallback listener = new Audio41094_TrackInfoMetadataCallback(this, item);

                        if(item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            pendingTask = infoTask;
                            try {
                                String uri = item.source;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are addressed relative to the playlist folder; for
                                // example, folder audio and source a.mp3 open audio/a.mp3, while a
                                // null or empty folder uses the source as is.
                                if(folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                                infoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                            } catch(IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio41094.this)
                                                .setMessage(getString(R.string.could_not_get_file_from_item, getListeningToText(item)));
                                            Dialog dlg = builder.create();
                                            dlg.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask infoTask = new FileInfoTask(listener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{ item.source });
                        }
                    }
                } else {
                    // Reached when the dialog is prepared without an item, for example after the
                    // item was cleared; a runnable posted for that case handles the dialog, and
                    // the event is logged.
                    if(handler != null) {
                        handler.post(new Audio41094_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen with access now granted moves on to the storage step
        // for the saved request. Without access, the request is dropped.
        if(requestCode == REQUEST_SYSTEM_WRITE_PERMISSION) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules a device out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each check has its own toast: external storage mounted, a playlist, a valid row, not a live
     * stream, and a telephony device for ringtones. When all pass, the item, playlist folder and
     * sound type go to SetRingtoneService.
     */
    private void setAsSound(int track, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        if(isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // The three ringtone types are the only values the callers pass; any other type
                // throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Example: title T with album A, year Y and no artist gives "T (A, Y)", and a URL item then
     * gets a space and its source. The result is wrapped in the listening_to string, and an empty
     * result stays empty so callers can detect it and fall back.
     */
    private String getListeningToText(AudioItem item) {
        String albumTitle = "";
        if(item != null) {
            albumTitle = item.title;
            if(albumTitle != null && albumTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    albumTitle += " (";
                    if(hasAlbum) {
                        albumTitle += album;
                        if(hasArtist) albumTitle += ", " + artist;
                        if(hasYear) albumTitle += ", " + year;
                    } else if(hasArtist) {
                        albumTitle += artist;
                        if(hasYear) albumTitle += ", " + year;
                    } else if(hasYear) {
                        albumTitle += year;
                    }
                    albumTitle += ')';
                }
                if(item.isUrl()) {
                    if(albumTitle.length() > 0) albumTitle += ' ';
                    albumTitle += item.source;
                }
            } else {
                // Without a title the URL alone is used, with no album or year. A null item yields
                // an empty string.
                albumTitle = "";
                String url = item.source;
                if(url != null && url.length() > 0) albumTitle = item.source;
            }
        }

        albumTitle = albumTitle.length() > 0 ? getString(R.string.listening_to, albumTitle) : "";
        return albumTitle;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Compares cache records with files on disk and with the service's current track, off the main
     * thread. The activity field must be set before execute, and each loop checks isCancelled, so
     * the cancel in onStop ends a pass early. The Boolean result says whether any record changed,
     * and only then does onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio41094 activity;
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated = false;
            Playlist p = activity.playlist;
            if(p != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isEnabled();
                final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean samePlaylist = p.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty AudioItem is used, so no row
                    // in this list counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String itemUrl;
                    boolean current;
                    CacheItem.CacheState state;
                    for(int i = 0, size = p.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = p.getItem(i);
                        if(item != null) {
                            itemUrl = item.source;
                            current = item.isSameItem(currentItem);
                            if(activity.cacheService.isLoaded(itemUrl)) {
                                CacheItem ci = activity.cacheService.getItem(itemUrl);
                                if(ci.saved) {
                                    // A saved entry stays saved only if caching is enabled, its
                                    // file name is non-empty and the file exists at the cache
                                    // path; otherwise it is marked unsaved.
                                    if(!(cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists())) {
                                        activity.cacheService.setSaved(itemUrl, false);
                                        updated = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes saved when its file is present,
                                    // and falls back to READY when caching is off or the file is
                                    // gone; either way a change is reported.
                                    if(!(cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists())) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.READY);
                                    } else {
                                        activity.cacheService.setSaved(itemUrl, true);
                                    }
                                    updated = true;
                                }

                                state = ci.state;
                                // Queued entries start downloading only when automatic download is
                                // enabled and the item is a downloadable non-stream. Entries still
                                // marked as playing or streaming but no longer current become
                                // STOPPED.
                                if(downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.source);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if(!samePlaylist || !current) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone when stopped.
                            if(samePlaylist && current) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service, no row can be current, so only the saved and downloaded
                    // records are checked.
                    for(int i = 0, size = p.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = p.getItem(i);
                        if(item != null) {
                            String itemUrl = item.source;
                            if(activity.cacheService.isLoaded(itemUrl)) {
                                CacheItem ci = activity.cacheService.getItem(itemUrl);
                                if(ci.saved) {
                                    if(!(cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists())) {
                                        activity.cacheService.setSaved(itemUrl, false);
                                        updated = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(!(cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists())) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.READY);
                                    } else {
                                        activity.cacheService.setSaved(itemUrl, true);
                                    }
                                    updated = true;
                                }
                            }

                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultCode = (Boolean)result;
            if(!isCancelled() && (boolean) resultCode && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast (status change, downloaded, deleted, loaded) redraws all rows,
            // because each row shows its track's cache state.
            if(recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so the
            // UI follows only its own list.
            if(!isPlayingPlaylist()) return;

            if("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlaybackState constant; valueOf throws
                // on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Paused shows the play button and blinks the time; Preparing shows the title
                    // and resets progress; Playing reloads the full UI; Stopped resets progress
                    // and clears the title unless it already shows no_track. After any state, the
                    // rows are redrawn so the current row reflects it.
                    case Paused:
                        setPlayPauseVisible(false);
                        if(blinkHandler != null) blinkHandler.start();
                        break;
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        startTitleBlink();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        startTitleBlink();
                        break;
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        startTitleBlink();
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra sets both the bar and the current time label; nothing
                // changes while the seek bar is unset, as after onStop.
                if(seekBar != null) {
                    int seekTo = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Example: the service is stopped and the title already shows real text, not
                    // no_track; incoming text is then blanked instead of replacing it. Empty or
                    // missing text shows no_track.
                    boolean isStartingUp = audioService != null &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track));
                    if(isStartingUp) nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if(error != null) setTrackTitle(error);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED adopts and saves the list, PLAYLIST_NOT_LOADED asks for an
            // expansion, and PLAYLIST_EXPANDED adopts without saving here, since expandPlaylist
            // asked the manager to save after expanding. PLAYLIST_SAVED changes nothing, and an
            // ERROR stops the progress only for ERROR_EXPANDING.
            String action = intent.getAction();
            if(!"com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(!"com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    if("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Computed before the list is replaced, so it compares against the old
                        // list. It is false with no service and true when the service has no list
                        // or plays the same one.
                        boolean playingPlaylist = !(audioService == null ||
                                audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().isSamePlaylist(playlist));
                        // The stored modes are read first and copied onto the new list, so user
                        // choices survive a reload.
                        RepeatMode rm = getRepeatMode();
                        ShuffleMode sm = getShuffleMode();
                        Playlist loaded = Audio41094_PlaylistManager.getCurrentPlaylist();
                        if(loaded != null) {
                            playlist = loaded;
                            playlist.repeatMode = rm;
                            playlist.shuffleMode = sm;
                            syncServicePlaylist(playlist);

                            refreshTrackList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());

                            if(playingPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        stopRefreshAnimation();
                    } else if(!"com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        if("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                            if(status != null) {
                                PlaylistStatus stat = PlaylistStatus.valueOf(status);
                                switch(stat) {
                                    case ERROR_SAVING:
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
                } else {
                    expandPlaylist();
                }
            } else {
                // Same test as in the expanded branch, taken before the loaded list replaces the
                // current one.
                boolean playingPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getShuffleMode();
                Playlist loaded = Audio41094_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again through the manager, which also publishes it
                    // as the manager's current playlist.
                    savePlaylist();

                    if(playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused service blinks the current time that updatePlaybackUi left
                    // steady.
                    if(audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if(blinkHandler != null) blinkHandler.start();
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist loaded) {
        if(audioService != null && loaded != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.validate();
                // When the service's list is the activity's own, index matching is skipped. A
                // service playing some other playlist keeps its list, because the method returns
                // before handing this one over.
                if(!audioPlaylist.isIdenticalTo(playlist)) {
                    if(!audioPlaylist.isSamePlaylist(loaded)) return;
                    // The service's index is kept when it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the loaded list, first
                    // as an item and then by source. The index is applied only if it is valid, so
                    // an unmatched item leaves the loaded list's index unchanged.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if(currentIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            currentIndex = loaded.indexOf(item);
                            if(currentIndex == -1)
                                currentIndex = loaded.indexOfSource(item.source);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if(loaded.isValidIndex(currentIndex))
                        loaded.setCurrentIndex(currentIndex);
                }

                // The loaded list takes the service's player state, so rows show playing or paused
                // correctly once the service holds it.
                loaded.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * With no refresh menu item yet, the request is only remembered, and onCreateOptionsMenu
     * replays it when the item is inflated.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a stopped refresh is never replayed by a later menu creation.
        startProgressWhenReady = false;
    }

    /**
     * Set to false in onCreate; when true, track 0 plays once both a playlist and the service are
     * available.
     */
    private boolean autoPlayPending;
    /**
     * Used only as the fallback index when building share text; it starts at -1.
     */
    int currentTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private static final int DIALOG_TRACK_INFO = 2;
    boolean showingTrackInfo;
    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connect and cleared on disconnect or unbind; bindPending covers the
     * time between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries and their handlers; the initial values enable
     * only sharing and the share icon.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconAllowed = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables may
     * touch views.
     */
    private final Handler handler = new Handler();
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * On connect, the service comes from the binder's reference, which may already be empty, so
     * the null checks below still apply. A service with no list, or an empty one, receives this
     * list. One holding the same playlist gives its own instance to the screen and adapter, so
     * both then share one object. Autoplay follows, with the same rules as in refreshTrackList,
     * then the indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if(audioService != null && isPlayingPlaylist()) {
                if(audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    if(blinkHandler != null) blinkHandler.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if(audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if(playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if(adapter != null) adapter.setPlaylist(audioPlaylist);
                }

                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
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
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Points the service at the shared cache file, then calls mergeAndDeleteCache with
            // this screen's own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio41094_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. blinkHandler.start() is
     * called when playback pauses.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                // blinkVisible flips after each tick, so ticks alternate between showing and
                // hiding the label; no view is touched until the label has been looked up.
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service is playing and a seek bar
            // exists. Pausing, stopping, or onStop clearing seekBar ends the chain.
            if(audioService == null) return;
            if(seekBar != null) {
                int temp = audioService.getCurrentPosition();
                if(temp != -1) {
                    seekBar.setProgress(temp);
                    setCurrentTime(TimeFormatter.format(temp));
                } else {
                    // A position of -1 is passed to the bar, which clamps it to its minimum, and
                    // the label shows 0:00.
                    seekBar.setProgress(temp);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The argument is sent as MAX_AGE_MILLISECS; callers pass 0 or DateUtils.DAY_IN_MILLIS. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long days) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.LOAD", null, this, Audio41094_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41094_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", days);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the list itself is published through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41094.PlaylistManager.action.SAVE", null, this, Audio41094_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41094_playlist.json");
        Audio41094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while playing and only when
        // the service plays this screen's list.
        isPlaying = isPlaying && isPlayingPlaylist();
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Shuffle on keeps the current drawable and tints it primary. Any other mode resets the
     * drawable and tints it secondary.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            switch(mode) {
                case SHUFFLE:
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only ONE_TRACK uses the repeat-one drawable. Both repeat modes tint primary, and OFF, like
     * any other value, tints secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) {
            switch(mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text is still saved with
        // the instance state and restored later.
        statusText = text;
        if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(text);
    }

    private void startTitleBlink() {
        // Stops the blink and shows the time, but only once the current-time view has been looked
        // up. Before that the call does nothing.
        if(blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears it; a layout
        // without one stops here.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) return;

        if(audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the title view is unset, or when no text or
                // no_track is recorded. Example: after a restore with statusText set but titleView
                // cleared, the service's now-playing text is shown.
                if(!(titleView != null && statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Position and duration of -1 both show 0:00; the progress updater is scheduled
                // only while the service is playing.
                int temp = audioService.getCurrentPosition();
                if(temp != -1) {
                    seekBar.setProgress(temp);
                    setCurrentTime(TimeFormatter.format(temp));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                temp = audioService.getDuration();
                if(temp != -1) {
                    setTotalTime(TimeFormatter.format(temp));
                } else {
                    setTotalTime("0:00");
                }
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // The listener acts only on user drags: it seeks when this screen's list is playing
            // and always updates the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(!fromUser) return;
                    if(audioService == null) return;
                    if(isPlayingPlaylist()) audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            setPlayPauseVisible(audioService.isPlaying());
        } else {
            // With no service, or one playing another list, every control is reset to idle, the
            // title shows no_track, any blink stops, and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == null) return;

        int id = v.getId();
        if(id == R.id.play) {
            // Play resends this list to the service and starts at its current index, or at 0 when
            // there is no list.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio41094_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41094"); //$NON-NLS-2$ //$NON-NLS-1$
            }
        } else if(id == R.id.pause) {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if(id == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if(id == R.id.prev) {
            // Previous and next go to the service while it plays this list; otherwise they only
            // move the playlist's own cursor and redraw the rows, without starting playback.
            if(isPlayingPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.next) {
            if(isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for each new mode.
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
