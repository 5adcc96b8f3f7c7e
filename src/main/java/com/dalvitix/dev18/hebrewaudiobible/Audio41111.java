/*
 * Shows an audio playlist and drives a bound AudioService with startService intents, such as a
 * play action with a track index; the service answers with local broadcasts that
 * AudioServiceReceiver turns into title, seek bar, time and play/pause updates. The playlist is
 * built from resource arrays or obtained from Audio41111_PlaylistManager, which loads, expands and
 * saves it and reports back by broadcast, after which the activity swaps its playlist field and
 * resyncs the service. AudioCacheService handles context-menu downloads and deletions. Services
 * are bound and receivers registered in onStart and released in onStop, so the service fields can
 * be null between those calls.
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
import android.graphics.drawable.Drawable;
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
 * PlaylistAdapter calls back into this activity with row positions, through onTrackSelected for
 * taps and populateContextMenu for long presses. The transport buttons wired in onCreate report
 * here through onClick.
 */
public class Audio41111 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Activity state
    private static boolean sFirstRun = true;
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
    /**
     * Sound-type codes passed as the ringtone type extra to SetRingtoneService and mapped to names
     * by getSoundTypeName. They are 1, 2 and 4, while the REQUEST_ codes for the same sounds are
     * 1, 2 and 3, so REQUEST_ALARM_SOUND (3) must be translated to CAP_ALARM_SOUND (4) and never
     * passed through as is.
     */
    private static final int CAP_RINGTONE = 1;
    private static final int CAP_NOTIFICATION_SOUND = 2;
    private static final int CAP_ALARM_SOUND = 4;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the row
     * position from the item id, because populateContextMenu adds every item with the position as
     * its id. The cache and playback groups, 11 to 19, are declared near the end of the class and
     * must stay distinct from these.
     */
    private static final int CTX_GROUP_RINGTONE = 1;
    private static final int CTX_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CTX_GROUP_ALARM_SOUND = 3;
    private static final int CTX_GROUP_SHARE = 4;
    private static final int CTX_GROUP_TRACK_INFO = 6;
    /**
     * Last status-bar colour handed to applyColors, painted as the background of the music
     * controls.
     */
    private int controlsBackground;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The string values are
     * what is stored, so changing one loses state saved under the old key.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_CURRENT_TITLE = "StatusText";
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_MENU = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in two preference stores: the repeat and shuffle keys live in the named file from
     * getPlayerPreferences, while the list index, player state and current track go to this
     * activity's own getPreferences store in savePlaylistPosition.
     */
    private static final String VAL_PLAYER_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String VAL_PLAYER_PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String VAL_PLAYER_PREF_CURRENT_TRACK = "currentTrack";
    private static final String VAL_PLAYER_PREF_PLAYER_STATE = "playerState";
    private static final String VAL_PLAYER_PREF_LIST_INDEX = "listIndex";
    /**
     * Extras on play intents to AudioService: the index of the track to start and a player type,
     * for which this activity passes 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE";
    /**
     * Read from the launching intent only on a fresh start with no saved state; a value of 0 or
     * more is played once the service is bound or the playlist arrives, then reset to -1.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Actions for intents to AudioCacheService, used when the cache service is not bound and a
     * request has to go through startService instead of a direct call.
     */
    private final static String ACTION_DOWNLOAD = "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE = "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE";
    private final static String ACTION_PLAY = "com.example.dev18.hebrewaudiobible.audio.action.PLAY";
    private final static String ACTION_START = "com.example.dev18.hebrewaudiobible.audio.action.START";
    /**
     * Carries a PendingIntent that reloads the saved playlist file, attached to each
     * download-and-play request.
     */
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_AUTOPLAY = "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_FROM_URI = "com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI";
    /**
     * Id given to every playlist this activity builds; PLAYLIST_FILENAME is the file named in each
     * load, save and expand request and in the reload intent.
     */
    private final static String PLAYLIST_PATH = "Audio41111/playlist_351664_214224_41111";
    private final static String PLAYLIST_FILENAME = "Audio41111_playlist.json";
    private final static String EXTRA_PLAYLIST_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * Actions sent by AudioService, all registered for AudioServiceReceiver in onStart.
     */
    private final static String BROADCAST_STATE_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR = "com.example.dev18.hebrewaudiobible.broadcast.ERROR";
    /**
     * Results sent by SetRingtoneService, registered for SetRingtoneReceiver.
     */
    private final static String ACTION_RINGTONE_SET = "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET";
    private final static String ACTION_RINGTONE_ERROR = "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR";
    /**
     * Results from Audio41111_PlaylistManager: LOADED and EXPANDED replace the playlist,
     * NOT_LOADED triggers an expansion, and ERROR carries a status name.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.broadcast.ERROR";
    /**
     * Used both as the pendingType value and as the runtime permission request code, so
     * onRequestPermissionsResult receives them back and knows which sound was asked for.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int RESULT_APP_SETTINGS = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: showing
     * DLG_PROGRESS starts the metadata fetch, and DLG_TRACK_INFO shows its result.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PROGRESS = 3;
    /**
     * Maximum age passed to the playlist manager when loading the saved file: 24 h × 3,600 s ×
     * 1,000 ms = 86,400,000 ms. onCreate passes 0 instead when track info was showing or pending.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Set in onCreate, before onStart registers any receiver with it; the same manager is used to
     * unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    // Auto play requests
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the playlist and the service are both available; whichever of
     * refreshPlaylistAdapter or the playback connection sees both first consumes it.
     */
    private boolean playOnLoad;

    // Configuration flags
    private boolean showShareAction = true;
    /**
     * Feature switches read by populateContextMenu and checked again in onContextItemSelected;
     * with these three false, no ringtone, notification or alarm items are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Pending operation
    AudioItem pendingItem;
    /**
     * Sound type (a REQUEST_ code) and track position waiting on a permission answer or the
     * write-settings screen; -1 in both means nothing is pending. Both are saved in the instance
     * state so a request survives recreation while the system dialog is up.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    // Playback and playlist
    int currentTrackIndex = -1;
    /**
     * The playlist shown in the list. The playback connection replaces it with the service's
     * instance when both are the same playlist, and PlaylistManagerReceiver replaces it after a
     * load or expansion; each replacement must also reach the adapter.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set once the connection callback runs; bindRequested marks a bindService
     * call made, so onStart does not bind twice and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Set in onStart from bindService's return value, before the connection arrives, so until then
     * it means a bind was requested; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private TrackInfoLoader boundCacheHandle;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio41111.CacheSyncTask cacheTask;

    // UI
    private TextView trackTitleView;
    /**
     * Cleared in onStop and looked up again by refreshPlaybackUi, which also attaches the seek
     * listener to it.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Created on the activity's thread, so runnables posted to it from task callbacks run on the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set in onCreate; several methods call getAdapter on it without checking it, so they depend
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver field is non-null exactly while it is registered: created and registered in
     * onStart, unregistered and set to null in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Tint for active controls, replaced by applyThemeColor with the toolbar theme's active colour
     * or a caller-supplied one. secondaryColorValue is the inactive tint used for the shuffle and
     * repeat indicators when their mode is off.
     */
    private int primaryColorValue = -536870913;
    private int secondaryColorValue = -536870913;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
     * by prepareTrackInfoDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True when the track resources have to be expanded by the playlist manager; it decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and a saved true
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // Track info dialog data
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info task
    TrackInfoTask metadataTask;

    // Cached bad page HTML to avoid refetching
    volatile String lastBadPageHtml;

    // Refresh action
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu later expands the
     * refresh item's action view; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is turned on only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    // Toast
    private Toast toast = null;

    // Blink timer
    private boolean timeVisible = false;

    /**
     * Replaced in every onStart with the type stored by PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    // Service connections
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks on
            // audioService below cover the case where that reference yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled below, so if the lists differ at this point
            // the controls show the idle no_track state until a later refresh or broadcast.
            refreshPlaybackUi();

            // A service found already paused on this playlist starts the blinking of the elapsed
            // time, as the Paused broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlayerState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the activity's playlist with the service's. If the service already holds
            // a non-empty list that isSamePlaylist ours, the activity adopts the service's instance, so
            // the UI and the service share one current index and state. If the service has no list
            // or an empty one, it is handed ours. A different non-empty list in the service is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist playlistNew = audioService.getPlaylist();
                if (playlistNew != null && playlistNew.size() != 0) {
                    if (playlist.isSamePlaylist(playlistNew)) {
                        playlist = playlistNew;
                        // Zeroes the service's start position and turns off resume, the same reset
                        // made before play requests elsewhere in this class.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistNew);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An auto-play request is honoured only when the service is stopped, or paused on
                // a different playlist; a track playing or paused on this playlist is left alone.
                // The request is cleared either way so it fires at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }
            // The indicators are read from preferences, not from the service, so they show the
            // stored choice even when the service holds another playlist.
            updateShuffleIndicator(Audio41111.this.getShuffleMode());
            updateRepeatIndicator(Audio41111.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // bindService's return value has already set the flag; setting it here also covers a
            // reconnection after onServiceDisconnected cleared it.
            cacheBound = true;
            // These two calls run on every connection, including reconnections after the cache
            // service restarts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41111_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            boundCacheHandle = null;
        }
    };

    // Blinker
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the elapsed time according to timeVisible, then flips it,
            // so the view alternates between visible and invisible; stopTitleBlink stops the timer
            // and leaves the view visible.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Playlist and RecyclerView
     */
    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the four track resource
        // arrays and save it afterwards. The playlist built here gets its id, load mode, repeat
        // and shuffle modes and owner class, with no tracks added by this code. startRefreshing
        // shows progress until PlaylistManagerReceiver gets EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41111_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_PATH;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // Handed to the manager through its static setPlaylist before startService, so it is in
        // place when the EXPAND request is handled.
        Audio41111_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41111_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41111_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41111_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41111_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    private void refreshPlaylistAdapter() {
        // Binds the current playlist to the list, restores the saved scroll row and, when the
        // service is bound, honours a pending auto-play or play-on-load request. Nothing happens
        // before onCreate has found the list view.
        if (recyclerView == null) return;
        // The adapter is created once; later calls only give it the new playlist, so it stays
        // attached across playlist swaps.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio41111));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The row comes from this activity's own preferences, written by savePlaylistPosition in
        // onPause and before a refresh. Example: a stored 12 scrolls row 12 into view; with
        // nothing stored the list goes to row 0.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(VAL_PLAYER_PREF_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // With no bound service both requests wait; the playback connection checks them again once
        // it arrives.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in the playback connection: start only if the service is stopped,
                // or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnLoad) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else { return; }
            // Reached after either branch, so play-on-load is cleared even when playback was not
            // started because the service was busy with this playlist.
            playOnLoad = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that has left the
        // adapter, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventPrefix();
        this.getString(R.string.Audio41111_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41111");
    }

    private void playTrackAt(int position) {
        // The playlist's current index moves first, so the choice is recorded even when no play
        // request can be sent below.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        // The item is looked up through the adapter; without an adapter or an item at that
        // position nothing is sent to the service.
        if (adapter != null) { item = (AudioItem) adapter.getItem(position); }
        if (item != null && audioService != null) {
            // The service is handed this activity's playlist before the play intent, so the index
            // in EXTRA_TRACK_INDEX refers to the list on screen.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as stale and
            // take it from the service again.
            trackTitleView = null;
            // Without a bound service the same intent is used for binding, and the connection
            // callback refreshes the controls once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
                return;
            }
        }
    }

    /**
     * Player Modes
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preference file rather than getPreferences, so the repeat and shuffle choices
        // are shared with anything else that opens the same name.
        return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the indicator, then stores
     * its name. commit writes synchronously, so a getRepeatMode call right after returns the new
     * mode. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(VAL_PLAYER_PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) showToast(statusMessage);
    }

    /**
     * Same flow as setRepeatMode for the shuffle mode, applied to both the activity's playlist and
     * the service's; choosing SHUFFLE reorders the activity's playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist list = null;
        if (audioService != null) list = audioService.getPlaylist();
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled again when it hasSameItems as the activity's,
                // as when both fields point at one object; with no activity playlist the service's
                // list is shuffled on its own.
                if (playlist == null ? true : !list.hasSameItems(playlist)) list.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(VAL_PLAYER_PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) showToast(statusMessage);
    }

    /**
     * Reads the stored name, defaulting to OFF, and converts it with valueOf. The playlist and
     * service fallbacks apply only when no preferences object is returned. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString(VAL_PLAYER_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) { if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else { if (this.audioService != null) { repeatMode = this.audioService.getRepeatMode();
            } else { repeatMode = Playlist.RepeatMode.OFF; } }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same
     * IllegalArgumentException for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString(VAL_PLAYER_PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) { if (playlist != null) { shuffleMode = playlist.shuffleMode;
        } else {if (this.audioService != null) { shuffleMode = this.audioService.getShuffleMode();
            } else {  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; } } }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index in this activity's preferences; refreshPlaylistAdapter reads the row back.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, returned when no row is fully visible, is stored as row 0.
        if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(VAL_PLAYER_PREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(VAL_PLAYER_PREF_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(VAL_PLAYER_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio41111_activity_title);
    }

    @Override
    protected final boolean checkActivityState() {
        // activityState is static, so every instance shares one state check.
        return activityState.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio41111_activity_title);

        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout file
        // instead of an assigned one.
        ViewStub transportControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (transportControlsStub != null) {
            transportControlsStub.setLayoutResource(R.layout.music_controls);
            transportControlsStub.setInflatedId(View.NO_ID);
            View inflated = transportControlsStub.inflate();
            if (inflated == null) {
                transportControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are filled here and reused by updatePlayPauseButtons, which
        // looks them up again only while they are null.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // Used without a null check from here on, so the main layout must contain R.id.recycler;
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info request was pending at save time; it forces the playlist load
        // below to use a maximum age of 0.
        boolean needRefresh = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            // Restored so isNewPageHtml keeps treating the same source as already seen after
            // recreation.
            lastBadPageHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            // A saved item means a track-info fetch was cut off by recreation; onPrepareDialog
            // starts it again when the managed progress dialog is shown once more.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) { needRefresh = true; }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_CURRENT_TITLE);
            // Restores the title text only; the service's state is applied later by
            // refreshPlaybackUi in onStart.
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_MENU);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
            // Same string keys as onSaveInstanceState writes; a missing key gives -1, meaning no
            // request is pending.
            pendingType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads the auto-play index, so recreating the activity after an
        // auto-play does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playOnLoad = false;
        if (!Audio41111_PlaylistManager.isActive(this)) {
            // An expandable playlist is loaded from the saved file with a maximum age of
            // ONE_DAY_MILLISECS, or 0 when track info was showing or pending; the result arrives
            // through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41111_track_types, R.array.Audio41111_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = ONE_DAY_MILLISECS;
                if (showingTrackInfo || needRefresh) { maxAgeMillisecs = 0L; }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, so the list is filled before onCreate returns.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_PATH;
                expander = expander.addTracks(this, R.array.Audio41111_track_files, R.array.Audio41111_track_titles,
                        R.array.Audio41111_track_descriptions, R.array.Audio41111_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager's playlist is adopted. On a fresh start there is no saved flag, so the
            // expandable and refresh flags are computed again, and a running expansion puts the
            // refresh item into its progress state.
            playlist = Audio41111_PlaylistManager.getPlaylist();
            if (playlist != null) { refreshPlaylistAdapter(); }
            if (savedInstanceState == null) { needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio41111_track_types, R.array.Audio41111_track_files); }
            boolean expandingPlaylist = Audio41111_PlaylistManager.isExpanding(this);
            if (expandingPlaylist) { startRefreshing(); }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { rotation = display.getRotation(); }
        // -1 tells applyThemeColor to take the active colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    @Override
    protected final void applyColors(int statusBarColor, int toolbarCurrentTextColor) {
        if (statusBarColor != -1) {
            controlsBackground = statusBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) { layout.setBackgroundColor(controlsBackground); }
        }
        this.applyThemeColor(toolbarCurrentTextColor);
    }

    private void applyThemeColor(int toolbarCurrentTextColor) {
        // Computes the active tint from the toolbar theme or the given colour and the inactive
        // tint from the theme, then applies the active one to play, pause, previous, next, the
        // title and both times, and the inactive one to the shuffle and repeat buttons.
        if (toolbarCurrentTextColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int[] primary = ThemeUtils.getToolbarColors(this, themeId);
                primaryColorValue = ThemeUtils.getActiveColor(primary);
            }
        } else { primaryColorValue = toolbarCurrentTextColor;}

        // The inactive tint starts equal to the active one so it still has a value when no toolbar
        // theme id is found.
        secondaryColorValue = primaryColorValue;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            int[] primary = ThemeUtils.getToolbarColors(this, themeId);
            secondaryColorValue = ThemeUtils.getInactiveColor(primary, primaryColorValue);
        }

        int playImageID = R.id.play;
        ImageView playIcon = (ImageView) findViewById(playImageID);
        if (playIcon != null) { playIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN); }
        int pauseImageID = R.id.pause;
        ImageView pauseIcon = (ImageView) findViewById(pauseImageID);
        if (pauseIcon != null) { pauseIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN); }
        int trackTitleID = R.id.track_title;
        TextView trackTitleText = (TextView) findViewById(trackTitleID);
        if (trackTitleText != null) { trackTitleText.setTextColor(primaryColorValue); }
        int timeCurrentID = R.id.time_current;
        TextView currentTimeText = (TextView) findViewById(timeCurrentID);
        if (currentTimeText != null) { currentTimeText.setTextColor(primaryColorValue); }
        int prevImageID = R.id.prev;
        ImageView prevIcon = (ImageView) findViewById(prevImageID);
        if (prevIcon != null) { prevIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN); }
        int nextImageID = R.id.next;
        ImageView nextIcon = (ImageView) findViewById(nextImageID);
        if (nextIcon != null) { nextIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN); }
        int indicatorShuffleID = R.id.indicator_shuffle;
        ImageView shuffleIcon = (ImageView) findViewById(indicatorShuffleID);
        if (shuffleIcon != null) { shuffleIcon.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN); }
        int indicatorRepeatID = R.id.indicator_repeat;
        ImageView repeatIcon = (ImageView) findViewById(indicatorRepeatID);
        if (repeatIcon != null) { repeatIcon.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN); }
        int timeTotalID = R.id.time_total;
        TextView totalTimeText = (TextView) findViewById(timeTotalID);
        if (totalTimeText != null) { totalTimeText.setTextColor(primaryColorValue); }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed but does not deliver the
        // intent to onStartCommand, so this bind plays nothing by itself.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent(ACTION_START, null,
                    this, AudioService.class);
            startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            // An IntentFilter with the DEFAULT category matches broadcasts carrying no category or
            // only DEFAULT; a sender adding any other category would not reach this receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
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
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // With no bound service yet this shows the idle state: disabled seek bar, 0:00 times and
        // the no_track title.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on return: an EXPANDED status starts a new expansion,
        // and SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41111_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onPause() {
        super.onPause();
        // Runs each time the activity leaves the foreground, including when it finishes, so the
        // row is stored before any teardown.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            // Skipped while the manager is saving or expanding, so this save does not overlap one
            // already running.
            if (playlist != null && !Audio41111_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding when only bindRequested is set still matches the earlier bindService call, so
        // a connection that has not arrived is dropped too.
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // stopRefreshing also clears startProgressWhenReady.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its result from reaching this activity after destruction; the
        // blink timer is stopped because its runnable refers to this activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(STATE_LAST_BAD_7_HTML, lastBadPageHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View root = trackInfoView.findViewById(R.id.scrollview);
            if (root != null) {
                trackInfoScrollY = root.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_PROGRESS, startProgressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_MENU, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_CURRENT_TITLE, statusText);
        state.putInt("PendingPermissionType", pendingType);
        state.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the share and refresh items that are not wanted and keeps refreshMenuItem
        // pointing at the live refresh item, so a progress start deferred by startRefreshing runs
        // here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // refreshMenuItem is set only when the item stays; null makes startRefreshing defer by
        // setting startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so mode changes made with the indicator buttons are
        // checked in the submenus. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the
        // off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result falls through to the base class; the shuffle cases return false even
        // after applying the mode, so the base class also sees those items.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the row first lets refreshPlaylistAdapter scroll back to it after the
                // expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventPrefix();
                this.getString(R.string.Audio41111_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41111");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Text comes from the service's now-playing text plus the item's source when it is
                // a URL; failing that, from the activity's current item through buildShareText;
                // failing both, from NowPlayingFormatter. Example: now playing "X" with a URL item
                // gives the listening_to text for "X", a space, then the URL.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            NowPlayingFormatter.getTitle(this, currentTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPhone() {
        // A device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a
        // missing manager also counts as a phone.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) result = false;
        }
        return result;
    }

    private String getSoundTypeName(int type) {
        // Takes a CAP_ value, not a REQUEST_ code; anything else throws IllegalArgumentException.
        // Example: 4 gives the alarm_sound string, while 3, the alarm request code, throws.
        String name;
        switch (type) {
            case CAP_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case CAP_NOTIFICATION_SOUND:
                name = getString(R.string.notification_sound);
                break;
            case CAP_ALARM_SOUND:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void requestStorageThenSetTrack(int type, int position) {
        // Records the request, then sets the sound at once when storage write permission is held,
        // or asks for it and returns. When a rationale is due, the dialog's OK asks for the
        // permission, while cancel or dismissal clears the pending request.
        pendingType = type;
        pendingTrackIndex = position;
        // The sound type doubles as the permission request code, and onRequestPermissionsResult
        // switches on exactly these REQUEST_ values.
        final int REQUEST_CODE = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio41111.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
            // Without the permission the method ends here; onRequestPermissionsResult finishes the
            // request.
            return;
        }
        switch (type) {
            case REQUEST_RINGTONE:
                // Uses pendingTrackIndex, set from position above, the same field the permission
                // path reads later.
                setTrackAsSound(pendingTrackIndex, CAP_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setTrackAsSound(pendingTrackIndex, CAP_NOTIFICATION_SOUND);
                break;
            case REQUEST_ALARM_SOUND:
                setTrackAsSound(pendingTrackIndex, CAP_ALARM_SOUND);
                break;
            default:
                break;
        }
        // Cleared after a direct set so onActivityResult finds nothing left to repeat.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsThenSetTrack(int type, int position) {
        // Write-settings access has no runtime permission dialog; the rationale's OK opens the
        // system screen for this package, and onActivityResult resumes from pendingType and
        // pendingTrackIndex.
        DialogInterface.OnClickListener okListener;
        pendingType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri tells the settings screen which app's grant to show.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, RESULT_APP_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, okListener, cancelListener);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by its which argument; back or a
        // touch outside goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Maps the request code back to a sound type and sets the sound only when the first result
        // is a grant; an empty result array, as for an interrupted request, counts as a denial.
        // Unknown codes go to the base class. The pending request is cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, CAP_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, CAP_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, CAP_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void setTrackAsSound(int position, int flags) {
        // Checks in order that external storage is mounted, a playlist exists, the position is
        // valid and the track is not a live stream; a ringtone also needs a phone. When all pass,
        // SetRingtoneService receives the item, the playlist folder and the CAP_ type; each
        // failure shows its own toast.
        String status = Environment.getExternalStorageState();
        AudioItem track = null;
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) track = playlist.getItem(position);
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(flags));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only a ringtone
                        // needs a phone.
                        if (isPhone() || flags != CAP_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", flags);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(flags));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position, so every item added here carries a valid row
        // position as its id.
        AudioItem track = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CTX_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(CTX_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CTX_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CTX_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CTX_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (CTX_GROUP_DOWNLOAD_AND_PLAY then plays it, CTX_GROUP_DOWNLOAD only downloads),
            // cancelled while queued or downloading (CTX_GROUP_CANCEL_DOWNLOAD) and deleted from it once there (CTX_GROUP_DELETE_DOWNLOAD).
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // Without a bound cache service the state is read from CacheItem.empty().
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(track.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(CTX_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CTX_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CTX_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CTX_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings grant to check, so the result stays true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every group it knows, even when a check inside skipped the action; only
        // id -1 and unknown groups reach the base class.
        boolean consumed = false;
        int id = item.getItemId();
        // -1 is not a row position, so such an item was not added by populateContextMenu.
        if (id == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case CTX_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // With write-settings allowed, storage permission is asked next; otherwise the
                    // write-settings prompt runs first and onActivityResult continues to the
                    // storage step.
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsThenSetTrack(REQUEST_RINGTONE, id);
                    }
                }
                break;
            case CTX_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsThenSetTrack(REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case CTX_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(REQUEST_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsThenSetTrack(REQUEST_ALARM_SOUND, id);
                    }
                }
                break;
            case CTX_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String text = buildShareText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        NowPlayingFormatter.getTitle(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) { startActivity(intent); }
                }
                break;
            case CTX_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Set before showDialog, because onPrepareDialog for the progress dialog
                        // reads pendingItem to start the fetch.
                        pendingItem = track;
                        Audio41111.this.showDialog(DLG_PROGRESS);
                    }
                }
                break;
            case CTX_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same one,
                        // and without FLAG_UPDATE_CURRENT an existing match is returned with its old
                        // extras. Fresh request codes from RequestCodes.next() keep each track's
                        // intent distinct. Both are immutable, as Android 12 and later require a
                        // mutability flag.
                        int requestCode = RequestCodes.next();
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist list = playlist;
                        String title = track.title;
                        Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, id);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (list != null) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41111_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio41111_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, flags));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, flags);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly with the play
                            // PendingIntent; otherwise the same request goes through startService
                            // with the PendingIntent in EXTRA_AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.source, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.source);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            this.getString(R.string.Audio41111_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41111");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTX_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.source);
                        } else {
                            Intent intent = new Intent(ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.source);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CTX_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.source);
                    }
                }
                break;
            case CTX_GROUP_PLAY:
                playTrackAt(id);
                getEventPrefix();
                this.getString(R.string.Audio41111_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41111");
                break;
            case CTX_GROUP_STREAM:
                playTrackAt(id);
                getEventPrefix();
                this.getString(R.string.Audio41111_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41111");
                break;
            case CTX_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CTX_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CTX_GROUP_RESET_POSITION:
                // Sets a track's saved position to 0. For the service's current track it also
                // seeks to 0; the cache's stored position is zeroed whenever the cache service is
                // bound. The list is redrawn only when one of these ran.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
                        }
                        consumed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(id), 0);
                        consumed = true;
                    }
                    if (consumed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CTX_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(track.source);
                        } else {
                            Intent intent = new Intent(ACTION_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.source);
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

    void showTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Clears the task and pending item at once, then posts the dialog work to uiHandler so it
        // runs on the UI thread whichever thread calls this. Non-empty stream metadata adds the
        // song title under the item title and a block of listener figures; otherwise only the
        // item's title and description are shown.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio41111.this.removeDialog(DLG_PROGRESS);
                    // The check against StreamMetadata.empty() compares references.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else { trackInfoTitle = audioItem.title; }

                        // streamStatus 0 shows the offline string; any other value shows online.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // Logs whether the source differs from lastBadPageHtml.
                    boolean isNew = isNewPageHtml(audioItem.source);
                    if (isNew) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewPageHtml(String html) {
        // A null source is not new; any other source differs from lastBadPageHtml or not. With
        // lastBadPageHtml null, every non-null source is new.
        return html != null ? !html.equals(lastBadPageHtml) : false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused; content for each showing is filled in
        // onPrepareDialog. The inflated view is kept in trackInfoView so prepareTrackInfoDialog
        // and onSaveInstanceState can reach its children.
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DLG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // With a fetch running, cancelling stops it and removes the dialog so the next
                // showDialog builds a new one; without a fetch the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio41111.this.removeDialog(DLG_PROGRESS);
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
    void refreshTrackInfo() {
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void prepareTrackInfoDialog() {
        // Each optional field follows one pattern: a non-empty value shows its heading, rule and
        // text, and a null or empty one sets all three to GONE so no gap is left.
        if (showingTrackInfo && trackInfoView != null) {
            int titleTextID = R.id.title_text;
            TextView title = (TextView) trackInfoView.findViewById(titleTextID);
            if (title != null) {
                // An empty title shows the track_has_no_title string instead of hiding the row.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title.setText(trackInfoTitle);
                } else {
                    title.setText(getString(R.string.track_has_no_title));
                }
            }
            int artistHeadingID = R.id.artist_heading;
            View artistHeading = trackInfoView.findViewById(artistHeadingID);
            int artistLineID = R.id.artist_line;
            View artistLine = trackInfoView.findViewById(artistLineID);
            int artistTextID = R.id.artist_text;
            TextView artist = (TextView) trackInfoView.findViewById(artistTextID);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                if (artist != null) { artist.setVisibility(View.GONE); }
            }
            int albumHeadingID = R.id.album_heading;
            View albumHeading = trackInfoView.findViewById(albumHeadingID);
            int albumLineID = R.id.album_line;
            View albumLine = trackInfoView.findViewById(albumLineID);
            int albumTextID = R.id.album_text;
            TextView album = (TextView) trackInfoView.findViewById(albumTextID);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                if (album != null) { album.setVisibility(View.GONE); }
            }
            int yearHeadingID = R.id.year_heading;
            View yearHeading = trackInfoView.findViewById(yearHeadingID);
            int yearLineID = R.id.year_line;
            View yearLine = trackInfoView.findViewById(yearLineID);
            int yearTextID = R.id.year_text;
            TextView year = (TextView) trackInfoView.findViewById(yearTextID);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                if (year != null) { year.setVisibility(View.GONE); }
            }
            int lineID = R.id.shoutcast_heading;
            View shoutcastHeading = trackInfoView.findViewById(lineID);
            int shoutcastLineID = R.id.shoutcast_line;
            View shoutcastLine = trackInfoView.findViewById(shoutcastLineID);
            int shoutcastTextID = R.id.shoutcast_text;
            TextView shoutcast = (TextView) trackInfoView.findViewById(shoutcastTextID);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                if (shoutcast != null) { shoutcast.setVisibility(View.GONE); }
            }
            int descriptionHeadingID = R.id.description_heading;
            View descriptionHeading = trackInfoView.findViewById(descriptionHeadingID);
            int descriptionLineID = R.id.description_line;
            View descriptionLine = trackInfoView.findViewById(descriptionLineID);
            int descriptionTextID = R.id.description_text;
            TextView description = (TextView) trackInfoView.findViewById(descriptionTextID);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    ScrollView scroll = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the scroll runs after the new text is laid out; a ScrollView
                        // clamps scrollTo to its current content, so scrolling at once could stop
                        // short. The offset is restored only when there is a description.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                if (description != null) { description.setVisibility(View.GONE); }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            prepareTrackInfoDialog();
        } else if (id == DLG_PROGRESS) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    pendingItem = audioItem;
                    MetadataCallback callback = new Audio41111_TrackInfoMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String fileName = audioItem.source;
                            // Assets are opened relative to the playlist folder when one is set;
                            // for example, folder "a" and uri "b.mp3" open "a/b.mp3". A playlist
                            // not yet loaded gives no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd works only for assets stored uncompressed; a compressed or
                            // missing asset throws an IOException, answered by posting the
                            // fallback runnable.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            if (uiHandler != null) {
                                uiHandler.post(new Audio41111_TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        metadataTask = task;
                        task.execute(audioItem.source);
                    }
                } else {
                    boolean isNew = isNewPageHtml(audioItem.source);
                    if (isNew) {
                        pendingItem = audioItem;
                        MetadataFetchTask.ResultListener callback = new Audio41111_TrackInfoResultListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        String[] params = {audioItem.source};
                        task.execute(params);
                    } else { showTrackInfo(audioItem, StreamMetadata.empty()); }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Audio41111_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant now held and a request pending, it
        // goes on to the storage permission step; without the grant the request is dropped.
        if (requestCode == RESULT_APP_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetTrack(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "title (album, artist, year)" with only the parts that are present, then adds the uri
     * when it is shareable. For example, title "T", album "A" and artist "B" give "T (A, B)";
     * artist "B" alone gives "T (B)". With no title, the uri alone is used. A non-empty result goes
     * through the listening_to format string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text += title;
                }
                if (audioItem.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.source;
                }
            } else {
                String trackFileName = audioItem.source;
                if (trackFileName != null && trackFileName.length() > 0) {
                    text = audioItem.source;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    // getCurrentIndex can be -1, the value the share code treats as no current
                    // track; it is sent on unchanged.
                    if (playlist != null) { trackIndex = playlist.getCurrentIndex(); }
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventPrefix();
                    this.getString(R.string.Audio41111_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41111");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Service broadcast receivers
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is on a playlist other than this one,
            // so the controls only follow this playlist's playback.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String newState = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // Preparing resets the position to 0:00 so the previous track's time is
                        // not shown while the new one loads.
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused starts the blinking elapsed time; Preparing, Playing and Stopped
                        // stop it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates are dropped until refreshPlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty one is blanked while the
                // service is stopped and the title is not no_track, matching the Stopped handling.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String result = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (result != null) {
                    setTrackTitle(result);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                // All four cache actions are handled alike.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {

                // isPlaying must be worked out before the playlist field is replaced below,
                // because isSamePlaylist compares against the old list. A bound service with no playlist
                // also counts, so it is handed the loaded list.
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(Audio41111.this.playlist)) {
                            isPlaying = true;
                        }
                    } else { isPlaying = true; }
                }
                // The stored modes replace whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41111_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(Audio41111.this.getShuffleMode());
                    updateRepeatIndicator(Audio41111.this.getRepeatMode());
                    // Writes the list back with the modes and index just applied.
                    savePlaylist();
                    if (isPlaying) {
                        // isPlaying is true only when audioService was non-null above, so the
                        // service exists here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When the manager reports no load, the playlist is expanded from resources
                // instead.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(Audio41111.this.playlist)) {
                            isPlaying = true;
                        }
                    } else { isPlaying = true; }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41111_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(Audio41111.this.getShuffleMode());
                    updateRepeatIndicator(Audio41111.this.getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position over to a freshly loaded copy of the playlist. When the
     * service holds a different object that isSamePlaylist the loaded list, the current index is found
     * again: first the service's own index if its item still matches the current item, then by
     * item equality, then by uri. The index is applied only if it is valid. If the service's list
     * is a different playlist, this returns early and the service keeps its own list.
     */
    private void updateFromLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                // The activity's playlist field already holds the loaded list when the receivers
                // call this; if the service holds that same object, only the player state is
                // copied.
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) return;
                    int audioTrackIndex = audioPlaylist.getCurrentIndex();
                    // Example: the service reports index 4 but item 4 of its list is not its
                    // current item, so the current item is searched in the loaded list; found at
                    // 6, index 6 is applied. If item 4 matches, 4 is applied unchanged, even if
                    // the loaded list orders items differently.
                    if (audioTrackIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        audioTrackIndex = -1;
                        if (currentItem != null) {
                            audioTrackIndex = loadedPlaylist.indexOf(currentItem);
                            if (audioTrackIndex == -1) {
                                audioTrackIndex = loadedPlaylist.indexOfSource(currentItem.source);
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(audioTrackIndex)) loadedPlaylist.setCurrentIndex(audioTrackIndex);
                }
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whether or not the service had a list, so unless the early return was taken
            // the service ends up holding the loaded playlist object.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * UI Updates
     */
    private void startRefreshing() {
        // Expands the refresh item's action view to show progress; before the menu exists, it sets
        // startProgressWhenReady so onCreateOptionsMenu does this later.
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // When the service plays this playlist, sets the bar's range to the duration, shows
        // position and total time, fills a missing or no_track title, schedules progressRunnable
        // while playing and attaches the seek listener. Otherwise it shows the idle state. Nothing
        // happens if the layout has no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at the start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each call posts a progress tick; the tick reposts itself only while the
                        // service is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
                        // Only user drags seek; progress set by code also fires this callback with
                        // changedByUser false and is ignored. A drag while the service is on
                        // another playlist only moves the time text.
                        if (changedByUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A true argument becomes false when the service is on another playlist, so pause shows
        // only for this playlist's playback; when both buttons exist, exactly one is visible.
        if (isPlaying) { isPlaying = isPlayingCurrentPlaylist(); }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else { pauseButton.setVisibility(View.GONE); }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only retints the current icon with the active colour; other modes reset the icon
        // and use the inactive colour.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Drawable indicator = null;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(indicator);
                    shuffleIndicator.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(indicator);
                    shuffleIndicator.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable indicator;
        // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain icon and
        // differ by tint. In ALL_TRACKS the second setColorFilter replaces the first, leaving the
        // active colour.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(indicator);
                    repeatIndicator.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(indicator);
                    repeatIndicator.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(indicator);
                    int colorResID = R.attr.colorPrimary;
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, colorResID));
                    repeatIndicator.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(indicator);
                    repeatIndicator.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so quick mode changes replace the message on screen rather than
        // queue several toasts.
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

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons still see the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // Leaves the blink running if the time view has not been found yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Updates the bar once a second while the service plays, reposting itself; it stops
            // once the service is not playing, the service field is null, or onStop has cleared
            // seekBar.
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Playlist loading service interface
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved file, accepting it only within maxAgeMillisecs; the
        // answer comes back to PlaylistManagerReceiver as LOADED or NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.LOAD", null,
                this, Audio41111_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setPlaylist before the SAVE
        // intent, as expandPlaylist does for expansion.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41111.PlaylistManager.action.SAVE", null,
                this, Audio41111_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio41111_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and the playlist exist and the service's list
        // isSamePlaylist this one; many UI updates and broadcasts are gated on it.
        boolean playingCurrent = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                playingCurrent = playlist.isSamePlaylist(audioPlaylist);
            }
        }
        return playingCurrent;
    }

    /**
     * Group IDs for context menu items
     */
    private static final int CTX_GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * Values 11 to 19 lie above the groups 1 to 6 declared at the top, so both sets can share one
     * switch in onContextItemSelected.
     */
    private static final int CTX_GROUP_DOWNLOAD = 12;
    private static final int CTX_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CTX_GROUP_PLAY = 14;
    private static final int CTX_GROUP_STREAM = 15;
    private static final int CTX_GROUP_PAUSE = 16;
    private static final int CTX_GROUP_STOP = 17;
    private static final int CTX_GROUP_RESET_POSITION = 18;
    private static final int CTX_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Walks the playlist off the UI thread, matching cache entries to the files on disk and to the
     * service's playback state, and returns true if any entry changed so onPostExecute redraws the
     * list. It reads the activity through its activity field, which has to be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {

        Audio41111 activity;

        @Override
        protected final Boolean doInBackground(Void...voids) {
            Boolean needUpdate;
            // Without a playlist or a bound cache service there is nothing to match and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                needUpdate = false;
            } else {
                // haveCache gates the file checks: with caching off, every saved or downloaded
                // entry is treated as having no file.
                boolean haveCache = CacheSettings.isEnabled();
                boolean streamingOff = CacheSettings.isAutoDownloadEnabled();
                needUpdate = false;
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // with the changes found so far.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            return needUpdate;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackAddress = audioItem.source;
                            boolean isThis = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.isLoaded(trackAddress)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackAddress);
                                // A saved entry whose file is gone loses its saved flag. Example:
                                // caching on and a non-empty file name, but no file at getPath's
                                // path: setSaved(false) runs and needUpdate becomes true.
                                if (cacheItem.saved) {

                                    boolean hasAsset = false;
                                    if (haveCache) {
                                        String fullPath;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            fullPath = activity.audioCacheService.getPath(trackAddress);
                                        } else {
                                            fullPath = null;
                                        }
                                        if (fullPath != null) {
                                            File cachedTrackFile = new File(fullPath);
                                            hasAsset = cachedTrackFile.exists();
                                        }
                                    }
                                    if (!hasAsset) {
                                        activity.audioCacheService.setSaved(trackAddress, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes saved if its file exists and goes
                                    // back to READY if not; either way the list needs redrawing.
                                    boolean hasAsset = false;
                                    if (haveCache) {
                                        String fullPath;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            fullPath = activity.audioCacheService.getPath(trackAddress);
                                        } else {
                                            fullPath = null;
                                        }
                                        if (fullPath != null) {
                                            File cachedTrackFile = new File(fullPath);
                                            hasAsset = cachedTrackFile.exists();
                                        }
                                    }
                                    if (hasAsset) {
                                        activity.audioCacheService.setSaved(trackAddress, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackAddress, CacheItem.CacheState.READY);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState newState = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live track is sent to download. In all other cases, an entry
                                // marked PLAYING or STREAMING that is not the service's current
                                // track on this playlist is set to STOPPED.
                                if (!streamingOff ||
                                        newState != CacheItem.CacheState.QUEUED) {
                                    if (newState == CacheItem.CacheState.PLAYING ||
                                            newState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrent || !isThis) {
                                            activity.audioCacheService.setStatus(trackAddress,
                                                    CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                } else if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()){
                                    activity.audioCacheService.download(audioItem.source);
                                }
                            }
                            // Runs even for items the cache has not loaded: the current track's
                            // entry is set to STREAMING or PLAYING while playing, depending on
                            // isStreaming, or to PAUSED; a stopped service leaves it unchanged.
                            if (isCurrent && isThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackAddress,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackAddress,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackAddress, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run, and playback
                    // states are left as they are.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) return needUpdate;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackAddress = audioItem.source;
                            if (activity.audioCacheService.isLoaded(trackAddress)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackAddress);
                                if (cacheItem.saved) {
                                    boolean hasAsset = false;
                                    if (haveCache) {
                                        String fullPath;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            fullPath = activity.audioCacheService.getPath(trackAddress);
                                        } else {
                                            fullPath = null;
                                        }
                                        if (fullPath != null) {
                                            File cachedTrackFile = new File(fullPath);
                                            hasAsset = cachedTrackFile.exists();
                                        }
                                    }
                                    if (!hasAsset) {
                                        activity.audioCacheService.setSaved(trackAddress, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasAsset = false;
                                    if (haveCache) {
                                        String fullPath;
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            fullPath = activity.audioCacheService.getPath(trackAddress);
                                        } else {
                                            fullPath = null;
                                        }
                                        if (fullPath != null) {
                                            File cachedTrackFile = new File(fullPath);
                                            hasAsset = cachedTrackFile.exists();
                                        }
                                    }
                                    if (hasAsset) {
                                        activity.audioCacheService.setSaved(trackAddress, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackAddress, CacheItem.CacheState.READY);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean needUpdate) {
            // Runs on the UI thread; a cancelled task skips the redraw.
            if (!isCancelled()) { if (needUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }
}
