/*
 * Runs a playlist screen for audio tracks, with a track list, player controls and a seek bar, and
 * drives a bound playback service and a bound download-cache service through intents and direct
 * calls. The playlist is either built at once from resource arrays or obtained through a playlist
 * manager service that loads, expands and saves it and reports back by local broadcasts. onStart
 * binds both services and registers the broadcast receivers, and onStop releases them. In between,
 * those receivers and the connection callbacks keep the controls, title, seek bar and rows in step
 * with the player. Long-pressing a row offers track info, setting the track as a ringtone,
 * notification or alarm sound after permission steps, sharing, and download actions. Shuffle and
 * repeat modes are kept in shared preferences and pushed to both the local and the service
 * playlist.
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

/**
 * The three listener interfaces route user input into this activity: the control buttons call
 * onClick, a tapped row calls onTrackSelected, and a long-pressed row calls populateContextMenu,
 * with the chosen entry arriving in onContextItemSelected.
 */
public class Audio41101 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each one and onPrepareDialog fills
     * it. DLG_PROGRESS is shown first, and its prepare step starts the info fetch whose result
     * later replaces it with DLG_TRACK_INFO.
     */
    public static final int DLG_TRACK_INFO = 2;
    public static final int DLG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It stays
     * apart from 1, 2 and 3, which onRequestPermissionsResult reads as sound categories.
     */
    private static final int ASK_PERMISSION_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so one state object is shared by every instance of the activity; checkActivityState
     * passes this activity and "none" to it.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Serves as the activity type and as a name part: getEventCategory turns it into
     * "audio_event", and the cache connection appends "41101_cache.dat" to get
     * "Audio41101_cache.dat".
     */
    static final String AUDIO_PREFIX = "Audio";

    private int controlsColor;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved with the instance state and
     * compared with the no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Passed to NowPlayingFormatter.getTitle when sharing finds no description; it starts at -1.
     */
    int selectedTrack = -1;

    /**
     * Sound category (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound
     * request waiting on a permission; -1 means none is waiting. Both go into the saved instance
     * state, so a grant that arrives after recreation still knows which track and type to use.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    // Set when the instance is retained for a configuration change and cleared on pause.
    private boolean retainingInstance;

    /**
     * startProgressWhenReady records that the refresh spinner was requested before the options
     * menu existed, and onCreateOptionsMenu shows it then. needRefreshAction decides whether the
     * menu keeps its refresh item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. It is saved so a recreated activity knows the dialog
     * was open, and it gates refreshTrackInfoViews and the saving of the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * These view references are looked up lazily. onStop clears seekBar and titleView so that the
     * next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM; // set in onStart() based on user preference

    /**
     * Lowercases the prefix and adds a suffix, so "Audio" gives "audio_event".
     */
    private static String getEventCategory() {
        return AUDIO_PREFIX.toLowerCase() + "_event";
    }

    /**
     * A single toast reused by showToast, so quick repeated taps change its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    // Theme.
    private int accentColor = 0xdfffffff;
    /**
     * accentColor paints active controls and tintColor paints inactive indicators. Both start as
     * the same mostly opaque white, and applyThemeColors replaces them from the toolbar theme.
     */
    private int tintColor = 0xdfffffff;

    /**
     * When true, onCreateOptionsMenu pins share as an always-visible action; when false it removes
     * the share item.
     */
    private boolean showShareAsAction = true;

    /**
     * Receives the playback service's local broadcasts between onStart and onStop. Every broadcast
     * is ignored unless the service is playing this activity's playlist, so playback started from
     * another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data;

            if (!isPlayingPlaylist()) {
                return;
            }

            // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so the
            // service must send one of the enum names.
            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                data = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(data);

                switch (state) {
                    // A new track is loading: show its title, switch to the pause button, stop any
                    // blink, and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // onStop may have cleared seekBar, so it is looked up again before the reset.
                    // The title is blanked only when it is not already the no-track text, so that
                    // placeholder stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshSeekBar reads duration and position from the service and restarts the
                    // one-second progress updates.
                    case Playing:
                        refreshSeekBar();
                        updateControls(true);
                        startTitleBlink();
                        break;

                    // Pausing starts the blink of the time display, and startTitleBlink in the
                    // other states stops it again.
                    case Paused:
                        updateControls(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show each track's play state, so every state change redraws the list.
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while onStop has cleared seekBar, so no position is written into a stale
                // view.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. A non-empty text that arrives
                // while the player is stopped becomes blank unless the placeholder is already
                // showing, which matches the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if (!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches neither branch and has no effect here. Only ERROR reaches
                // this point, and its message, when present, replaces the title.
                data = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (data != null) {
                    setTrackTitle(data);
                }
            }
        }
    }

    /**
     * Every cache broadcast (status change, downloaded, deleted, loaded) redraws the rows, which
     * show each track's cache state; the intent's content is not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * current playlist while keeping the shuffle and repeat modes. NOT_LOADED falls back to
     * expanding from the resource arrays, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data;

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is true when the service had no list or was on this playlist, and
                // only then does the service follow the new list below.
                boolean matchedPlayService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember repeat and shuffle modes, they are not saved or loaded along with
                // other data.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio41101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and player state into the new list
                    // before the adapter draws it, so the playing row stays marked.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // A loaded list is written back through the manager. The expanded path relies
                    // on SAVE_AFTER_EXPANDING in the expand request instead.
                    savePlaylist();

                    // Hands the new object to the service and restarts it at position zero, but
                    // only when the service had no list or was on this playlist.
                    if (matchedPlayService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshSeekBar();

                    // refreshSeekBar does not start the pause blink, so a paused player of this
                    // playlist gets it back here after the swap.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is built again from the resource arrays
                // through the manager.
                expandPlaylist();

            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without saving, because the expand request
                // already asked the manager to save, and without a seek bar refresh.
                boolean matchedPlayService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember repeat and shuffle modes, they are not saved or loaded along with
                // other data.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio41101_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (matchedPlayService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the spinner never stays up after
                // an expand finishes.
                hideRefreshAction();

            } else if (!"com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS is parsed by valueOf and must be a PlaylistStatus name. PLAYLIST_SAVED
                // and save or load errors change nothing; only ERROR_EXPANDING stops the spinner.
                data = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");

                if (data != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop.
     */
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
     * Root view of the track-info dialog, inflated in onCreateDialog. refreshTrackInfoViews and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * The item whose info is being fetched. It is set before DLG_PROGRESS is shown and read by
     * onPrepareDialog. It is also parcelled into the saved state, so a recreated activity resumes
     * the fetch, and it is cleared when a result or a cancel arrives.
     */
    AudioItem pendingItem;

    /**
     * The running fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * The values the info dialog shows. showTrackInfo or the metadata callbacks fill them,
     * onSaveInstanceState keeps them, and trackInfoScrollY restores the dialog's scroll offset.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * A source for which isNewTrackHtml returns false, so onPrepareDialog shows empty metadata for
     * that live stream instead of starting a fetch. Being volatile, a write from any thread is
     * seen by the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Set by the service connections and null until the first one connects, so every use is
     * guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    // ServiceConnection for Audio Service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, and get() can yield null,
            // which the checks below allow for. serviceBound is set here on connection, not when
            // bindService is called.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshSeekBar();

            // The activity only now learns that its playlist is paused, so the blink starts here.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Three cases: the service holds this same playlist, so the activity adopts the
            // service's object and both share one current index; the service holds nothing, so it
            // is given this list; or it holds another playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist so both refer to the same object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // A track requested by the launching intent plays only if the service is stopped,
                // or is paused on a different playlist; otherwise current playback continues.
                // Either way the request is consumed, so a later reconnection does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Once the service is known, the buttons show the saved modes.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays true here, so onStop still unbinds after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * serviceBound means connected, and serviceBinding means a bind was requested. onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification and alarm entries in populateContextMenu and
     * their handling in onContextItemSelected; shareAllowed gates sharing the same way.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * Both are created in onCreate. savePosition stores the first fully visible row from the
     * layout manager, and refreshAdapter scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides between building the list locally and the load or expand path, and whether onRestart
     * and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay; // if true, play the first track once the service is ready
    private int autoPlayTrack = -1; // if non-negative, play this track once the service is ready
    /**
     * The list shown. It is replaced as a whole when the manager delivers one, and after
     * onServiceConnected it may be the very object the service holds.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoader;

    // ServiceConnection for Audio Cache Service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheBound is set here as well as from bindService's return value in onStart.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Selects the master cache file, then merges the per-activity file, "Audio" plus
            // "41101_cache.dat", into it and deletes it.
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge per-activity cache files into the master file.
            String fileName = AUDIO_PREFIX + "41101_cache.dat";
            cacheService.mergeAndDeleteCache(fileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private boolean cacheBound;

    /**
     * Reconciles the cache service's record for each playlist item with what is on storage and
     * with the player. It runs in the background and returns whether any record changed, so
     * onPostExecute redraws the rows only then. The loops stop as soon as the task is cancelled,
     * as onStop does. The activity field must be set before execute, since every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio41101 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            // Needs both a playlist and the cache service; without them nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // available means caching is enabled; a saved record counts as present only when
                // caching is available and its file exists.
                boolean available = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The player's current item is used only when the player is on this playlist;
                    // otherwise AudioItem.empty() is used, and isCurrent is only ever read
                    // together with isSamePlaylist.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioCurrent = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, and the loop also ends as soon as the task is
                    // cancelled.
                    int expected = activity.playlist.size();

                    for (int i = 0; i < expected && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.source;
                            boolean isCurrent = item.isSameItem(audioCurrent);
                            // Only items for which the cache service has a loaded record are
                            // reconciled.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // Reset a saved file that is no longer available on local storage.
                                    if (!(available && activity.hasCachedFile(uri))) {
                                        activity.cacheService.setSaved(uri, false);
                                        modified = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked saved when its file exists,
                                    // and reset to READY otherwise. Either way the record has
                                    // changed.
                                    if (available && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued remote track that is not a live
                                // stream starts downloading. A record still marked playing or
                                // streaming that is not the player's current track of this
                                // playlist becomes STOPPED. Example: the player moves from track 2
                                // to track 3, so track 2's PLAYING record is set to STOPPED here
                                // and track 3 is set to PLAYING below.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track takes its status from the player.
                            if (isSamePlaylist && isCurrent) {
                                // Playing from a stream gives STREAMING, other playing gives
                                // PLAYING, and paused gives PAUSED. Any other player state leaves
                                // the record unchanged and does not count as a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // player not ready
                    int expected = activity.playlist.size();
                    // Without the player, only the stored-file checks run. A saved record whose
                    // file is gone is unsaved, and a finished download is marked saved or reset to
                    // READY depending on whether its file exists. Records in any other state are
                    // skipped.
                    for (int i = 0; i < expected && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.source;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (available && activity.hasCachedFile(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && activity.hasCachedFile(uri)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed flag for onPostExecute, which redraws only when it is true.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean modified = (Boolean) param;
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                // Refresh adapter if any visual modifications were made.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible; the period is set
            // inside BlinkTimer. Without a time view the tick does nothing and the phase does not
            // advance.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick after the blink starts hides the text that was visible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created on the thread that constructs the activity, its main thread, so posted runnables run
     * there. showTrackInfo and onPrepareDialog post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Applies a mode to both the local and the service playlist, updates the button, stores the
     * mode under PLAYLIST_MODE and shows an optional toast. getShuffleMode reads that key back, so
     * later reads report the saved value, not a playlist's field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's list is shuffled on its own only when its items differ from the local
        // list's; when both hold the same items, the shuffle above already applied, so a second
        // one is skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the service gets the mode through its setter, the local
     * list gets it by field, and it is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins, and a missing key gives SEQUENTIAL. valueOf throws on a stored
     * value that is not a ShuffleMode name. The fallback through playlist, service and SEQUENTIAL
     * runs only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same rule as getShuffleMode: the REPEAT_MODE preference wins with OFF as its default, and
     * the fallback chain runs only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * A fixed-name preferences file holds shuffle and repeat modes. savePosition and
     * refreshAdapter use the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's player state and current index. refreshAdapter scrolls back to listIndex. It is
     * called from onPause and before a manual refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
        return getString(R.string.Audio41101_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return AUDIO_PREFIX;
    }

    /**
     * Builds the controls, restores the saved fields and reads the auto-play request. It then gets
     * the playlist by one of three routes: the manager's current list when the manager is active,
     * a load of the saved list when the list is expandable, or a list built at once from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41101_activity_title);

        // The controls bar is a ViewStub inflated here. With View.NO_ID as the inflated id, the
        // inflated root keeps whatever id its layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All buttons route to onClick; play and pause are kept in fields because updateControls
        // swaps their visibility.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        Intent intent;
        boolean restoringTrackInfo;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so RecyclerView can skip relayout of itself on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote. A parcelled pendingItem means an info fetch was
        // in progress, so the restore counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Going through setTrackTitle also refills statusText and the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            restoringTrackInfo = false;
        }

        // The launching intent may name a track to auto-play. The request is consumed once the
        // service and the playlist are both ready, in onServiceConnected or refreshAdapter.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // The manager is not active, so this screen starts the list itself: an expandable list is
        // loaded from the saved file, and any other list is built here.
        if (!Audio41101_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41101_track_types, R.array.Audio41101_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally waitMS is 24 × 3600 × 1000 = 86,400,000 ms, one day, sent as the load's
                // MAX_AGE_MILLISECS. It is 0 when track info is showing or being restored.
                long waitMS = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 3600 * 1000L : 0L;
                loadPlaylistFromFile(waitMS);
            } else {
                // A list that needs no expanding is built at once from the resource arrays. Its id
                // and owner match expandPlaylist, so both paths give a playlist with the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio41101/playlist_351664_214224_41101";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio41101_track_files,
                        R.array.Audio41101_track_titles,
                        R.array.Audio41101_track_descriptions,
                        R.array.Audio41101_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();

                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // The manager already holds a list, so it is used directly. Only a fresh start with no
            // saved state recomputes expandability; a restored instance keeps its saved flags.
            playlist = Audio41101_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshAdapter();
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41101_track_types, R.array.Audio41101_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand still running shows the spinner, or defers it until the menu exists.
            if (Audio41101_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The display can be null, in which case displayRotation stays at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * With newColor at -1 the accent comes from the toolbar theme's active color; otherwise
     * newColor is used. The tint is the theme's inactive color for that accent, or the accent
     * itself without a toolbar theme. Play, pause, skip icons and time texts get the accent, and
     * shuffle and repeat get the tint. -1 is also the int of opaque white (0xFFFFFFFF), so passing
     * white selects the theme color.
     */
    private void applyThemeColors(int newColor) {
        // Determine colors.
        int toolbarTheme;
        if (newColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int[] primaryColor = ThemeUtils.getToolbarColors(this, toolbarTheme);
                accentColor = ThemeUtils.getActiveColor(primaryColor);
            }
        } else {
            accentColor = newColor;
        }

        tintColor = accentColor;
        toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int[] primaryColor = ThemeUtils.getToolbarColors(this, toolbarTheme);
            tintColor = ThemeUtils.getInactiveColor(primaryColor, accentColor);
        }

        // Apply colors.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * -1 for newController leaves the bar's background as it is; the accent follows
     * applyThemeColors' own -1 rule.
     */
    @Override
    protected final void applyColors(int newController, int newAccent) {
        if (newController != -1) {
            controlsColor = newController;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(newAccent);
    }

    /**
     * Acquires everything onStop releases: the playback service binding, four receivers, and the
     * started and bound cache service. It ends with a seek bar refresh.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Take player type from preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to either the new or existing service.
        if (!serviceBound && !serviceBinding) {
            // Set before the call, so another onStart before the connection arrives does not bind
            // a second time.
            serviceBinding = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so registrations pair one to one.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            // cacheBound comes from bindService's return value, true when the bind request was
            // accepted, so another onStart does not bind again before the connection arrives.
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

        // Reflects whatever the service is doing, or resets the controls if the service is not yet
        // known.
        refreshSeekBar();
    }

    /**
     * An expandable list is brought up to date when the activity returns from being stopped.
     * EXPANDED expands it again, and SAVED reloads the file with a one-day maximum age; any other
     * status does nothing. A non-expandable list returns before the ads are refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If we aren't expandable, the playlist is loaded when onCreate() is called.
        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        PlaylistStatus status = Audio41101_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFromFile(24 * 3600 * 1000L);
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is written on every pause, so refreshAdapter can restore it after
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it
     * releases, in the same groups onStart acquired them, the task, the bindings and the
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && playlist != null && !Audio41101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) makes the background loop's isCancelled checks end it early, and a
        // cancelled task's onPostExecute does not run.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing these makes the lazy lookups find fresh views, and progressRunnable stops
        // rescheduling itself once seekBar is null.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any info fetch and stops the blink timer; the services were already unbound in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Marks the instance as retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads. The scroll offset is saved only while the
     * info dialog is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", shoutcastInfo);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to load "Audio41101_playlist.json", with diffMS as MAX_AGE_MILLISECS. The
     * answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long diffMS) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.action.LOAD", null, this, Audio41101_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41101_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", diffMS);
        startService(intent);
    }

    /**
     * First sets the manager's current playlist to one with no tracks added, carrying the same id,
     * owner and modes as the list onCreate builds. Then it sends the four resource array ids and
     * asks for a save after expanding. The spinner shows until PLAYLIST_EXPANDED or an expand
     * ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41101_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41101/playlist_351664_214224_41101";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio41101_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41101_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41101_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41101_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41101_track_types);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41101_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * True for any non-null source other than lastBadHtml; a null source gives false.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Kept by onCreateOptionsMenu when needRefreshAction is set and null otherwise. While it is
     * null, showRefreshAction only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned as an action with its icon or removed from the menu.
        if (showShareAsAction) {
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

        // Without the refresh action, the item is removed and the reference cleared, so the
        // spinner calls fall back to the deferred flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Checks one radio item in each submenu from the saved modes: SEQUENTIAL checks off and any
     * other shuffle mode checks on; ONE_TRACK checks single, ALL_TRACKS checks all, and anything
     * else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem updateItem = shuffleMenu.findItem(id);
                if (updateItem != null) {
                    updateItem.setChecked(true);
                }
            }
        }
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem updateItem = modeMenu.findItem(id);
                if (updateItem != null) {
                    updateItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items do not mark themselves handled, so super also sees them. The repeat items
     * act only with a playlist, and otherwise fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves the scroll position, re-expands the list, and logs two analytics events, one
            // with the activity name and one without.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventCategory();
                getString(R.string.Audio41101_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41101");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Picks the share text in order: the service's now-playing text wrapped in
            // listening_to, plus the current item's source when it is a URL; else the local
            // playlist's current item through describeTrack; else the formatter's title for
            // selectedTrack. Example: now-playing "N" with a URL item of source "S" gives
            // listening_to("N") + " S".
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    String nowPlaying = NowPlayingFormatter.getTitle(this, selectedTrack);
                    description = getString(R.string.listening_to, nowPlaying);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Negative indexes such as RecyclerView.NO_POSITION are ignored; any other index plays and is
     * logged.
     */
    @Override
    public final void onTrackSelected(int track) {
        if (track < 0) {
            return;
        }
        playTrack(track);

        getEventCategory();
        getString(R.string.Audio41101_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41101");
    }

    /**
     * Each entry's group id names the action and its item id is the track index, and
     * onContextItemSelected decodes both. An invalid index gets no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, or no telephony manager at all.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without the bound cache service, CacheItem.empty() decides which download
                // entries appear.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved) {
                    menu.add(19, track, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, track, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a manager, the ringtone choice stays available.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The item id is the track index set by populateContextMenu. An id of -1 and any unknown group
     * go to super, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();
            // The fetch itself starts in onPrepareDialog, which reads pendingItem when
            // DLG_PROGRESS is shown.
            if (groupId == 6) {
                // track info
                if (playlist != null) {
                    AudioItem song = playlist.getItem(id);
                    if (song != null) {
                        song.type.isLiveStream();
                        pendingItem = song;
                        showDialog(DLG_PROGRESS);
                    }
                }
                return true;
            }

            Intent intent = null;
            boolean changed = false;
            switch (groupId) {
                // Setting a sound can need two grants in order: write-settings access first,
                // through requestWriteSettingsPermission and onActivityResult, then storage,
                // through requestRingtonePermission. The category (1, 2 or 3) travels with the
                // track in pendingPermissionType and pendingPermissionTrack.
                case 1: // set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Shares the row's describeTrack text, falling back to the formatter's title for
                // selectedTrack when it is empty; the errors are shown as toasts.
                case 4: // share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    String nowPlaying = NowPlayingFormatter.getTitle(this, selectedTrack);
                                    description = getString(R.string.listening_to, nowPlaying);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play and load PendingIntents each get a fresh request code.
                            // PendingIntents are matched by Intent.filterEquals, which ignores
                            // extras. Without FLAG_UPDATE_CURRENT, a reused code would hand back
                            // an earlier PendingIntent still carrying another track's TRACK_INDEX.
                            int requestCode = RequestCodes.next();
                            // Both are immutable, as Android 12 and later require a mutability flag.
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41101_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio41101_PlaylistManager.createLoadIntent(this, "Audio41101_playlist.json");
                            playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, flags);
                            if (service != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.source, false, true, service);
                                } else {
                                    // Without a bound cache service, the same download goes out as
                                    // an intent carrying the URI, the auto-play flag and the play
                                    // PendingIntent.
                                    Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getEventCategory();
                                getString(R.string.Audio41101_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio41101");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.source);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track and log it.
                case 14:
                    playTrack(id);

                    getEventCategory();
                    getString(R.string.Audio41101_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41101");
                    break;

                case 15:
                    playTrack(id);

                    getEventCategory();
                    getString(R.string.Audio41101_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41101");
                    break;

                // Pause and stop act only when the row is the service's current track of this
                // playlist; the resume position is cleared before the action is sent.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the current track, the player also seeks to 0. For any other track, only the
                // cache's stored position is reset, which needs the cache service. Rows redraw
                // only when something changed.
                case 18: // reset playback position
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getSource(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getSource(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.source);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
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
     * Remembers the request, then either asks for storage permission or, when it is already
     * granted, starts setAsSound at once and clears the pending request.
     */
    private void requestRingtonePermission(int category, int id) {

        pendingPermissionType = category;
        pendingPermissionTrack = id;

        // Without storage permission, a rationale dialog comes first if Android asks for one;
        // otherwise the request goes straight out.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Check if user previously denied request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals the category here, so the
                                        // request code again names the sound type.
                                        ActivityCompat.requestPermissions(Audio41101.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The request code is the category, so onRequestPermissionsResult maps 1, 2 and 3
                // back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, category);
            }
        } else {
            // Permission granted, it's safe to write the file.
            switch (category) {
                case 1:
                    setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons go to okListener, whose default branch clears the pending request when the
     * cancel button is pressed. A dismissal by back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the sound category, and the track comes from pendingPermissionTrack. An
     * empty grantResults, as from an interrupted request, sets nothing. The pending fields are
     * cleared for every request code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Opens the system screen where the user grants write-settings access to this package;
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int category, int id) {

        pendingPermissionType = category;
        pendingPermissionTrack = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open up permission settings for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, ASK_PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * resultCode is not consulted; the grant is read from canWriteSettings. When access was
     * granted and a request is waiting, it moves on to the storage step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ASK_PERMISSION_WRITE_SETTINGS) {
            // Resume the pending request once write settings permission is granted.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * May be called from a fetch callback, so the UI work is posted through handler. infoTask and
     * pendingItem are cleared first, so a late cancel of the progress dialog finds no task to
     * stop.
     */
    void showTrackInfo(AudioItem item, StreamMetadata result) {
        infoTask = null;
        pendingItem = null;

        // The result is compared by reference with what StreamMetadata.empty() returns.
        if (handler != null) {
            final AudioItem finalItem = item;
            final StreamMetadata finalResult = result;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_PROGRESS);

                    // A null or an empty result shows only the item title.
                    if (finalResult == null || finalResult == StreamMetadata.empty()) {
                        trackTitle = finalItem.title;
                        shoutcastInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (finalResult.getSongTitle().length() > 0) {
                            trackTitle = finalItem.title + separator + separator + finalResult.getSongTitle();
                        } else {
                            trackTitle = finalItem.title;
                        }
                        // Builds five lines: online when streamStatus is non-zero and offline
                        // otherwise, then current and unique listeners, peak, maximum and bitrate.
                        // For the title, item "T" with song "S" gives "T", a blank line, then "S".
                        StringBuilder builder = new StringBuilder().append(getString(finalResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
                        builder.append(getString(R.string.metadata_current_listeners, finalResult.currentListeners, finalResult.uniqueListeners)).append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners, finalResult.peakListeners)).append(separator);
                        builder.append(getString(R.string.metadata_max_listeners, finalResult.maxListeners)).append(separator);
                        builder.append(getString(R.string.metadata_bitrate, finalResult.bitrate));
                        shoutcastInfo = builder.toString();
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    // The analytics label depends on whether the item's source differs from
                    // lastBadHtml.
                    if (isNewTrackHtml(finalItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void clearTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        shoutcastInfo = "";
        trackDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
     */
    void applyTrackInfo() {
        if (pendingItem != null) {
            pendingItem.artist = trackArtist;
            pendingItem.album = trackAlbum;
            pendingItem.year = trackYear;
        }
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // Title field is always displayed. If it's blank, use default string.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    titleText.setText(trackTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist field is hidden if there is none.
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView fieldText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist == null || trackArtist.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (fieldText != null) {
                    fieldText.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (fieldText != null) {
                    fieldText.setText(trackArtist);
                    fieldText.setVisibility(View.VISIBLE);
                }
            }

            // Album field is hidden if there is none.
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            fieldText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum == null || trackAlbum.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (fieldText != null) {
                    fieldText.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (fieldText != null) {
                    fieldText.setText(trackAlbum);
                    fieldText.setVisibility(View.VISIBLE);
                }
            }

            // Year field is hidden if there is none.
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            fieldText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear == null || trackYear.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (fieldText != null) {
                    fieldText.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (fieldText != null) {
                    fieldText.setText(trackYear);
                    fieldText.setVisibility(View.VISIBLE);
                }
            }

            // Shoutcast field is hidden if there is no shoutcast data.
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            fieldText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastInfo == null || shoutcastInfo.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (fieldText != null) {
                    fieldText.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (fieldText != null) {
                    fieldText.setText(shoutcastInfo);
                    fieldText.setVisibility(View.VISIBLE);
                }
            }

            // Description field is hidden if there is none.
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            fieldText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription == null || trackDescription.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (fieldText != null) {
                    fieldText.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (fieldText != null) {
                    fieldText.setText(trackDescription);
                    fieldText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; ScrollView
                    // clamps scrollTo to the content, so scrolling earlier could land short of the
                    // saved offset.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before every show. In the info dialog, both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                        })
                        .create();
                break;

            case DLG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Removing the dialog makes the next showDialog create a fresh one, and
                        // clearing pendingItem keeps a recreated activity from restarting the
                        // fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_PROGRESS);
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
     * Starting DLG_PROGRESS is what begins the fetch. Its branch depends on the item: a live
     * stream fetches stream metadata, an asset is read through its file descriptor, and anything
     * else is read as a file. Each branch either stores the new task in infoTask or posts a
     * runnable that ends the wait.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            refreshTrackInfoViews();
        }

        else if (id == DLG_PROGRESS) {
            // Get the AudioItem we are holding for this dialog.
            final AudioItem item = pendingItem;
            // A missing item, for example after recreation without one, posts the
            // could-not-get-info runnable instead of leaving the spinner up.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio41101_UnableToGetTrackInfoRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // A live stream whose source isNewTrackHtml rejects skips the network and shows empty
            // metadata straight away.
            if (item.type.isLiveStream()) {
                if (isNewTrackHtml(item.source)) {
                    final AudioItem finalItem = item;
                    pendingItem = item;
                    MetadataFetchTask.ResultListener callback = new Audio41101_TrackInfoResultListener(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.source});
                    return;
                }
                showTrackInfo(item, StreamMetadata.empty());
                return;
            }

            pendingItem = item;

            MetadataCallback callback = new Audio41101_TrackInfoMetadataCallback(this, item);

            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                infoTask = task;
                try {
                    // Assets in a playlist folder are opened by their path within that folder.
                    String uri = item.source;
                    String folder = playlist != null ? playlist.folder : null;
                    // Example: folder "f" and source "a.mp3" give "f/a.mp3"; a null or empty
                    // folder gives "a.mp3". openFd throws IOException when the asset cannot be
                    // opened as a descriptor, for instance when it is stored compressed.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();

                    // On failure the progress dialog gives way to what the item itself says, so no
                    // dialog waits on a task that never started.
                    if (handler != null) {
                        handler.post(new Audio41101_TrackInfoFallbackRunnable(this, item));
                    }
                }
                return;
            }
            // Any source that is neither a live stream nor an asset goes to FileInfoTask.
            FileInfoTask task = new FileInfoTask(callback);
            infoTask = task;
            task.execute(new String[]{item.source});
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and, for a ringtone, that the device has telephony. Each
     * failure gets its own toast. When all pass, the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSound(final int id, final int category) {

        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundTypeLabel = getSoundTypeLabel(category);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeLabel),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && category == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", category);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(category)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels and anything else throws; setAsSound's
     * callers always map categories 1 to 3 onto those three.
     */
    private String getSoundTypeLabel(int type) {
        String name;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    private boolean canWriteSettings() {
        // No special permission is needed for versions below API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * For example, title "T", artist "A" and year "Y" with no album give "T (A, Y)", and a stream
     * then gets a space and its URI appended. Without a title, the URI alone is used. A non-empty
     * result goes through the listening_to string; an empty one stays empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For a URL item the source follows after one space; the title is never empty in
                // this branch, so the space is always added.
                description = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.source : title;
            } else {
                String uri = item.source;
                if (uri != null && uri.length() > 0) {
                    description = item.source;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Dispatches by view id: transport buttons talk to the service, and the shuffle and repeat
     * indicators change modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play always hands the local playlist to the service and plays its current index, or 0
        // without a playlist, taking over from any other playlist the service had.
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio41101.this, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventCategory();
                getString(R.string.Audio41101_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41101");
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio41101.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio41101.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // Previous and next go through the service only while it plays this playlist.
            // Otherwise they move the local list's cursor and redraw the rows, so the next play
            // starts from there.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio41101.this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio41101.this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expanding the action view shows the spinner. With no menu item yet the request is only
     * recorded, and onCreateOptionsMenu repeats it once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when no menu item exists yet.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time once a second. It reposts itself only while the service is
     * playing, so a pause, a stop, a missing service or a cleared seekBar ends the loop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on every call. While the service plays this playlist, it enables
     * seeking, sets the max to the duration, fills the title, position and total, and starts the
     * ticks while playing. Otherwise everything resets to 0:00, the no-track title and the play
     * button, and the rows redraw.
     */
    private void refreshSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only track the service if it is playing this activity's playlist.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown yet or it is
                    // the placeholder, so a message such as an error stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the ticker's setProgress calls arrive with
                        // fromUser false and so never seek the player back.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button appears only when the service is actually playing.
                updateControls(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateControls(boolean playing) {
        // Pause is shown only while this activity's playlist is playing.
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent color. SEQUENTIAL and any other mode
     * reset the drawable and take the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // Show indicator colors.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both active modes end with the accent color, and
     * OFF or any other mode uses the inactive tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {

        // Show indicator colors.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int mainTint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(mainTint);
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String displayText) {

        if (displayText != null && displayText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look up their view lazily and skip the write when the layout has no such
     * view.
     */
    private void setTotalTime(String time) {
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
     * statusText is updated even when no title view exists, so the saved state and the placeholder
     * checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blink and leaves the time view shown. Nothing happens until the time view has been
     * looked up.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the location
     * the service maps the path to.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with the new one. When the two are identical, only the player
                // state is copied below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service list from a different playlist is left as it is and not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when it points at the item the player is on.
                    // Otherwise the player's item is found in the new list, first as an item and
                    // then by source. Example: the player is on source S at index 5 of the old
                    // list; the reloaded list holds S at index 3, so 3 becomes its current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows can show it, and then the service takes
                // the new list from position zero.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the playlist, then scrolls to
     * the saved listIndex. With both a playlist and the service known, it applies the same
     * auto-play rule as onServiceConnected; otherwise the request waits for that callback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create a new Adapter if none exists.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41101));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A named track plays only if the service is stopped, or paused on another playlist; the
        // request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing queued, it returns without touching pendingAutoPlay.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Sets the local current index, then resolves the item through the adapter, so nothing plays
     * without an adapter, an item at that index and a known service. The service gets the list and
     * a play action for the index.
     */
    private void playTrack(int trackID) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackID);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter, not the playlist, decides whether the index names an item.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackID) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio41101.this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackID);
            startService(intent);

            // Force the title view to be looked up again.
            titleView = null;

            // If the service is not yet bound, it is bound with the same play intent and the
            // method returns; onServiceConnected then refreshes the seek bar and controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    /**
     * Puts this playlist into the manager first, so the SAVE request writes it to
     * "Audio41101_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41101.PlaylistManager.action.SAVE", null, Audio41101.this, Audio41101_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41101_playlist.json");
        Audio41101_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
