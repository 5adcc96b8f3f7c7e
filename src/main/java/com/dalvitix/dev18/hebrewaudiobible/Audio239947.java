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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows come back to onTrackSelected,
 * populateContextMenu and onContextItemSelected.
 */
public class Audio239947 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    @Override
    protected final boolean checkActivityState() {
        // Delegates to the static activityState, which every instance of this activity shares.
        return activityState.check(this, "none");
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio239947_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Content view of the track-info dialog, replaced each time dialog 2 is created;
     * prepareTrackInfoDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroller, carried through the saved state and reapplied
     * after layout; showTrackInfo and clearTrackInfo reset it to 0 so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog displays; setTrackInfo fills them,
     * prepareTrackInfoDialog hides any section whose string is null or empty, and all six are
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the track-info context item before dialog 3 is
     * shown, read by onPrepareDialog to start the fetch, and cleared when the result is shown or
     * the fetch is cancelled. It is parcelled into the saved state, and a restored value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Source for which isNewTrackInfo answers false, so a live stream with this source is shown
     * with empty metadata instead of being fetched. Volatile, so a write from any thread is seen
     * by the others; it is saved with the instance state.
     */
    volatile String lastInvalidHtml;
    /**
     * Whether the resource track arrays can be expanded by the playlist manager. When true, the
     * list goes through load or expand requests, is saved on stop and is reloaded on restart; when
     * false it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played at the next point where both a playlist and the service
     * exist; onServiceConnected and refreshPlaylistAdapter clear it there.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    /**
     * Kept so the list scroll position can be read in savePlaylistPosition and restored in
     * refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item used as a progress spinner; null before the menu exists or when the
     * refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefreshing request made while refreshMenuItem was null; onCreateOptionsMenu
     * starts the spinner once the item exists. Saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; its OK button or cancel clears it, and a
     * restored true value changes the playlist load age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * The playlist the rows show. It may be replaced by the service's own instance when both hold
     * the same playlist, or by the manager's loaded or expanded copy.
     */
    private Playlist playlist;
    private TrackInfoLoader infoLoader;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index given to NowPlayingFormatter.getTitle when no share text can be built from a track;
     * starts at -1.
     */
    int currentTrackIndex = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting on a permission,
     * kept across the explanation dialog, the system settings screen and the permission callback.
     * -1 means nothing is pending; both are saved with the instance state and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast instance saved for reuse */
    private Toast toast = null;

    /**
     * Starting tint, replaced in applyThemeColors when a color is passed or the theme defines
     * toolbar colors; secondaryColor tints the indicators whose mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background of the controls bar, taken from the primary color passed to applyColors.
     */
    private int controlsBackgroundColor;

    /**
     * Service reference taken from the binder on connect and nulled only in onDestroy. Every use
     * checks it for null, since binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService, so it is true as soon as binding is accepted, before
     * onServiceConnected runs.
     */
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification-sound, alarm-sound and share context items, both
     * when the menu is built and when an item is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the Share option is pinned to the action bar or removed from the options
     * menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;

    private static boolean initialFlag = true;
    /**
     * Static, so the same state object survives across recreated instances of this activity.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Created with no Looper argument, it binds to the thread that constructs the activity, the
     * main thread, so runnables posted here may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and the service
     * consumes it and sets it back to -1, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Every receiver here is registered on this local manager, so they only hear broadcasts sent
     * within this app.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's, applies any pending auto-play and refreshes the controls and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder carries the service in serviceReference; the later null checks cover a
            // get() that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update UI
            updatePlayerControls();
            // A paused service starts the blink timer as soon as the connection comes up, matching
            // what the Paused broadcast does later.
            if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) blinkHelper.start();
            }

            // With no playlist, or an empty one, in the service, this screen's playlist is handed
            // over from its start without resuming. If the service already holds the same
            // playlist, its instance is adopted here and in the adapter, so the current index and
            // state the service changes are what the rows show. A different playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused on this list is not restarted.
                // Example: AutoPlayTrack 3 with the service paused on this same playlist plays
                // nothing, yet the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn after connecting, since getRepeatMode and getPlaylistMode may fall back to
            // the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR actions while registered between
     * onStart and onStop; it tells the two apart and takes no further step for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Redraws every row on any cache broadcast it is registered for (status change, downloaded,
     * deleted or loaded) without reading the action or extras.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Connection to AudioCacheService, which onStart also starts so downloads go on without the
     * binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239947_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates. It is registered for state, now-playing text,
     * position, track and error actions, and drops each one when the service is not playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Is either for a different activity, or is stale
                // from a track that finished. Ignore.
                return;
            }
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlaybackState name; Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String state = i.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                i.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Blanks the title unless it already shows the no-track text, so that
                        // placeholder stays while any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current time blink until resetBlink runs for a
                        // later state.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Preparing:
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads; the title comes from the service and the time starts again
                        // at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerControls reloads duration, position and title and starts the
                        // once-a-second progress updates.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    default:
                }
                // Rows are redrawn after every state change, since they reflect which track is
                // playing.
                RecyclerView.Adapter r = playlistView.getAdapter();
                if (r != null) {
                    r.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when absent, drives both the bar and the current-time
                // text; nothing changes while seekBar is null after onStop.
                if (seekBar != null) {
                    int tPosition = i.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(tPosition);
                    setCurrentTime(TimeFormatter.format(tPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = i.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no-track text. With the player stopped, a
                // non-empty title becomes blank unless the no-track text is showing, matching the
                // Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // The change should already be reflected in the list.
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = i.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the player is doing. doInBackground returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the rows only then. The activity field is read on the
     * worker thread and must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239947 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set whenever an entry is changed, so the rows are redrawn only when needed.
            boolean trackChanged = false;

            // Needs both a playlist and a bound cache service; otherwise the result is false and
            // nothing changes.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Settings are read once per pass and used for every item.
                final boolean useCache = CacheSettings.isEnabled();
                final boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
                final boolean playingCurrent;
                final AudioItem current;
                // With a player service this loop also tracks the current item's play status; the
                // else branch only reconciles files.
                if (activity.audioService != null) {
                    playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is the empty item and
                    // playingCurrent is false, so the status block below is skipped for every row.
                    current = playingCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.source;
                            boolean isCurrent = audioItem.isSameItem(current);

                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                // A saved entry is marked unsaved when caching is off or its file
                                // is gone.
                                if (item.saved) {
                                    boolean available = useCache && activity.isCachedFileAvailable(uri);
                                    if (!available) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        trackChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = useCache && activity.isCachedFileAvailable(uri);

                                    if (available) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    trackChanged = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when auto-download is on,
                                // and only for downloadable items that are not live streams.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(audioItem.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current item, or on a playlist the service is not
                                    // playing, is reset to STOPPED.
                                    if (!playingCurrent || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        trackChanged = true;
                                    }
                                }
                            }

                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (playingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    trackChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    trackChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.source;

                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                if (item.saved) {
                                    boolean available = useCache && activity.isCachedFileAvailable(uri);
                                    // A saved entry whose file is present needs nothing more; one
                                    // without is unsaved, and either way the DOWNLOADED check is
                                    // skipped.
                                    if (available) continue;
                                    activity.audioCacheService.setSaved(uri, false);
                                    trackChanged = true;
                                    continue;
                                }
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = useCache && activity.isCachedFileAvailable(uri);

                                    if (available) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    trackChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return trackChanged;
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged result leaves the rows
         * untouched.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                if (((Boolean) result).booleanValue() && activity.playlistView != null) {
                    RecyclerView.Adapter r = activity.playlistView.getAdapter();
                    if (r != null) {
                        r.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's results. Loaded or expanded playlists replace the local one,
     * take the user's stored modes, are synced to the service and shown; a failed load falls back
     * to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been downloaded, or loaded from cache.
                boolean playlistSame = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // The user's modes from preferences override whatever the loaded copy carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loaded = Audio239947_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // After a load, the playlist, now synced with the service's current track, is
                    // written back through the manager.
                    savePlaylist();
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // Same blink start as onServiceConnected, for a paused service on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshing();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist; expand it again.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison against the old playlist as for a load, taken before the field
                // is replaced.
                boolean playlistUnchanged = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loaded = Audio239947_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // No save is sent here, since expandPlaylist already asks the manager to save
                    // after expanding.
                    if (playlistUnchanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved to local storage. Nothing needs to be done.
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only an expansion error stops the
                // spinner here.
                String statusString = i.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then gets a playlist one of three ways:
     * asks the manager to load a saved copy when the list is expandable, builds it from resource
     * arrays when not, or reuses the manager's current playlist while the manager is already busy.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239947_activity_title);
        boolean haveTrackInfo = false;

        // Set up the playlist controls
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID as the inflated id, ViewStub leaves the inflated view with the id from
            // its own layout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlView = controlsStub.inflate();
            if (controlView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Setup listeners
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility; the other buttons only need a listener.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton otherButton = (ImageButton) this.findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) this.findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) this.findViewById(R.id.stop);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the calls below assume the view was found.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore any saved variables
        if (icicle != null) {
            // Keys read here must match those written in onSaveInstanceState; a renamed key
            // silently restores the default.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A fetch pending at the restart counts as track info being needed, which changes the
            // load age below.
            if (pendingTrackInfoItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // Restores the last title, which may be an error message or the no-track text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
            // Both default to -1, meaning no pending permission request.
            pendingPermissionRequest = icicle.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = icicle.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Try to load saved playlist, if any
        if (!Audio239947_PlaylistManager.isActive(this)) {
            // When the manager is idle, the resource arrays decide whether the list is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239947_track_types, R.array.Audio239947_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age passed is 0 ms when the info dialog was showing or a fetch was
                // pending, and 86400000 ms (24 hours) otherwise. A PLAYLIST_NOT_LOADED reply leads
                // to expandPlaylist.
                loadPlaylist(showingTrackInfo || haveTrackInfo ? 0 : 86400000L);
                // Adapter created after the playlist is loaded.
            } else {
                // Not expandable, re-build it now.
                final String prefix = "Audio239947/playlist_";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id string that expandPlaylist uses, so both routes name the playlist alike.
                expander.id            = prefix + "351664_214224_239947";
                expander = expander.addTracks(this,
                        R.array.Audio239947_track_files,
                        R.array.Audio239947_track_titles,
                        R.array.Audio239947_track_descriptions,
                        R.array.Audio239947_track_types);
                // Get the playlist mode from preferences
                expander.loadMode        = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the playback preferences, SEQUENTIAL and OFF when nothing is
                // stored.
                expander.shuffleMode     = getPlaylistMode();
                expander.repeatMode      = getRepeatMode();
                expander.ownerClass      = getClass().getName();

                playlist = expander.build();

                // The adapter is created at once because this playlist needs no round trip through
                // the manager.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is still working from an earlier instance, so its current playlist is
            // shown and its result broadcast will replace it.
            playlist = Audio239947_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
            // On a restart the restored expandable and refresh flags are kept; a fresh start
            // recomputes them.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239947_track_types, R.array.Audio239947_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner until the manager's result arrives.
            if (Audio239947_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshing();
            }
        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets the primary and secondary tints and applies them. A primaryColor of -1 means take the
     * toolbar theme's active color, keeping the previous value when the theme defines none. The
     * secondary color is the theme's inactive color derived from the primary, or the primary
     * itself without a toolbar theme. Play, pause, previous, next and the title and time texts get
     * the primary tint; the shuffle and repeat indicators get the secondary one until their update
     * methods recolor them.
     */
    private void applyThemeColors(int primaryColor) {
        // Determine if there are any specific theme colors
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        } else {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, resId));
            }
        }
        secondaryColor = this.primaryColor;
        int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, resId), this.primaryColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        ImageView indicatorButton = (ImageView) findViewById(R.id.prev);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorButton = (ImageView) findViewById(R.id.next);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A primary color other than -1 paints the controls bar; the accent color becomes the tint
     * passed to applyThemeColors, so an accent of -1 falls back to the theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.controlsBackgroundColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {return "Audio".toLowerCase() + "_event";}

    /**
     * Rebinds the services and re-registers the receivers that onStop released, then redraws the
     * controls; onServiceConnected redraws them again once the service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the music service (and potentially start it.)
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            // Bound with BIND_AUTO_CREATE, so binding creates the service when needed; the START
            // action and player type 0 travel with the intent.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            i.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            i.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            i.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, i);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, i);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService's result is stored directly as the bound flag.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            i.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            i.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            i.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, i);
        }

        // Update controls
        updatePlayerControls();
    }

    /**
     * Acts only for expandable playlists when the activity comes back from being stopped: an
     * EXPANDED status re-expands from the resource arrays, a SAVED status reloads the saved copy
     * with the 24-hour maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239947_PlaylistManager.readStatus(this);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll and current track each time the screen leaves the foreground.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Releases everything onStart acquired: the sync task, both service bindings and all four
     * receivers, after saving an expandable playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so a second save is not started over
        // one in progress.
        if (playlistExpandable && playlist != null && !Audio239947_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) lets the worker thread be interrupted; doInBackground also checks
            // isCancelled on each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping these makes the next start look them up again, and a null trackTitleView also
        // lets updatePlayerControls rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // The menu spinner is collapsed and any remembered start request cleared.
        stopRefreshing();
    }

    /**
     * Cancels an info fetch in progress and stops the blink timer so its runnable no longer
     * toggles the time view; the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService    = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save data across Activity restarts.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // Save variables
        if (pendingTrackInfoItem != null) {
            // Written only while a fetch is pending; an absent key restores as null.
            icicle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        icicle.putString("LastBad7Html", lastInvalidHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise no key is
        // written and the restore gets 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
        icicle.putInt("PendingPermissionType", pendingPermissionRequest);
        icicle.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A playlist with the
     * same id and modes but no tracks is first set as the manager's current one; the manager then
     * gets the array resource ids and file name and is told to save after expanding. The result
     * returns as PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, and the spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239947_PlaylistManager.class);
        final String prefix = "Audio239947/playlist_";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id            = prefix + "351664_214224_239947";
        expander.loadMode        = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode     = getPlaylistMode();
        expander.repeatMode      = getRepeatMode();
        expander.ownerClass      = getClass().getName();
        Playlist p = expander.build();
        Audio239947_PlaylistManager.setCurrentPlaylist(p);
        String filename = "Audio239947_playlist.json";
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239947_track_files);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239947_track_titles);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239947_track_descriptions);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239947_track_types);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, scrolls to the
     * saved row, and runs any auto-play once the service is connected; without a service,
     * onServiceConnected handles auto-play instead.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239947));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is written by savePlaylistPosition into this activity's own preferences; 0
            // when none is stored.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean sameTrack = playlist.isSamePlaylist(p);
                // Plays only when the service is stopped or paused on another playlist, so a track
                // playing or paused on this list is left alone; the autoPlayPending branch applies
                // the same test.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist p = audioService.getPlaylist();
                boolean sameTrack = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION (-1).
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio239947_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239947");
    }

    /**
     * Starts the track at index in the service. The local playlist's current index is set first
     * and the item is read through the adapter; nothing happens without an item or a service
     * reference. The service gets this playlist from the start and a PLAY intent with the index,
     * and startService keeps it running apart from the binding.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The action comes from the service itself and the intent targets the service's own
            // class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Clear title during transition
            trackTitleView = null;
            // When not bound, the same intent is used to bind, and the controls are refreshed once
            // the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Separate from getPreferences, which holds the list scroll and current track; this file holds
     * the repeat and shuffle modes.
     */
    private SharedPreferences getPlaybackPreferences() {
        return this.getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
     * in that order; commit writes synchronously. A null or empty message, as the menu passes,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPlaybackPreferences();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's. Choosing SHUFFLE reorders
     * the local list; SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is not shuffled again when it holds the same items as the
                // local one, which covers the shared instance adopted in onServiceConnected. A
                // playlist with different items, or no local playlist at all, gets shuffled.
                boolean sameTracks = (playlist != null) ? p.hasSameItems(playlist) : false;
                if (!sameTracks) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPlaybackPreferences();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, OFF when absent; valueOf throws for a stored name that is not a
     * RepeatMode. The playlist, service and OFF fallbacks run only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPlaybackPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode for PLAYLIST_MODE, SEQUENTIAL when absent.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getPlaybackPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Writes the first fully visible row, and with a playlist also its player state name and
     * current index, into this activity's preferences; refreshPlaylistAdapter reads listIndex
     * back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list, so the top is stored
            // instead.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /** Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar or removed; the refresh item is kept only when
        // needRefreshAction is set, and a spinner requested before the menu existed starts now.
        // The base class adds its common items and decides the return value.
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            // Show the Share option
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(i, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu items follow the current
        // preferences.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int shuffleId = ((playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = shuffleMenu.findItem(shuffleId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed, checks the off item.
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also gets the item; it stays false for the
        // shuffle items and for the repeat items when there is no playlist.
        boolean handled = false;
        Playlist p;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                p = playlist;
                if (p != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                p = playlist;
                if (p != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                p = playlist;
                if (p != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text is built in order: the service's now-playing title plus, for a URL
                // item, its source; else the local playlist's current item through
                // buildListeningText; else a formatted title for currentTrackIndex. Example: title
                // "T" on a URL item with source "u" gives the listening_to text for "T", then "
                // u".
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // There is no current track, recent or in progress.
                    String track = NowPlayingFormatter.getTitle(this, currentTrackIndex);
                    shareText = getString(R.string.listening_to, track);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll is saved first so refreshPlaylistAdapter can return to it when the
                // expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239947_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239947");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as its STOP intent; nothing happens without a
                    // service reference.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist matches;
     * receivers and controls use it to tell whether the service is playing this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSamePlaylist(p)) {
                return true;
            }
        }
        return false;
    }

    private void updateModeIndicators() {
        // Modes are read through the preference getters so the indicators show the stored choice.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** Hands the given playlist to the service, keeping its current track where possible. */
    private void syncPlaylist(Playlist loaded) {
        // Does nothing without a service or a playlist. When the service has no playlist, the
        // loaded one is handed over directly.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // Callers pass the playlist field itself, so this tests whether the service
                // already holds this very playlist; if it does, the index search is skipped but
                // the player state is still copied and the playlist handed over.
                if (!current.isIdenticalTo(playlist)) {
                    // A service playing a different playlist keeps it.
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service playlist's own index is used when it still points at the
                    // service's current item; otherwise the item is searched in the loaded list,
                    // by item and then by source. Example: the service at index 4 on the same item
                    // sets the loaded list to 4; if index 4 no longer holds that item, its new
                    // position is looked up. An index not valid in the loaded list is ignored.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfSource(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's play state so the rows show the right
                // status.
                loaded.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Adds row actions where the group id picks the action and the item id carries the row
     * position that onContextItemSelected reads back. An invalid position adds nothing; a null
     * item still gets sound and share entries under a generic header.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a device with a phone radio.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service the empty CacheItem decides which download entries
                // appear.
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

    /**
     * Sounds:
     * Ringtone
     * Notification tone
     * Alarm sound
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set in populateContextMenu, with the item id as row position.
        // Known groups return true even when their action does nothing; unknown groups and a
        // position of -1 go to the base class.
        Intent i;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // A sound choice needs write-settings access first and then storage
                        // access; each step records the pending type and row so it can resume
                        // after its dialog or system screen.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            ensureWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            ensureWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            ensureWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Same share rules as the options menu, applied to the pressed
                                // row's item.
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    String track = NowPlayingFormatter.getTitle(this, currentTrackIndex);
                                    shareText = getString(R.string.listening_to, track);
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                i = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            i = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Set before showDialog(3), because onPrepareDialog reads it to choose
                            // and start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            // Download and play: a PLAY intent for this row is wrapped in a
                            // PendingIntent handed to the cache service with autoplay set, along
                            // with a second PendingIntent that loads the saved playlist JSON
                            // through the manager. Each gets a fresh request code, since a
                            // PendingIntent with an equal intent and request code is reused, and a
                            // later request would otherwise get an earlier one back.
                            int pendingRequestId = RequestCodes.next();
                            // Both are immutable, as Android 12 and later require a mutability
                            // flag.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                            Playlist p = playlist;
                            String title = audioItem.title;

                            i = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                            i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", p.id);
                            }
                            i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239947_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                i.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio239947_PlaylistManager.createLoadIntent(this, "Audio239947_playlist.json");
                            i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

                            PendingIntent pi = PendingIntent.getService(this, pendingRequestId, i, flags);
                            if (pi != null) {
                                // With a bound cache service the request goes straight to it;
                                // otherwise a DOWNLOAD intent carrying the same source, autoplay
                                // flag and PendingIntent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.source, false, true, pi);
                                } else {
                                    Intent playbackIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    playbackIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    playbackIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    playbackIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pi);
                                    startService(playbackIntent);
                                }
                                getEventName();
                                getString(R.string.Audio239947_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239947");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            // Download only: the same two routes, with autoplay false and no
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.source);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes to the bound service or, failing that, through a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.source);
                            } else {
                                Intent cancelIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cancelIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                startService(cancelIntent);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Plays the pressed row, like a tap on it.
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio239947_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239947");
                    break;
                case 16:
                    // Pause and stop act only when the pressed row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind to the start: the current track is sought to 0 in the player and its
                    // stored cache position zeroed; any other row only has its stored position
                    // zeroed, which needs the cache service. Rows are redrawn when something was
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean resetValue = false;
                        if (isPlayingCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getSource(position);
                                audioCacheService.setPlaybackPosition(uri, 0);
                            }
                            resetValue = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getSource(position);
                                audioCacheService.setPlaybackPosition(uri, 0);
                                resetValue = true;
                            }
                        }
                        if (resetValue) {
                            RecyclerView.Adapter a = playlistView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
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
     * Applies the sound choice now when storage access is granted; otherwise asks for it, through
     * an explanation dialog first when the system advises a rationale. The request code is the
     * sound type, 1 to 3, so onRequestPermissionsResult can map it back, and the row waits in
     * pendingPermissionTrack.
     */
    private void ensureStoragePermission(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingPermissionTrack = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest equals requestId here unless it
                                        // changed while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio239947.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A declined or dismissed dialog drops the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            switch (requestId) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types; an empty grantResults array, as for an interrupted
     * request, counts as denied. The pending fields are cleared in every case, including codes
     * handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen where this package can be allowed to
     * modify settings; request code 50 brings the outcome to onActivityResult. Cancel or dismiss
     * clears the pending request.
     */
    private void ensureWriteSettingsPermission(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingPermissionTrack = position;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Before API level M there is no separate grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean value = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        }
        return value;
    }

    /**
     * Clears the fetch fields and posts the display to the main-thread handler, so the dialog
     * calls run on the UI thread whichever thread calls this. The progress dialog 3 is removed,
     * the fields filled and dialog 2 shown from the top; the analytics label depends on
     * isNewTrackInfo for the item's source.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewTrackInfo(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields for an item. With real metadata the title gains the song title after
     * a blank line, so title "T" and song "S" give T, two line separators, then S, and the stream
     * text lists status, listeners, peak, maximum and bitrate one per line. A null or
     * StreamMetadata.empty() value, compared by identity, leaves the plain title and no stream
     * text. Artist, album and year are blanked in every case.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String crLf = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crLf + crLf + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A nonzero streamStatus reads as online, zero as offline.
            sb.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(crLf);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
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
    void updateTrackInfoViews() {
        if (pendingTrackInfoItem != null) {
            pendingTrackInfoItem.artist = trackInfoArtist;
            pendingTrackInfoItem.album = trackInfoAlbum;
            pendingTrackInfoItem.year = trackInfoYear;
        }
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }


    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void prepareTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each section (artist, album, year, stream text, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scroll after the view is laid out.
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is restored only in the branch where a description is shown, and
                    // trackInfoScrollY is read when the runnable runs, not when it is posted.
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * False for a null source or for the source held in lastInvalidHtml; true otherwise.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !(uri.equals(lastInvalidHtml));
    }

    /**
     * Dialog 2 shows the track info in an inflated layout whose root becomes trackInfoView, and
     * its OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
     * cancelling it stops a running fetch and removes the dialog, so the next showDialog(3) builds
     * a new one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Called every time a managed dialog is shown, so dialog 2 is refilled and dialog 3 starts a
     * fetch on each show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                prepareTrackInfoDialog();
                break;
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless their source is held in
                    // lastInvalidHtml, in which case empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.source)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio239947_TrackInfoResultListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.source});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }
                    pendingTrackInfoItem = item;
                    final MetadataCallback listener = new Audio239947_TrackInfoMetadataCallback(this, item);

                    // Assets are opened through the AssetManager, with the playlist folder
                    // prefixed when it is non-empty: folder "f" and source "a.mp3" open "f/a.mp3".
                    // Other items are read as files from their source.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.source;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the info dialog shows what the item
                            // itself says.
                            if (handler != null) {
                                handler.post(new Audio239947_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.source});
                    }
                } else {
                    // Without an item, an error runnable is posted and the failure logged.
                    if (handler != null) {
                        handler.post(new Audio239947_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Handles the return from the write-settings screen (request 50). With access given, the
     * storage step resumes with the recorded type and row; without it, the request is dropped. All
     * results still reach the base class.
     */
    @Override
    protected void onActivityResult(int requestID, int resultCode, Intent data) {
        // Result of the system screen for the write settings permission
        if (requestID == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestID, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as a phone; otherwise any phone type other than NONE
     * counts.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tmanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tmanager == null ? true : tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a track to SetRingtoneService for the given RingtoneManager type after checking that
     * external storage is mounted, the position and item are valid, the item is not a live stream,
     * and a ringtone is not being set on a device without a phone radio. Each failed check shows
     * its own toast; the service's outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws
     * IllegalArgumentException; setAsRingtone's callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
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
     * Builds "title (artist, album, year) uri", leaving out empty parts. Example: title "T",
     * artist "A", no album, year "Y", uri "u" gives "T (A, Y) u". With no title the uri alone is
     * used. A non-empty result goes through listening_to; a null item yields "".
     */
    private String buildListeningText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasTrackInfo = ((artist != null && artist.length() > 0)
                        || (album != null && album.length() > 0)
                        || (year != null && year.length() > 0));
                if (hasTrackInfo) {
                    track += " (";
                    if (artist != null && artist.length() > 0) {
                        track += artist;
                        if (album != null && album.length() > 0) {
                            track += ", " + album;
                            if (year != null && year.length() > 0) {
                                track += ", " + year;
                            }
                        } else {
                            if (year != null && year.length() > 0) {
                                track += ", " + year;
                            }
                        }
                    } else if (album != null && album.length() > 0) {
                        track += album;
                        if (year != null && year.length() > 0) {
                            track += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.source;
                }
                shareText = track;
            } else {
                String url = item.source;
                if (url != null && url.length() > 0) {
                    shareText = item.source;
                }
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go to the service only when it is playing
     * this playlist; otherwise they move the local current index and redraw the rows without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio239947_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239947");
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = playlistView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = playlistView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The refresh item's expanded action view serves as the spinner; before the item exists, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request even when there is no item to collapse.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Update the progress meter */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms on the seek bar's queue while the service is
            // playing and stops once it is not; a position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. resetBlink stops the
     * timer and makes the time visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * cache service maps it to; CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /** Initializes the seek bar */
    private void updatePlayerControls() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing this screen's playlist;
            // otherwise everything returns to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the service's duration, so progress values and seek
                    // targets share its units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text is set, or the no-track text shows, so a message set from a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    } else {
                        String time = "0:00";
                        setTotalTime(time);
                    }
                    // Starts the progress loop when playing; progressRunnable keeps itself going
                    // from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only on this screen's playlist; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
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
                resetBlink();

                // Rows are redrawn so none keeps a playing mark.
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /** Creates and starts the playlist manager service to load the playlist. */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist; maxAge travels as the MAX_AGE_MILLISECS extra.
        Intent load = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.action.LOAD", null, this, Audio239947_PlaylistManager.class);
        String filename = "Audio239947_playlist.json";
        load.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /** Creates and starts the playlist manager service to save the playlist. */
    private void savePlaylist() {
        Intent save = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239947.PlaylistManager.action.SAVE", null, this, Audio239947_PlaylistManager.class);
        String filename = "Audio239947_playlist.json";
        save.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
        // The intent carries only the file name, so the playlist to write is set as the manager's
        // current playlist before the service starts.
        Audio239947_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is playing this screen's playlist;
        // otherwise play shows, so one of the two is visible. Example: isPlaying true while the
        // service plays another list still shows play.
        int toggleState = ((isPlaying && isPlayingCurrentPlaylist()) ? 1 : -1);

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (toggleState > 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (toggleState > 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Updates the shuffle indicator */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL, and any unlisted mode, shows the shuffle icon in the secondary tint;
            // SHUFFLE keeps the current icon and uses the primary tint.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates the repeat indicator */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon
            // in the primary tint, and ALL_TRACKS the plain icon ending in the primary tint.
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Simple function for showing a Toast message */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Looked up once and then cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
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

    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved with the
     * instance state and compared against the no-track text in several places.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up again after onStop or playTrack null the field.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetBlink() {
        // Acts only once the time view is known; stops the blink and leaves the time visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
