/*
 * Runs one audio playlist screen. It builds or loads the playlist and lists it in a RecyclerView,
 * then turns taps on the control bar, rows and menus into intents and calls on a bound
 * AudioService. A bound AudioCacheService queues, cancels and deletes downloaded copies of tracks.
 * For an expandable playlist, onCreate asks Audio41105_PlaylistManager to load or expand it, and
 * the manager's broadcasts later install the result, hand it to the player service and redraw the
 * list. onStart binds both services and registers four local receivers; onStop undoes that, so
 * audioService and cacheService can be null whenever a callback runs. Playback broadcasts reach
 * the seek bar, times, title and play/pause buttons only while the service plays this same
 * playlist, and shuffle and repeat modes persist in shared preferences.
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
 * Serves as its own click listener for the control bar, and as the adapter's listener for row taps
 * (onTrackSelected) and row long presses (populateContextMenu). Rows are addressed by their
 * adapter position throughout.
 */
public class Audio41105 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one state object; checkActivityState hands
     * it this activity with the "none" key and returns its verdict.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio41105_activity_title);
    }

    @Override
    protected final boolean checkActivityState() {
        return activityState.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int controlsColor, int toolbarColor) {
        // A controlsColor of -1 means none was given. The bar's background and the stored
        // controlsColor are then left alone, but the toolbar color is still passed on below.
        if(controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }

        this.applyThemeColors(toolbarColor);
    }

    private static String getEventName() {
        // "Audio".toLowerCase() is "audio", so this returns "audio_event" on every call.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Empty and without a super call, so leaving the screen through the home key has no behavior
     * of its own here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, because onStart and onStop register and unregister every
        // receiver through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio41105_activity_title);
        ViewStub musicControlsViewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so the control bar leaves no blank
            // space.
            if(musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need this activity as their click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton)this.findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes such as
        // notifyDataSetChanged do not force the RecyclerView to measure itself again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean checkForFreshTrackInfo = false;
        // Every key read here must match the key onSaveInstanceState writes. Absent keys give
        // null, false, or the stated defaults (0 for the scroll offset, -1 for the permission
        // pair).
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a track-info lookup was running when the old instance
            // died; onPrepareDialog(3) uses it to start the lookup again.
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                checkForFreshTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText and shows it in the title view,
            // so the restored title appears before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Both values stay -1 unless a ringtone, notification or alarm request was waiting on
            // a permission dialog or the system settings screen.
            this.pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh start. After rotation savedInstanceState
        // is non-null, autoPlayTrack keeps its -1 default, and the track is not started a second
        // time.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playFirstOnLoad is cleared before any load can finish, so no load started below plays
        // track 0 by itself.
        this.playFirstOnLoad = false;

        // While the manager is already active, this activity takes its playlist and waits for its
        // broadcasts instead of starting another request.
        if(!Audio41105_PlaylistManager.isActive(this)) {
            // Whether the playlist must be expanded is decided from the track types and track
            // files resource arrays alone.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio41105_track_types, R.array.Audio41105_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: with the track-info dialog open after rotation, loadExistingOnly is
                // true and maxAge is 0; otherwise maxAge is 86400000 ms, which is 24 hours. The
                // value reaches the manager as the MAX_AGE_MILLISECS extra.
                boolean loadExistingOnly = this.showingTrackInfo || checkForFreshTrackInfo;
                long maxAge = loadExistingOnly ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place from the resource arrays, with the
                // same id string that expandPlaylist uses and the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio41105/playlist_351664_214224_41105";
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio41105_track_files, R.array.Audio41105_track_titles, R.array.Audio41105_track_descriptions, R.array.Audio41105_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = this.getShuffleMode();
                configured.repeatMode = this.getRepeatMode();
                configured.ownerClass = this.getClass().getName();
                // audioService is still null this early in a new instance, so refreshPlaylistView
                // only sets the adapter and scroll position; auto-play waits for
                // onServiceConnected.
                this.playlist = configured.build();
                this.refreshPlaylistView();
            }
        } else {
            // Reuses the manager's playlist while a load, save or expansion is under way; it can
            // still be null, in which case the list stays empty until a manager broadcast arrives.
            this.playlist = Audio41105_PlaylistManager.getPlaylist();
            if(this.playlist != null) {
                this.refreshPlaylistView();
            }
            // Only on a fresh start; after recreation the restored playlistExpandable and
            // needRefreshAction values are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio41105_track_types, R.array.Audio41105_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The options menu does not exist yet, so startActionProgress only sets
            // startProgressWhenReady; onCreateOptionsMenu starts the spinner once the refresh item
            // exists.
            if(Audio41105_PlaylistManager.isExpanding(this)) {
                this.startActionProgress();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the accent from the toolbar theme instead of a
        // given color.
        this.applyThemeColors(-1);
    }

    /**
     * Tints the control bar. Play, pause, previous, next, title and both time labels get
     * accentColor. Shuffle and repeat get dimColor, their off look, until updateShuffleIcon or
     * updateRepeatIcon recolors them for the current mode.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme (theme id 0), accentColor keeps whatever value it already
        // had, starting with its field initializer.
        if(color == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.accentColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeId));
            }
        } else {
            this.accentColor = color;
        }

        // dimColor falls back to accentColor when there is no toolbar theme, so both indicators
        // then look exactly like the active buttons.
        this.dimColor = this.accentColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeId), this.accentColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(this.accentColor);
        }

        TextView time = (TextView)this.findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(this.accentColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        String actionName;
        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice. onStop unbinds if either flag is set.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            actionName = "com.example.dev18.hebrewaudiobible.audio.action.START";
            // This START intent is only bound, never started, so the binding alone creates the
            // player service if it is not already running.
            Intent startIntent = new Intent(actionName, null, this, AudioService.class);
            startIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field. Every start/stop pair therefore registers each
        // receiver once.
        if(this.playerReceiver == null) {
            actionName = "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(actionName);
            String nowPlayingAction = "com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(nowPlayingAction);
            String positionAction = "com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED";
            filter.addAction(positionAction);
            String trackChangedAction = "com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED";
            filter.addAction(trackChangedAction);
            String action = "com.example.dev18.hebrewaudiobible.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory("android.intent.category.DEFAULT");
            this.playerReceiver = new AudioServiceReceiver();
            if(this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            actionName = "com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(actionName);
            String errorAction = "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR";
            filter.addAction(errorAction);
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's results: loaded, not loaded, saved, expanded and error.
        // PlaylistManagerReceiver turns each into a playlist swap, an expansion or a spinner stop.
        if(this.playlistReceiver == null) {
            actionName = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(actionName);
            String notLoadedAction = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(notLoadedAction);
            String savedAction = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(savedAction);
            String playlistExpandedAction = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(playlistExpandedAction);
            String action = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if(!this.cacheBound) {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound is taken from bindService's return value, so a bind that fails leaves it
            // false and the next onStart tries again.
            this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Any of these four cache broadcasts makes AudioCacheServiceReceiver redraw every row.
        if(audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // On the first start audioService is still null, so this resets the controls to the
        // no-track state; onServiceConnected calls it again once the service is known.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only for expandable playlists, and refreshes ads only in that case as well.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus message = Audio41105_PlaylistManager.getStatus(this);
            // EXPANDED asks for a fresh expansion, SAVED reloads the saved file with the 24-hour
            // limit, and any other status leaves the current playlist in place.
            if(message == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(message == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Writes the scroll position, player state and current index to this activity's own
        // preferences, where refreshPlaylistView reads listIndex back.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The content ad slot is filled again after the superclass refresh, using the same layout
        // and placement as in onCreate.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, because savePlaylist would replace the
        // manager's playlist through setPlaylist in the middle of that work.
        if(this.playlistExpandable && this.playlist != null && !Audio41105_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel(true) may interrupt the background pass; nulling the field lets a later start
        // create a new task.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are cleared, so the next onStart binds again and onServiceConnected runs
        // again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text again
        // on the next start. The next progress tick sees the seekBar field as null and stops
        // rescheduling itself.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh spinner if it is showing and clears any deferred start, so a
        // stopped screen never reopens with a stale spinner.
        this.stopActionProgress();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled, and pendingItem is dropped so no later callback
        // refers to a finished lookup.
        if(this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        this.blinkController.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written while a lookup is pending; onCreate then reads null for the key and does
        // not treat the load as a track-info restore.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastInvalidUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's own scroll view, and only while the info
        // dialog is open, so clearTrackInfoViews can scroll back to it after recreation.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingPermissionType", this.pendingPermissionType);
        outState.putInt("PendingPermissionTrack", this.pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts an expansion in the manager service. It hands over a bare playlist holding only
        // the id, load mode, modes and owner, plus the resource ids of the track arrays, so the
        // manager can add the tracks itself and is asked to save the result to the named file.
        String action = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, this.getApplicationContext(), Audio41105_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41105/playlist_351664_214224_41105";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        // The playlist is set on the manager before startService, so the manager already holds it
        // when the EXPAND intent arrives.
        Audio41105_PlaylistManager.setPlaylist(expandedPlaylist);
        String extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
        intent.putExtra(extraName, R.array.Audio41105_track_files);
        extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
        intent.putExtra(extraName, R.array.Audio41105_track_titles);
        extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        intent.putExtra(extraName, R.array.Audio41105_track_descriptions);
        extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        intent.putExtra(extraName, R.array.Audio41105_track_types);
        extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
        intent.putExtra(extraName, "Audio41105_playlist.json");
        extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        intent.putExtra(extraName, true);
        this.startService(intent);
        // Shows the refresh spinner, or defers it until the menu exists; a PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast stops it.
        this.startActionProgress();
    }

    /**
     * Puts the current playlist into the list and restores the saved scroll position. Once the
     * service is known, it may also start an auto-play track or track 0.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps the same adapter and listeners.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio41105));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is the first fully visible row saved by savePlaybackState, or 0 when nothing
        // was saved yet.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            // Example: autoPlayTrack 3 with a stopped service plays track 3. With the service
            // playing any playlist, nothing starts. In both cases autoPlayTrack becomes -1, so the
            // request is used only once.
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when
                // it is paused on a different playlist. A service that is playing, or paused on
                // this playlist, is not interrupted.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if(this.playFirstOnLoad) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                // With neither an auto-play track nor playFirstOnLoad there is nothing to start,
                // so the method returns here.
                return;
            }

            this.playFirstOnLoad = false;
        }

    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative positions, such as the -1 a RecyclerView reports for a row with no position,
        // are ignored.
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        Audio41105.getEventName();
        this.getString(R.string.Audio41105_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41105");
    }

    private void playTrack(int index) {
        // The index is set even when the track cannot be started below, so the list still reflects
        // the chosen row.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter. Without an adapter or a bound service,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        // The service takes this playlist and starts from position 0 without resuming a saved
        // position; the PLAY intent then names the track by index.
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            String playAction = this.audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, this.audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView forces the next updatePlaybackUi to take the new now-playing text
            // from the service.
            this.titleView = null;
            // If the binding was lost, the same PLAY intent is used to bind again, and
            // onServiceConnected refreshes the controls instead of the direct call below.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    /**
     * A named preferences file, separate from this activity's getPreferences file. Here it holds
     * REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this playlist, the indicator and the saved
     * preferences. The menu passes a null message and stays silent; the indicator button passes a
     * toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so a getRepeatMode right after this already sees
                // the new mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, then updates
     * the indicator and stores the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the list at once; SEQUENTIAL only changes the mode field
            // here and does not restore an order.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist p = null;
        if(this.audioService != null) {
            p = this.audioService.getPlaylist();
        }

        if(p != null) {
            p.shuffleMode = mode;
            // The service's list is shuffled separately only when it does not hold the same items
            // as this screen's list, or this screen has none. A list already shuffled above is not
            // shuffled a second time.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !p.hasSameItems(this.playlist))) {
                p.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            String savedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeat = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        // Reached only when the preferences object is null, since getString with a default returns
        // OFF for a missing key.
        if(repeat == null) {
            if(this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same pattern as getRepeatMode: the saved PLAYLIST_MODE name or SEQUENTIAL. The playlist and
     * service fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode saved = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            saved = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        if(saved == null) {
            if(this.playlist != null) {
                saved = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                saved = this.audioService.getShuffleMode();
            } else {
                saved = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return saved;
    }

    /**
     * Saves state to this activity's preferences only when the layout manager exists; nothing is
     * written before onCreate has set it.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // RecyclerView.NO_POSITION (-1) means no row is fully visible, for example an empty
            // list, and is stored as 0.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(this.playlist != null) {
                        // Player state is stored by enum name and the index as returned, which can
                        // be -1 when no track is selected.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu and decides which optional items it keeps.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareOption starts true, which pins the share item to the toolbar with the share
        // icon; when false, the item is removed.
        if(this.showShareOption) {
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

        // The refresh item exists only for playlists that can be refreshed. Capturing it lets
        // startActionProgress expand it, and a start deferred before the menu existed is carried
        // out now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startActionProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its shared items to the same menu, and its result becomes this
        // method's result.
        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the saved
     * modes even after the indicator buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatMenuItem;
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode currentMode = this.getShuffleMode();
                int itemId = 0;
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                repeatMenuItem = shuffleSubMenu.findItem(itemId);
                if(repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                // The off entry is the default; only ONE_TRACK and ALL_TRACKS pick another entry.
                int repeatModeItemId = R.id.repeat_mode_off;
                switch(currentRepeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatOffMenuItem = subMenu.findItem(repeatModeItemId);
                if(repeatOffMenuItem != null) {
                    repeatOffMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // This entry always answers with the no-current-track toast; it never scrolls.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can scroll
            // back to it when the expanded playlist arrives.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Audio41105.getEventName();
                this.getString(R.string.Audio41105_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41105");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The three repeat entries act only when a playlist exists; otherwise handled stays
            // false and the superclass receives the item.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds share text from the player when it has a track, else from this playlist's
            // current item.
            case R.id.share:
                String shareText = "";
                // Example: now-playing text "Song A" on a url item gives listening_to("Song A")
                // followed by a space and the item's source. The no_track placeholder is never
                // shared.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.source;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                // With no text from either source, the share text falls back to listening_to with
                // NowPlayingFormatter's title for stationIndex, which starts at -1.
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.stationIndex)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false for both shuffle entries, so after the mode is set the
            // superclass also receives the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the stop action only when the service is known, but reports the item handled
            // either way.
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The gate for every playback UI update: true only when the service exists and its playlist
     * counts as the same playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem cacheItem = this.playlist.getItem(position);
            if(cacheItem != null) {
                menu.setHeaderTitle(cacheItem.title);
                // Group 6 opens the track-info dialog for this row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // canSetRingtone, canSetNotification and canSetAlarm start false; the ringtone entry
            // also needs a phone that hasTelephony accepts.
            if(this.canSetRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() stands in, and its flags choose
                // among the entries like any other cache entry.
                CacheItem cacheEntry = this.cacheService != null ? this.cacheService.getItem(cacheItem.source) : CacheItem.empty();
                if(cacheEntry.saved) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if(cacheEntry.state == CacheItem.CacheState.QUEUED || cacheEntry.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }

        }
    }

    /**
     * Decodes the group ids set in populateContextMenu: 6 is info, 1 to 3 are sound settings, 4 is
     * share, 11 to 13 and 19 are cache actions, and 14 to 18 are playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group 6 is handled first and returns at once, since it only needs the playlist.
        int groupId = item.getGroupId();
        if(groupId == 6) {
            // track info
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(trackIndex);
                if(selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    // showDialog(3) opens the progress dialog, and onPrepareDialog(3) starts the
                    // lookup for pendingItem.
                    this.showDialog(3);
                }
            }

            return true;
        }

        Intent shareIntent = null;
        boolean positionReset = false;
        switch(groupId) {
            // Groups 1 to 3 pass the group number on as the sound type. When this app may not
            // change system settings, the settings-screen flow runs first and onActivityResult
            // resumes it.
            case 1:
                if(this.canSetRingtone) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithStoragePermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if(this.canSetNotification) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithStoragePermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if(this.canSetAlarm) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithStoragePermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares one row's description. A row whose describeTrack text is empty falls back to
            // the station title, as the toolbar share does.
            case 4:
                if(this.canShare) {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            String description = this.describeTrack(audioItem);
                            String shareText = description.length() == 0 ? this.getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.stationIndex)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download and play when done
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two codes are drawn from RequestCodes.next, so the play and the load
                        // PendingIntents never share a request code.
                        int requestCode = RequestCodes.next();
                        // FLAG_IMMUTABLE exists from API 23 (M) on; older versions get no flags.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playerIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                        playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title when non-empty, and a load PendingIntent for the same playlist
                        // file, so it can be fired after the download without this screen.
                        playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41105_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio41105_PlaylistManager.createLoadIntent(this, "Audio41105_playlist.json");
                        playerIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playerIntent, flags);
                        if(playIntent != null) {
                            // A bound cache service queues the download with the play intent.
                            // Otherwise an explicit DOWNLOAD intent with AUTOPLAY true carries the
                            // same PendingIntent.
                            if(this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.source, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(cacheIntent);
                            }

                            Audio41105.getEventName();
                            this.getString(R.string.Audio41105_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41105");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Same path as group 11 but without a play intent; the intent fallback
                        // sends AUTOPLAY false.
                        if(this.cacheService != null) {
                            this.cacheService.download(downloadItem.source);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", downloadItem.source);
                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if(cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.source);
                    }
                }
                break;
            // Groups 14 and 15 both start the row through playTrack and log a play event.
            case 14:
                this.playTrack(trackIndex);
                Audio41105.getEventName();
                this.getString(R.string.Audio41105_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41105");
                break;
            case 15:
                this.playTrack(trackIndex);
                Audio41105.getEventName();
                this.getString(R.string.Audio41105_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41105");
                break;
            // Pause and stop (17) apply only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    // For the track in play, the player seeks to 0 and the cache's stored position
                    // is cleared. For any other row, only the stored position is cleared, and only
                    // when the cache service is bound.
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getSource(trackIndex), 0);
                        }

                        positionReset = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getSource(trackIndex), 0);
                        positionReset = true;
                    }

                    // The rows are redrawn only when a position was actually reset.
                    if(positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's downloaded copy through the bound service, or through an explicit
            // DELETE intent when unbound.
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(trackIndex);
                    if(deleteItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteDownload(deleteItem.source);
                        } else {
                            Intent i = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", deleteItem.source);
                            this.startService(i);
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
     * Holds the request in pendingPermissionType and pendingTrackIndex, because the permission
     * answer arrives later in another callback.
     */
    private void setRingtoneWithStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String payload = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Once storage access is granted, the sound is set directly. Otherwise the sound type (1,
        // 2 or 3) becomes the request code that onRequestPermissionsResult switches on.
        if(ContextCompat.checkSelfPermission(this, payload) != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, the permission is requested only after the user
            // confirms the dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, payload)) {
                String rationale = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Anything other than the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio41105.this.pendingPermissionType = -1;
                                Audio41105.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the sound type set above, so
                                // the request code matches the direct path below.
                                ActivityCompat.requestPermissions(Audio41105.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio41105.this.pendingPermissionType);
                                break;
                            default:
                                Audio41105.this.pendingPermissionType = -1;
                                Audio41105.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio41105.this.pendingPermissionType = -1;
                        Audio41105.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(rationale, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{payload}, ringtoneType);
            }

        } else {
            // Group numbers map to setRingtone's types: 1 stays 1, 2 stays 2, and 3 becomes 4. The
            // same mapping appears in onRequestPermissionsResult.
            switch(ringtoneType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            // The pending pair is cleared only after the direct path; the asynchronous paths clear
            // it in their own callbacks.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument. A separate
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Finishes the storage-permission request started in setRingtoneWithStoragePermission, keyed
     * by the sound type used as the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array, as for an interrupted request, counts as not
                // granted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared for every request code, including ones passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to let this app change system settings, keeping the pending pair across the
     * trip to the settings screen.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String rationale = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio41105.this.pendingPermissionType = -1;
                        Audio41105.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package only; the "package:" uri names
                        // it.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri packageDataUri = Uri.parse("package:" + Audio41105.this.getPackageName());
                        settingsIntent.setData(packageDataUri);
                        // Request code 50 is the one onActivityResult waits for to resume the
                        // pending request.
                        Audio41105.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Audio41105.this.pendingPermissionType = -1;
                        Audio41105.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio41105.this.pendingPermissionType = -1;
                Audio41105.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

    /**
     * Before API 23 (M) this permission is not checked at runtime, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the info dialog for a stream once its metadata lookup ends. The work is posted to the
     * handler, so the views and dialogs are touched on its thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // The lookup is over, so the pending task and item are dropped before the dialog switch.
        this.pendingInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio41105.this.removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so only that exact object
                    // counts as no metadata.
                    if(info != null && info != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Song" give "Radio", two line
                        // separators, then "Song"; with no song title, only "Radio".
                        if(info.getSongTitle().length() > 0) {
                            Audio41105.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio41105.this.trackInfoTitle = item.title;
                        }

                        // A streamStatus other than 0 reads as online. The four counters and the
                        // bitrate follow, one per line, under the stream heading.
                        int onlineResId = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusString = Audio41105.this.getString(onlineResId);
                        String currentListenersString = Audio41105.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListenersString = Audio41105.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListenersString = Audio41105.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateString = Audio41105.this.getString(R.string.metadata_bitrate, info.bitrate);
                        Audio41105.this.trackInfoShoutcast = statusString + lineSeparator + currentListenersString + lineSeparator + peakListenersString + lineSeparator + maxListenersString + lineSeparator + bitrateString;
                    } else {
                        Audio41105.this.trackInfoTitle = item.title;
                        Audio41105.this.trackInfoShoutcast = "";
                    }

                    // Streams have no tag fields, so artist, album and year are blanked and their
                    // sections hide in clearTrackInfoViews.
                    Audio41105.this.trackInfoArtist = "";
                    Audio41105.this.trackInfoAlbum = "";
                    Audio41105.this.trackInfoYear = "";
                    Audio41105.this.trackInfoDescription = item.description;
                    Audio41105.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), since onPrepareDialog(2)
                    // fills the views only while it is set.
                    Audio41105.this.showingTrackInfo = true;
                    Audio41105.this.showDialog(2);
                    // Only the analytics label depends on whether the source differs from
                    // lastInvalidUrl.
                    if(Audio41105.this.hasNewTrackInfo(item.source)) {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }
    }

    /**
     * A null url or one equal to lastInvalidUrl counts as not new; onPrepareDialog then shows
     * empty metadata instead of fetching.
     */
    private boolean hasNewTrackInfo(String url) {
        return url != null && !url.equals(this.lastInvalidUrl);
    }

    /**
     * Managed dialogs: showDialog creates each id once and calls onPrepareDialog on every show.
     * removeDialog(3) discards the progress dialog, so the next lookup gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                        // after rotation and the playlist load in onCreate may use the 24-hour
                        // limit again.
                        Audio41105.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio41105.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the progress dialog cancels a running lookup, forgets its item and
                // discards the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(Audio41105.this.pendingInfoTask != null) {
                            Audio41105.this.pendingInfoTask.cancel(true);
                            Audio41105.this.pendingInfoTask = null;
                            Audio41105.this.pendingItem = null;
                            Audio41105.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Blanks the track-info fields before a fetch's result fills them.
     */
    void hideTrackInfoProgress() {
        // The scroll offset is reset too, so the next description starts at its top.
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
    void populateTrackInfo() {
        if(this.pendingItem != null) {
            // Only these three tag fields are copied; the title and description already come from
            // the item.
            this.pendingItem.artist = trackInfoArtist;
            this.pendingItem.album = trackInfoAlbum;
            this.pendingItem.year = trackInfoYear;
        }
        this.pendingInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void clearTrackInfoViews() {
        if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }

        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleText != null) {
            // An empty or null title shows the track_has_no_title text rather than a blank line.
            if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                titleText.setText(this.trackInfoTitle);
            } else {
                titleText.setText(this.getString(R.string.track_has_no_title));
            }
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text show only for a non-empty value.
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
                text.setText(this.trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
                text.setText(this.trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
                text.setText(this.trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
                text.setText(this.trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if(text != null) {
                text.setText(this.trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    // Posted so the scroll runs after the text is laid out; before layout the
                    // scroll view has no content height to move within.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Audio41105.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }

            if(line != null) {
                line.setVisibility(View.GONE);
            }

            if(text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Id 2 refreshes the info views. Id 3 starts the right lookup for pendingItem: stream metadata
     * for live streams, tag reading for assets and files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            clearTrackInfoViews();
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams get a network metadata fetch. A source equal to lastInvalidUrl
                // skips the fetch and opens the dialog with empty metadata.
                if(item.type.isLiveStream()) {
                    if(this.hasNewTrackInfo(item.source)) {
                        this.pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio41105_TrackInfoResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.pendingInfoTask = task;
                        String url = item.source;
                        task.execute(new String[]{url});
                    } else {
                        StreamMetadata cr = StreamMetadata.empty();
                        this.showTrackInfo(item, cr);
                    }
                } else {
                    this.pendingItem = item;
                    // One callback serves both asset and file lookups. It clears the pending state
                    // right away and posts the dialog switch to the handler.
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata) {
                            // Unreadable tags leave album, artist and year blank.
                            final String title = metadata != null ? metadata.title : null;
                            final String album = metadata != null ? metadata.album : "";
                            final String artist = metadata != null ? metadata.artist : "";
                            final String year = metadata != null ? metadata.year : "";
                            Audio41105.this.pendingInfoTask = null;
                            Audio41105.this.pendingItem = null;
                            if(Audio41105.this.handler != null) {
                                Audio41105.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio41105.this.removeDialog(3);
                                        // A non-empty tag title wins; otherwise the item's own
                                        // title is shown.
                                        Audio41105.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Audio41105.this.trackInfoAlbum = album;
                                        Audio41105.this.trackInfoArtist = artist;
                                        Audio41105.this.trackInfoYear = year;
                                        Audio41105.this.trackInfoShoutcast = "";
                                        Audio41105.this.trackInfoDescription = item.description;
                                        Audio41105.this.trackInfoScrollY = 0;
                                        Audio41105.this.showingTrackInfo = true;
                                        Audio41105.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets go through an AssetFileDescriptor opened here; other sources are
                    // handed to FileInfoTask as a source string.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.pendingInfoTask = assetTask;

                        try {
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and source "a.mp3" give "music/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.source : item.source;
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // openFd fails for compressed assets as well as missing ones. Either
                            // way the dialog still opens, showing what the item itself says.
                            e.printStackTrace();
                            if(this.handler != null) {
                                this.handler.post(new Audio41105_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        this.pendingInfoTask = fileTask;
                        fileTask.execute(new String[]{item.source});
                    }
                }

            } else {
                // Without an item there is nothing to look up; the posted runnable reports that,
                // and the error is logged.
                if(this.handler != null) {
                    this.handler.post(new Audio41105_UnableToGetTrackInfoRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Resumes a request after the settings screen, started with code 50 in
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // The request resumes only if both pending values survived; the storage-permission
                // step runs next.
                if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as telephony present; otherwise any phone type other than 0
     * does.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null ? true : manager.getPhoneType() != 0;
    }

    /**
     * Checks storage, playlist, index, stream type and telephony in that order, and reports the
     * first failure in a toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the external storage state that means the storage is ready.
        if(!"mounted".equals(state)) {
            String parts = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType));
            Toast.makeText(this, parts, Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null and ends in the could-not-get-item toast.
            if(this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }

            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only type 1 needs telephony; notification and alarm sounds are allowed on
                // devices without a phone.
                if(!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                ringtoneIntent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns setRingtone's type into the text used in its toasts: 1 ringtone, 2 notification sound,
     * 4 alarm sound.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel = "";
        switch(ringtoneType) {
            case 1:
                typeLabel = this.getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = this.getString(R.string.notification_sound);
                break;
            // Type 3 shares the default branch and throws, since setRingtone receives 4 for
            // alarms.
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                typeLabel = this.getString(R.string.alarm_sound);
        }

        return typeLabel;
    }

    /**
     * For example, title "T", album "A" and year "Y" with no artist give "T (A, Y)". A shown url
     * is appended after a space. With no title the url alone is used, or "" if that is missing
     * too. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        String album = null;
        String artist = null;
        String year = null;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if(item != null) {
            title = item.title;
            // A null or empty title skips the tag suffix and uses the source instead.
            if(title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Example: album "A", artist "R" and year "Y" give "T (A, R, Y)"; artist and year
                // alone give "T (R, Y)".
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Url items append their source after a space, so the shared text also names what
                // can be opened.
                if(item.isUrl()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.source;
                }
            } else {
                // Example: an untitled item with source "a.mp3" yields "a.mp3" before wrapping; a
                // null or empty source yields "".
                title = item.source;
                if(title != null && title.length() > 0) {
                    title = item.source;
                } else {
                    title = "";
                }
            }
        }

        // Empty text stays empty, so callers can test its length and use their own fallback.
        title = title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
        return title;
    }

    /**
     * Dispatches the control-bar buttons by view id; views with other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent = null;
            int viewId = view.getId();
            Intent serviceIntent;
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent = intent;
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio41105.getEventName();
                    this.getString(R.string.Audio41105_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41105");
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if(viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to it. Otherwise only
                // this screen's playlist moves its index, and the rows are redrawn to show it.
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms each
                // change with a toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Each press advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Turns the refresh item's action view into a busy indicator. Without the item, the start is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startActionProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and clears any remembered start.
     */
    private void stopActionProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the player service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call, because onStop drops the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar == null) {
            return;
        }

        // The controls are live only while the service plays this playlist. Otherwise they reset
        // to the no-track state and the time label stops blinking.
        if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            // Without a loaded track the bar is enabled but stays at 0, and the times are left as
            // they are.
            if(this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was dropped, nothing was shown yet, or
                // it shows the no_track placeholder; a message already shown from a broadcast is
                // kept.
                if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    this.setTrackTitle(nowPlayingText);
                }

                int position = this.audioService.getCurrentPosition();
                // A position of -1 means none is known; the bar and time then show 0 and "0:00".
                // The total time follows the same rule.
                if(position != -1) {
                    this.seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    this.setCurrentTime(time);
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                position = this.audioService.getDuration();
                if(position != -1) {
                    String msg = TimeFormatter.format(position);
                    this.setTotalTime(msg);
                } else {
                    this.setTotalTime("0:00");
                }

                // Starts the once-a-second progressUpdater chain only while the player is playing.
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist is still playing. The time label
            // follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Progress changes made in code arrive with fromUser false and are ignored
                    // here.
                    if(fromUser && Audio41105.this.audioService != null) {
                        if(Audio41105.this.isPlayingPlaylist()) {
                            Audio41105.this.audioService.seekTo(progress);
                        }

                        String msg = TimeFormatter.format(progress);
                        Audio41105.this.setCurrentTime(msg);
                    }

                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            // Not playing this playlist: disable and zero the bar, show play, reset the times and
            // title, and redraw the rows.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Asks the manager to read the saved playlist file. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        String action = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio41105_PlaylistManager.class);
        String extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
        intent.putExtra(extraName, "Audio41105_playlist.json");
        extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // The age limit goes into the MAX_AGE_MILLISECS extra: 0 from onCreate while track info is
        // involved, otherwise 86400000.
        intent.putExtra(extraName, maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Asks the manager to write this screen's playlist to the same file name that loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        String action = "com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio41105_PlaylistManager.class);
        String extraName = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
        intent.putExtra(extraName, "Audio41105_playlist.json");
        // The playlist is set on the manager before the SAVE intent is sent, so the manager holds
        // it when the intent arrives.
        Audio41105_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows exactly one of play and pause. Example: the service playing another screen's playlist
     * shows play here, because pause needs this playlist to be the one in play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActivePlaylist = isPlaying && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isActivePlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isActivePlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sequential restores the shuffle drawable with the dim tint; SHUFFLE keeps the drawable and
     * tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF is the dim repeat icon, ONE_TRACK the accent repeat-one icon, and ALL_TRACKS the accent
     * repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so the ALL_TRACKS
                    // icon ends up in the accent color.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Reuses one Toast, so quick taps on the indicators replace the shown text instead of queueing
     * a new toast for each tap.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Both time setters look their view up once and then reuse it; a missing view makes the call
     * do nothing.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * statusText is updated even without a title view, so the text still reaches the saved state
     * and the later title checks.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Blinking starts only after the current-time view has been looked up. The view is shown at
     * the start so the first tick can hide it.
     */
    private void startBlinking() {
        if(this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void stopBlinking() {
        if(this.blinkController != null) {
            this.blinkController.stop();
        }
        // The blinker may stop in its hidden phase, so the time is made visible again.
        if(this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on a Stopped broadcast: zeroes the bar, looking it up first if the field was dropped,
     * and resets the current time.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Checks the file on disk at the cache service's path for this source; called from
     * CacheStateTask's background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getPath(filename)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service yet, the new one is handed over directly without
        // matching indexes.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.validate();
                // If the service already holds this screen's playlist, the index search is skipped
                // and only the player state is copied.
                if(!servicePlaylist.isIdenticalTo(this.playlist)) {
                    // A service playing some other playlist keeps it; the method returns without
                    // handing anything over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 4 no longer matches its current item. The item
                    // is then searched in the new playlist, first as an item, then by its source,
                    // and -1 means not found.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfSource(current.source);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index untouched.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state, so the rows show the
                // same playing or paused track.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Called after the service connects or a playlist arrives, so the indicators follow the saved
     * modes.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Only onStop touches this field here, cancelling and dropping any task it holds.
     */
    private Audio41105.CacheStateTask cacheTask;
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    /**
     * Both colors start from the same constant and are replaced by applyThemeColors in onCreate.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * True while the info dialog is open. It is saved across rotation, gates
     * clearClearTrackInfoViews, and makes onCreate load with a max age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is pending and the progress
     * dialog is up.
     */
    AudioItem pendingItem;
    /**
     * Kept so the progress dialog's cancel and onDestroy can cancel the lookup.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared in hasNewTrackInfo and saved under "LastBad7Html". volatile makes a write from
     * another thread visible to the next read.
     */
    volatile String lastInvalidUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and whenever the refresh item was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner start was requested before refreshItem existed; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item; saved across rotation and set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private Audio41105.AudioServiceReceiver playerReceiver;
    private Audio41105.SetRingtoneReceiver ringtoneReceiver;
    private Audio41105.PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Index passed to NowPlayingFormatter for the fallback share title.
     */
    int stationIndex = -1;
    /**
     * The pending ringtone request; -1 in either field means none is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int controlsColor;
    private SeekBar seekBar;
    /**
     * Set in onServiceConnected. It stays set after a disconnect and is cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until disconnect or onStop; bindRequested covers the time
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private TrackInfoLoader connectionHelper;
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareOption = true;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper, where the dialogs and views are touched.
     */
    private final Handler handler = new Handler();
    /**
     * The title text last shown, kept even when no title view exists; saved as StatusText.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none, and it is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player service's binding. It also settles which playlist object both sides
     * share and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service is read through its serviceReference field.
            Audio41105.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio41105.this.serviceBound = true;
            Audio41105.this.updatePlaybackUi();
            // A service paused on this playlist makes the current time blink right away.
            if(Audio41105.this.audioService != null && Audio41105.this.isPlayingPlaylist() && Audio41105.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                Audio41105.this.startBlinking();
            }

            if(Audio41105.this.playlist != null && Audio41105.this.audioService != null) {
                Playlist servicePlaylist = Audio41105.this.audioService.getPlaylist();
                // A non-empty service playlist that counts as the same one replaces this screen's
                // object, so both sides then share one index and state. A different non-empty
                // playlist is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio41105.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio41105.this.playlist = servicePlaylist;
                        Audio41105.this.audioService.startPosition = 0;
                        Audio41105.this.audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio41105.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is filled with this screen's playlist,
                    // without resuming a saved position.
                    Audio41105.this.audioService.setPlaylist(Audio41105.this.playlist);
                    Audio41105.this.audioService.startPosition = 0;
                    Audio41105.this.audioService.setResumePlayback(false);
                }

                // Same rule as in refreshPlaylistView: the auto-play track starts only on a
                // stopped service, or one paused on another playlist, and is used once.
                if(Audio41105.this.autoPlayTrack >= 0) {
                    if(Audio41105.this.audioService.isStopped() || Audio41105.this.audioService.isPaused() && !Audio41105.this.playlist.isSamePlaylist(Audio41105.this.audioService.getPlaylist())) {
                        Audio41105.this.playTrack(Audio41105.this.autoPlayTrack);
                    }
                    Audio41105.this.autoPlayTrack = -1;
                    Audio41105.this.playFirstOnLoad = false;
                } else if(Audio41105.this.playFirstOnLoad) {
                    // Unlike refreshPlaylistView, playFirstOnLoad plays track 0 here whatever the
                    // service is doing.
                    Audio41105.this.playTrack(0);
                    Audio41105.this.playFirstOnLoad = false;
                }
            }

            Audio41105.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and the next onStart
            // binds again.
            Audio41105.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio41105.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio41105.this.cacheBound = true;
            // The shared cache file is set first, then mergeAndDeleteCache is called with this
            // screen's own cache file name.
            Audio41105.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio41105.this.cacheService.mergeAndDeleteCache("Audio41105_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio41105.this.cacheBound = false;
            Audio41105.this.connectionHelper = null;
        }
    };
    // Toggles the current time label on and off.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label if blinkOn is set, hides it otherwise, then flips blinkOn;
            // stopBlinking makes it visible again.
            if(Audio41105.this.currentTimeView != null) {
                if(Audio41105.this.blinkOn) {
                    Audio41105.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio41105.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio41105.this.blinkOn = !Audio41105.this.blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio41105.this.audioService != null && Audio41105.this.seekBar != null) {
                int position = Audio41105.this.audioService.getCurrentPosition();
                // An unknown position of -1 is passed to the bar as is, and the time shows "0:00".
                if(position != -1) {
                    Audio41105.this.seekBar.setProgress(position);
                    Audio41105.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio41105.this.seekBar.setProgress(position);
                    Audio41105.this.setCurrentTime("0:00");
                }

                // The chain reschedules itself only while playing. It ends by itself on pause or
                // stop, or once onStop has dropped the seekBar field.
                if(Audio41105.this.audioService.isPlaying()) {
                    Audio41105.this.seekBar.postDelayed(Audio41105.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Redraws all rows on any cache broadcast, since each row shows its track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the adapter exists are ignored.
            if(Audio41105.this.recyclerView != null && Audio41105.this.recyclerView.getAdapter() != null) {
                Audio41105.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the player's broadcasts to the control bar, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored completely.
            if(!Audio41105.this.isPlayingPlaylist()) {
                return;
            }

            if("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other text.
                AudioService.PlaybackState playType = AudioService.PlaybackState.valueOf(state);
                switch(playType) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the bar and time.
                    case Preparing:
                        if(Audio41105.this.audioService != null) {
                            Audio41105.this.setTrackTitle(Audio41105.this.audioService.getNowPlayingText());
                        }

                        Audio41105.this.updatePlayPauseButtons(true);
                        Audio41105.this.stopBlinking();
                        if(Audio41105.this.seekBar != null) {
                            Audio41105.this.seekBar.setProgress(0);
                        }

                        Audio41105.this.setCurrentTime("0:00");
                        break;
                    // Stopped blanks a real title but keeps the no_track placeholder as it is.
                    case Stopped:
                        Audio41105.this.resetSeekBar();
                        Audio41105.this.updatePlayPauseButtons(false);
                        Audio41105.this.stopBlinking();
                        if(Audio41105.this.statusText != null && !Audio41105.this.statusText.equals(Audio41105.this.getString(R.string.no_track))) {
                            Audio41105.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs a full updatePlaybackUi, which also starts the progress chain.
                    case Playing:
                        Audio41105.this.updatePlaybackUi();
                        Audio41105.this.updatePlayPauseButtons(true);
                        Audio41105.this.stopBlinking();
                        break;
                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        Audio41105.this.updatePlayPauseButtons(false);
                        Audio41105.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio41105.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            }

            // The SEEK_POSITION extra defaults to 0, and the bar and time follow it.
            if("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio41105.this.seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    Audio41105.this.seekBar.setProgress(position);
                    Audio41105.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder.
                if(text != null && text.length() != 0) {
                    // While stopped, a new text is blanked if a real title is already shown, so
                    // the title stays empty after stop.
                    if(Audio41105.this.audioService != null && Audio41105.this.audioService.getPlayerState() == AudioService.PlaybackState.Stopped && Audio41105.this.statusText != null && !Audio41105.this.statusText.equals(Audio41105.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio41105.this.getString(R.string.no_track);
                }

                Audio41105.this.setTrackTitle(text);
                return;
            }

            // Only ERROR acts here: its message, when present, becomes the title, and
            // TRACK_CHANGED changes nothing.
            if(!"com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action) && "com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio41105.this.setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Applies the manager's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service exists and has
                // either no playlist or one that counts as the same as the old playlist.
                boolean updateService = !(Audio41105.this.audioService == null || Audio41105.this.audioService.getPlaylist() != null && !Audio41105.this.audioService.getPlaylist().isSamePlaylist(Audio41105.this.playlist));
                Playlist.RepeatMode repeatMode = Audio41105.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio41105.this.getShuffleMode();
                // The manager's playlist becomes this screen's; the saved repeat and shuffle modes
                // then override its own.
                Playlist result = Audio41105_PlaylistManager.getPlaylist();
                if(result != null) {
                    Audio41105.this.playlist = result;
                    Audio41105.this.playlist.repeatMode = repeatMode;
                    Audio41105.this.playlist.shuffleMode = shuffleMode;
                    Audio41105.this.syncServicePlaylist(Audio41105.this.playlist);
                    Audio41105.this.refreshPlaylistView();
                    Audio41105.this.updateModeIcons();
                    // The loaded playlist is saved back through the manager once it has been
                    // handed to the service and the list.
                    Audio41105.this.savePlaylist();
                    // Even after syncServicePlaylist, the service is given this playlist whenever
                    // updateService allowed it.
                    if(updateService) {
                        Audio41105.this.audioService.setPlaylist(Audio41105.this.playlist);
                        Audio41105.this.audioService.startPosition = 0;
                    }

                    Audio41105.this.updatePlaybackUi();
                    if(Audio41105.this.audioService != null && Audio41105.this.isPlayingPlaylist() && Audio41105.this.audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        Audio41105.this.startBlinking();
                    }
                }
            } else if("com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh expansion is requested.
                Audio41105.this.expandPlaylist();
            } else if("com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without saving, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean updateService = !(Audio41105.this.audioService == null || Audio41105.this.audioService.getPlaylist() != null && !Audio41105.this.audioService.getPlaylist().isSamePlaylist(Audio41105.this.playlist));
                Playlist.RepeatMode repeatMode = Audio41105.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio41105.this.getShuffleMode();
                Playlist expandedPlaylist = Audio41105_PlaylistManager.getPlaylist();
                if(expandedPlaylist != null) {
                    Audio41105.this.playlist = expandedPlaylist;
                    Audio41105.this.playlist.repeatMode = repeatMode;
                    Audio41105.this.playlist.shuffleMode = shuffleMode;
                    Audio41105.this.syncServicePlaylist(Audio41105.this.playlist);
                    Audio41105.this.refreshPlaylistView();
                    Audio41105.this.updateModeIcons();
                    if(updateService) {
                        Audio41105.this.audioService.setPlaylist(Audio41105.this.playlist);
                        Audio41105.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist to give.
                Audio41105.this.stopActionProgress();
            } else if(!"com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.dalvitix.dev18.hebrewaudiobible.Audio41105.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch(playlistStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                            default:
                                break;
                            case ERROR_EXPANDING:
                                Audio41105.this.stopActionProgress();
                        }
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        Audio41105 owner;

        CacheStateTask() {
        }

        /**
         * Walks the owner's playlist off the main thread and returns whether any cache entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated = false;
            // Nothing is checked without both a playlist and the cache service.
            if(this.owner.playlist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int size;
                int i;
                AudioItem track;
                if(this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // On another playlist, AudioItem.empty() stands in for the current item, so
                    // tracks are compared against it.
                    AudioItem current = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    size = this.owner.playlist.size();

                    // The loop checks isCancelled between tracks, so cancel ends it early.
                    for(i = 0; i < size && !this.isCancelled(); ++i) {
                        track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String url = track.source;
                            boolean isCurrent = track.isSameItem(current);
                            // Tracks the cache service has no entry for are skipped.
                            if(this.owner.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                                // A saved entry whose file is gone, or whose caching is disabled,
                                // loses its saved flag.
                                if(cacheItem.saved) {
                                    if(!(cacheEnabled && this.owner.isCachedFileAvailable(url))) {
                                        this.owner.cacheService.setSaved(url, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.owner.isCachedFileAvailable(url)) {
                                        this.owner.cacheService.setSaved(url, true);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.READY);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable track that is not a
                                // live stream is downloaded.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.cacheService.download(track.source);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist is set to STOPPED.
                                    this.owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track of this playlist takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if(samePlaylist && isCurrent) {
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if(this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded states are checked,
                    // with the same rules as above.
                    size = this.owner.playlist.size();

                    for(i = 0; i < size && !this.isCancelled(); ++i) {
                        track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String url = track.source;
                            if(this.owner.cacheService.isLoaded(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                                // A saved entry with its file present is left as it is; otherwise
                                // its saved flag is cleared.
                                if(cacheItem.saved) {
                                    if(cacheEnabled && this.owner.isCachedFileAvailable(url)) {
                                        continue;
                                    }

                                    this.owner.cacheService.setSaved(url, false);
                                } else {
                                    // Entries in any state other than DOWNLOADED are left as they
                                    // are.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.owner.isCachedFileAvailable(url)) {
                                        this.owner.cacheService.setSaved(url, true);
                                    } else {
                                        this.owner.cacheService.setStatus(url, CacheItem.CacheState.READY);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            // The changed flag goes back to onPostExecute as a Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            // Rows are redrawn only when something changed and the task was not cancelled.
            if(!this.isCancelled() && updated && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Nothing extra happens on cancel; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
