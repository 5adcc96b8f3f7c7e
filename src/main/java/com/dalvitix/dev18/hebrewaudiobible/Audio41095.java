/*
 * Shows one playlist of audio tracks with a player control bar. Playback goes through a bound
 * AudioService, downloads through a bound AudioCacheService, and setting a track as ringtone,
 * notification or alarm sound goes through SetRingtoneService. The playlist is built straight from
 * four string-array resources or, when expandable, loaded or expanded by the
 * Audio41095_PlaylistManager service, which hands lists over through its static current playlist
 * and reports back by local broadcast. onCreate decides how the playlist is obtained, onStart
 * binds both services and registers the receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters; the playlist field becomes the service's own instance whenever both
 * hold the same playlist. Track info is fetched by background tasks started from a managed
 * progress dialog and shown in a second dialog that survives rotation through the instance state.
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
 * Implements View.OnClickListener for the control-bar buttons and the adapter's two listener
 * interfaces, so PlaylistAdapter rows report taps to onTrackSelected and long presses to
 * populateContextMenu, whose choices come back through onContextItemSelected. Binding and receiver
 * registration happen in onStart and are undone in onStop, so broadcasts reach this screen only
 * while it is started.
 */
public class Audio41095 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;

    /**
     * Read only as the index handed to NowPlayingFormatter.getTitle when no other share text could
     * be built; it starts at -1.
     */
    int playingIndex = -1;

    // Pending context menu item and request code
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either field means no request is waiting. The request code doubles as the
     * sound type: 1 is ringtone, 2 notification, 3 alarm. Both go into the instance state under
     * PendingPermissionType and PendingPermissionTrack, so a permission result that arrives after
     * a rotation still knows which track to set.
     */
    private int pendingTrackIndex = -1;

    // Dialog ids
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, onPrepareDialog runs on
     * every showDialog, and removeDialog forces the next show to build it again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Static, so one ActivityState is shared by every instance of this activity, including the one
     * re-created after a configuration change.
     */
    private static ActivityState activityState = new ActivityState();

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
        int stringId = R.string.Audio41095_activity_title;

        return getString(stringId);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always yields audio_event: the literal Audio lower-cased gives audio, then _event is
        // appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Tint for the active controls: play, pause, prev, next and the title and time text.
     * applyColors overwrites it, from the toolbar theme when passed -1.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the inactive shuffle and repeat indicators; applyColors derives it from
     * primaryColor and the toolbar colours, or leaves it equal to primaryColor when the theme
     * attribute resolves to 0.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Background of the music_controls layout, stored only when applyColors receives a background
     * other than -1.
     */
    private int bgColor;

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; the null checks there keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set before bindService,
     * so a second onStart before the connection arrives does not bind again. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds bindService's return value for the cache connection, so onStop unbinds only after a
     * bind the system accepted.
     */
    private boolean cacheBound;
    /**
     * Obtained in onCreate; every receiver here is registered on it, so they hear only broadcasts
     * sent inside this app's process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Content view of the track info dialog
    private View trackInfoView;

    // Track info dialog persistent values
    int trackInfoScrollY;
    /**
     * The track-info fields are written by setTrackInfo or clearTrackInfo, shown by
     * refreshTrackInfoViews, and saved in onSaveInstanceState, so a dialog that was open before a
     * rotation is refilled after it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Options menu items
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem is still null, for example an expansion
     * started from onCreate before the options menu exists; onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set only for an expandable playlist,
     * or restored from the instance state.
     */
    private boolean needRefresh;

    // Pending track item for track info fetch task
    AudioItem pendingItem;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the background task
     * doing it. pendingItem is saved in the instance state, so after a rotation onCreate knows a
     * fetch was under way; both are cleared when a result is shown, when the progress dialog is
     * cancelled with a task running, and in onDestroy.
     */
    TrackInfoTask pendingTask;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * These three flags gate both the entries added in populateContextMenu and their handling in
     * onContextItemSelected; while they are false, no ringtone, notification or alarm entry is
     * added and groups 1 to 3 do nothing.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed governs the per-track Share entry in the context menu; shareMenuAllowed governs
     * the Share action in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Builds the options menu. The Share action is pinned to the action bar with its own icon, or
     * removed. The refresh item is kept and remembered in refreshMenuItem only when needRefresh is
     * set, and a spinner requested before the menu existed is started now. The common items are
     * added last by the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be set before showRefreshSpinner runs, since that method expands
        // this item's action view; while it is null the request is only stored in
        // startProgressWhenReady.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs each time the menu is about to show, so the checked radio items in the shuffle and
     * repeat submenus follow the modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Only SEQUENTIAL checks the off item; SHUFFLE, or any other mode, checks the on
                // item.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF keeps this default; ONE_TRACK and ALL_TRACKS replace it in the switch below.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Whenever handled stays false, including the repeat entries without
     * a playlist, the item is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen always answers the go-to-current-track item with the no_current_track
            // toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                handled = true;
                // The list position is saved first, then the playlist manager is asked to expand
                // the playlist again; the spinner runs until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING broadcast hides it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio41095_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41095");
                Analytics.logEvent("Audio", "Refresh", null);
            }
            break;
            case R.id.share: {
                handled = true;
                // The share text comes from the first source that yields something: the service's
                // now-playing text, unless it is the no_track placeholder, plus the source of a
                // URL item; else the local playlist's current item; else a title formatted from
                // playingIndex. Example: now-playing Song on a URL item with source S gives the
                // listening_to text for Song, a space, then S.
                String selectedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        selectedText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (selectedText.length() > 0) {
                            selectedText += " ";
                        }
                        selectedText += currentItem.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    selectedText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (selectedText.length() == 0) {
                    int index = playingIndex;
                    String nowPlayingFormatted = NowPlayingFormatter.getTitle(this, index);
                    selectedText = getString(R.string.listening_to, nowPlayingFormatted);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, selectedText);
                startActivity(shareIntent);
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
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
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Stop goes through startService with the service's stop action, addressed to
                    // the service's runtime class, rather than a direct method call.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the playlist through the playlist manager service. A Playlist built without tracks,
     * carrying this screen's id, modes and owner class, is handed over through the static
     * setCurrentPlaylist before the service starts, since the intent carries only resource ids, a
     * file name and a flag. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41095_PlaylistManager.class);
        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
        // The same id string is used in onCreate's non-expandable path, so both builds carry the
        // same playlist id.
        p.id = "Audio41095/playlist_351664_214224_41095";
        p.loadMode = Playlist.LoadMode.AUTOMATIC;
        p.shuffleMode = getShuffleMode();
        p.repeatMode = getRepeatMode();
        p.ownerClass = getClass().getName();

        Playlist pl = p.build();
        Audio41095_PlaylistManager.setCurrentPlaylist(pl);

        // Resource ids of the four string arrays, files, titles, descriptions and types, that
        // describe the tracks; the manager receives ids, not the arrays.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41095_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41095_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41095_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41095_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41095_playlist.json");
        // Because the manager is told to save after expanding, the PLAYLIST_EXPANDED handling
        // below does not call savePlaylist itself, unlike the PLAYLIST_LOADED handling.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR carrying
        // ERROR_EXPANDING.
        showRefreshSpinner();
    }

    /**
     * The track list; refreshList creates its adapter, and most state changes redraw it through
     * notifyDataSetChanged.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Called when the activity is first started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before any button lookup, the saved
        // state is read before the playlist decision because showingTrackInfo and gettingTrackInfo
        // change the load age, and applyColors runs last so it finds the inflated views.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41095_activity_title);

        // The controls come from a ViewStub, so the button lookups below succeed only after this
        // inflate. setInflatedId(View.NO_ID) keeps the ids written in music_controls.
        ViewStub top = (ViewStub) findViewById(R.id.music_controls);
        if (top != null) {
            top.setLayoutResource(R.layout.music_controls);
            top.setInflatedId(View.NO_ID);
            View topInflated = top.inflate();
            if (topInflated == null) {
                top.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a fresh instance; they are cached here and reused by
        // updatePlayPauseButtons.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the track list
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size does not depend on its adapter's contents, so
        // adapter changes do not force a relayout of the parent.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Only a re-created instance has a saved bundle; a fresh start keeps the field defaults.
        if (savedInstanceState != null) {

            // Get the saved track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastCheckedUrl = savedInstanceState.getString(KEY_LAST_CHECKED_URL);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pendingItem means a track-info fetch was under way when the previous
            // instance went away.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The last status line is shown again at once, before the service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // The -1 defaults leave nothing pending when the keys are absent.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack of -1, or no extra, means no track to start. A non-negative index
            // is consumed by onServiceConnected or refreshList, whichever first has both the
            // playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No first-track autoplay is pending at creation.
        pendingSelect = false;

        if (Audio41095_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is busy; most likely a configuration change occurred while playlist was being loaded or expanded.
            if (savedInstanceState == null) {
                // The current state of the playlist has not been restored, so we have to consult the playlist manager's state.
                expandable = Playlist.isExpandable(this, R.array.Audio41095_track_types,
                        R.array.Audio41095_track_files);
                // With no saved state, the refresh action is offered exactly when the playlist is
                // expandable.
                needRefresh = expandable;
            }
            if (Audio41095_PlaylistManager.isExpanding(this)) {
                // Only an expansion in progress shows the spinner; a load in progress does not.
                showRefreshSpinner();
            }
        } else {
            // The playlist manager is not busy. Check if the playlist is expandable.
            expandable = Playlist.isExpandable(this, R.array.Audio41095_track_types,
                    R.array.Audio41095_track_files);
            if (expandable) {
                // The playlist is expandable. Assume it needs to be refreshed (the option should be available in the action bar menu)
                needRefresh = true;
                // Try to load the playlist from the playlist manager using a max age of 86400000 milliseconds (24 hours)
                long age = (showingTrackInfo || gettingTrackInfo)
                        ? 0L
                        : 86400000L;
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
                // until then playlist stays null and the list has no adapter.
                loadPlaylist(age);
            } else {
                // The playlist is not expandable; build it from the resources and refresh the display.
                Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
                p.id = "Audio41095/playlist_351664_214224_41095";

                Playlist.PlaylistExpander expander = p.addTracks(this,
                        R.array.Audio41095_track_files,
                        R.array.Audio41095_track_titles,
                        R.array.Audio41095_track_descriptions,
                        R.array.Audio41095_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // Built synchronously, so no manager broadcast follows; refreshList creates the
                // adapter straight away.
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume control is for media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // Initialize rotation tracking
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation keeps -1 when no default display is returned.
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take the tint from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the control bar. A color of -1 means the active toolbar colour from the theme, so
     * opaque white, whose int value is also -1, cannot be passed as an explicit colour. If the
     * toolbar_theme attribute resolves to 0, primaryColor keeps its earlier value, initially the
     * field default, and secondaryColor equals it. Each view is looked up by id and skipped when
     * missing.
     */
    private void applyColors(int color) {
        // Set the image button tint color; -1 uses the toolbar theme's color
        if (color == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, resId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int defaultResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (defaultResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, defaultResId),
                    primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Overrides the base colour hook. A bgColor of -1 leaves the control background as it was;
     * txColor is passed on unchanged, so -1 there again means the theme colour.
     */
    @Override
    protected final void applyColors(int bgColor, int txColor) {
        if (bgColor != -1) {
            this.bgColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.bgColor);
            }
        }

        this.applyColors(txColor);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound. Checks run in order: external storage
     * mounted, a playlist present, a valid index, not a live stream, and for the ringtone type a
     * device with telephony; each failure ends in its own toast. On success the work goes to
     * SetRingtoneService with the item, the playlist folder and the type, and its outcome comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Alarm is tested before the switch; ringtone and notification map to their strings, and any
     * other type throws IllegalArgumentException, so callers must pass one of these three
     * RingtoneManager types.
     */
    private String getRingtoneTypeName(int type) {
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without it, such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the set-sound chain. The pending fields are written first, because the
     * rationale dialog and onRequestPermissionsResult read them later. If WRITE_EXTERNAL_STORAGE
     * is already granted, the sound is set at once and the fields are cleared; otherwise the
     * system request goes out, preceded by an explanation dialog when the platform asks for a
     * rationale. Request codes 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is passed as the request code, so
                                // onRequestPermissionsResult sees the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio41095.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other code sets nothing, but the pending fields are still cleared below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes the storage-permission step. A denial, or an empty grantResults array as when the
     * request is interrupted, sets nothing. Codes other than 1 to 3 go to the superclass. The
     * pending fields are cleared after every result, whatever code it carried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not modify system settings: after an explanation dialog, the
     * system's write-settings screen opens for this package with request code 50, and
     * onActivityResult carries on from there.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Only request code 50, from requestWriteSettings, is handled here. The grant is read from
     * canWriteSettings rather than resultCode; if granted and a request is still pending, the
     * chain moves on to the storage permission, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so the check passes;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Connects the screen while it is visible: binds AudioService, registers the playback,
     * ringtone and playlist-manager receivers, starts and binds the cache service and registers
     * its receiver, then draws the controls. onStop undoes the bindings and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a repeated onStart cannot bind a second time while the
            // connection is still pending.
            serviceBinding = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // These five actions are the ones AudioServiceReceiver tells apart; with CATEGORY_DEFAULT
        // in the filter, broadcasts carrying no category or only that one match.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the outcomes of loadPlaylist, savePlaylist and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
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
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Before the service connects this draws the disabled, no-track state; onServiceConnected
        // draws again with real values.
        refreshPlayerControls();
    }

    /**
     * Runs when a stopped screen comes back, not on first launch. Only expandable playlists act,
     * after the ad is refreshed: a manager status of EXPANDED triggers a fresh expansion, SAVED a
     * load with the one-day age; any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (expandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio41095_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // Reload the playlist if the cached playlist is older than 1 day
            if (status == PlaylistStatus.SAVED) {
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
     * Every pause stores the list position, player state and current track, so refreshList can
     * scroll back when the list is shown again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Releases what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving or expanding it. Both bindings are released and all four receivers removed,
     * so broadcasts sent while the screen is hidden are missed and onStart redraws from the
     * services instead.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (expandable && !Audio41095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, since serviceBinding alone is enough to
        // enter here.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes the next refreshPlayerControls find them again; with
        // trackTitleView null it also re-reads the service's now-playing title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred spinner request.
        hideRefreshSpinner();
    }

    /**
     * Cancels a running track-info fetch, drops the service reference and stops the blinker before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Set true when the framework asks for a non-configuration instance, as it does on a
     * configuration change, and false again on each pause.
     */
    private boolean retainingInstance;

    /**
     * Returns whatever the superclass retains; this class adds nothing of its own.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object retainer = null;
        retainer = super.onRetainCustomNonConfigurationInstance();
        return retainer;
    }

    /**
     * Instance-state keys shared by onSaveInstanceState and onCreate; a key changed in one place
     * must change in the other.
     */
    protected static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String KEY_LAST_CHECKED_URL = "LastBad7Html";
    protected static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    protected static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Saves what onCreate restores. pendingItem is written only when set, so its presence alone
     * tells onCreate a fetch was pending. The scroll offset is read from the live dialog view only
     * while the info dialog is open; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_CHECKED_URL, lastCheckedUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, expandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
        outState.putInt("PendingPermissionType", pendingRequestCode);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    /**
     * Restoration is done in onCreate from the same bundle; this override only defers to the
     * superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set in onCreate from Playlist.isExpandable on the track types and files arrays, or restored
     * from the instance state. It decides whether the refresh path, the reloading in onRestart and
     * the save in onStop apply.
     */
    private boolean expandable;

    // Play the first track once the playlist and service are ready
    private boolean pendingSelect;

    // Reference to the audio service
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects; while it is null, download and delete requests go to
     * the service as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null only while registered, like the other receiver fields.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The screen's playlist. It may become the very instance the service holds: onServiceConnected
     * adopts the service's list when isSamePlaylist matches, after which changes to its current
     * index or modes are seen by both.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop; its activity field must be set before execute, as
     * doInBackground reads everything through it.
     */
    private CacheSyncTask cacheSyncTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Audio service binding connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the AudioService instance from the binder and reconciles playlists: the service
        // gets this screen's list if it holds none, or this screen adopts the service's instance
        // when both describe the same playlist; a different playlist in the service is left
        // untouched. Pending autoplay runs last, once both sides are known.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            // A paused service on this playlist starts the blinker, as the Paused broadcast does.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    // The adapter is switched to the same instance, so the rows and the service
                    // share one list.
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Autoplay starts only when it interrupts nothing on this list: a stopped
                    // service, or a paused one holding another playlist. Example: launched with
                    // AutoPlayTrack 3 while this list plays, nothing restarts, and autoPlayTrack
                    // is still reset to -1.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingSelect = false;
                }
                else if (pendingSelect) {
                    // pendingSelect starts track 0 without the stopped-or-paused test applied
                    // above.
                    playTrack(0);
                    pendingSelect = false;
                }
            }
            // The indicator buttons follow the modes stored in preferences.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Shows playlist in the list and restores the saved scroll position. The adapter is created
     * once, with this activity as both listeners and this screen's row layout, and later only
     * given the new playlist. The autoplay checks repeat those in onServiceConnected, so whichever
     * of playlist-ready and service-connected comes second starts the track.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio41095));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState into this activity's private preferences;
            // 0 scrolls to the top when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingSelect = false;
            }
            else if (pendingSelect) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingSelect = false;
            }
        }
    }

    /**
     * Plays the clicked track.
     * @param child The index (position) in the list of the selected item.
     */
    @Override
    public final void onTrackSelected(int child) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (child < 0) {
            return;
        }
        playTrack(child);
        getEventName();
        getString(R.string.Audio41095_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41095");
    }

    /**
     * Plays a track by index. The local current index is set first, the item is read back through
     * the adapter, and nothing is sent without an item or a service. The service is handed this
     * playlist, told to start at 0 without resuming, and sent the PLAY action with the index.
     * Clearing trackTitleView makes the next refreshPlayerControls re-read the title; if the
     * binding was lost, the same intent binds again and onServiceConnected redraws.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem)adapter.getItem(trackIndex)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Keys in the getPrefs file: shuffle mode is stored under PLAYLIST_MODE and repeat mode under
     * REPEAT_MODE, each as the enum constant's name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named preferences file, separate from the activity-private file that getPreferences
     * returns for listIndex and the playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.example.dev18.hebrewaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode wherever it is held: the service, the local playlist, the indicator
     * and the preferences, written synchronously with commit. The options menu passes a null toast
     * so nothing pops up; the indicator tap passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, the indicator and the
     * preferences. Switching to SEQUENTIAL only sets the mode fields; no reordering call is made
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled on its own only when its tracks differ from the local
            // list, so one instance is never shuffled twice in a single call.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Preferences win, and a missing key yields OFF: nothing stored gives the string OFF and so
     * RepeatMode.OFF. The playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null. A stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name first, SEQUENTIAL when nothing is stored, then
     * the playlist, the service and SEQUENTIAL as fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, storing NO_POSITION as 0, plus the player state and
     * current index when a playlist exists. Example: with row 7 at the top, listIndex becomes 7
     * and refreshList later scrolls back to 7. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // Save the list position and the current play state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True when the service holds a playlist that isSamePlaylist matches with this screen's,
     * whether it is playing, paused or stopped. The receivers, seek bar and buttons use it to
     * ignore a service busy with another playlist.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playing = playlist.isSamePlaylist(servicePlaylist);
            return playing;
        }
        return false;
    }

    /**
     * Fills a row's long-press menu. Each entry uses the row position as its item id and the
     * action as its group id: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and 11,
     * 12, 13 and 19 for the cache. onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    // With a valid index but a null item the menu keeps a generic header and
                    // offers no info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry is also withheld on devices without telephony, matching
                    // the check in setAsRingtone.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
                // cancelled while queued or downloading (13) and deleted from it once there (19).
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service, CacheItem.empty() is used in its place and
                    // its fields choose which entries appear.
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.source) : CacheItem.empty();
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
     * Dispatches long-press choices by group id, with the item id as the track index. An item id
     * of -1 and unknown groups go to the superclass. Every group listed here reports the event
     * handled, even when a flag or a missing service makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean eventHandled = false;
        // Receive context menu events
        int index = item.getItemId();
        if (index != -1) {
            boolean selectionHandled = true;
            int group = item.getGroupId();
            switch (group) {
                default:
                    selectionHandled = super.onContextItemSelected(item);
                    break;
                case 1: {
                    if (ringtoneAllowed) {
                        // Groups 1 to 3 need two grants in turn: write settings first through
                        // requestWriteSettings when lacking, then the storage permission.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                }
                break;
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Per-track share text comes from getNowPlayingText; if that is
                                // empty, the title formatted from playingIndex is used.
                                String selectedText = getNowPlayingText(audioItem);
                                if (selectedText.length() == 0) {
                                    selectedText = getString(R.string.listening_to,
                                            NowPlayingFormatter.getTitle(this, playingIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, selectedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Download and play: a PLAY intent for AudioService, naming the track index,
                // playlist id, manager prefix and title, is wrapped in a PendingIntent and handed
                // to the cache service with the download request. A second PendingIntent, which
                // asks the playlist manager to load this screen's saved playlist file, travels
                // inside the PLAY intent as an extra.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    // Both are immutable, as Android 12 and later require a mutability flag.
                                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                                    Playlist playlistCopy = playlist;
                                    String title = audioItem.title;
                                    Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                                    if (playlistCopy != null) {
                                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                                playlistCopy.id);
                                    }
                                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio41095_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                                    }
                                    Intent playlistManagerIntent = Audio41095_PlaylistManager.createLoadIntent(this, "Audio41095_playlist.json");
                                    PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                            playlistManagerIntent, flags);
                                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                            loadIntent);
                                    // PendingIntent matching ignores extras but includes the
                                    // request code. Each autoplay intent therefore gets its own
                                    // code from RequestCodes, and the load intent draws another,
                                    // so the two never replace each other. Without
                                    // FLAG_UPDATE_CURRENT an existing match is returned as it is,
                                    // without updating its extras.
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, flags);
                                    if (autoplayIntent != null) {
                                        // With the cache service bound the request goes in
                                        // directly; otherwise the same source and autoplay intent
                                        // travel in a DOWNLOAD intent.
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(audioItem.source, false, true, autoplayIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                                    audioItem.source);
                                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(cacheIntent);
                                        }

                                        getEventName();
                                        getString(R.string.Audio41095_activity_title);
                                        Analytics.logEvent("Audio", "Play", "Audio41095");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        // Download only: no autoplay intent, and the fallback
                                        // intent says AUTOPLAY false.
                                        audioCacheService.download(audioItem.source);
                                    } else {
                                        Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                                audioItem.source);
                                        cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; while it is unbound, this
                        // choice does nothing.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.source);
                            }
                        }
                    }
                }
                break;
                case 14: {
                    {
                        // Groups 14 and 15 both play the track and log a Play event, like a row
                        // tap.
                        playTrack(index);
                        getEventName();
                        getString(R.string.Audio41095_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41095");
                    }
                }
                break;
                case 15: {
                    {
                        playTrack(index);
                        getEventName();
                        getString(R.string.Audio41095_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio41095");
                    }
                }
                break;
                case 16: {
                    if (audioService != null) {
                        boolean playingThisList = playlist != null
                                ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)
                                : false;
                        // Pause and stop act only on the track the service is playing from this
                        // list, and both reset startPosition and resume first.
                        if (playingThisList) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                case 17: {
                    if (audioService != null) {
                        boolean playingThisList = playlist != null
                                ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)
                                : false;
                        if (playingThisList) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        // Restart from zero. For the track now playing, the player seeks to 0 and
                        // the cache's stored position is reset; for any other track only the
                        // stored position is reset, which needs the cache service. Rows are
                        // redrawn only when something changed.
                        boolean updated = false;
                        if (playingThisList) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getSource(index), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes straight to a bound cache service or, while
                                // unbound, as a DELETE intent with the source.
                                audioCacheService.deleteDownload(audioItem.source);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI",
                                        audioItem.source);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }

            if (selectionHandled) {
                eventHandled = true;
            }
            return eventHandled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Audio cache service binding connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs on every connection, so the current file is set and mergeAndDeleteCache is called
        // each time the screen binds. On disconnect only the flag and pendingCache are cleared;
        // audioCacheService keeps its reference.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41095_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Compared by isNewUrl and saved in the instance state; volatile, so a write from another
     * thread is seen by the main thread.
     */
    volatile String lastCheckedUrl;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved so onCreate knows the
     * dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Receives a finished fetch. The pending fields are cleared at once; the dialog work is posted
     * to handler, created with the activity, so it runs on that thread whichever thread made the
     * call. The progress dialog is removed, the fields filled, the scroll reset and the info
     * dialog shown; the analytics label depends on whether the source differs from lastCheckedUrl.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next showDialog(DIALOG_GETTING_TRACK_INFO)
                    // goes through onCreateDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    if (isNewUrl(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the info fields from an item and optional stream metadata. Artist, album and year are
     * always blanked here and the description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        // StreamMetadata.empty() is compared by identity; any other result is shown even if its
        // fields are blank. Example: item title "Radio" and song "Track A" give "Radio", a blank
        // line, then "Track A".
        if (info != null && info != StreamMetadata.empty()) {
            String endLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + endLine + endLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Set up the shoutcast details
            String shoutcastText = "";
            // Five lines follow, joined by the platform line separator: online when streamStatus
            // is non-zero, else offline; then current and unique listeners, peak, maximum and
            // bitrate, each through its string resource. Example: streamStatus 1, listeners 5 and
            // 3, peak 9, max 100 and bitrate 128 give the online line, then those numbers in that
            // order.
            shoutcastText += (info.streamStatus != 0)
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            shoutcastText += endLine;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcastText += endLine;
            shoutcastText += getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            shoutcastText += endLine;
            shoutcastText += getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            shoutcastText += endLine;
            shoutcastText += getString(R.string.metadata_bitrate,
                    info.bitrate);
            trackInfoShoutcast = shoutcastText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
        // Empty strings are copied too, replacing any tags the item had before; the task and item
        // are released either way.
        if (pendingItem != null) {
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
        // Each of the five sections follows one pattern: heading, divider and text are shown
        // together for a non-empty value and hidden together otherwise. The title is always shown,
        // falling back to track_has_no_title. Nothing happens unless the dialog is showing and its
        // view exists.
        if (showingTrackInfo && trackInfoView != null) {
            int trackInfoTxId = R.id.title_text;
            TextView titleText = (TextView)trackInfoView.findViewById(trackInfoTxId);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            int headingId = R.id.artist_heading;
            int lineId = R.id.artist_line;
            int txId = R.id.artist_text;
            View heading = trackInfoView.findViewById(headingId);
            View line = trackInfoView.findViewById(lineId);
            TextView text = (TextView)trackInfoView.findViewById(txId);
            boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (visible) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            headingId = R.id.album_heading;
            lineId = R.id.album_line;
            txId = R.id.album_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            text = (TextView)trackInfoView.findViewById(txId);
            visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (visible) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            headingId = R.id.year_heading;
            lineId = R.id.year_line;
            txId = R.id.year_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            text = (TextView)trackInfoView.findViewById(txId);
            visible = trackInfoYear != null && trackInfoYear.length() > 0;
            if (visible) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            headingId = R.id.shoutcast_heading;
            lineId = R.id.shoutcast_line;
            txId = R.id.shoutcast_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            text = (TextView)trackInfoView.findViewById(txId);
            visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (visible) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            headingId = R.id.description_heading;
            lineId = R.id.description_line;
            txId = R.id.description_text;
            heading = trackInfoView.findViewById(headingId);
            line = trackInfoView.findViewById(lineId);
            text = (TextView)trackInfoView.findViewById(txId);
            visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (visible) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The restore is posted so it runs after the new text is laid out;
                    // ScrollView.scrollTo clamps to the content height, so an offset applied
                    // earlier would be cut short. It runs only when a description is shown.
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * False for a null source; otherwise true whenever the source differs from lastCheckedUrl.
     * Example: with lastCheckedUrl null, any non-null source counts as new.
     */
    private boolean isNewUrl(String trackInfoUrl) {
        return (trackInfoUrl != null && !trackInfoUrl.equals(lastCheckedUrl));
    }

    /**
     * Each dialog is built once per id until removeDialog. Cancelling the progress dialog stops
     * the task and removes the dialog, but only when a task exists. The info dialog gets a fresh
     * trackInfoView on every build; its OK button and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                int titleId = R.string.track_info_dialog_title;
                dialog = builder.
                        setTitle(titleId).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so each display of the progress dialog starts a new fetch for
     * pendingItem. A live stream is fetched over the network only when its source is new;
     * otherwise the info opens at once with StreamMetadata.empty(), which setTrackInfo treats as
     * no metadata. Other items use an asset task or a file task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.source)) {
                            // Try to get track info over the internet
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio41095_TrackInfoResultListener(this, item));
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.source});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Try to get track info from a file
                        pendingItem = item;
                        MetadataCallback listener = new Audio41095_TrackInfoMetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String temp = item.source;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder music and source a.mp3 give music/a.mp3; a null
                                // or empty folder leaves the source as it is.
                                String subDir = playlist != null ? playlist.folder : null;
                                if (subDir != null && !"".equals(subDir)) {
                                    temp = subDir + "/" + temp;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(temp)});
                            } catch (IOException e) {
                                // openFd throws for a missing or compressed asset. The info dialog
                                // then shows what the item itself says, through the handler rather
                                // than from inside prepare.
                                e.printStackTrace();
                                if (handler != null) {
                                    handler.post(new Audio41095_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask contentTask = new FileInfoTask(listener);
                            pendingTask = contentTask;
                            contentTask.execute(new String[]{item.source});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed after this prepare returns, with a toast.
                    if (handler != null) {
                        handler.post(new Audio41095_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
            case DIALOG_SHOW_TRACK_INFO: {
                refreshTrackInfoViews();
            }
            break;
        }
    }

    /**
     * Example: title "T", artist "A", no album, year "1999" gives "T (A, 1999)"; a remote item
     * then gets " " and its URL. With no title, the URL alone is used. A non-empty text is wrapped
     * in listening_to; an empty one stays empty.
     */
    private String getNowPlayingText(AudioItem item) {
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
                // Details join with commas in artist, album, year order, skipping missing parts.
                // Example: no artist, album B and year Y give T (B, Y); only a year Y gives T (Y).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isUrl()
                        ? (title.length() > 0 ? title + " " : title) + item.source
                        : title;
            } else {
                String url = item.source;
                if (url != null && url.length() > 0) {
                    text = item.source;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager to read this screen's JSON playlist file, passing the given maximum age in
     * milliseconds. The reply comes to PlaylistManagerReceiver: PLAYLIST_LOADED installs the list,
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.action.LOAD", null,
                this, Audio41095_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41095_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the static
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.action.SAVE", null,
                this, Audio41095_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41095_playlist.json");
        Audio41095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Listens for the ringtone service's result and error broadcasts; neither branch changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but returns at once while the service holds a
     * different playlist. Each state change also redraws the rows. A STATE extra naming no
     * PlaybackState constant makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                // Stopped zeroes the bar and time, shows the play button and stops blinking; the
                // title is cleared unless it is the no_track placeholder. Example: a status of
                // Song becomes empty, while no_track stays.
                switch (newState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Preparing already shows the pause button and takes the title from the
                    // service.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // refreshPlayerControls posts the progress updater again when the service
                    // reports playing.
                    case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    break;
                    default: {
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else
            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the current status is something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else
            if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else
            if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the control bar from the service. When the service holds this playlist, the seek bar
     * is enabled with the duration as its maximum, position and times are filled with -1 shown as
     * 0:00, the updater is posted if playing, and user drags seek. Otherwise the bar is disabled
     * and zeroed, the title shows no_track and the rows are redrawn.
     */
    private void refreshPlayerControls() {
        // Set up media player controls and update them to reflect current play status
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final AudioService service = audioService;
                    seekBar.setMax(service.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no status is set, or the status is the no_track placeholder, so an
                    // error message shown earlier survives a redraw.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = service.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater then reposts itself every second while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * When the user changes the progress via the UI, set the new progress for the media player
                     *
                     * @param seekBar The seek bar UI object the user moved
                     * @param progress The new progress value
                     * @param fromUser True if value was changed by the user, false if changed programatically
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user act; setProgress calls from the updater report
                        // fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingCache;
    /**
     * Each run of its task flips timeCurrentView between visible and invisible; startTitleBlink
     * stops the timer and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; compared with no_track
     * in several places and saved across rotation.
     */
    private String statusText;

    // Play and pause button icons in the bottom control panel
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toast notification
    private Toast toast = null;

    // Responsible for the updates in the timer and the progress bar as it continues to play
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the bar and time once per second, showing 0:00 for -1,
        // and stops reposting as soon as the service is not playing.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Created with the activity, so posted work runs on its thread; showTrackInfo and the fallback
     * runnables from onPrepareDialog go through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 when absent or once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Play sends the local current index, or 0 without a playlist, after giving the service this
     * playlist. Prev and next go through the service only while it holds this playlist; otherwise
     * they just move the local current index and redraw, without playing. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View source) {
        if (source != null) {
            int id = source.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio41095_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41095");
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else
            if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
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
            } else
            if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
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
            } else
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item when it exists and always drops a deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers in this class assign playlist = loadedPlaylist before calling, so isSameAs below
        // compares the service's list with the loaded one. If the service holds a list that is
        // neither isIdenticalTo the current one nor isSamePlaylist with the loaded one, the method
        // returns early and the service keeps its own list untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing; otherwise that item is looked up in the loaded list, first as
                    // the same item, then by source. Example: the service's index 4 no longer
                    // matches and the item sits at 6 in the loaded list, so 6 is selected. A
                    // result of -1 leaves the loaded index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = loadedPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfSource(current.source);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes over the service's player state whenever the service held
                // a playlist.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no playlist receives the loaded one outright.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist-manager results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Playlist was loaded
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced, so it compares the service
                // with the old list; it is true when the service has no playlist or holds that
                // one, and false without a service, so the audioService calls guarded by it always
                // have a service.
                boolean samePlaylist = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
                        : false;

                // Modes from preferences override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // A save is requested right after loading; the expanded path leaves saving to
                    // the manager's SAVE_AFTER_EXPANDING flag instead.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()
                                && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: an expansion is started, and its result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Playlist was successfully expanded
                boolean samePlaylist = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
                        : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when getCurrentPlaylist returned null.
                hideRefreshSpinner();
            } else
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was successfully saved
            } else
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // A STATUS extra naming no PlaylistStatus constant makes valueOf throw; only
                    // ERROR_EXPANDING ends the spinner, and load or save errors change nothing on
                    // screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws every row; the action is not inspected.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this screen's playlist,
     * play otherwise. Example: a service playing another playlist keeps the play button shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it secondaryColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE: {
                    button.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * ONE_TRACK alone switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted
     * primaryColor, OFF and any other mode secondaryColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Toast notification
    private void showToast(String message) {
        // One Toast is created lazily and reused, its text replaced on each call; empty messages
        // are ignored.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up once and cached; until it exists the text is dropped.
        if(timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean titleBlinkOn = false;

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is not found yet, so later comparisons and the
        // saved state still see it.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startTitleBlink() {
        // Does nothing until setCurrentTime has cached timeCurrentView.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();

            // Leave the current time visible after blinking stops
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCacheFileValid(String fileName) {
        // True only with a bound cache service and a non-empty source whose cached file, at the
        // service's path for it, exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles each track's cache entry with the cache settings, the files on disk and the
     * service's playback. doInBackground reads the activity's fields and calls the cache service
     * off the main thread, stops early on cancel, and returns whether any entry changed;
     * onPostExecute then redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio41095 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean cacheNeedsUpdating = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean cacheAutomatically = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, samePlaylist is false, so every
                    // PLAYING or STREAMING entry becomes STOPPED and no entry is marked as the
                    // current track.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.source;
                            boolean isCurrentTrack = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isLoaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A saved entry loses its saved flag when caching is off or its
                                // file is gone. A DOWNLOADED entry becomes saved when caching is
                                // on and the file exists, and falls back to READY otherwise.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCacheFileValid(path))) {
                                        activity.audioCacheService.setSaved(path, false);
                                        cacheNeedsUpdating = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileValid(path)) {
                                        activity.audioCacheService.setSaved(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.READY);
                                    }
                                    cacheNeedsUpdating = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic caching on, QUEUED entries for downloadable
                                // non-live items are started. Entries left PLAYING or STREAMING
                                // for a track that is not the one playing become STOPPED. Example:
                                // track 2 still PLAYING after the service moved to track 5 gives
                                // track 2 STOPPED and, below, track 5 PLAYING.
                                if (cacheAutomatically && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    cacheNeedsUpdating = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its entry unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheNeedsUpdating = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    cacheNeedsUpdating = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and DOWNLOADED reconciliation runs; playing
                    // states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.source;
                            if (activity.audioCacheService.isLoaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCacheFileValid(path))) {
                                        activity.audioCacheService.setSaved(path, false);
                                        cacheNeedsUpdating = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileValid(path)) {
                                        activity.audioCacheService.setSaved(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.READY);
                                    }
                                    cacheNeedsUpdating = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(cacheNeedsUpdating);
        }

        @Override
        protected void onPostExecute(Boolean cacheNeedsUpdating) {
            // A cancelled task never redraws, even if it changed entries before the cancel.
            if (!isCancelled() && (cacheNeedsUpdating) && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
