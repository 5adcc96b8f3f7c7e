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
 * Acts as the click listener for every transport and indicator button through onClick, and as the
 * adapter's row listener through onTrackSelected and populateContextMenu. The audioService and
 * audioCacheService fields stay null until their ServiceConnections fire, so nearly every method
 * checks them first. Many methods read the recyclerView field without a null check, relying on
 * onCreate having assigned it from the layout.
 */
public class Audio239176 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean debugLogging = true;

    /**
     * Static, so one ActivityState is shared by every instance of this screen, including instances
     * created after a rotation; checkActivityState hands it this instance and the mode string
     * "none".
     */
    private static ActivityState activityState = new ActivityState();

    /**
     * Stays false here, so populateContextMenu never adds the ringtone entry and the
     * CONTEXT_MENU_SET_RINGTONE branch of onContextItemSelected does nothing; the notification and
     * alarm flags further down gate their entries the same way.
     */
    private boolean allowSetRingtone = false;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; until it exists,
     * startRefreshProgress records a request in startProgressWhenActionReady instead of expanding
     * the item.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown by the adapter. It is replaced wholesale on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts and on service connection when the service already holds the
     * same playlist, so a reference copied into a local can go stale after those events.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so rapid taps on the shuffle or repeat
     * indicators replace the visible message instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. setColorScheme, called at the end of onCreate and from
     * applyColors, overwrites this starting value when a color is passed in or the toolbar theme
     * resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; setColorScheme derives it from primaryColor
     * through ThemeUtils.getInactiveColor, or copies primaryColor when no toolbar theme is found.
     */
    private int secondaryColor = -536870913;

    // Use a separate intent receiver for each service because they send different broadcast intents
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is playing some other playlist, so another
         * screen's playback never moves this seek bar or title. Actions are matched in turn and
         * each branch returns once handled; the STATE_CHANGED branch ends by redrawing every row
         * so each row matches the new playback state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) return;
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the service has to send
                // a valid PlaybackState name with every state broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button and resets the bar
                    // and elapsed time to zero before any position broadcast arrives for the new
                    // track.
                    case Preparing:
                        if (audioService != null) setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing re-reads duration, position and title from the service through
                    // updateControls, which also schedules the once-a-second seekBarUpdater while
                    // the player reports it is playing.
                    case Playing:
                        isPlaybackUpdateEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blink timer so the elapsed time
                    // flashes; every other state calls stopBlinking, which forces the time visible
                    // again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    case Stopped:
                        // seekBar is nulled in onStop, so a Stopped broadcast arriving before
                        // updateControls runs looks the bar up again rather than skipping the
                        // reset to zero.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Only a real track title is blanked on stop; the no_track message is left
                        // in place so the line does not switch from that message to empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                }
                // Reads recyclerView without a null check; onCreate has assigned it before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            // Progress arrives in the same units as the duration the service reports, because
            // updateControls sets the bar's max from getDuration. When the bar is not cached, the
            // position is dropped and the next updateControls call catches up.
            if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                isSeekBarLoggingEnabled();
                return;
            }

            // An empty or missing text falls back to no_track. A non-empty text is still blanked
            // when the service is stopped and the title line already holds a real title, matching
            // the Stopped branch above.
            if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setStatusText(text);
                return;
            }

            // TRACK_CHANGED returns with no change; the screen is updated from the state and
            // now-playing broadcasts instead.
            if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) return;

            // A null message leaves the title line as it was; any other message replaces it until
            // the next now-playing or state update.
            if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) setStatusText(errorMessage);
                return;
            }
        }
    }
    /**
     * Non-null exactly while registered: onStart creates and registers it when null, and onStop
     * unregisters it and sets it back to null. The set-ringtone, playlist-manager and cache
     * receiver fields follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the result of bindService in onStart, before the connection arrives, and again in
     * onServiceConnected; cleared in onStop and onServiceDisconnected. It only means a binding is
     * in place, so audioCacheService can still be null while this is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Both results of the set-ringtone service return without touching the screen; the receiver is
     * still registered and unregistered together with the others.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Does not inspect the action: status change, downloaded, deleted and loaded broadcasts all
     * redraw every row through notifyDataSetChanged, whenever both the list and its adapter exist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Assigned first in onCreate because onStart registers every receiver on it; broadcasts sent
     * through it stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Constants
    private final static String PLAYLIST_FILENAME = "Audio239176_playlist.json";

    // Shared Preferences
    private static final String PREFS_NAME = "com.example.dev18.hebrewaudiobible.AudioActivity";

    /**
     * The list index lives in getPreferences, which is private to this activity, while repeat and
     * shuffle modes live in the PREFS_NAME file returned by getAudioPreferences.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The stored key text is PLAYLIST_MODE and its values are ShuffleMode names; getShuffleMode
     * parses them back with valueOf.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Written by saveListPosition next to the list index, from the playlist's playerState name and
     * current index.
     */
    private static final String KEY_PLAYER_STATE = "playerState";

    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // Playlist
    private boolean playlistIsExpandable;
    /**
     * Cleared in onCreate; when set, the first track plays once both the playlist and the service
     * are ready, through onServiceConnected or updatePlaylistAdapter.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Rotation of the default display at creation, or -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Passed to NowPlayingFormatter.getTitle to build the fallback share text when an item yields
     * none.
     */
    int titleIndex = -1;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. GettingTrackInfo holds
     * the AudioItem of a query still pending; the rest hold the info dialog's text fields, its
     * scroll offset, the status line and the refresh and expandable flags.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_TRACK_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Flipped by each blinkTimer tick to alternate the elapsed time between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted from the
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Intent extra read only on a fresh launch; its value lands in autoPlayTrack.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * -1 means nothing to autoplay. Whichever of onServiceConnected or updatePlaylistAdapter first
     * sees both the playlist and the service plays this index, if the service is stopped or paused
     * on another playlist, and then resets it to -1. Example: a value of 3 with a stopped service
     * plays track 3 once.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs on a background thread to reconcile each playlist item's cache entry with the files on
     * disk and with live playback, returning true when any entry changed so onPostExecute can
     * redraw the list. The activity field must be set before execute, because doInBackground
     * dereferences it at once. Cancelling stops the item loop at its next index.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio239176 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Every change below assigns this constant to reallyDoRefresh, so the result turns
            // true as soon as one entry changes and stays true.
            final boolean doRefresh = true;
            boolean reallyDoRefresh = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is taken as
                    // AudioItem.empty() for the comparisons below, and the playing-state updates
                    // at the end of the loop are skipped because isCurrent is false.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();

                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String audioSrc = ai.source;
                            boolean isCurrentAudioItem = ai.isSameItem(currentAudioItem);
                            if (activity.audioCacheService.isLoaded(audioSrc)) {
                                CacheItem ci = activity.audioCacheService.getItem(audioSrc);
                                // A saved entry stays saved only while caching is enabled and its
                                // file still exists; otherwise it is marked unsaved. Example: a
                                // downloaded file deleted outside the app makes cacheFileExists
                                // false, so the row loses its saved mark on the next run.
                                if (ci.saved) {
                                    if (!(cacheEnabled && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setSaved(audioSrc, false);
                                        reallyDoRefresh = doRefresh;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked saved becomes saved when
                                    // its file is present and caching is on, and falls back to
                                    // READY otherwise; either way the list is redrawn.
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setSaved(audioSrc, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioSrc, CacheItem.CacheState.READY);
                                    }
                                    reallyDoRefresh = doRefresh;
                                }
                                // With auto download on, queued items start downloading unless
                                // they are live streams. A row still marked PLAYING or STREAMING
                                // that is not the service's current item of this playlist is reset
                                // to STOPPED.
                                CacheItem.CacheState cs = ci.state;
                                if (downloadQueuedItems && cs == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable()) {
                                        if (!ai.type.isLiveStream()) activity.audioCacheService.download(ai.source);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentAudioItem)) {
                                    activity.audioCacheService.setStatus(audioSrc, CacheItem.CacheState.STOPPED);
                                    reallyDoRefresh = doRefresh;
                                }
                            }
                            // The service's current item then takes its state from the live
                            // player, STREAMING or PLAYING while playing and PAUSED while paused,
                            // overriding any state set above. A stopped player leaves the entry as
                            // it was.
                            if (isCurrent) {
                                if (isCurrentAudioItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(audioSrc, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(audioSrc, CacheItem.CacheState.PLAYING);
                                        }
                                        reallyDoRefresh = doRefresh;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(audioSrc, CacheItem.CacheState.PAUSED);
                                        reallyDoRefresh = doRefresh;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound only the saved and downloaded reconciliation runs;
                    // queued, playing, streaming and paused states are left alone.
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String audioSrc = ai.source;
                            if (activity.audioCacheService.isLoaded(audioSrc)) {
                                CacheItem ci = activity.audioCacheService.getItem(audioSrc);
                                if (ci.saved) {
                                    if (!(cacheEnabled && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setSaved(audioSrc, false);
                                        reallyDoRefresh = doRefresh;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setSaved(audioSrc, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioSrc, CacheItem.CacheState.READY);
                                    }
                                    reallyDoRefresh = doRefresh;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts and unboxes.
            return reallyDoRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The isCancelled check and the null check keep a cancelled task, or a screen without
            // its list, from redrawing.
            final boolean refreshCache = (Boolean)result;
            if (!isCancelled() && refreshCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog; refreshTrackInfoViews fills it
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text, saved and restored through the bundle and applied after
     * layout by refreshTrackInfoViews; each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a query is pending. It is saved as a
     * parcelable, and on recreation its presence makes onCreate load the playlist with a max age
     * of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * volatile so a URL written by the metadata error callback is seen by the UI thread's
     * isNotLastBad7Html check. Only the latest failing URL is kept, so a second stream failing
     * replaces the first.
     */
    volatile String lastBad7Html; // Last Bad 7.html

    /**
     * Set when the framework asks for a non-configuration instance ahead of recreation, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Delegates to the shared static ActivityState, passing this instance and the mode string.
     */
    @Override
    protected final boolean checkActivityState() {
        boolean rc = activityState.check(this, "none");
        return rc;
    }

    /**
     * Activity class names come from the activity_000_classes array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio239176_activity_title); }

    /**
     * audio_main supplies the recycler, which onCreate dereferences without a check; the controls
     * stub, seek bar, times and title are all looked up with null checks.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before any playlist reaches updatePlaylistAdapter, and saved state
     * is restored before the playlist source is chosen because showingTrackInfo and a pending item
     * shorten the load's max age. Colors come last so the freshly inflated controls get tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setActivityTitle(R.string.Audio239176_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the stub is absent the controls are expected directly in the layout and are found
        // by id below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
        }

        // Both buttons are cached fields; updatePlayPauseButtons looks them up again only while
        // they are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        final ImageButton stop = (ImageButton)findViewById(R.id.stop);
        if (stop != null) stop.setOnClickListener(this);

        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // Assumed present: setHasFixedSize is called on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Recyclerview parms:
        // 1. Use this if the changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // 2. LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        // Restores the track-info text, status line, refresh flags and any pending sound request.
        // setStatusText writes the restored text straight into the title view.
        if (savedInstanceState != null) {
            // One last track info query may have been pending when the activity was paused
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_TRACK_STATUS_TEXT);
            if (statusText != null) setStatusText(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
            // The pending sound type and index survive recreation so a permission or settings
            // result arriving afterward still knows which track and which sound to set.
            pendingSoundType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingSoundIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so a rotation does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirstTrack = false;

            // isActive false means no playlist manager session yet. Expandable playlists load
            // asynchronously, and the outcome arrives as PLAYLIST_LOADED, or as
            // PLAYLIST_NOT_LOADED, which triggers expandPlaylist; fixed playlists are built here
            // at once.
            if (!Audio239176_PlaylistManager.isActive(this)) {
                // We need a new playlist
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239176_track_types, R.array.Audio239176_track_files);
                if (playlistIsExpandable) {
                    needRefreshAction = true; // Update the refresh option
                    // While track info is showing or pending, max age 0 is sent. Otherwise a saved
                    // playlist up to one day old is accepted.
                    long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS;
                    // Example: with no dialog involved maxAge is DateUtils.DAY_IN_MILLIS,
                    // 86,400,000 ms, so a saved playlist file up to a day old is reused.
                    loadPlaylist(maxAge);
                } else {
                    // Built synchronously from the four parallel track arrays, taking shuffle and
                    // repeat from the saved preferences and tagged with this class as owner.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
expander.id = "Audio239176/playlist_351664_214224_239176";

                    Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239176_track_files, R.array.Audio239176_track_titles,
                            R.array.Audio239176_track_descriptions, R.array.Audio239176_track_types);
                    tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                    tracks.shuffleMode = getShuffleMode();
                    tracks.repeatMode = getRepeatMode();
                    tracks.ownerClass = getClass().getName();
                    // Assigned before updatePlaylistAdapter so the adapter receives the built
                    // list.
                    playlist = tracks.build();

                    updatePlaylistAdapter();
                }
            } else {
                // Viewing the activity again within the same app session
                playlist = Audio239176_PlaylistManager.getCurrentPlaylist();
                // The manager's playlist is reused when this screen opens again; it can be null,
                // and then the adapter waits for a later playlist broadcast.
                if (playlist != null) updatePlaylistAdapter();
                // On a fresh view of an active session the refresh flags are recomputed; after
                // recreation they came from the bundle instead.
                if (savedInstanceState == null) {
                    playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239176_track_types, R.array.Audio239176_track_files);
                    needRefreshAction = playlistIsExpandable;
                }

                // An expansion already running in the manager gets its spinner back; the
                // PLAYLIST_EXPANDED or ERROR broadcast stops it.
                if (Audio239176_PlaylistManager.isExpanding(this)) {
                    // Show the refresh progress while the playlist is expanded
                    startRefreshProgress();
                }
            }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation is read from the default display once, at creation.
        if (display != null) displayRotation = display.getRotation();

        // Set the color scheme
        setColorScheme(-1);
    }

    /**
     * Passing -1 derives the active color from the toolbar theme; any other value is used
     * directly. With -1 and no toolbar theme, primaryColor keeps its previous value. The inactive
     * color is then recomputed from primaryColor when a toolbar theme exists, else equals it.
     * Play, pause, prev, next, the title and both times get the active tint; shuffle and repeat
     * start inactive, and the indicator updaters switch them when their mode is on.
     */
    private void setColorScheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeId), primaryColor);
        }

        // Icons and text
        ImageView imageView = (ImageView)findViewById(R.id.play); if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause); if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title); if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current); if (textView != null) textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.prev); if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next); if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle); if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat); if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total); if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * Kept from the last applyColors call that supplied a status bar color.
     */
    private int controlsBackgroundColor;

    /**
     * A statusBarColor of -1 leaves the controls background unchanged; the color argument goes on
     * to setColorScheme, where -1 again means the toolbar theme.
     */
    @Override
    protected final void applyColors(int statusBarColor, int color) {
        if (statusBarColor != -1) {
            controlsBackgroundColor = statusBarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(controlsBackgroundColor);
        }

        setColorScheme(color);
    }

    /**
     * Returns the lower-cased type plus "_event", giving "audio_event".
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection for AudioService. On connect it caches the service, refreshes the controls,
     * restarts blinking when this playlist is paused, reconciles the activity's and the service's
     * playlists, runs any pending autoplay and repaints the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; its get result is stored as
            // is, and the checks below handle a null.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();

            audioServiceBound = true;
            updateControls();
            isSeekBarLoggingEnabled();

            if (audioService != null && isCurrentPlaylist()) {
                // We may have returned to this activity while the service is paused
                AudioService.PlaybackState audioState = audioService.getPlayerState();
                if (audioState == AudioService.PlaybackState.Paused) {
                    // Start the blink timer back up
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // If the service already holds a non-empty playlist equal to ours, its object replaces
            // ours in the field and the adapter, so both sides share one current index. If it has
            // none or an empty one, it is given ours. A different non-empty playlist is left
            // playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean equal = playlist.isSamePlaylist(servicePlaylist);
                    if (equal) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // isAudioCacheEnabled returns false, so resume playback is switched off
                        // here.
                        audioService.setResumePlayback(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // A requested track plays only when the service is stopped, or paused on a
                // different playlist; either way the request is consumed. Example: autoPlayTrack 2
                // while the service is playing another list starts nothing and is cleared to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps the old reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;

    /**
     * Connection for AudioCacheService. The shared cache file is selected first, then the
     * per-screen cache file is merged into it and deleted, so entries recorded under that name
     * carry over into the shared file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio239176_cache.dat");
            isAudioCacheEnabled();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Also drops trackInfoLoader.
            cacheServiceBound = false;
            trackInfoLoader = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * Handles the playlist manager's results: loaded and expanded playlists replace the field,
     * keep the user's modes and are pushed to the adapter and the service; not-loaded starts an
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrent is worked out before the playlist field changes. It is true when the
            // service has no playlist or holds one equal to ours, and stays false when no service
            // is bound, which also keeps the later audioService dereference under it from meeting
            // null.
            boolean isCurrent = false;
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        boolean equal = servicePlaylist.isSamePlaylist(playlist);
                        if (equal) isCurrent = true;
                    } else {
                        isCurrent = true;
                    }
                }

                // Modes are read from preferences first, so a playlist loaded from file cannot
                // bring back shuffle or repeat settings the user has since changed.
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio239176_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore settings to avoid surprising independently arriving background updates
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    // syncServicePlaylist carries the service's bookmark into the new list; the
                    // direct setPlaylist below then hands it over again when the service was on
                    // this playlist.
                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves; expansions ask the manager to save through
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackUpdateEnabled();
                    updateControls();
                    isSeekBarLoggingEnabled();

                    if (audioService != null && isCurrentPlaylist()) {
                        // We may have returned to this activity while the service is paused
                        AudioService.PlaybackState audioState = audioService.getPlayerState();
                        if (audioState == AudioService.PlaybackState.Paused) {
                            // Start the blink timer back up
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                    isAudioCacheEnabled();
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load or refresh the playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        boolean equal = servicePlaylist.isSamePlaylist(playlist);
                        if (equal) isCurrent = true;
                    } else {
                        isCurrent = true;
                    }
                }

                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio239176_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore settings to avoid surprising independently arriving background updates
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isAudioCacheEnabled();
                }
                // Runs even when the manager has no playlist, so the spinner is collapsed whether
                // or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING gets a
                // reaction, ending the refresh spinner; loading and saving errors pass without
                // one. PLAYLIST_SAVED is in the filter but matches no branch.
                String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Lazily cached views. trackTitleText and seekBar are nulled in onStop, and trackTitleText
     * also in playTrack, so the next use looks them up again.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Safe to repeat across starts: the audio bind is skipped while bound or binding, and each
     * receiver is registered only when its field is null, mirroring onStop, which clears them all.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            // The bind intent names the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when it is not already running.
            bindIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheServiceBound takes the bindService result, so it is true while the connection
            // is still on its way.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Before either connection arrives this shows the idle state: disabled bar, 0:00 times and
        // the no_track text.
        updateControls();
    }

    /**
     * Only expandable playlists react. An EXPANDED status in the manager triggers a fresh
     * expansion and SAVED reloads the file with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239176_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Stores the scroll position each time the screen leaves the foreground; updatePlaylistAdapter
     * scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Reloads the content ad after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Tears down what onStart set up. The playlist is saved first unless the manager is already
     * saving or expanding. The audio service is unbound even when only a bind is pending, every
     * receiver is unregistered, the cached title and seek bar are dropped and the spinner is
     * collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && playlist != null && !Audio239176_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running fetch and the blink timer and drops the service reference before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is about to be retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog only while it is showing; otherwise the
     * last stored value is saved. The pending item is written only while a fetch is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_TRACK_STATUS_TEXT, statusText);
        outState.putInt("PendingPermissionType", pendingSoundType);
        outState.putInt("PendingPermissionTrack", pendingSoundIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

// Shared Preferences Accessors

    // REPEAT_MODE values are OFF, ONE_TRACK, ALL_TRACKS
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences normally decide, and a missing key yields OFF. The playlist, service and OFF
        // fallbacks apply only when getAudioPreferences returns null. valueOf throws on a stored
        // name that is not a RepeatMode.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String strValue = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(strValue);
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
     * Applies the mode to the service and the playlist, updates the indicator, then commits
     * synchronously so getRepeatMode reads it back at once. A null or empty toastMsg shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null) {
            if (toastMsg.length() > 0) showToast(toastMsg);
        }
    }

    // PLAYLIST_MODE values are SEQUENTIAL, SHUFFLE
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default value.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String strValue = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(strValue);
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
     * Turning shuffle on reshuffles this playlist every time, while the service's list is
     * reshuffled only when hasSameItems says it differs from ours. Turning it off reorders nothing
     * here. The choice is shown on the indicator and committed to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            boolean generateShuffleList = (shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? true : false;
            if (generateShuffleList) {
                boolean sameList = (playlist != null) ? serviceList.hasSameItems(playlist) : false;
                if (!sameList) serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null) {
            if (toastMsg.length() > 0) showToast(toastMsg);
        }
    }

    /**
     * All repeat and shuffle settings go through this private PREFS_NAME file.
     */
    private SharedPreferences getAudioPreferences() { return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); }

    /**
     * Example: with rows 4 to 9 fully on screen, 4 is stored; with no row fully visible,
     * NO_POSITION becomes 0. Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

// Playlist Methods

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. A fresh playlist carrying the current modes and
        // owner is registered with the manager first, the intent carries the four track array
        // resource ids and the file name, and the result returns as PLAYLIST_EXPANDED or ERROR.
        // The spinner starts here and either broadcast stops it.
        Intent playlistLoadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239176_PlaylistManager.class);

        // Create a new playlist and copy over the settings
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
expander.id = "Audio239176/playlist_351664_214224_239176";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // Tag the playlist with the context and start the PlaylistManager service
        expander.ownerClass = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio239176_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Put the track arrays on the intent
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239176_track_files);
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239176_track_titles);
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239176_track_descriptions);
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239176_track_types);

        // Put the name of the playlist file on the intent
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Save our new playlist to file when loading is complete so that
        // we don't get caught in an expansion loop
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistLoadIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later swaps the playlist into it, scrolls to the index
     * saved by saveListPosition, then runs any pending autoplay once the service is known. Returns
     * at once without a recycler.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (recyclerView.getAdapter() == null) {
            final int itemLayoutResId = R.layout.audio_list_row_audio239176;
            adapter = new PlaylistAdapter(this, this, this, playlist, itemLayoutResId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)adapter;
            if (pa != null) pa.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Without a service, pending autoplay flags stay set for onServiceConnected. An explicit
        // track takes priority over autoPlayFirstTrack, and both play only when the service is
        // stopped or paused on a different playlist. Example: paused on this same playlist keeps
        // the paused track and just clears the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean plistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !plistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean plistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !plistMatch)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returning here skips clearing autoPlayFirstTrack, which is
                // already false in this branch.
                return;
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Negative indices from the adapter are ignored; each accepted selection plays the row and
     * logs one Play event.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventCategory();
        getString(R.string.Audio239176_activity_title);
        String action = "Play";
        String label = "Audio239176";
        Analytics.logEvent("Audio", action, label);
    }

    /**
     * Moves the playlist's current index first so adapter and service agree, then needs both a row
     * at pos and a service. The service receives the playlist with start position 0 and resume off
     * and is started with the track index. If the binding was lost it is re-established with the
     * same intent; otherwise the controls update at once.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedTrack = (pa != null) ? (AudioItem) pa.getItem(pos) : null;

        if (selectedTrack == null) return;
        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);

        Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startService.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", pos);
        startService(startService);
        trackTitleText = null;

        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(startService, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Group ids for context menu entries; onContextItemSelected switches on the group and reads
     * the track index from the item id. Cache and playback actions use the numeric groups 11 to 19
     * directly.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_SONG = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;

    /**
     * Notification and alarm entries are off and sharing is on; each flag gates both adding and
     * handling its entry.
     */
    private boolean allowSetNotificationSound = false;

    private boolean allowSetAlarmSound = false;

    private boolean allowShareTrack = true;

    /**
     * Keeps the share action visible in the toolbar with its own icon.
     */
    private boolean showShareAction = true;

    /**
     * The share item is pinned as an always-visible action or removed. The refresh item is kept
     * only when needRefreshAction is set, and keeping it also runs a spinner request made before
     * the menu existed. Common items are appended by the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Checks the shuffle and repeat submenu entries to match the stored modes each time the menu
     * opens; an unlisted repeat mode leaves the off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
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
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle items and repeat items without a playlist return
     * false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position before expanding, so the rebuilt list scrolls back to it
            // in updatePlaylistAdapter.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventCategory();
                getString(R.string.Audio239176_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239176");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            // Repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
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

            // Prefers the service's now-playing text, followed by the source for URL items;
            // otherwise the playlist's current item goes through getShareText. Example: now
            // playing "Track 1" from a URL gives listening_to formatted with "Track 1", a space,
            // then the URL.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to with the formatter's title for
                // titleIndex.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, titleIndex)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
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

            // Sends the service's stop action; the item counts as handled even without a service.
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

    /**
     * Group id names the action and item id carries the row index, which onContextItemSelected
     * reads back. An invalid index adds nothing. The info entry needs a real item, and the
     * ringtone entry also needs phone hardware.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) { // We have a playlist
            if (playlist.isValidIndex(index)) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    menu.setHeaderTitle(selected.title);
                    menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowSetRingtone && hasTelephony()) {
                    // We have phone hardware
                    menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowSetNotificationSound) menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                if (allowSetAlarmSound) menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

                if (allowShareTrack) menu.add(CONTEXT_MENU_SHARE_SONG, index, 0, R.string.audio_context_menu_share);

                // Remote files are downloaded to the audio cache (11 then plays it, 12 only
                // downloads), cancelled while queued or downloading (13) and deleted from it once
                // there (19).
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Without a bound cache service the entry is CacheItem.empty(). The entry's
                    // saved flag and state pick the choices: saved offers delete, QUEUED or
                    // DOWNLOADING offers cancel, anything else offers download-and-play and
                    // download.
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(selected.source) : CacheItem.empty();
                    if (cacheItem.saved) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * -1 in both means nothing pending. They carry the chosen sound type and row across the
     * rationale dialog, the system permission request and the write-settings screen, and are saved
     * in the bundle.
     */
    private int pendingSoundType = -1;
    private int pendingSoundIndex = -1;

    /**
     * Records the request, then asks for storage permission, through a rationale dialog first when
     * the system suggests one, or sets the sound at once when permission is already granted. The
     * context menu type doubles as the request code, so onRequestPermissionsResult tells ringtone
     * (1), notification (2) and alarm (3) apart.
     */
    private void requestStoragePermission(int contextMenuType, int itemIndex) {
        pendingSoundType = contextMenuType;
        pendingSoundIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is tapped.
                                int requestCode = pendingSoundType;
                                ActivityCompat.requestPermissions(Audio239176.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel forgets the pending request.
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextMenuType);
            }
        } else {
            // We already have the permission, even in Android 5.x and lower
            switch (contextMenuType) {
                // Types outside 1 to 3 set nothing; either way the pending state is cleared
                // afterward.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Prepare for the next request
            pendingSoundType = -1;
            pendingSoundIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; back presses and outside
     * taps go to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm and set the sound only on a grant;
        // a denial or an empty result array does nothing. Other codes go to the base class. The
        // pending fields are cleared after every result. Example: code 2 granted sets the pending
        // track as notification sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues to the storage step if the permission was granted there.
     */
    private void requestWriteSettings(int contextMenuType, int itemIndex) {
        pendingSoundType = contextMenuType;
        pendingSoundIndex = itemIndex;

        // Explain why the permission is needed, and then request it
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Before Android 6.0 writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * The item id is the row index set in populateContextMenu, and -1 goes to the base class. The
     * group id chooses the action; unknown groups also reach the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int contextMenuItemType = item.getItemId();
        if (contextMenuItemType == -1) return super.onContextItemSelected(item);

        boolean handled = true;
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
            // for it.
            case CONTEXT_MENU_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemType);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Sound entries need WRITE_SETTINGS first; once it is held, requestStoragePermission
            // continues.
            case CONTEXT_MENU_SET_RINGTONE:
                if (allowSetRingtone) {
                    if (canWriteSettings()) requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, contextMenuItemType);
                    else requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, contextMenuItemType);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (allowSetNotificationSound) {
                    if (canWriteSettings()) requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, contextMenuItemType);
                    else requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_SOUND, contextMenuItemType);
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (allowSetAlarmSound) {
                    if (canWriteSettings()) requestStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, contextMenuItemType);
                    else requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND, contextMenuItemType);
                }
                break;

            // Shares getShareText for the row, or the formatter fallback when that text is empty.
            case CONTEXT_MENU_SHARE_SONG:
                if (!allowShareTrack) break;

                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(contextMenuItemType);
                    if (selected != null) {
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        String currentlyPlayingText = getShareText(selected);
                        if (currentlyPlayingText.length() == 0) currentlyPlayingText = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, titleIndex));
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlayingText);
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(contextMenuItemType);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the autoplay intent and the nested load intent do not replace each
                        // other. Both are immutable, as Android 12 and later require a mutability
                        // flag.
                        final int requestCode = RequestCodes.next();
                        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        final Playlist currentPlaylist = playlist;
                        final String title = selected.title;
                        // Builds the PLAY intent fired after the download: track index, player
                        // type 0, playlist id, manager action prefix, the title when present, and
                        // a pending load intent so the playlist can be reloaded from
                        // PLAYLIST_FILENAME.
                        class AutoplayIntentCreator {
                            Intent create() {
                                Intent startService = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, Audio239176.this, AudioService.class);
                                startService.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", contextMenuItemType);
                                startService.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    startService.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                startService.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239176_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    startService.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                                }
                                Intent playlistLoadIntent = Audio239176_PlaylistManager.createLoadIntent(Audio239176.this, PLAYLIST_FILENAME);
                                startService.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio239176.this, RequestCodes.next(), playlistLoadIntent, flags));
                                return startService;
                            }
                        }
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, new AutoplayIntentCreator().create(), flags);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the request is queued directly;
                                // otherwise a DOWNLOAD intent carries the source, the autoplay
                                // flag and the pending intent.
                                audioCacheService.enqueueDownload(selected.source, false, true, pendingIntent);
                            } else {
                                Intent startCacheService = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheService.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selected.source);
                                startCacheService.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                startCacheService.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startCacheService);
                            }

                            // Logs the same Play event as a direct selection.
                            getEventCategory();
                            getString(R.string.Audio239176_activity_title);
                            String action = "Play";
                            String label = "Audio239176";
                            Analytics.logEvent("Audio", action, label);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: no autoplay intent is built, and the unbound path sends AUTOPLAY
            // false.
            case 12: // Download
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(contextMenuItemType);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.source);
                        } else {
                            Intent startCacheService = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startCacheService.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selected.source);
                            startCacheService.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(startCacheService);
                        }
                    }
                }
                break;

            // Cancel needs a bound cache service; without one nothing happens.
            case 13: // Cancel
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selected = playlist.getItem(contextMenuItemType);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.source);
                    }
                }
                break;

            // Both play groups start the row as a tap would and log Play.
            case 14: // Play
            case 15: {
                playTrack(contextMenuItemType);

                getEventCategory();
                getString(R.string.Audio239176_activity_title);
                String action = "Play";
                String label = "Audio239176";
                Analytics.logEvent("Audio", action, label);
                break;
            }

            // Pauses only when the service is on this playlist and this row is its current index;
            // other rows are ignored.
            case 16: { // Pause this track
                boolean doPause = false;
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(contextMenuItemType)) doPause = true;
                }
                if (doPause) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startService);
                }
                break;
            }

            // Same guard as pause, sending the stop action instead.
            case 17: { // Stop this track
                boolean doStop = false;
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(contextMenuItemType)) doStop = true;
                }
                if (doStop) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startService);
                }
                break;
            }

            // Resetting the service's current track first seeks it to 0. The stored position is
            // reset only while the cache service is bound.
            case 18: { // Back to the start of the track
                // Example: on the service's current row the player seeks to 0 and, when the cache
                // service is bound, the row's stored position becomes 0; on any other row only the
                // stored position is reset. The list redraws only when one of these happened.
                boolean doStop = false;
                boolean doRefreshList = false;
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(contextMenuItemType)) doStop = true;

                    if (doStop) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        final int startTrackIndex = 0;
                        audioService.seekTo(startTrackIndex);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(contextMenuItemType), startTrackIndex);
                        }
                        doRefreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(contextMenuItemType), 0);
                        doRefreshList = true;
                    }

                    if (doRefreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes through the bound service, or through a DELETE intent carrying the source.
            case 19: // Delete
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(contextMenuItemType);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selected.source);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", selected.source);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;

        }
        return handled;
    }

    /**
     * May be called from the fetch's thread: the task and item are cleared at once, and the dialog
     * swap runs on the UI thread through the handler. The analytics label records whether the
     * stream's status page had failed before.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (isNotLastBad7Html(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Example: a url equal to lastBad7Html returns false; a null url also returns false, so such
     * items skip the status page fetch.
     */
    private boolean isNotLastBad7Html(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Managed dialogs are created once per id. The info dialog keeps its inflated view in
     * trackInfoView, and OK or cancel clears showingTrackInfo. Cancelling the progress dialog
     * cancels the fetch, clears the pending item and removes the dialog so the next request builds
     * it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews() {
        // Runs only while the info is showing and the view exists. Each optional field shows its
        // heading, rule and text when non-empty and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows the track_has_no_title text rather than a blank.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleText.setText(trackInfoTitle);
                else titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the scroll position once the dialog is laid out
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
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs before every showing. For the progress dialog it starts the fetch for trackInfoItem:
     * live streams query the status page unless it failed last time, assets are read through
     * AssetInfoTask and other sources through FileInfoTask. Results reach the UI through handler
     * posts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Query the Shoutcast server's 7.html page unless it failed before
                    if (isNotLastBad7Html(item.source)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.source});
                        return;
                    }
                    // A stream whose status page failed before shows its info at once with empty
                    // metadata.
                    onTrackInfoLoaded(item, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                // Shared callback for asset and file reads; it clears the pending task and item
                // immediately and fills the dialog on the UI thread.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata) {
                        // Unreadable tags leave album, artist and year blank.
                        final String title = metadata != null ? metadata.title : null;
                        final String album = metadata != null ? metadata.album : "";
                        final String artist = metadata != null ? metadata.artist : "";
                        final String year = metadata != null ? metadata.year : "";
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                // A tag title wins; an empty or missing one falls back to the
                                // item's own title.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String source = item.source;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and source "a.mp3" open "audio/a.mp3"; an empty
                        // or null folder opens the source as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the item's own title and description are
                        // shown, so the progress dialog still closes.
                        e.printStackTrace();
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.source});
                return;
            }
            // With no item to query, the progress dialog is dismissed on the next handler turn, with a
            // toast.
            if (handler != null) {
                handler.post(new UnableToGetInfoRunnable(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 is the write-settings screen. If the permission now holds and a request is
     * pending, the storage step runs; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundIndex != -1) {
                    requestStoragePermission(pendingSoundType, pendingSoundIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-stream item, and ringtones
     * also need phone hardware; each failure shows its own toast. On success SetRingtoneService
     * receives the item, folder and sound type and reports back by broadcast.
     */
    private void setAsSound(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selected = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) selected = playlist.getItem(pos);
                if (selected != null) {
                    if (!selected.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String rc = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rc = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rc = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                rc = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return rc;
    }

    /**
     * Without a telephony manager the device is taken to have a phone; otherwise PHONE_TYPE_NONE
     * means none.
     */
    private boolean hasTelephony() {
        boolean rc = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            rc = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return rc;
    }

    /**
     * Builds the share text for an item. Title "T" with album "A", year "Y" and artist "R" gives
     * "T (A, Y, R)". Only an artist gives "T (R)". A remote item appends " " and its source.
     * Without a title, the source alone is used. A non-empty result is wrapped in listening_to;
     * an empty one stays empty.
     */
    private String getShareText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);

                // Example: year "1990" and artist "R" without album give "T (1990, R)"; an album
                // alone gives "T (A)".
                if (hasAlbum || hasYear || hasArtist) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                        if (hasArtist) title += ", " + artist;
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist) title += ", " + artist;
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }

                if (item.isUrl()) {
                    String url = item.source;
                    if (title.length() > 0) title += " ";
                    title += url;
                }

                status = title;
            } else {
                String src = item.source;
                if (src != null && src.length() > 0) {
                    status = item.source;
                }
            }
        }

        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and starts at its current
     * index. Prev and next go to the service when it is on this playlist; otherwise they only move
     * the local index and redraw. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        final int viewId = v.getId();
        if (viewId == R.id.play) {
            // Start at the current track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // A null playlist sends index 0.
                int offset = (playlist != null) ? playlist.getCurrentIndex() : 0;
                startService.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", offset);
                startService.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(startService);

                getEventCategory();
                getString(R.string.Audio239176_activity_title);
                String action = "Play";
                String label = "Audio239176";
                Analytics.logEvent("Audio", action, label);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startService);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startService);
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylist()) {
                Intent startService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startService);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent startService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startService);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
     * Set when a spinner is requested before the refresh item exists; onCreateOptionsMenu honors
     * it, and it is saved in the bundle. needRefreshAction decides whether the refresh item is
     * kept at all.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;

    /**
     * Expands the refresh item as a progress indicator, or defers the request until
     * onCreateOptionsMenu provides the item.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Lest we queue up another invocation
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the item if present and drops any deferred start, so a later menu creation does
     * not bring back a finished spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Lest we queue up another invocation
        startProgressWhenActionReady = false;
    }

    /**
     * Looks the seek bar up each time and does nothing without one. While the service plays this
     * playlist the bar is enabled, sized to the duration and set to the position, times and title
     * refresh, and the updater is scheduled; otherwise everything shows the idle state and rows
     * are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only if the view is not cached, no status is set,
                    // or the status is no_track, so a message set by a broadcast is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String current = audioService.getNowPlayingText();
                        setStatusText(current);
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) { // -1 happens when nothing is playing
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means no duration, and the total then shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // seekBarUpdater keeps the bar in step with the player while it plays
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener in place of the old one. Only user drags seek
                // the service, and only when it is on this playlist; with a service present the
                // elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) audioService.seekTo(progress);
                            String timeStr = TimeFormatter.format(progress);
                            setCurrentTime(timeStr);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String timeStr = "0:00";
                setCurrentTime(timeStr);
                timeStr = "0:00";
                setTotalTime(timeStr);

                setStatusText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if no older than maxAge milliseconds; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistLoadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.action.LOAD", null, this, Audio239176_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistLoadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoadIntent);
    }

    /**
     * The playlist is registered with the manager before the SAVE intent, which names only the
     * file.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239176.PlaylistManager.action.SAVE", null, this, Audio239176_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio239176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    // Checks to see if the service is playing this activity's playlist
    private boolean isCurrentPlaylist() {
        // True only when both the service and the playlist exist and isSamePlaylist matches the
        // service's list.
        boolean mine = false;
        if (audioService != null) {
            if (playlist != null) {
                mine = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return mine;
    }

    /**
     * Exactly one of play and pause ends up visible, counting only buttons found; pause shows only
     * when playing on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean togglePlay = false;
        if (playing && isCurrentPlaylist()) togglePlay = true;
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (togglePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (togglePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current image with the active color; the other modes reset the
     * shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. For ALL_TRACKS the second setColorFilter replaces
     * the first, so the active color is the one shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Caches the view on its first successful lookup.
     */
    private void setTotalTime(String s) {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(s);
    }

    private void setCurrentTime(String s) {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(s);
    }

    private String statusText;
    private TrackInfoLoader trackInfoLoader;

    /**
     * The text is kept even when the view is missing, so onSaveInstanceState and the checks in
     * updateControls still see it.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleText == null) trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null) trackTitleText.setText(text);
    }

    /**
     * Acts only once currentTimeText has been cached, and leaves the time visible so it does not
     * stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty name before touching the file system.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * A null status, or the one returned by StreamMetadata.empty(), shows only the item title.
     * Otherwise the song goes under the title after a blank line, so "Station" and "Song" give
     * "Station", an empty line, then "Song". A streamStatus of 0 reads as offline.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata status) {
        if (status != null && status != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Example: online status with currentListeners 5, uniqueListeners 4, peakListeners 9,
            // maxListeners 100 and bitrate 128 gives five parts joined by line separators: online,
            // current listeners with 5 and 4, peak 9, max 100 and bitrate 128.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, status.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, status.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, status.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the new playlist to the service, keeping the service's current track as the bookmark
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has a playlist that is
        // not the same object as the playlist field but equals the new list, the service's current
        // item is found in the new list and becomes its index; a different playlist returns early.
        // The player state is copied and the list handed over with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                boolean sameObject = servicePlaylist.isIdenticalTo(playlist);
                if (!sameObject) {
                    boolean equal = servicePlaylist.isSamePlaylist(newPlaylist);
                    if (!equal) return;

                    // Find the proper bookmark
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 4 still holding the playing item is kept; if index 4
                    // now holds a different item, indexOf and then indexOfSource search the new
                    // list, and a final -1 leaves its index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Constant answers; where a result is used, isAudioCacheEnabled's false turns resume playback
     * off through setResumePlayback.
     */
    private static boolean isPlaybackUpdateEnabled() {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Managed dialog ids shared by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * True while the info dialog is up; set before showDialog, cleared by its OK or cancel, and
     * saved in the bundle.
     */
    boolean showingTrackInfo;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed time's visibility; the interval is set inside BlinkTimer.
        // The timer starts on pause and is stopped by stopBlinking and onDestroy.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service plays, so it ends on its own after a pause or
     * stop. A position of -1 is passed to setProgress, which clamps it to the bar's range, and the
     * time shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeStr = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(seekPosition);
                        String timeStr = "0:00";
                        setCurrentTime(timeStr);
                    }

                    if (audioService.isPlaying()) { // While the media player is playing
                        // Re-run this method after 1 second while the player is playing
                        seekBar.postDelayed(Audio239176.this.seekBarUpdater, 1000);
                    }
                    return;
                }
                isSeekBarLoggingEnabled();
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Posted when an asset file cannot be opened: removes the progress dialog, fills the fields
     * from the item's own title and description, ends the fetch through applyTrackInfo and shows
     * the info dialog.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

    final Audio239176 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio239176 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as for read tags, but with no metadata every optional field is left
        // blank.
        audio.removeDialog(DIALOG_GET_TRACK_INFO);
        audio.clearTrackInfo();
        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(DIALOG_TRACK_INFO);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    }

    /**
     * Static listener for the status page fetch. Success hands the metadata to onTrackInfoLoaded,
     * which posts the dialog swap to the UI thread.
     */
    static final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {

    final Audio239176 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio239176 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        audio.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only codes -3 and -1 record the URL as the last invalid page; other errors are ignored.
        if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            audio.lastBad7Html = url;
        }
    }
    }

    /**
     * Posted when no item was pending: removes the progress dialog and shows a toast.
     */
    final class UnableToGetInfoRunnable implements Runnable {

    final Audio239176 audio;

    UnableToGetInfoRunnable(Audio239176 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    }
}
