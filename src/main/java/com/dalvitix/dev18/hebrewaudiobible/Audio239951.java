/*
 * Shows one playlist in a scrolling list with music controls, and drives playback through a bound
 * audio service while a second bound cache service downloads remote tracks and tracks their state.
 * onCreate builds the playlist from resource arrays or asks a playlist manager service to load or
 * expand it; the manager answers with local broadcasts that replace the playlist and hand it to
 * the audio service. onStart binds both services and registers four local receivers, and onStop
 * undoes each of them. Context-menu entries show track info dialogs, share text, manage downloads
 * and set system sounds after a chain of permission requests.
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
 * This activity shows a playlist and allows the user to play the audio tracks, skip between
 * them, etc.
 */
public class Audio239951 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one state object. checkActivityState
     * passes it with the literal "none" to its check and returns that result unchanged.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    protected RecyclerView recyclerView;     // The RecyclerView holding the playlist.
    protected LinearLayoutManager layoutManager;

    // Background color of the music controls.
    private int toolbarBackgroundColor;

    private boolean playlistExpandable;     // If false, playlist is already expanded.
    private boolean retainingInstance;      // True while the activity is being recreated for a configuration change.
    /**
     * Read only as the index handed to NowPlayingFormatter.getTitle when a share text comes out
     * empty; it starts at -1.
     */
    int currentTrackIndex = -1;

    /**
     * Read from the starting intent's "AutoPlayTrack" extra in onCreate. Whichever of
     * refreshAdapter or onServiceConnected first sees both a playlist and a connected service
     * consumes it and resets it to -1, so the track is started at most once per creation.
     */
    private int autoPlayTrack = -1;         // If set to anything other than -1, start playing that track automatically.
    private boolean pendingPlaylistSync;    // If set to true, start playing track at position 0 once there's a service and a playlist.
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is
     * outstanding, paired with pendingTrackIndex below. Both go into the saved instance state, so
     * a result that arrives after the activity was recreated still knows what to set. Every ending
     * of the flow, whether granted, denied or cancelled, puts both back to -1.
     */
    private int pendingWriteType = -1;      // Type of write waiting for a permission. If -1, then nothing pending.
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    // Reused to show short status messages.
    private Toast toast = null;

    // Colors of the music controls, taken from the theme or set by the caller.
    private int accentColor = 0xdfffffff;
    /**
     * applyControlColors, called from onCreate and from applyColors, overwrites both color fields.
     * The accent tints the play, pause, previous and next buttons, both time labels, the title and
     * any indicator that is switched on; the secondary color tints the shuffle and repeat
     * indicators while they are off.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Assigned each time onCreateDialog builds dialog 2, so it always refers to the newest dialog
     * layout. clearTrackInfoRequest fills it, and onSaveInstanceState reads its scroll view's
     * position while the dialog is up.
     */
    View trackInfoView;         // Used in the dialog that shows the selected track's info.
    // These fields hold the data of the last time the dialog was used, so that the information
    // is still there after restoring state.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before showDialog(3) in onContextItemSelected and read by onPrepareDialog to choose how
     * to fetch the info. It is saved as a parcelable, so a fetch interrupted by recreation starts
     * again; showTrackInfo, updateTrackInfo and a cancelled loading dialog clear it.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch. onDestroy and the loading dialog's cancel listener cancel it, and the
     * result paths drop the reference once they finish.
     */
    TrackInfoTask infoLoadingTask;
    // The last stream page that yielded no information.
    volatile String lastBadHtml;

    private boolean cacheServiceBound;              // If true, this activity is bound to the audio cache service.
    private boolean serviceBound;                   // If true, this activity is bound to the audio service.
    /**
     * serviceBindRequested turns true as soon as bindService is called, while serviceBound only
     * turns true in onServiceConnected. onStart checks both, so a second bind is never issued
     * while the first connection is still on its way.
     */
    private boolean serviceBindRequested;           // If true, a binding request has been made

    /**
     * Saved and restored with the instance state, so a refresh that began before the menu was
     * rebuilt still shows its indicator once onCreateOptionsMenu runs.
     */
    private boolean startProgressWhenReady;         // If true, the progress indicator will be started once the refresh menu item exists.
    private boolean needRefreshAction;              // If true, the toolbar will contain a Refresh option.
    /**
     * Each of these flags is checked twice: populateContextMenu reads it to decide whether the
     * entry appears, and onContextItemSelected reads it again before acting on that entry.
     */
    private boolean ringtoneAllowed = false;        // If false, the context menu's ringtone option will not be shown.
    private boolean notificationAllowed = false;    // If false, the context menu's notification option will not be shown.
    private boolean alarmAllowed = false;           // If false, the context menu's alarm option will not be shown.
    private boolean shareAllowed = true;            // If false, the context menu's share option will not be shown.
    private boolean shareOptionAllowed = true;      // If false, the toolbar will not contain a shortcut for the share function.

    // When the player is paused, the current time blinks.
    private boolean titleBlinkVisible = false;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * activity, which is the main thread, so runnables posted here from fetch callbacks run where
     * views may be touched.
     */
    private final Handler mainHandler = new Handler();      // Used to run things on the UI thread.
    private int displayRotation = -1;

    // Keep track of refresh menu item so that we can start/stop the progress
    // indicator dynamically.
    private MenuItem refreshMenuItem;

    // Manage the local-only broadcast listeners of this activity.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null exactly while its receiver is unregistered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null. That keeps registrations balanced over repeated start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * May be null until the resource arrays are built or the playlist manager reports a loaded or
     * expanded list, which is why almost every method checks it. After the audio service connects,
     * it can become the very instance the service holds, so pointer and mode changes made here are
     * then seen by the service too.
     */
    private Playlist playlist;              // Current playlist.

    private TrackInfoLoader cacheObserver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Lower-cases the type name and appends the suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    /**
     * Each step here is guarded by a flag or a null field, so it happens once per visible period
     * and is undone step by step in onStop. updatePlaybackUi runs last so the controls reflect
     * whatever the service already holds; while no service reference is held, it resets them to
     * the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // With BIND_AUTO_CREATE the bind creates the service if it is not running. The service
            // object arrives later in mPlayerConnection.onServiceConnected, which is where
            // serviceBound becomes true; the return value of this call is not kept.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers for the different broadcasts.
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent through the same in-process
            // manager, so these receivers hear this app's own audio service. The five actions are
            // exactly the ones AudioServiceReceiver tells apart.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These actions carry this activity's own prefix, so only results from the playlist
            // manager for this playlist reach PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns whether the bind was accepted; storing it here means onStop only
            // unbinds a cache connection that was actually requested.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Reflect the current state of the audio service.
        updatePlaybackUi();
    }

    /**
     * Only an expandable playlist is revisited when the activity comes back from being stopped. If
     * the manager reports EXPANDED, a new expansion is requested and nothing else happens; if it
     * reports SAVED, the file is reloaded when it is no older than a day; any other status keeps
     * the playlist already in memory.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio239951_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it's not older than a day.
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

    @Override
    protected void onPause() {
        super.onPause();

        // Written on every pause so that refreshAdapter can scroll back to the first fully visible
        // row whenever the list is rebuilt, even in a later process, since preferences persist on
        // disk.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save a copy of this playlist only if the playlist manager is not
        // already saving or expanding it.
        if (playlistExpandable && !Audio239951_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or still requested binding is undone, and both flags are reset.
        if (serviceBound || serviceBindRequested) {
            unbindService(mPlayerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Make sure to unregister all broadcast receivers.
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
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Remove references to views to avoid leaks.
        trackTitleView = null;
        // Both are looked up again on demand: setTrackTitle finds the title view when the field is
        // null, and updatePlaybackUi finds the seek bar on every call.
        seekBar = null;

        // Besides collapsing the refresh item, this clears startProgressWhenReady, so a screen
        // that stopped in the middle of a refresh does not start the indicator by itself when its
        // menu is next built.
        stopRefreshAnimation();
    }

    /**
     * cancel(true) asks the fetch to stop and may interrupt its thread. pendingAudioItem and the
     * service reference are dropped, and the blink timer is stopped so its runnable no longer
     * toggles the time view.
     */
    @Override
    protected void onDestroy() {
        if (infoLoadingTask != null) {
            infoLoadingTask.cancel(true);
            infoLoadingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every value written here is read back in onCreate rather than in onRestoreInstanceState, so
     * each key string must match the one used there exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            // Possibly in the middle of getting track info so save the item.
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the info dialog is up; otherwise the key is
        // absent and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollLayout != null) {
                trackInfoScrollY = scrollLayout.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        // Stored so that a permission flow which outlives a recreation, for example a rotation
        // while a system dialog is on screen, still finds its sound type and track in
        // onRequestPermissionsResult or onActivityResult.
        outState.putInt("PendingPermissionType", pendingWriteType);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the content ad into the same layout that onCreate fills, after the base class's own
     * refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Called whenever the playlist field changes. The first call attaches a PlaylistAdapter and
     * later calls only swap its playlist; then the list scrolls to the row saved by
     * savePlaylistState. Finally it may start playback: autoPlayTrack takes precedence, and
     * pendingPlaylistSync otherwise asks for track 0. Without a service reference both requests
     * stay untouched for onServiceConnected.
     */
    private void refreshAdapter() {
        // If the recyclerView already has an adapter, use it to reload the playlist.
        // Otherwise create a new one.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio239951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Load the 'listIndex' preference. This is the last viewed item position.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // The index comes from this activity's own preferences file, not the shared file that
            // holds the modes; with nothing stored the list starts at row 0.
            int listIndex = sp.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing automatically if autoPlayTrack or pendingPlaylistSync was set.
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 while the service is paused on another playlist starts
            // track 3; while paused on this same playlist nothing starts and the paused position
            // is kept; while stopped, track 3 starts. In every case autoPlayTrack returns to -1.
            if (autoPlayTrack >= 0) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending sync the method returns here, leaving pendingPlaylistSync
                // unchanged.
                if (!pendingPlaylistSync) {
                    return;
                }
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(0);
                }
            }
            pendingPlaylistSync = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service every time, so pressing it switches the service
        // over even if another playlist was playing. The track index sent is the playlist's
        // current pointer, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio239951_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239951");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself;
            // otherwise only this activity's pointer moves and the list redraws, so the next play
            // starts from the newly selected row. The next button below follows the same rule.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode is read from the shared preferences, so the toggle follows the last
            // stored choice even before a service or playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saved with the instance state; when it comes back true, onCreate passes a maximum age of 0
     * to loadPlaylist.
     */
    boolean showingTrackInfo;           // Set to true when the track info dialog is shown, set to false when it is dismissed.

    /**
     * Adds no tracks itself; the playlist manager fills the list during expansion. The id string
     * is the same one onCreate gives the playlist it builds from the arrays, and the repeat and
     * shuffle modes come from the shared preferences.
     */
    private Playlist.PlaylistExpander createPlaylistExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239951/playlist_351664_214224_239951";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        return expander;
    }

    /**
     * The empty built playlist is published to the manager before the service starts, and the
     * intent names the four resource arrays and the file to write. SAVE_AFTER_EXPANDING asks the
     * manager to store the result; the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver does
     * not call savePlaylist. The refresh indicator runs until that receiver sees PLAYLIST_EXPANDED
     * or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Request an expansion of the playlist. The result is reported by the playlist
        // manager through a local broadcast.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239951_PlaylistManager.class);
        Playlist.PlaylistExpander expander = createPlaylistExpander();
        Audio239951_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239951_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239951_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239951_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239951_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239951_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * False whenever no service reference is held or no playlist exists yet. It gates the playback
     * broadcasts, the seek bar, the pause button and the previous and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED, after which the receiver adopts the file's
     * playlist, or PLAYLIST_NOT_LOADED, after which the receiver asks for an expansion instead.
     * onRestart passes one day, and onCreate passes 0 when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.action.LOAD", null,
                this, Audio239951_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239951_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than through the
     * intent, which carries only the file name, so it is set before startService sends the
     * request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.action.SAVE", null,
                this, Audio239951_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239951_playlist.json");
        Audio239951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter's item-click callback; a negative position is ignored. Playback goes through
     * playTrack, so while no service is connected a click only moves the playlist pointer.
     */
    @Override
    public final void onTrackSelected(int item) {
        // Play the clicked item.
        if (item < 0) {
            return;
        }

        playTrack(item);
        getEventName();
        getString(R.string.Audio239951_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239951");
    }

    /**
     * Moves the playlist pointer first, then plays only when the adapter has an item at that index
     * and a service reference exists; otherwise the pointer change is all that happens. The
     * service receives the play request through startService, with resume playback turned off and
     * its start position set to 0.
     */
    private void playTrack(int item) {
        // Make sure the playlist has its current track pointer pointing to
        // the provided item before calling startService.
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playingItem = null;
        if (adapter != null) {
            playingItem = (AudioItem) adapter.getItem(item);
        }
        if (playingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", item);
            startService(intent);

            // Bind to the service if needed, otherwise update the UI right away.
            trackTitleView = null;
            // The title view is looked up again on the next setTrackTitle. If the connection is
            // not up yet, binding with the same intent lets onServiceConnected refresh the
            // controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named file, which any screen opening the same name
     * shares, while the list position uses the activity-specific file from getPreferences.
     */
    private SharedPreferences getPreferences8() {
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to this playlist, to the indicator and to the stored
     * preference, in that order. Menu items pass null and change the mode silently; the repeat
     * button passes text and shows it in a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sp = getPreferences8();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes the change to disk before returning and reports whether it
                // succeeded; the result is not checked here.
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
        // Switch modes on both the activity's and the service's playlist. The service may be
        // using its own playlist instance which may be in a different state than the activity's.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Example: with the service holding a playlist whose items differ from this one,
            // turning shuffle on shuffles both lists; with matching items only this activity's
            // list is shuffled, so the same order is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null
                    || servicePlaylist.hasSameItems(playlist) == false)) {
                // Only shuffle the service playlist if it's not the same
                // as this activity's playlist, which was just shuffled.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences sp = getPreferences8();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * The stored name wins, with OFF when nothing is stored; a stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * OFF fallbacks below are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getPreferences8();
        Playlist.RepeatMode mode = null;
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Copy from service if preference is not available.
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL for a missing
     * value and the same exception for an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sp = getPreferences8();
        Playlist.ShuffleMode mode = null;
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                // Copy from activity's playlist if preference is not available.
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Copy from service if preference is not available.
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Keys in the shared file from getPreferences8. Changing a key string leaves values stored
     * under the old one unread, so modes chosen earlier would fall back to their defaults.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences file, written together by savePlaylistState.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_PLAYER_STATE = "playerState";

    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Does nothing until onCreate has created the layout manager.
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on screen,
     * which is stored as 0, so the restored list then starts at the top. The player state and
     * current track are added only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Get the current list index and save it in SharedPreferences.
            // This is the index to be restored upon resuming this activity.
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == RecyclerView.NO_POSITION) {
                p = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, p);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The share item becomes a permanent toolbar action when allowed and is removed otherwise. The
     * refresh item is kept only when needRefreshAction is set and is remembered in refreshMenuItem
     * so the indicator can be started and stopped later; a refresh that began before the menu
     * existed gets its indicator here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionAllowed) {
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
            if (startProgressWhenReady) {
                // The refresh started before the menu was created.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked submenu items follow the modes stored by the
     * buttons. Any shuffle mode other than SEQUENTIAL checks the on item, and any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeMenuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(shuffleModeMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatModeMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only items this method handles set result to true; everything else, including the two
     * shuffle items, is also passed to the base class. The three repeat items are handled only
     * while a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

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
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // Save the current position just in case
                // the list is about to be replaced.
                savePlaylistState();

                // The playlist manager reports the result through a local broadcast.
                expandPlaylist();

                getEventName();
                getString(R.string.Audio239951_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239951");
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // When the service has a track, its now-playing text is used unless it equals
            // no_track, with the source of a remote current item appended. Otherwise this
            // playlist's current item supplies the text. An empty result falls back to
            // NowPlayingFormatter's title. Example: now-playing "N" and a remote item with source
            // "u" give the listening_to text for "N", a space and "u".
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    // If currently playing, get the title, which may be a song name.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && nowPlaying.equals(
                            getString(R.string.no_track)) == false) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += playingItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                // If there was no text, then at least return a valid string about this activity.
                if (listeningTo.length() == 0) {
                    String nowPlaying = NowPlayingFormatter.getTitle(this, currentTrackIndex);
                    listeningTo = getString(R.string.listening_to, nowPlaying);
                }

                // Launch the intent.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                result = true;
                break;
            // Sends the stop action when a service reference exists; the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    String statusText;

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and 11,
     * 12, 13 and 19 for downloads. Nothing is added for a position outside the playlist, and the
     * info entry appears only when the track object exists.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Use the track title as the header text.
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony; hasTelephony counts a device without a
            // TelephonyManager as having it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() is consulted instead, and its
                // saved flag and state decide which download entries appear.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(track.source) : CacheItem.empty();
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
     * An item id of -1 belongs to some other menu and goes to the base class, as does any group
     * not listed below. Every handled group returns true, even when its guards kept it from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // The fetch does not start here: showDialog(3) creates the loading dialog, and
        // onPrepareDialog, which runs before each showing, starts the fetch for pendingAudioItem.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem playingItem = playlist.getItem(position);
                if (playingItem != null) {
                    playingItem.type.isLiveStream();
                    pendingAudioItem = playingItem;
                    showDialog(TRACK_INFO_LOADING_DIALOG);
                }
            }
            return true;
        }

        Intent shareIntent = null;
        switch (groupId) {
            // When the app cannot yet write system settings, the settings screen comes first and
            // onActivityResult continues with the storage step afterwards. Groups 2 and 3 follow
            // the same two-step path for their own sound type.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String listeningTo = getListeningToText(track);

                            // Share text is built from the chosen track; an empty result falls
                            // back to the formatter's title for currentTrackIndex.
                            if (listeningTo.length() == 0) {
                                String nowPlaying = NowPlayingFormatter.getTitle(this,
                                        currentTrackIndex);
                                listeningTo = getString(R.string.listening_to, nowPlaying);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download, then play. The play intent carries the track index, the playlist id, the
            // manager's action prefix, the track title when non-empty, and a PendingIntent for a
            // load of the saved playlist file. The two PendingIntents each get their own request
            // code from RequestCodes.next().
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && track.type.isLiveStream() == false) {
                        // Download the track and play it once it's cached.
                        int currentRequestCode = RequestCodes.next();

                        Playlist newPlaylist = playlist;
                        String newPlaylistTitle = track.title;

                        Intent newOnPlayIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
                                this, AudioService.class);
                        newOnPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                        newOnPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if (newPlaylist != null) {
                            newOnPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                        }
                        newOnPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239951_PlaylistManager.getActionPrefix());
                        if (newPlaylistTitle != null && !newPlaylistTitle.isEmpty()) {
                            newOnPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", newPlaylistTitle);
                        }

                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Without FLAG_UPDATE_CURRENT, an equal intent under the same code would
                        // return the existing PendingIntent instead of a new one. Both are
                        // immutable, as Android 12 and later require a mutability flag.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Intent newPlaylistLoadIntent = Audio239951_PlaylistManager.createLoadIntent(
                                this, "Audio239951_playlist.json");
                        newOnPlayIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        newPlaylistLoadIntent, flags));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                currentRequestCode,
                                newOnPlayIntent,
                                flags);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes by startService as a DOWNLOAD intent with the source,
                            // AUTOPLAY true and the play PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.source, false,
                                        true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio239951_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239951");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: no PendingIntent is built, and the unbound path sends AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && track.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.source);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.source);
                    }
                }
                break;

            // Groups 14 and 15 both play the row exactly like a click on it, and are logged the
            // same way.
            case 14:
                playTrack(position);
                getEventName();
                getString(R.string.Audio239951_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239951");
                break;

            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio239951_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239951");
                break;

            // Pausing, and stopping in group 17, apply only when this row is the current track of
            // the playlist the service is playing; the resume flag is cleared and the start
            // position reset to 0 before the action is sent.
            case 16:
                if (audioService != null && playlist != null
                        && isPlayingThisPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && isPlayingThisPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // Resets a track's stored playback position to 0. For the row the service is currently
            // on, playback also seeks to the start; any other row only changes the cache service's
            // record, which needs a bound cache service. The list redraws only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean changed = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getSource(position), 0);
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

            // Deletes the cached file through the bound service, or by a DELETE intent with the
            // source when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(track.source);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", track.source);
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

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestStoragePermissionAndSet(int type, int position) {
        // The pending fields are set first, so the rationale dialog and onRequestPermissionsResult
        // can read them later. Three paths follow: when already granted, the sound is set at once
        // and the fields cleared; when a rationale is due, a dialog offers the request; otherwise
        // the system request goes out directly. Both request paths use the type, 1, 2 or 3, as the
        // request code.
        pendingWriteType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239951.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingWriteType);
                                        break;
                                    default:
                                        // Negative button does the same thing as the cancel callback.
                                        pendingWriteType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingWriteType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is granted, so the sound can be set right now.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingWriteType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The package URI opens this app's own page of the write-settings screen, and
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION identifies the return in onActivityResult,
     * which continues with the storage step.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        // Ask the user to grant the write settings permission in the system settings.
        // The result arrives in onActivityResult.
        pendingWriteType = type;
        pendingTrackIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                // Negative button does the same thing as the cancel callback.
                                pendingWriteType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingWriteType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener that tells them apart by which; the cancel listener
     * covers a dialog dismissed without a button, and both callers clear the pending request
     * there.
     */
    private void showPermissionRationale(String label, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(label)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only a non-empty result whose first entry is granted sets the sound, using the track index
     * stored earlier; a denial or an empty array sets nothing. The pending fields are cleared
     * afterwards for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingWriteType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M) on, so older versions answer true
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // The WRITE_SETTINGS permission does not need to be requested
        // prior to M.
        return true;
    }

    /**
     * Whether the permission was granted is read from canWriteSettings, not from resultCode. A
     * grant continues the stored request through requestStoragePermissionAndSet, and a refusal
     * drops it. The base class sees every result, this one included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Check if there's a pending request and complete it.
                if (pendingWriteType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingWriteType, pendingTrackIndex);
                }
            } else {
                pendingWriteType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise only PHONE_TYPE_NONE
     * reports a device that cannot place calls.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for a ringtone a device with telephony; each failure shows its own toast. The work
     * itself is left to SetRingtoneService, which gets the item, the playlist folder and the sound
     * type and reports through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem playingItem = null;
                if (playlist.isValidIndex(position)) {
                    playingItem = playlist.getItem(position);
                }
                if (playingItem != null) {
                    if (playingItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let a service do all the operations.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM",
                                playingItem);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other; each caller
     * in this class passes one of the three.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Kept apart from the permission request codes 1 to 3, which arrive in
     * onRequestPermissionsResult rather than onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids 2 and 3 also appear as plain numbers in the helper classes at the end of this
     * class, so a change here has to be made there as well.
     */
    private final static int TRACK_INFO_DIALOG = 2;

    private final static int TRACK_INFO_LOADING_DIALOG = 3;

    /**
     * May be called from a fetch thread, so the work is posted to the main handler. The task and
     * pending item references are dropped first; the posted code replaces the loading dialog with
     * dialog 2 and fills the fields dialog 2 shows. Example: title "T" with song title "S" gives
     * "T", two line separators, then "S"; an empty song title leaves just "T".
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata metadata) {
        infoLoadingTask = null;
        pendingAudioItem = null;

        if (mainHandler != null) {
            // This might be running in a background thread
            // so post to the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_LOADING_DIALOG);

                    String soundcastText = null;
                    if (metadata != null
                            && metadata != StreamMetadata.empty()) {
                        // Add the stream's song title and status to the track info.
                        String divider = System.getProperty("line.separator");
                        String shoutcastTitle = metadata.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + divider + divider
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline depending on whether streamStatus is
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined by the platform's line separator.
                        soundcastText = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + divider
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + divider
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + divider
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + divider
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = soundcastText;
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
                    showDialog(TRACK_INFO_DIALOG);

                    // Logged as valid unless the source equals the page last recorded as bad.
                    if (isNewHtml(audioItem.source)) {
                        Analytics.logEvent("Audio", "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void hideProgressIndicator() {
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
    void updateTrackInfo() {
        if (pendingAudioItem != null) {
            pendingAudioItem.artist = trackInfoArtist;
            pendingAudioItem.album = trackInfoAlbum;
            pendingAudioItem.year = trackInfoYear;
        }
        infoLoadingTask = null;
        pendingAudioItem = null;
    }


    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void clearTrackInfoRequest() {
        // Fill in the dialog only if currently showing the track info.
        if (showingTrackInfo && trackInfoView != null) {
            TextView t = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
            if (t != null) {
                // An empty or null title shows the track_has_no_title text instead of a blank
                // line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    t.setText(trackInfoTitle);
                } else {
                    t.setText(getString(R.string.track_has_no_title));
                }
            }

            // The artist section and the album, year, stream-status and description sections after
            // it follow one pattern: heading, separator line and text are all visible when the
            // value is non-empty and all GONE otherwise, so an empty section leaves no gap in the
            // dialog.
            View heading = trackInfoView.findViewById(
                    R.id.artist_heading);
            t = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(
                        R.id.artist_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoArtist);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(
                        R.id.artist_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(
                    R.id.album_heading);
            t = (TextView) trackInfoView.findViewById(
                    R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(
                        R.id.album_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(
                        R.id.album_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(
                    R.id.year_heading);
            t = (TextView) trackInfoView.findViewById(
                    R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(
                        R.id.year_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoYear);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(
                        R.id.year_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
            t = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
            if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoShoutcast);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(
                    R.id.description_heading);
            t = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                heading = trackInfoView.findViewById(
                        R.id.description_line);
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoDescription);
                    t.setVisibility(View.VISIBLE);

                    // Restore the scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling earlier could be held back by the old content height. The offset
                    // comes from the saved state or is 0 for a freshly shown dialog.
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(
                        R.id.description_line);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * A null source is never new. Example: after the fetch for page "p" reported that it is not a
     * status page, lastBadHtml is "p", so a later request for "p" returns false and
     * onPrepareDialog skips the fetch.
     */
    private boolean isNewHtml(String fromUri) {
        return (fromUri != null
                && fromUri.equals(lastBadHtml) == false);
    }

    /**
     * These are managed dialogs: showDialog calls this only once per id until removeDialog
     * discards the dialog. Dialog 2's OK button and its cancel both clear showingTrackInfo.
     * Cancelling the loading dialog cancels the running fetch and removes the dialog, so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_LOADING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadingTask != null) {
                            infoLoadingTask.cancel(true);
                            infoLoadingTask = null;
                            pendingAudioItem = null;
                            removeDialog(TRACK_INFO_LOADING_DIALOG);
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
     * Runs before every showing, including the automatic re-showing of managed dialogs after a
     * recreation, so a loading dialog restored with a saved pendingAudioItem starts its fetch
     * again. With no item, an error toast is posted; a live stream is queried unless its page is
     * the last one known to be bad; an asset or file is read for its tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            clearTrackInfoRequest();
        } else if (id == TRACK_INFO_LOADING_DIALOG) {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else {
                if (audioItem.type.isLiveStream()) {
                    // Only query the stream again if its page is not the last
                    // one that yielded no information.
                    if (isNewHtml(audioItem.source)) {
                        pendingAudioItem = audioItem;
                        MetadataFetchTask.ResultListener callback = new TrackInfoResultListener(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoLoadingTask = fetchTask;
                        fetchTask.execute(audioItem.source);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // This is not a stream. It could be a file or an android asset.
                    pendingAudioItem = audioItem;
                    MetadataCallback callback = new TrackInfoMetadataCallback(this, audioItem);
                    // An asset is opened as a file descriptor from the app's assets; any other
                    // source is handed to FileInfoTask as a path.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoLoadingTask = assetTask;
                        try {
                            String trackFileName = audioItem.source;
                            // Prepend the playlist's folder (if set) to work with assets.
                            if (playlist != null && playlist.folder != null
                                    && !"".equals(playlist.folder)) {
                                // Example: folder "f" and source "a.mp3" open "f/a.mp3"; a null or
                                // empty folder leaves the source as it is.
                                trackFileName = playlist.folder + "/" + trackFileName;
                            }
                            // openFd throws IOException if the asset cannot be opened as a file
                            // descriptor. The info dialog then shows what the item itself says.
                            assetTask.execute(getAssets().openFd(trackFileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        infoLoadingTask = fileTask;
                        fileTask.execute(audioItem.source);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text as title, then optional album, artist and year in parentheses, then
     * the remote URI. For example, title "T", artist "B" and year "Y" give "T (B, Y)", and a
     * remote URI "u" is appended as "T (B, Y) u". An item without a title uses its URI. A
     * non-empty result is wrapped in the listening_to string; an empty one stays empty.
     */
    private String getListeningToText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String nowPlayingTitle = item.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                // If metadata exists, add it to the track title.
                String metadataAlbum = item.album;
                String metadataArtist = item.artist;
                String metadataYear = item.year;
                boolean hasAlbum = (metadataAlbum != null
                        && metadataAlbum.length() > 0);
                boolean hasArtist = (metadataArtist != null
                        && metadataArtist.length() > 0);
                boolean hasYear = (metadataYear != null
                        && metadataYear.length() > 0);
                // With all three present the order is album, artist, year: title "T" with "A", "B"
                // and "Y" gives "T (A, B, Y)"; album and year alone give "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlayingTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += metadataAlbum;
                        if (hasArtist) {
                            nowPlaying += ", " + metadataArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + metadataYear;
                        }
                    } else if (hasArtist) {
                        nowPlaying += metadataArtist;
                        if (hasYear) {
                            nowPlaying += ", " + metadataYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += metadataYear;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = nowPlayingTitle;
                }

                // Append the track's address.
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.source;
                }
            } else {
                nowPlayingTitle = item.source;
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                    nowPlaying = item.source;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Walks the playlist on a background thread and brings each loaded cache record in line with
     * the files on disk and, when a service reference exists, with what it is playing.
     * onPostExecute redraws the list only if a record changed and the task was not cancelled.
     * doInBackground reads activity without a null check, so the field has to be set before
     * execute; onStop cancels a running task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio239951 activity;

        @Override
        protected final void onCancelled() {
            // Nothing to do here.
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (isCancelled() == false && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Bring the cache service's state of the playlist's items in line with
                // the cached files and the audio service.
                boolean cacheEnabled = CacheSettings.isEnabled();
                // Queued items are only handed to the downloader when automatic downloads are
                // enabled, and a disabled cache makes every saved file count as missing.
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead; the mirroring step further down also requires
                    // sameCurrentPlaylist.
                    AudioItem currentItem = sameCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.source;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A saved record whose file is gone, or whose cache is disabled,
                                // is marked unsaved. A DOWNLOADED record that is not yet saved
                                // becomes saved when its file exists and READY when it does not.
                                if (cacheItem.saved) {
                                    // Check that the file is still there.
                                    boolean doExist = cacheEnabled
                                            && activity.cachedFileExists(fromUri);
                                    if (doExist == false) {
                                        activity.audioCacheService
                                                .setSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean doExist = cacheEnabled
                                            && activity.cachedFileExists(fromUri);
                                    if (doExist) {
                                        activity.audioCacheService.setSaved(
                                                fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                fromUri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                // Next, a QUEUED record may start downloading, and a PLAYING or
                                // STREAMING record for any row other than the service's current
                                // one becomes STOPPED, so only one row can show as playing.
                                if (downloadAllowed && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && item.type.isLiveStream() == false) {
                                        activity.audioCacheService.download(item.source);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING
                                        || currentCacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameCurrentPlaylist || !isCurrentItem)) {
                                    // This is not the current item, so it's not playing.
                                    activity.audioCacheService
                                            .setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the audio service's playback state for the current item.
                            if (sameCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service reference only the file checks run; no playback state is
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.source;

                            if (activity.audioCacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    boolean doExist = cacheEnabled
                                            && activity.cachedFileExists(fromUri);
                                    if (doExist == false) {
                                        activity.audioCacheService
                                                .setSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean doExist = cacheEnabled
                                            && activity.cachedFileExists(fromUri);
                                    if (doExist) {
                                        activity.audioCacheService.setSaved(
                                                fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                fromUri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    // Whether the cache service has the file with the given name on disk.
    private boolean cachedFileExists(String fileName) {
        // False for a null or empty name or an unbound cache service; otherwise it asks the file
        // system whether the path the cache service gives for that name exists.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * If the menu has not been built yet, the flag makes onCreateOptionsMenu start the indicator
     * later; otherwise the refresh item's action view is expanded now and the flag cleared.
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

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239951_activity_title);
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * A background of -1 keeps the current background; a control color of -1 makes
     * applyControlColors take the colors from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        applyControlColors(controlColor);
    }

    // Colors the music controls. If color is -1, the color is taken from the toolbar theme.
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarResId = ThemeUtils.getThemeResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this,
                        toolbarResId));
            }
        } else {
            accentColor = color;
        }

        // The secondary color starts equal to the accent and is replaced by the theme's inactive
        // color when a toolbar theme exists. Example: an explicit color with no toolbar theme
        // tints every control, indicators included, with that one color; -1 with no toolbar theme
        // keeps the previous accent.
        secondaryColor = accentColor;
        int toolbarResId = ThemeUtils.getThemeResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarResId),
                    accentColor);
        }

        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The broadcast manager is fetched first because onStart, which always follows, registers the
     * receivers with it. The rest wires up the controls, restores saved state, reads the auto-play
     * request, and then either waits for a running playlist manager request, builds the playlist
     * from the arrays, or asks the manager to load the saved file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239951_activity_title);

        // Inflate the music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialize the music controls.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // If the size of the RecyclerView doesn't change, this might help increase performance.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Reads back every key onSaveInstanceState wrote. restoringTrackInfo turns true when the
        // dialog was showing or a fetch was still pending, which later changes the maximum age
        // given to loadPlaylist. A restored status text goes straight into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                // Track info was still being loaded.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
            pendingWriteType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        } else {
            restoringTrackInfo = false;
        }

        // The starting intent may ask to play a specific track automatically.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistSync = false;

        // While the manager is still loading or expanding, no second request is sent, since its
        // broadcast will deliver the playlist. A fresh start works out expandability from the
        // arrays, a recreation keeps the restored flags, and the indicator restarts if an
        // expansion is running.
        if (Audio239951_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager will broadcast the result of the pending request.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239951_track_types,
                        R.array.Audio239951_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio239951_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239951_track_types,
                    R.array.Audio239951_track_files);

            // A playlist that cannot be expanded is built synchronously from the four resource
            // arrays, with no broadcast involved. refreshAdapter runs here before the service
            // connects, so an auto-play request waits for onServiceConnected.
            if (!playlistExpandable) {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio239951/playlist_351664_214224_239951";
                expander = expander.addTracks(this,
                        R.array.Audio239951_track_files,
                        R.array.Audio239951_track_titles,
                        R.array.Audio239951_track_descriptions,
                        R.array.Audio239951_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            } else {
                // An expandable playlist starts from the saved file if it is at most a day old;
                // otherwise the manager's PLAYLIST_NOT_LOADED answer leads the receiver to request
                // an expansion.
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    // The track info dialog is to be restored, so load the saved
                    // playlist regardless of its age.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyControlColors(-1);
    }

    /**
     * Every broadcast is dropped unless the service is playing this playlist, errors included.
     * State changes update the buttons, the seek bar, the time and the title, and then redraw the
     * list so each row can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcast if the current playlist is not the one
            // playing in the player.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra(
                        "com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra(
                        "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state text is missing or names no PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                    // Preparing already counts as playing for the buttons: the pause button shows,
                    // the time stops blinking and the seek bar starts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up when the field is empty. The title is emptied
                    // unless it already holds the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonVisible(false);
                        startTitleBlink();
                        if (statusText != null
                                && statusText.equals(
                                getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonVisible(true);
                        startTitleBlink();
                        break;

                    // Paused is the one state here that starts the blink timer, which toggles the
                    // current time's visibility until another state stops it.
                    case Paused:
                        setPlayButtonVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: an empty text shows no_track. A non-empty text that arrives while the
                // service is stopped and the title shows something other than no_track becomes
                // empty, so a stopped player does not show an old track name.
                String nowPlaying = intent.getStringExtra(
                        "com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && statusText.equals(
                            getString(R.string.no_track)) == false) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text and goes into statusText like any other
                // title.
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Does not look at the action: a download, a deletion, a status change and a load all lead to
     * a full redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private AudioService audioService;
    /**
     * On connection the service object is taken from the binder and the controls refreshed. If the
     * service already holds a non-empty playlist that is the same as this one, the activity adopts
     * the service's instance; if it holds none or an empty one, it gets this playlist; a different
     * playlist is left as it is. Pending auto-play or sync requests are then served, and the
     * indicators redrawn from the stored modes.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already has this playlist in memory so
                        // use its instance in this activity.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Example: autoPlayTrack 2 with the service stopped plays track 2; with the
                // service paused on this same playlist nothing starts. Either way the request is
                // consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistSync = false;
                } else if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * The service is first told the shared file name and then given this activity's own file name
     * through mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Make the cache service know which file to use from now on.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio239951_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible. The Paused broadcast, and a
     * paused service found on connection or after a load, start it; startTitleBlink and onDestroy
     * stop it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The seek bar is looked up on every call. When the service plays this playlist, the bar is
     * enabled and sized to the duration, the title is taken from the service only if none is shown
     * or it reads no_track, and a position or duration of -1 shows as 0:00. Otherwise every
     * control resets to the no-track state and the list redraws.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Reflect the service's state only if it is playing this playlist,
            // otherwise reset the controls.
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int audioPosition = audioService.getCurrentPosition();
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        setCurrentTimeText(TimeFormatter.format(audioPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater takes over and moves the bar once a
                        // second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates a drag from this class's own setProgress calls, so
                        // programmatic updates never seek. The time label follows the drag even
                        // when the service is on another playlist, but seeking only happens for
                        // this one.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayButtonVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Updates the seek bar and the current time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int playerPosition = audioService.getCurrentPosition();
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormatter.format(playerPosition));
                } else {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself only while the service is playing, so the loop ends
                // by itself once playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * true means playback: the pause button becomes visible and play GONE; false swaps them. A
     * request for true becomes false unless the service is playing this playlist.
     */
    private void setPlayButtonVisible(boolean visible) {
        // The pause button is shown only while this playlist is playing.
        if (visible) {
            if (isPlayingThisPlaylist() == false) {
                visible = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent tint; SEQUENTIAL and any
     * other value reset the icon and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in the
     * accent tint; OFF and any other value show the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);

                    repeatButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is created on first use and reused for every later message; null or empty
     * text shows nothing.
     */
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
     * The view is found once and cached; if the layout lacks it, the text is simply dropped.
     * setCurrentTimeText below works the same way.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons in the receivers use the last requested title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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
     * Handles the manager's answers. Loaded and expanded playlists replace the field, take the
     * stored modes, are synchronized with the service and shown; a missing saved playlist triggers
     * an expansion; and of the error statuses only an expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service if the service has no other playlist.
                boolean serviceUsesThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // serviceUsesThisPlaylist is computed above before the field is replaced, so it
                // compares the service's list with the old playlist: a service with no list, or
                // with the old one, is switched to the new list below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist restoredPlaylist = Audio239951_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistWithService(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager, under the same file
                    // name that loadPlaylist read.
                    savePlaylist();

                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There's no saved playlist, so expand it.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here and no playback refresh
                // follows; the indicator stops even when no playlist came back.
                boolean serviceUsesThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio239951_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistWithService(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The playlist is expanded so the refresh is done.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239951.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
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
    }

    // Gives the playlist to the audio service, keeping the service's current track selected.
    private void synchronizePlaylistWithService(Playlist newPlaylist) {
        // A service without a playlist simply gets the new one. If the service holds a different
        // playlist, nothing is handed over. For the same playlist, the service's current track is
        // located in the new list: by the service's index when that row still holds the playing
        // item, else by item, else by source. Example: a service index of -1 with a current item
        // whose source sits at row 2 of the new list selects row 2. The player state is copied
        // before handing over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfSource(currentItem.source);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Static, so it reaches the activity only through outer. A success hands the metadata to
     * showTrackInfo, which posts to the main thread. Only the not-a-status-page and no-status-page
     * errors record the url in lastBadHtml, which makes later requests for that page skip the
     * fetch.
     */
    static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
        final Audio239951 outer;
        final AudioItem item;

        TrackInfoResultListener(Audio239951 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onSuccess(StreamMetadata metadata) {
            this.outer.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onError(String url, int status) {
            if (status == MetadataFetchTask.ERROR_NOT_SHOUTCAST || status == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
                this.outer.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the track-info fields from the file or asset tags, or blanks the tags when there are
     * none, then updateTrackInfo copies them onto the pending item and clears the request. Dialog
     * 3 is the loading dialog and dialog 2 the info dialog; showDialog(2) leads to
     * onPrepareDialog, which fills the views again.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio239951 outer;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio239951 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            this.outer.removeDialog(3);
            this.outer.hideProgressIndicator();
            this.outer.trackInfoTitle = this.item.title;
            if (metadata != null) {
                this.outer.trackInfoArtist = metadata.artist;
                this.outer.trackInfoAlbum = metadata.album;
                this.outer.trackInfoYear = metadata.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.updateTrackInfo();
            this.outer.showingTrackInfo = true;
            this.outer.clearTrackInfoRequest();
            this.outer.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Used when the asset cannot be opened: the dialog shows only the item's own title and
     * description. The views are filled again by onPrepareDialog when dialog 2 shows, after these
     * fields are set.
     */
    final class TrackInfoFallbackRunnable implements Runnable {
        final Audio239951 outer;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio239951 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.hideProgressIndicator();
            this.outer.clearTrackInfoRequest();
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.updateTrackInfo();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when the loading dialog is prepared without a pending item: it removes that dialog
     * and reports the failure in a toast.
     */
    final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audio239951 outer;

        UnableToGetTrackInfoRunnable(Audio239951 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
