/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound AudioService,
 * with a control bar for play, pause, previous, next, shuffle, repeat and seeking. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio239904_PlaylistManager and delivered by local broadcast to PlaylistManagerReceiver.
 * currentPlaylist holds it and is handed to the service on connect and after each load. onStart
 * binds the audio and cache services and registers four local receivers, and onStop undoes each of
 * these and saves an expandable playlist. Shuffle and repeat modes live in shared preferences and
 * are pushed to both the local and the service playlist. Each row's context menu offers track info
 * (fetched by background tasks and shown in managed dialogs), sharing, cache download and
 * deletion, and setting the track as a system sound after storage and settings permission checks.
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

import com.dalvitix.dev18.hebrewaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for each control-bar button and as both listeners PlaylistAdapter
 * takes, so row taps reach onTrackSelected and row context menus are filled by
 * populateContextMenu.
 */
public class Audio239904 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean soundEnabled = true;
    /**
     * Static, so one ActivityState object is kept for the whole process and shared by every
     * instance of this screen; checkActivityState hands it this activity and the literal "none" on
     * each call.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    /**
     * Background color of the control bar, set only when applyColors receives a navigation color
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to the private setTitle overload, kept even when the title view is missing.
     * It is saved across recreation, and updateNowPlaying and AudioServiceReceiver compare it with
     * the no_track string to decide whether the current title may be replaced.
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
        return getString(R.string.Audio239904_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Filled in by playbackConnection once the bind completes and cleared in onDestroy. While it
     * is null, playTrack only moves the playlist index, the play, pause and stop buttons do
     * nothing, and updateNowPlaying shows the disabled no-track bar.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, download-and-play, download and delete fall back
     * to an intent for AudioCacheService, cancel-download does nothing, and restart skips
     * resetting the stored playback position.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the result of bindService, so a bind that fails leaves it false and onStop does not
     * call unbindService for the cache connection; cacheConnection sets it again when the service
     * connects.
     */
    private boolean cacheBound;

    /**
     * Background reconciliation of cache entries against the playlist; onStop cancels it and drops
     * the reference, and onPostExecute checks isCancelled before redrawing rows.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item found in onCreateOptionsMenu, or null before the menu exists or when
     * the item was removed; showRefresh and hideRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before refreshItem existed, and
     * onCreateOptionsMenu then calls showRefresh. It is saved across recreation so a load still
     * running keeps its spinner on the new menu.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from whether
     * the playlist is expandable, and it is saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Resolves the two tint colors and applies them. Passing -1 reads the primary color from the
     * toolbar theme's active color; any other value is used as given. The secondary color is the
     * theme's inactive color for that primary, or the primary itself when the toolbar theme
     * attribute resolves to 0.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // When the theme attribute resolves to 0, primaryColor keeps whatever it held
                // before, which on the first call is its field initializer.
                this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeResId));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        // Starting from the primary keeps the indicators visible in the same color when no toolbar
        // theme can supply an inactive shade.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeResId), this.primaryColor);
        }

        // Playback controls and the time and title texts take the primary color; the shuffle and
        // repeat indicators start in the secondary color, and updateShuffleIcon and
        // updateRepeatIcon switch them to primary while a mode is on. Each view is null-checked,
        // so a control layout lacking one of them is tolerated.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(int navigationColor, int primaryColor) {
        if (navigationColor != -1) {
            this.toolbarColor = navigationColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(primaryColor);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * changing one on only one side loses that value on the next recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_ENABLED = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity-private preferences from getPreferences, separate from the shared file
     * that preferences() opens for shuffle and repeat.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Intent extra holding the playlist position to start automatically; when absent onCreate
     * reads -1, meaning no auto-play.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The content view of the track-info dialog, inflated in onCreateDialog. refreshTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll position, both only while trackInfoShowing
     * is true.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved with the state, applied by a
     * posted scrollTo, and reset to 0 whenever new info is shown or cleared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. showTrackInfo fills them for streams, clearTrackInfo blanks
     * them, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched: set when Track Info is chosen and cleared by
     * showTrackInfo, applyTrackInfo, a cancelled progress dialog or onDestroy. onPrepareDialog
     * reads it to know what to fetch, and it is saved as a Parcelable.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo and applyTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch failed. isNewHtml refuses that URI, so a
     * repeated Track Info request for it shows the item's own info at once. It is written from a
     * task callback and read on the UI thread; volatile makes the write visible to later reads on
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is built by Audio239904_PlaylistManager rather than directly from the
     * resource arrays; it turns on saving in onStop and the reload or re-expansion in onRestart.
     */
    private boolean expandable;
    /**
     * Requests that track 0 start once both the playlist and the service are ready; onCreate
     * resets it, and refreshPlaylistView and playbackConnection clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance, which the framework calls when the
     * activity is torn down to be recreated, until the next onPause.
     */
    private boolean retainedConfig;


    /**
     * Sets up the control bar and list, restores saved state, then gets a playlist in one of three
     * ways: an expandable playlist is loaded through the playlist manager service, a plain one is
     * built at once from resource arrays, and when the manager is already active its playlist is
     * reused. Playback itself waits for the service bind made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered with this local manager in onStart and unregistered in onStop,
        // so it must be set before either runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239904_activity_title);

        // The control bar comes from a stub. With NO_ID the inflated root keeps the id given in
        // its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields that updatePlayButtons also fills lazily.
        // This screen is the click listener for every control, and onClick tells them apart by
        // view id.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize states that row content changes never change the list's own size, so
        // item updates skip a relayout of the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or a fetch was pending before recreation; it makes
        // the playlist load below pass a max age of 0 instead of one day.
        boolean hasTrackInfoItem = false;

        if (savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoShowing = showing;
            hasTrackInfoItem = showing;

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A pending fetch counts as info in use even when the dialog itself was not yet
            // showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasTrackInfoItem = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // Putting the saved text back keeps the last status or error text on screen after
            // rotation until a playback broadcast replaces it.
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_ENABLED);
            expandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            // Restoring the pending permission request lets a permission result or a return from
            // the settings page that arrives after recreation still set the right sound for the
            // right track; -1 means none.
            pendingRequest = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // External play requests arrive as a track index; -1 means none, and
            // refreshPlaylistView or playbackConnection consume it once.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // The first branch sets the playlist up from scratch; the second takes the playlist the
        // manager already holds and only shows the spinner if the manager is still loading or
        // expanding.
        if (!Audio239904_PlaylistManager.isActive(this)) {

            expandable = Playlist.isExpandable(this,
                    R.array.Audio239904_track_types,
                    R.array.Audio239904_track_files);

            if (expandable) {
                // Expandable playlists arrive asynchronously through a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast, so the list stays empty until
                // PlaylistManagerReceiver handles it; the refresh action lets the user expand
                // again later.
                needRefreshAction = true;
                long maxAge;
                // A max age of 0 is passed when track info was in use, otherwise one day, which is
                // 86,400,000 ms.
                if (trackInfoShowing || hasTrackInfoItem) {
                    maxAge = 0L;
                }
                else
                {
                    maxAge = TimeUnit.DAYS.toMillis(1);
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // Plain playlists are built synchronously from four parallel resource arrays, take
                // the saved shuffle and repeat modes and the owner class name, and are shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id literal is used in expandPlaylist.
                expander.id = "Audio239904/playlist_351664_214224_239904";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio239904_track_files,
                        R.array.Audio239904_track_titles,
                        R.array.Audio239904_track_descriptions,
                        R.array.Audio239904_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                currentPlaylist = tracks.build();

                refreshPlaylistView();

            }
        }
        else
        {
            // After recreation expandable came from the bundle, so it is recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Audio239904_track_types,
                        R.array.Audio239904_track_files);

                needRefreshAction = expandable;
            }

            // May be null while the manager is still working; the playlist broadcasts fill the
            // list later.
            currentPlaylist = Audio239904_PlaylistManager.getPlaylist();
            if (currentPlaylist != null) refreshPlaylistView();

            // If the menu does not exist yet, the spinner request is recorded in
            // startProgressWhenReady.
            if (Audio239904_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs after the stub was inflated so the control views exist to be tinted; -1 takes
        // colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Preference keys in the shared file from preferences(); the stored values are enum names,
     * read back with valueOf.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies a repeat mode everywhere it lives: the bound service, the local playlist, the
     * indicator icon and the shared preferences that getRepeatMode reads first. A null or empty
     * toastText shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then saves it.
     * The local playlist is shuffled whenever the mode becomes SHUFFLE; the service's copy is
     * shuffled on its own only when there is no local playlist or its items differ from the local
     * one. Switching to SEQUENTIAL only sets the mode field here.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!servicePlaylist.hasSameItems(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Resolves the repeat mode from the shared preferences, with OFF when none is stored. The
     * fallbacks to the local playlist, the service and OFF apply only when the preferences object
     * is null, since valueOf never returns null. Stored values are enum names, so renaming a
     * constant changes what can be read back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle mode, defaulting to SEQUENTIAL when nothing is stored; for example,
     * an app whose shuffle was never toggled reads SEQUENTIAL and the indicator stays in the
     * secondary color.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Binds the playback and cache services and registers the four local receivers, each step
     * guarded so a repeated onStart does not double it; onStop undoes every step. The final
     * updateNowPlaying draws the bar from what is known now, and the connection callback draws it
     * again once the service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters and nulls each
        // one, which keeps registration and unregistration paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results arrive here: loaded, not loaded, saved, expanded and error,
        // each handled in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateNowPlaying();
    }

    /**
     * On return from a stopped state, an expandable playlist is brought up to date from the
     * manager's status: after an expansion it is expanded again, after a save it is reloaded with
     * a one-day max age. Any other status, and any plain playlist, changes nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239904_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = TimeUnit.DAYS.toMillis(1);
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
        super.onPause();
        // The scroll position is written on every pause, and refreshPlaylistView scrolls back to
        // it.
        savePosition();
        // Cleared here so retainedConfig is true only between a retain call and the next pause.
        retainedConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The content ad is loaded again into the same layout as in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters all four receivers, drops cached views and collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Nothing is saved for plain playlists built from resources, without a playlist, or while
        // the manager reports saving or expanding.
        if (expandable && currentPlaylist != null && !Audio239904_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when the bind is only requested releases a connection that has not
        // arrived yet; both flags are cleared so the next onStart binds again. audioService itself
        // stays set until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes the next setTitle and updateNowPlaying look them up
        // again; a null titleView also lets updateNowPlaying overwrite the title with the
        // service's now-playing text.
        titleView = null;
        seekBar = null;

        // A spinner left running is collapsed here, as the playlist receiver that would hide it is
        // no longer registered.
        hideRefresh();
    }

    /**
     * Cancels the info fetch and forgets its item before the activity goes, and stops the blink
     * timer so it no longer toggles the time view.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the object returned
     * by the superclass is passed on as it is.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back: the pending fetch item, the last failed stream URI,
     * the info dialog texts and scroll, the spinner and refresh flags, expandability, status text
     * and any pending permission request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(REFRESH_ACTION_ENABLED, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, expandable);

        outState.putString(STATUS_TEXT, statusText);
        outState.putInt("PendingPermissionType", pendingRequest);
        outState.putInt("PendingPermissionTrack", pendingTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ImageButton playButton;
    /**
     * The pause button shows only when the service is playing and holds this screen's playlist; in
     * every other case the play button shows. For example, while the service plays another
     * screen's playlist this screen still offers Play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaylistPlaying = (playing && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it afterwards to the JSON file. Before starting it, the manager receives a playlist carrying
     * only the id, modes and owner class, with no addTracks call. PlaylistManagerReceiver adopts
     * the result on PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239904_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239904/playlist_351664_214224_239904";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio239904_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239904_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239904_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239904_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239904_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239904_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * The playlist this screen lists and edits. After onServiceConnected finds the service on the
     * same playlist, it is the very object the service holds, so changes to its index or modes are
     * seen through both references.
     */
    private Playlist currentPlaylist;

    /**
     * Binds currentPlaylist to the list, scrolls to the saved position and, once the service is
     * bound, performs any pending auto-play. A pending track starts only when the service is
     * stopped or is paused on another playlist, and the request is cleared either way. For
     * example, launched with track 3 while the service is paused on this playlist, nothing starts
     * and autoPlayTrack returns to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this screen as both of its listeners; later
        // calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio239904));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        // The position comes from savePosition's activity-private preferences; with nothing saved
        // it is row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service playTrack could not start anything, so pending requests stay set
        // for playbackConnection to handle.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Row taps arrive here; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio239904_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239904");
    }

    /**
     * Starts a track through the service. The index becomes the playlist's current one and the
     * row's item is taken from the adapter; only when both that item and a service exist is the
     * playlist handed over with start position 0 and resume off before the play intent is sent.
     * Without a service only the current index changes.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // The intent targets the service's own class and its play action, carrying the track
            // index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing titleView lets updateNowPlaying replace the title with the service's
            // now-playing text.
            titleView = null;
            // If the connection was lost the intent is also bound and onServiceConnected redraws
            // the bar; otherwise the bar is redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    // Context menu group ids; the ringtone, notification and alarm ids double as permission request codes.
    private static interface ContextMenuGroups {
        public static final int RINGTONE_MENU_GROUP = 1;
        public static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
        public static final int ALARM_SOUND_MENU_GROUP = 3;
        public static final int SHARE_MENU_GROUP = 4;
        public static final int TRACK_INFO_MENU_GROUP = 6;

        /**
         * onContextItemSelected dispatches on these groups, while each entry's item id carries the
         * playlist position of its row.
         */
        public static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
        public static final int DOWNLOAD_TRACK_MENU_GROUP = 12;

        public static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
        public static final int PLAY_CACHED_MENU_GROUP = 14;
        public static final int PLAY_STREAM_MENU_GROUP = 15;
        public static final int PAUSE_TRACK_MENU_GROUP = 16;
        public static final int STOP_TRACK_MENU_GROUP = 17;
        public static final int RESTART_TRACK_MENU_GROUP = 18;
        public static final int DELETE_CACHED_TRACK_MENU_GROUP = 19;
    }

    // Sound types passed to SetRingtoneService.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Shared file for the shuffle and repeat modes, under a fixed name; list position and player
     * state go to getPreferences instead, a file named after this activity.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. NO_POSITION, as with an empty list or a row taller than the screen, is
     * stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and trims it: share is pinned to the action bar when shareVisible
     * is set and removed otherwise, refresh is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept for showRefresh and hideRefresh; it is null whenever the refresh item was
            // removed.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its shared items and decides the return value.
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so changes
     * made with the indicator buttons show here too. Any shuffle mode other than SEQUENTIAL checks
     * the on entry; any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem itemToCheck = shuffleModeMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem itemToCheck = null;
                RepeatMode mode = getRepeatMode();
                int modeMenuItemResId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeMenuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                itemToCheck = repeatModeMenu.findItem(modeMenuItemResId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * True whenever the service's playlist is the same playlist as this screen's, whether it is
     * playing, paused or stopped; false while the service or the playlist is missing. Controls use
     * it to choose between commanding the service and moving the local cursor.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && currentPlaylist != null) {
            return currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Handles the options menu. Repeat entries count as handled only when a playlist exists;
     * shuffle entries apply the mode but leave consumed false, so the superclass also receives the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

            case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                consumed = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
            break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    consumed = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
            break;

            case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                consumed = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;

            case R.id.shuffle_mode_on:
            consumed = false;
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

            case R.id.shuffle_mode_off:
            consumed = false;
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

            // Share text prefers what the service is playing: its now-playing text, unless it is
            // the no_track string, followed by the source for remote items. Without a service
            // track it describes the local current item, and if all of that is empty it names
            // NowPlayingFormatter's title for nowPlayingIndex. For example, now-playing text
            // "Psalm 23" on a remote item gives the listening_to text for "Psalm 23", a space and
            // the source.
            case R.id.share: {
                String shareText = "";

                String trackTitle;

                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.source;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeItem(currentPlaylist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, nowPlayingIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

            }
            consumed = true;
            break;

            // Saves the list position first, then rebuilds the playlist through the manager; the
            // list reloads when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            savePosition();
            expandPlaylist();
            consumed = true;

            eventName();
            getString(R.string.Audio239904_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239904");

            Analytics.logEvent("Audio", "Refresh", null);
            break;

            // Stop goes through the service's stop action; it is reported handled even without a
            // service.
            case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;

            default:
            consumed = false;
            break;
        }
        return (consumed || super.onOptionsItemSelected(item));
    }

    /**
     * Builds a row's context menu; an invalid position or missing playlist leaves it empty. Each
     * entry's item id is the row position, read back by onContextItemSelected. Ringtone,
     * notification and alarm entries appear only when their flags are on, and ringtone also needs
     * telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }

        int contextMenuIndex = position;
        AudioItem audioItem = currentPlaylist.getItem(contextMenuIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(ContextMenuGroups.TRACK_INFO_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
            menu.add(ContextMenuGroups.RINGTONE_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ContextMenuGroups.NOTIFICATION_SOUND_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ContextMenuGroups.ALARM_SOUND_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ContextMenuGroups.SHARE_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_share);
        }

        // Remote files are downloaded to the audio cache (and then played, or only downloaded),
        // cancelled while queued or downloading and deleted from it once there.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the entry from CacheItem.empty() decides which entries
            // appear. A saved file offers delete, a queued or downloading one offers cancel, and
            // anything else offers the two download entries.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.source) : CacheItem.empty();
            if (cacheItem.saved) {
                menu.add(ContextMenuGroups.DELETE_CACHED_TRACK_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(ContextMenuGroups.CANCEL_DOWNLOAD_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(ContextMenuGroups.DOWNLOAD_AND_PLAY_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(ContextMenuGroups.DOWNLOAD_TRACK_MENU_GROUP, contextMenuIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Acts on a context menu choice. The item id is the row position; -1 and unknown groups go to
     * the superclass. Every known group returns true even when its checks find nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextPosition = item.getItemId();

        if (contextPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ContextMenuGroups.RINGTONE_MENU_GROUP:
                // Changing a system sound needs WRITE_SETTINGS first; without it the settings page
                // is offered and the request resumes in onActivityResult. The group id is passed
                // on as the sound type that requestSetSound understands.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(ContextMenuGroups.RINGTONE_MENU_GROUP, contextPosition);
                    }
                    else
                    {
                        requestWriteSettings(ContextMenuGroups.RINGTONE_MENU_GROUP, contextPosition);
                    }
                }
                break;
            case ContextMenuGroups.NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(ContextMenuGroups.NOTIFICATION_SOUND_MENU_GROUP, contextPosition);
                    }
                    else
                    {
                        requestWriteSettings(ContextMenuGroups.NOTIFICATION_SOUND_MENU_GROUP, contextPosition);
                    }
                }
                break;
            case ContextMenuGroups.ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(ContextMenuGroups.ALARM_SOUND_MENU_GROUP, contextPosition);
                    }
                    else
                    {
                        requestWriteSettings(ContextMenuGroups.ALARM_SOUND_MENU_GROUP, contextPosition);
                    }
                }
                break;
            case ContextMenuGroups.SHARE_MENU_GROUP:
                // Shares the chosen row's description, or the now-playing fallback when
                // describeItem returns empty, and shows a toast instead when the row or the
                // playlist is missing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(contextPosition);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, nowPlayingIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingItem.
            case ContextMenuGroups.TRACK_INFO_MENU_GROUP:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(contextPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case ContextMenuGroups.DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code. Intents that differ only
                        // in extras count as equal, so with a shared code and without
                        // FLAG_UPDATE_CURRENT a later download-and-play would reuse an earlier
                        // PendingIntent and play that request's track. Both are immutable, as
                        // Android 12 and later require a mutability flag.
                        int requestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                        // The play intent fired after the download carries the track index, player
                        // type 0, the playlist id, the manager's action prefix and, when there is
                        // one, the title.
                        Playlist playlist = currentPlaylist;

                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", contextPosition);
                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239904_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent, with its own request code, starts the manager's
                        // load of the saved playlist file and travels inside the play intent.
                        Intent playlistLoadIntent = Audio239904_PlaylistManager.createLoadIntent(this, "Audio239904_playlist.json");

                        playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, flags));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

                        if (autoPlayIntent != null) {

                            if (cacheService != null) {

                                // The bound service takes the PendingIntent directly; otherwise
                                // the same request goes by intent with AUTOPLAY set to true.
                                cacheService.enqueueDownload(audioItem.source, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio239904_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239904");

                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }


                    }
                }
                break;

            // Downloads without playing afterwards; the fallback intent sends AUTOPLAY false.
            case ContextMenuGroups.DOWNLOAD_TRACK_MENU_GROUP:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(audioItem.source);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case ContextMenuGroups.CANCEL_DOWNLOAD_MENU_GROUP:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(contextPosition);
                    if (audioItem != null) {
                        String fromUri = audioItem.source;
                        cacheService.cancelDownload(fromUri);
                    }
                }

                break;

            // Both play groups play the row exactly as a tap does, including the analytics event.
            case ContextMenuGroups.PLAY_CACHED_MENU_GROUP:
                playTrack(contextPosition);

                eventName();
                getString(R.string.Audio239904_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239904");

                break;

            case ContextMenuGroups.PLAY_STREAM_MENU_GROUP:
                playTrack(contextPosition);

                eventName();
                getString(R.string.Audio239904_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239904");

                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, so choosing them on another row does nothing.
            case ContextMenuGroups.PAUSE_TRACK_MENU_GROUP:
                if (audioService != null && currentPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(contextPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case ContextMenuGroups.STOP_TRACK_MENU_GROUP:
                if (audioService != null && currentPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(contextPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Restart seeks to 0 when the row is the current track of the playlist the service
            // holds. For that row and any other, the cache's stored playback position for its
            // source is reset to 0 when the cache service is bound. Rows are redrawn only when one
            // of these happened.
            case ContextMenuGroups.RESTART_TRACK_MENU_GROUP:
                if (audioService != null && currentPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);
                    boolean shouldUpdateCacheService = false;
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(contextPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(currentPlaylist.getSource(contextPosition), 0);
                        }

                        shouldUpdateCacheService = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(currentPlaylist.getSource(contextPosition), 0);
                        shouldUpdateCacheService = true;
                    }
                    if (shouldUpdateCacheService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or, when unbound, by a DELETE
            // intent to AudioCacheService.
            case ContextMenuGroups.DELETE_CACHED_TRACK_MENU_GROUP:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(contextPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.source);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                            startService(intent);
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
     * The sound type (a menu group id from 1 to 3) and row position of a request waiting on a
     * permission dialog or the settings page; -1 means none. Both are saved across recreation.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    /**
     * Sets a sound once storage write permission is there. The request is recorded first; with the
     * permission missing a rationale dialog or the system prompt follows and
     * onRequestPermissionsResult finishes the job, otherwise the sound is set at once and the
     * record cleared. The sound type is also the permission request code, which is how the result
     * finds its case.
     */
    private void requestSetSound(int soundType, int position) {
        pendingRequest = soundType;
        pendingTrack = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest is read when OK is pressed; it holds the same
                                // value stored above.
                                ActivityCompat.requestPermissions(Audio239904.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequest);
                                break;
                            // Cancel clears the request, so a later result finds nothing pending.
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        }
        else
        {
            // Menu groups 1, 2 and 3 map to sound types 1, 2 and 4; any other value sets nothing.
            switch (soundType) {
                case ContextMenuGroups.RINGTONE_MENU_GROUP:
                startSetSound(position, RINGTONE);
                break;
                case ContextMenuGroups.NOTIFICATION_SOUND_MENU_GROUP:
                startSetSound(position, NOTIFICATION_SOUND);
                break;
                case ContextMenuGroups.ALARM_SOUND_MENU_GROUP:
                startSetSound(position, ALARM_SOUND);
                break;
                default:
                break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * the dialog by back or an outside touch goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestSetSound; a granted first result
        // sets the sound for pendingTrack, a denial does nothing. The pending record is cleared in
        // every case, including codes handed to the superclass.
        switch (requestCode) {
            case ContextMenuGroups.RINGTONE_MENU_GROUP:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetSound(pendingTrack, RINGTONE);
                }
            }
            break;
            case ContextMenuGroups.NOTIFICATION_SOUND_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetSound(pendingTrack, NOTIFICATION_SOUND);
                }
            }
            break;
            case ContextMenuGroups.ALARM_SOUND_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startSetSound(pendingTrack, ALARM_SOUND);
            }
            break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Explains and then opens the system page where this package can be allowed to modify
     * settings; request code 50 brings the return to onActivityResult. Cancel or dismissal clears
     * the pending request.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingRequest = soundType;
        pendingTrack = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default:
                    pendingRequest = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime check for this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * True while the info dialog is up; set by showTrackInfo, cleared by OK or cancel, and saved
     * in the instance state.
     */
    boolean trackInfoShowing;

    /**
     * Shows a stream's info. The fetch record is cleared first; the dialog work is posted to
     * handler, which was created with the activity and so runs on its main thread. There the
     * progress dialog is removed, title and status text come from the metadata when there is any,
     * and artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // The test against StreamMetadata.empty() is by reference, not by equals.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the item's title and the song title are separated by
                        // a blank line: item "Radio" and song "Hymn" give "Radio", two line
                        // separators, then "Hymn".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus selects the online heading and 0 the offline
                        // one; the listener counts and the bitrate follow, one per line.
                        int headingId = (metadata.streamStatus != 0)? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(headingId);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether the stream's URI differs from the last
                    // one whose fetch failed.
                    if (isNewHtml(item.source)) {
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
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
    // Each section (artist, album, year, status, description) follows one pattern: heading,
    // divider and text become visible with the value, or all three are hidden when it is null or
    // empty.
    if (trackInfoShowing && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
            }
            else
            {
                // An empty title still shows a row, with the no-title text.
                titleText.setText(getString(R.string.track_has_no_title));
            }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
        }
        else
        {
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
        }
        else
        {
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
        }
        else
        {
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
        }
        else
        {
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                // The scroll is posted so the saved offset is applied after the new description
                // text has been laid out.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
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
     * A URI is new unless it is null or equals the last one whose fetch failed; for example, after
     * a stream fails, asking again for that stream gives false and skips the fetch.
     */
    private boolean isNewHtml(String htmlUri) {
        return (htmlUri != null && !htmlUri.equals(lastBadHtml));
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates trackInfoView and clears
     * trackInfoShowing on OK or cancel; the progress dialog's cancel stops the fetch, forgets the
     * item and removes itself, so its next showing is created fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. The info dialog refreshes its views; the progress dialog starts
     * the fetch for pendingItem, and a missing item posts an error message instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            refreshTrackInfoViews();
            break;

            case DIALOG_TRACK_INFO_PROGRESS:
            final AudioItem item = pendingItem;
            if (item != null) {
                // Streams get metadata from the network; a URI that failed last time goes straight
                // to showTrackInfo with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.source)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onSuccess(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // Remembering the failed URI makes the next request for the same
                                // stream skip the network fetch. The task then hands over the empty
                                // status, which shows the item's own info.
                                lastBadHtml = item.source;
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.source });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    // Results for non-stream items come back through this callback, which receives
                    // the activity and the item.
                    MetadataCallback listener = new Audio239904_TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackFileName = item.source;
                            // Assets live under the playlist's folder when it has one: folder
                            // "bible" and source "gen01.mp3" open "bible/gen01.mp3".
                            String parentFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                trackFileName = parentFolder + "/" + trackFileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(trackFileName);
                            assetTask.execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the info dialog shows what the item
                            // itself says.
                            e.printStackTrace();

                            if (handler != null) {
                                handler.post(new Audio239904_TrackInfoFallbackRunnable(this, item));
                            }

                        }
                    }
                    else
                    {
                        // Items that are neither streams nor assets pass their source to
                        // FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.source });
                    }
                }
            }
            else
            {
                if (handler != null) {
                    // With no item there is nothing to fetch, so a runnable reports the failure
                    // instead.
                    handler.post(new Audio239904_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Handles the return from the write-settings page. If writing is now allowed and a request is
     * pending, requestSetSound runs again and moves on to the storage check; if not, the request
     * is dropped. Other request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1) {
                    requestSetSound(pendingRequest, pendingTrack);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends the row's item to SetRingtoneService after checks, each failing with its own toast:
     * external storage must be mounted, a playlist and a valid row must exist, live streams are
     * refused, and a ringtone also needs telephony. The service receives the item, the playlist
     * folder and the sound type.
     */
    private void startSetSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhone() && soundType == RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; only 1, 2 and 4 are valid, and anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RINGTONE:
            return getString(R.string.ringtone);
            case NOTIFICATION_SOUND:
            return getString(R.string.notification_sound);
            case ALARM_SOUND:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the URI for
     * remote items, and wraps a non-empty result in listening_to. For example, title "Track 1"
     * with year "2010" only gives "Track 1 (2010)". Without a title the URI alone is used.
     */
    private String describeItem(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                String shareTitle = trackTitle;

                // Artist, album and year are joined with commas inside one pair of parentheses,
                // skipping the missing ones: title "T", artist "A" and year "2010" without an
                // album give "T (A, 2010)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareTitle = trackTitle + " (";
                    if (hasArtist) {
                        shareTitle += trackArtist;
                        if (hasAlbum) {
                            shareTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            shareTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        shareTitle += trackAlbum;
                        if (hasYear) {
                            shareTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        shareTitle += trackYear;
                    }
                    shareTitle += ")";
                }
                shareText = shareTitle;

                // Remote items add a space and their source after the title part.
                if (audioItem.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.source;
                }
            }
            else
            {
                // Without a title, a non-empty source alone is shared; with neither the result is
                // empty.
                String trackUri = audioItem.source;
                if (trackUri != null && trackUri.length() > 0) {
                    shareText = audioItem.source;
                }
            }
        }
        // An empty result stays empty so callers can apply their own fallback.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Default tints used until applyTheme replaces them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Handles the control bar. Play starts the playlist's current index, or 0 with no playlist,
     * through the service. Previous and next go to the service when it holds this playlist;
     * otherwise they only move the local cursor and redraw rows, without playing anything. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // The service is given this playlist and start position 0 before the play
                    // intent is sent.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (currentPlaylist != null) {
                        index = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    eventName();
                    getString(R.string.Audio239904_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239904");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Spins the refresh action if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and clears any pending request either way.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds; the answer
     * comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.action.LOAD", null, this, Audio239904_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239904_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saving hands currentPlaylist to the manager's static slot before the SAVE intent, which
     * names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.action.SAVE", null, this, Audio239904_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239904_playlist.json");
        Audio239904_PlaylistManager.setPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set from bindService
     * until onStop; together they keep at most one bind outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Cached views: seekBar is looked up again on each updateNowPlaying, and seekBar and titleView
     * are nulled in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton pauseButton;
    /**
     * All three start false, which keeps the ringtone, notification and alarm entries out of the
     * context menu and makes their handlers do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the row share entry and its handler; shareVisible pins the options share
     * item or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Index given to NowPlayingFormatter for the share text fallback.
     */
    int nowPlayingIndex = -1;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * On connect: takes the service, redraws the bar, blinks the time if the service is paused on
     * this playlist, then reconciles playlists. If the service holds a non-empty playlist with the
     * same identity, this screen adopts that object; if it holds none or an empty one, this
     * screen's playlist is handed over; a different non-empty playlist is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object makes both sides share one current index
                        // and one set of modes.
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Auto-play waits for the connection because playTrack does nothing while
                // audioService is null. Both flags are cleared so the track does not start a
                // second time from refreshPlaylistView. As there, it never interrupts playback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are redrawn from the resolved modes, now that the service can serve as a
            // fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        // Only the flag changes; audioService stays set, so later calls still go to the old
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };



    /**
     * On each connect the cache service is pointed at the shared audio_cache.dat and given this
     * screen's Audio239904_cache.dat through mergeAndDeleteCache, before the menu code reads
     * cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239904_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService is left set after a disconnect; only the flag and trackInfoLoader are
            // cleared.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; it is started when
     * playback pauses, and startBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Track index from the launching intent; -1 means none. Cleared once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves the seek bar and time label once a second while the service is playing; it reposts
     * itself only while isPlaying is true and seekBar is set, so pausing or onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws the control bar from the service. When the service holds this playlist, the seek bar
     * is enabled with its max set to the duration, position and times are filled, the update loop
     * starts if playing, and a touch listener seeks. Otherwise the bar is reset to the no-track
     * state and the rows are redrawn.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was shown
                    // yet, or the shown text is no_track, so a status or error message on screen
                    // is otherwise kept. For example, after onStop nulls titleView the next call
                    // shows the service's text again.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only on this playlist; programmatic
                        // setProgress calls arrive with fromTouch false. The time label follows
                        // the drag either way.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }

    }

    /**
     * Calls with a String argument resolve to this private overload rather than
     * Activity.setTitle(CharSequence), so they set the track title text in the control bar and
     * record it in statusText.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stops the blink and leaves the time visible; it does nothing while currentTimeView has not
     * been looked up yet.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and the
     * path the service maps it to exists.
     */
    private boolean cachedFileExists(String localName) {
        return cacheService != null && localName != null && localName.length() > 0
                && new File(cacheService.getPath(localName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The current-track search runs only when the service's playlist is not identical
                // to the one being handed over; a playlist that is not the same playlist returns
                // without handing over anything.
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise that item is looked up in the new playlist,
                    // first as an item and then by source. For example, if the service plays the
                    // item now at row 6 of the new list, row 6 becomes current.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = playlist.indexOf(currentItem);
                            if (position == -1) {
                                position = playlist.indexOfSource(currentItem.source);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // A position not found, -1, leaves the new playlist's index unchanged.
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the service's player state before the handover, so the
                // rows can show it.
                playlist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Any cache broadcast redraws all rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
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
     * Keeps the control bar in step with the service. Broadcasts are ignored unless the service's
     * playlist is this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button with the time at 0:00; Playing
                // redraws the whole bar; Paused shows play and blinks the time; Stopped resets the
                // bar and blanks the title unless it already reads no_track.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label without calling back into the
                // service.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, any other text blanks the title
                // unless it already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitle(text);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title until another state change or
                // text update sets it.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }

            }
        }
    }

    /**
     * Applies the playlist manager's results to the list and to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares with the playlist
                // shown so far; a service with no playlist also counts as the same.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio239904_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved modes, is synced into the service, shown
                    // and saved again; if the service was on this playlist it then gets the new
                    // object with start position 0.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }

                hideRefresh();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion, which also
                // saves it.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load but without saving, since the expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio239904_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefresh();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239904.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error stops the spinner.
                    switch (status) {
                        case ERROR_SAVING:
                        break;
                        case ERROR_LOADING:
                        break;
                        case ERROR_EXPANDING:
                        hideRefresh();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle drawable in the secondary color;
     * SHUFFLE keeps the drawable and tints it primary.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Repeat-one uses its own drawable; ALL_TRACKS and OFF share the plain drawable, ALL_TRACKS in
     * the primary color and OFF in the secondary. On ALL_TRACKS the second setColorFilter call
     * decides the tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
                case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so repeated indicator taps replace its text.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with playback, off the
     * main thread. For each loaded row a saved entry without its file becomes unsaved, a
     * DOWNLOADED entry becomes saved or READY, a queued entry is downloaded when auto-download is
     * on, and a PLAYING or STREAMING mark becomes STOPPED unless the row is the service's current
     * item. The current item is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The activity whose playlist and services the task reads.
         */
        Audio239904 audio;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (audio.currentPlaylist != null && audio.cacheService != null) {
                boolean autoRemoveEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = audio.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = audio.currentPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = audio.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.source;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            if (audio.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(fromUri);

                                if (cacheItem.saved) {
                                    // A file counts as present only when CacheSettings.isEnabled
                                    // is true as well, so with it false every saved entry is
                                    // marked unsaved and every downloaded one READY.
                                    boolean localFileExists = autoRemoveEnabled && audio.cachedFileExists(fromUri);

                                    if (!localFileExists) {
                                        audio.cacheService.setSaved(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = autoRemoveEnabled && audio.cachedFileExists(fromUri);

                                    if (localFileExists) {
                                        audio.cacheService.setSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        audio.cacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audio.cacheService.download(audioItem.source);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current item the mark follows the player; when it
                            // is neither playing nor paused the row is left as it is and changed
                            // is not set for it.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the saved and downloaded entries are reconciled,
                    // under the same file rules.
                    int trackCount = audio.currentPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = audio.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.source;

                            if (audio.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    if (autoRemoveEnabled && audio.cachedFileExists(fromUri)) {
                                        continue;
                                    }
                                    audio.cacheService.setSaved(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoRemoveEnabled && audio.cachedFileExists(fromUri)) {
                                        audio.cacheService.setSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        audio.cacheService.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (audio.currentPlaylist != null) {
                AudioCacheService cacheService = audio.cacheService;
            }
            // changed tells onPostExecute whether the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }
}
