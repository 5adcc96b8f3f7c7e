/*
 * Runs an audio playlist screen. It builds a fixed playlist from resource arrays, or for
 * expandable playlists asks Audio239189_PlaylistManager to load or expand one, and shows it in a
 * RecyclerView. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService. Both are bound in onStart and released in onStop, together with the local
 * broadcast receivers that feed playback state, position, playlist and cache changes back into the
 * views. The playlist object becomes shared with the service when both hold the same playlist.
 * Context-menu actions add track-info dialogs, sharing, downloads and a two-step permission chain
 * for setting sounds.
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

public class Audio239189 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Checks the class-wide static activityState with "none" as the argument, so every instance of
     * this screen checks the same state object.
     */
    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239189_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final void applyColors(final int primaryColor, final int secondaryColor)
    {
        // -1 means no colour was given: the controls keep their current background and only the
        // toolbar colours are reapplied.
        if (primaryColor != -1)
        {
            this.backgroundColor = primaryColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }

        // The secondary colour is passed on as the theme colour, so a -1 here makes
        // applyToolbarColors read its colours from the toolbar theme instead.
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        // Yields "audio_event": the lowercased type name followed by the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager is taken first because onStart registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set when restored state shows that the info dialog was open or a fetch was in flight;
        // the playlist load below then uses a max age of zero instead of one day.
        boolean showTrackInfo = false;

        setActivityTitle(R.string.Audio239189_activity_title);

        // The controls are inflated from a ViewStub. After inflation the stub is replaced in the
        // view tree, so this lookup finds a stub only while the layout is still uninflated.
        final ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's inflated id.
            musicControlStub.setInflatedId(View.NO_ID);
            final View musicControlView = musicControlStub.inflate();
            if (musicControlView == null)
            {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisible toggles them
        // later. The other buttons only need a click listener, which sends every tap to onClick.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Assumes audio_main contains R.id.recycler. The list is dereferenced here and in several
        // later methods without a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so content updates do
        // not force the parent to lay out again.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Restores each value that onSaveInstanceState wrote. The key strings must match the ones
        // used there exactly, or the values fall back to the defaults: false, null, 0, or -1 for
        // the permission pair.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = this.showingTrackInfo;

            this.lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was running when the state was saved, so
            // showTrackInfo is forced on.
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved status text puts the title back before the service reconnects
            // and updatePlaybackUi runs.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 means no permission flow is pending. A saved group and track let onActivityResult
            // or onRequestPermissionsResult finish setting a sound after the activity is
            // recreated.
            this.permissionRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            this.permissionTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // A caller can ask for a track to start playing; -1 means none. The request is used by
            // refreshPlaylistAdapter or onServiceConnected, whichever finds both the playlist and
            // the bound service first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is sent. The result
        // then arrives through PlaylistManagerReceiver.
        if (!Audio239189_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist can be expanded is decided from the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239189_track_types, R.array.Audio239189_track_files);
            if (this.playlistExpandable)
            {
                // Expandable playlists keep the refresh action in the options menu;
                // onCreateOptionsMenu reads this flag.
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, and is sent to the manager as the
                // maximum age of the saved playlist file. Zero is sent instead while the
                // track-info dialog is being restored.
                long fileMaxAgeMillis = 86400000L;
                if (this.showingTrackInfo || showTrackInfo)
                {
                    fileMaxAgeMillis = 0L;
                }

                loadPlaylist(fileMaxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays. No
                // service round trip is needed, so the adapter can be filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in startPlaylistExpand; both paths must keep it
                // identical.
                expander.id = "Audio239189/playlist_351664_214224_239189";
                final Playlist.PlaylistExpander trackExpander =
                        expander.addTracks(this, R.array.Audio239189_track_files, R.array.Audio239189_track_titles,
                                R.array.Audio239189_track_descriptions, R.array.Audio239189_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the user's modes.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = this.getClass().getName();
                this.playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes these values; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio239189_track_types, R.array.Audio239189_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If an expand is still running, the refresh indicator is restarted. The menu may not
            // exist yet, in which case startRefreshAnimation only sets startProgressWhenReady for
            // onCreateOptionsMenu.
            final boolean refreshing = Audio239189_PlaylistManager.isExpanding(this);
            if (refreshing)
            {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Holds one of the Surface.ROTATION_* values, or stays -1 when there is no display.
            this.rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on every start, so a change made in the preferences takes effect
        // when the screen returns.
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still connecting. serviceBound
        // becomes true only in onServiceConnected, and onStop resets both flags.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;

            final Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The instance becomes
            // reachable through playerConnection once it connects.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and nulls
        // the field, so each start registers one receiver of each kind.
        if (this.audioServiceReceiver == null)
        {
            // These five actions come from the audio service. AudioServiceReceiver drops them
            // unless the service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            // SetRingtoneService reports its outcome with these two actions after setAsSound
            // starts it.
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            // The loaded, not-loaded, saved, expanded and error broadcasts from the playlist
            // manager drive the playlist swaps in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!this.cacheBound)
        {
            final Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound first holds the result of bindService, so onStop only unbinds a binding
            // the system accepted. onServiceConnected and onServiceDisconnected update it
            // afterwards.
            this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.cacheReceiver == null)
        {
            // Any of these four actions only redraws the list rows.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // Brings the seek bar, times, title and buttons in line with the service. Before the
        // service connects, this shows the idle no_track state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed when the screen returns; a fixed playlist built
        // from resources has nothing to reload.
        if (this.playlistExpandable)
        {
            AdManager.refresh();

            // EXPANDED starts another expand and SAVED reloads the saved file with the one-day max
            // age. Any other status sends nothing.
            final PlaylistStatus playlistStatus = Audio239189_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here, rather than in onStop, records the scroll position and current track
        // whenever the screen loses focus.
        savePlaylistState();

        // Reset here so the flag only covers the configuration change that set it in
        // onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // No save request is sent while the manager is already saving or expanding, which avoids
        // overlapping requests for the same file.
        if (this.playlistExpandable && !Audio239189_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache sync task is cancelled with interruption. Its loop also checks isCancelled
        // before each track, and onPostExecute skips the redraw once it is cancelled.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);

            this.cacheSyncTask = null;
        }

        // The service is unbound when the connection is live or a bind is still pending. Both
        // flags are reset so onStart binds again.
        if (this.serviceBound || this.bindRequested)
        {
            unbindService(this.playerConnection);

            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Each receiver is unregistered and its field nulled, so the next onStart registers a
        // fresh one.
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Unbinds only a binding that was accepted, then clears the flag so the next onStart
        // starts and binds the cache service again.
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.cacheReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Both views are looked up again when next used: setTrackTitle and updatePlaybackUi find
        // them when the fields are null. A null seekBar also ends the progressUpdater loop at its
        // next run.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh action and clears startProgressWhenReady, so a stopped screen does
        // not restart the animation when its menu is next created.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A track-info fetch that is still running is cancelled so its result does not reach the
        // destroyed activity.
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;

        // Only the service reference is dropped here; the binding itself was released in onStop.
        this.audioService = null;

        // Stopping the blinker keeps its runnable from touching currentTimeView after destruction.
        if (this.blinker != null)
        {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in flight. onCreate treats its presence as a sign to
        // restore the info dialog.
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastInvalidUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView so that
        // refreshTrackInfoViews can scroll back to it after recreation.
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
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
        // Both values are -1 when no permission flow is pending.
        outState.putInt("PendingPermissionType", this.permissionRequestCode);
        outState.putInt("PendingPermissionTrack", this.permissionTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void startPlaylistExpand()
    {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239189_PlaylistManager.class);

        // This expander carries only the playlist's identity and modes. The tracks are named by
        // the resource array ids put into the extras below.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio239189/playlist_351664_214224_239189";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();

        // The playlist is placed in the manager's static slot before the service is started, so it
        // is already there when the EXPAND action is handled.
        Audio239189_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239189_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239189_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239189_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239189_track_types);

        // The same file name is used by loadPlaylist and savePlaylist. With SAVE_AFTER_EXPANDING
        // set, an expanded playlist is saved where a later load looks for it.
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239189_playlist.json");

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries the
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter()
    {
        // Does nothing before onCreate has found the list.
        if (this.recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter, with this activity as context, context-menu listener
        // and item-click listener. Later calls only swap the playlist in.
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio239189));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row stored by savePlaylistState; it is 0 when
            // nothing has been saved yet.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the bound service. Whichever of this method and
        // onServiceConnected runs with both present does the work.
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                final Playlist serviceQueue = this.audioService.getPlaylist();
                final boolean isPlaying = this.playlist.isSamePlaylist(serviceQueue);
                // Plays only when the service is stopped, or is paused on a different playlist.
                // Example: if the service is paused on this same playlist, isPlaying is true, so
                // nothing restarts.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaying))
                {
                    playTrack(this.autoPlayTrack);
                }

                // The request is used up even when no playback was started, so it fires at most
                // once.
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending)
            {
                final Playlist serviceQueue = this.audioService.getPlaylist();
                final boolean isPlaying = this.playlist.isSamePlaylist(serviceQueue);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions are ignored, so no playback or analytics event follows.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio239189_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239189");
    }

    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            // The cursor moves even when the service is not bound, so the local playlist records
            // the choice.
            this.playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item is read through the adapter, not the playlist. With no adapter, or no item at
        // that index, nothing is sent to the service.
        final AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selectedItem != null)
        {
            if (this.audioService != null)
            {
                // The service gets this screen's playlist, starts at position 0 and will not
                // resume an earlier position.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setResumePlayback(false);

                // The play action name comes from the service itself, and the intent targets the
                // service's runtime class.
                final Intent intent =
                        new Intent(this.audioService.getPlayAction(), null, Audio239189.this, this.audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the next setTrackTitle looks up the title view again.
                this.titleView = null;

                // When the service is not bound, the same play intent is used to bind it.
                // updatePlaybackUi then runs from onServiceConnected instead of here.
                if (!this.serviceBound)
                {
                    this.bindRequested = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder iBinder)
        {
            // The binder's serviceReference supplies the running AudioService, which is stored for
            // all later calls.
            Audio239189.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio239189.this.serviceBound = true;

            updatePlaybackUi();

            // When the service is paused on this playlist, the current-time display starts
            // blinking to show the pause.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio239189.this.blinker != null)
                    {
                        Audio239189.this.blinker.start();
                    }
                }
            }

            if (Audio239189.this.playlist != null && Audio239189.this.audioService != null)
            {
                final Playlist serviceQueue = Audio239189.this.audioService.getPlaylist();
                // A service with no queue, or an empty one, receives this playlist outright,
                // starting at 0 without resuming.
                if (serviceQueue == null || serviceQueue.size() == 0)
                {
                    Audio239189.this.audioService.setPlaylist(Audio239189.this.playlist);
                    Audio239189.this.audioService.startPosition = 0;
                    Audio239189.this.audioService.setResumePlayback(false);
                }
                else if (Audio239189.this.playlist.isSamePlaylist(serviceQueue))
                {
                    // When the service already plays this playlist, the activity adopts the
                    // service's object, so both share one current index and player state from here
                    // on.
                    Audio239189.this.playlist = serviceQueue;
                    Audio239189.this.audioService.startPosition = 0;
                    Audio239189.this.audioService.setResumePlayback(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)Audio239189.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceQueue);
                    }
                }

                // Same autoplay rule as in refreshPlaylistAdapter: plays only if the service is
                // stopped, or paused on another playlist, and the request is then used up.
                if (Audio239189.this.autoPlayTrack >= 0)
                {
                    final Playlist currentQueue = Audio239189.this.audioService.getPlaylist();
                    final boolean isPlaying = Audio239189.this.playlist.isSamePlaylist(currentQueue);
                    if (Audio239189.this.audioService.isStopped() || (Audio239189.this.audioService.isPaused() && !isPlaying))
                    {
                        playTrack(Audio239189.this.autoPlayTrack);
                    }

                    Audio239189.this.autoPlayTrack = -1;
                    Audio239189.this.autoPlayPending = false;
                }
                else if (Audio239189.this.autoPlayPending)
                {
                    // A pending autoplay starts track 0 here without checking the service's state
                    // first.
                    playTrack(0);

                    Audio239189.this.autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences, not the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared. bindRequested stays set, so onStart does not call
            // bindService again until onStop resets both flags.
            Audio239189.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder)
        {
            Audio239189.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio239189.this.cacheBound = true;

            final String filename = "audio_cache.dat";
            // Sets audio_cache.dat as the service's current file, then calls mergeAndDeleteCache
            // with this screen's own cache file name.
            Audio239189.this.audioCacheService.setCurrentFile(filename);
            Audio239189.this.audioCacheService.mergeAndDeleteCache("Audio239189_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Audio239189.this.cacheBound = false;

            // pendingCache is dropped together with the connection.
            Audio239189.this.pendingCache = null;
        }
    };

    private SharedPreferences getPrefs()
    {
        // The repeat and shuffle modes live in this named preferences file. The list position and
        // player state go to getPreferences instead, which is private to this activity class.
        return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, which may be the same object
     * after onServiceConnected. It then updates the icon and persists the mode; commit writes
     * synchronously. A null or empty toast string shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastString)
    {
        Playlist serviceQueue = null;

        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reshuffles the local playlist at once; turning it off only
                // changes the mode and leaves the order as it is.
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null)
        {
            serviceQueue = this.audioService.getPlaylist();
        }

        if (serviceQueue != null)
        {
            serviceQueue.shuffleMode = shuffleMode;
            // The service queue is shuffled only when shuffle is turned on and there is no local
            // playlist or isIdenticalTo reports a difference. A queue matching the playlist just
            // shuffled is therefore not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE ? (this.playlist == null || !serviceQueue.isIdenticalTo(this.playlist)) : false)
            {
                serviceQueue.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back by enum name.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String repeatValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf never returns null; it throws IllegalArgumentException for a stored
            // name that is not a RepeatMode constant. The fallbacks below are therefore reached
            // only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(repeatValue);
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Mirrors getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default; an
            // unknown stored name throws from valueOf in the same way.
            final String shuffleValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleValue);
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so
            // scrollToPosition gets a valid start.
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
            {
                topIndex = 0;
            }

            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", topIndex);

                    if (this.playlist != null)
                    {
                        // The player state is stored by enum name and the current index as an int,
                        // in the same preferences as listIndex.
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item always shows in the bar with its icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. Its reference is kept for
        // the animation methods, and an expand that began before the menu existed has set
        // startProgressWhenReady, so the animation starts now.
        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With the reference null, startRefreshAnimation can only record the request in
            // startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int subMenuId = R.id.shuffle_mode_off;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    subMenuId = R.id.shuffle_mode_on;
                }

                final MenuItem subMenuItem = shuffleSubMenu.findItem(subMenuId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                // OFF, and any mode not listed, checks the "off" entry.
                int subMenuId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem subMenuItem = repeatSubMenu.findItem(subMenuId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean bHandled = false;

        switch (item.getItemId())
        {
            // The scroll position is saved before the expand replaces the playlist, so
            // refreshPlaylistAdapter can scroll back to it.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio239189_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239189");
                Analytics.logEvent("Audio", "Refresh", null);
                bHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist. Without one, bHandled stays false
                // and the item goes to the superclass.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    bHandled = true;
                }
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;

            case R.id.share:
                // The share text is chosen in order: the service's now-playing text, plus the
                // stream URL for URL items; else the local current item through buildShareText;
                // else the title of selectedIndex.
                String shareText = "";

                if (this.audioService != null && this.audioService.hasTrack())
                {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            // Example: now-playing text "Song" on a URL item gives the
                            // listening_to text for "Song", a space, then the item's source URL.
                            shareText += " ";
                        }

                        shareText += playingItem.source;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText =
                            getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.selectedIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                bHandled = true;
                break;
        }

        if (bHandled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when both the service and the playlist exist and the service's playlist is the
        // same playlist as this screen's. The controls and receivers use it to decide whether
        // service events belong here.
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position)
    {
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                final AudioItem item = this.playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    // Each entry's group id selects the action in onContextItemSelected, and its
                    // item id is the track position, which is how the handler finds the track.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone radio, as hasPhoneService reports.
                if (this.ringtoneEnabled && hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Remote files are downloaded to the audio cache (11 then plays it, 12 only
                // downloads), cancelled while queued or downloading (13) and deleted from it once
                // there (19).
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Before the cache service is bound, the track's cache record is taken from
                    // CacheItem.empty(), and the entries below depend on its fields.
                    final CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(item.source) : CacheItem.empty();
                    if (cacheItem.saved)
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id carries the track position that populateContextMenu set; -1 goes to the
        // superclass.
        final int position = item.getItemId();
        if (position != -1)
        {
            final int groupID = item.getGroupId();
            switch (groupID)
            {
                case 1:
                    // Setting a sound first needs WRITE_SETTINGS, granted on a system page, and
                    // then storage access. setWithStoragePermission handles the storage step.
                    if (this.ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (this.shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    // An item that gives no share text falls back to the title
                                    // NowPlayingFormatter returns for selectedIndex.
                                    shareText =
                                            getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.selectedIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // The item is kept in pendingItem and the progress dialog shown;
                            // onPrepareDialog(3) then starts the fetch for it.
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Both PendingIntents are immutable, as Android 12 and later require
                            // a mutability flag.
                            final int requestCode = RequestCodes.next();
                            // FLAG_IMMUTABLE is passed from API 23 (M) on, where the flag exists,
                            // and no flags before that.
                            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                            final Playlist targetPlaylist = this.playlist;
                            final String selectedTitle = audioItem.title;
                            // The cache service fires this play intent after the download. It
                            // names the track by index and adds the playlist id and the manager
                            // prefix, so the audio service can locate the playlist through the
                            // manager.
                            final Intent downloadIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, Audio239189.this, AudioService.class);
                            downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                            downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (targetPlaylist != null)
                            {
                                downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239189_PlaylistManager.getActionPrefix());
                            if (selectedTitle != null && !selectedTitle.isEmpty())
                            {
                                downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", selectedTitle);
                            }
                            // The nested PendingIntent lets the audio service ask the manager to
                            // load Audio239189_playlist.json, the same file this screen saves.
                            // Each PendingIntent takes its own request code from
                            // RequestCodes.next().
                            final Intent getPlaylistIntent = Audio239189_PlaylistManager.createLoadIntent(Audio239189.this, "Audio239189_playlist.json");
                            downloadIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio239189.this, RequestCodes.next(), getPlaylistIntent, flags));

                            // The play intent is wrapped in a PendingIntent so the cache service
                            // can start AudioService later on this app's behalf.
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, downloadIntent, flags);
                            if (autoPlayIntent != null)
                            {
                                if (Audio239189.this.audioCacheService != null)
                                {
                                    // A bound service gets the request directly, with the
                                    // PendingIntent. Without a binding, the same request goes out
                                    // as a DOWNLOAD intent with AUTOPLAY set to true.
                                    Audio239189.this.audioCacheService.enqueueDownload(audioItem.source, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getString(R.string.Audio239189_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239189");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                // Download only: no play intent is attached, and on the intent
                                // path AUTOPLAY is false.
                                this.audioCacheService.download(audioItem.source);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            this.audioCacheService.cancelDownload(audioItem.source);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen track and log the same event.
                    playTrack(position);

                    getEventName();
                    getString(R.string.Audio239189_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239189");
                    break;

                case 15:
                    playTrack(position);

                    getEventName();
                    getString(R.string.Audio239189_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239189");
                    break;

                case 16:
                    if (this.audioService != null && this.playlist != null)
                    {
                        // Pausing applies only when the service plays this playlist and the chosen
                        // row is its current track; any other row is ignored.
                        final boolean isPlayingSelected = (this.playlist.isSamePlaylist(audioService.getPlaylist())) ? this.playlist.isCurrentIndex(position) : false;
                        if (isPlayingSelected)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);

                            final Intent playIntent = new Intent(this.audioService.getPauseAction(), null, Audio239189.this, this.audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null)
                    {
                        final boolean isPlayingSelected = this.playlist.isSamePlaylist(audioService.getPlaylist()) ? this.playlist.isCurrentIndex(position) : false;
                        if (isPlayingSelected)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);

                            final Intent playIntent = new Intent(this.audioService.getStopAction(), null, Audio239189.this, this.audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean restart = false;

                        final boolean isPlayingSelected = this.playlist.isSamePlaylist(audioService.getPlaylist()) ? this.playlist.isCurrentIndex(position) : false;
                        if (isPlayingSelected)
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);

                            // For the playing track, this seeks to 0 and also zeroes the cached
                            // playback position. For any other track, only the cached position is
                            // zeroed. The rows are redrawn in either case.
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getSource(position), 0);
                            }

                            restart = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getSource(position), 0);

                            restart = true;
                        }

                        if (restart)
                        {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                // Deletes directly through the bound service, or otherwise by a
                                // DELETE intent that carries the source URI.
                                this.audioCacheService.deleteDownload(audioItem.source);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

        return super.onContextItemSelected(item);
    }

    private void setWithStoragePermission(final int groupID, final int trackIndex)
    {
        // The pending group and track are recorded first so the rationale dialog, the permission
        // callback and a recreated activity can finish the request.
        this.permissionRequestCode = groupID;
        this.permissionTrackIndex = trackIndex;

        final int permissionCheck =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When storage access is missing, the request code is the group id (1, 2 or 3).
        // onRequestPermissionsResult maps that code back to a sound type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            final boolean needExplanation =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The explanation dialog comes first when the platform says a rationale should be
            // shown. The request is then made only if the user presses OK.
            if (needExplanation)
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239189.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio239189.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, or any other button, abandons the pending
                                        // request by resetting both values to -1.
                                        Audio239189.this.permissionRequestCode = -1;
                                        Audio239189.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                Audio239189.this.permissionRequestCode = -1;
                                Audio239189.this.permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupID);
            }
        }
        else
        {
            // With storage access already granted, the group maps straight to its RingtoneManager
            // type and the sound is set now.
            switch (groupID)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Group 3 (alarm) maps to TYPE_ALARM, which is 4, not 3. getSoundTypeName and
                    // SetRingtoneService take only the ringtone, notification and alarm types, and
                    // getSoundTypeName throws for any other value.
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after a direct set, because no permission callback will follow.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog without a button goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array counts as a denial, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the outcome, including for request codes passed to
        // the superclass.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int groupID, final int trackIndex)
    {
        this.permissionRequestCode = groupID;
        this.permissionTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // WRITE_SETTINGS is granted on the system settings page for this
                                // package rather than through a runtime dialog. Request code 50
                                // brings the result back to onActivityResult.
                                final Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                                startActivityForResult(writeSettings, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio239189.this.permissionRequestCode = -1;
                                Audio239189.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio239189.this.permissionRequestCode = -1;
                        Audio239189.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) this returns true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean bCanWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                bCanWriteSettings = false;
            }
        }

        return bCanWriteSettings;
    }

    /**
     * Receives a fetch result, or StreamMetadata.empty(), and clears the pending fields at once,
     * so onDestroy and the progress dialog's cancel listener no longer see a running fetch.
     */
    void loadTrackInfo(final AudioItem selectedItem, final StreamMetadata downloadResult)
    {
        this.pendingTask = null;
        this.pendingItem = null;

        // The UI work is posted to handler, which binds to the looper of the thread that created
        // the activity, so the dialogs are handled on that thread.
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it again.
                    Audio239189.this.removeDialog(3);

                    // Missing metadata leaves only the item's own title and an empty Shoutcast
                    // section, which refreshTrackInfoViews then hides.
                    if (downloadResult == null || downloadResult == StreamMetadata.empty())
                    {
                        Audio239189.this.trackInfoTitle = selectedItem.title;
                        Audio239189.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String nl = System.getProperty("line.separator");

                        final String trackTitle = downloadResult.getSongTitle();
                        if (trackTitle.length() > 0)
                        {
                            // Example: item title "Radio One" and song title "Song" give "Radio
                            // One", two line separators, then "Song".
                            Audio239189.this.trackInfoTitle = selectedItem.title + nl + nl + trackTitle;
                        }
                        else
                        {
                            Audio239189.this.trackInfoTitle = selectedItem.title;
                        }

                        // Builds five lines joined by the platform line separator: online or
                        // offline from streamStatus (non-zero means online), current and unique
                        // listeners, peak, maximum, and bitrate.
                        Audio239189.this.trackInfoShoutcast = Audio239189.this.getString(downloadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                Audio239189.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + nl +
                                Audio239189.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + nl +
                                Audio239189.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + nl +
                                Audio239189.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }

                    // Artist, album and year are blanked for this path, so refreshTrackInfoViews
                    // hides those sections.
                    Audio239189.this.trackInfoArtist = "";
                    Audio239189.this.trackInfoAlbum = "";
                    Audio239189.this.trackInfoYear = "";
                    Audio239189.this.trackInfoDescription = selectedItem.description;

                    Audio239189.this.trackInfoScrollY = 0;

                    Audio239189.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, so the refreshTrackInfoViews call
                    // in onPrepareDialog fills the views instead of returning early.
                    Audio239189.this.showDialog(2);

                    if (isNewTrackPage(selectedItem.source))
                    {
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

    private boolean isNewTrackPage(final String url)
    {
        // True for a non-null url that differs from lastInvalidUrl. While lastInvalidUrl is null,
        // every non-null url counts as new.
        return (url != null && !url.equals(Audio239189.this.lastInvalidUrl));
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // The view is kept in trackInfoView so refreshTrackInfoViews and
                // onSaveInstanceState can reach its children.
                this.trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                // Closing the dialog either way clears the flag, so the dialog is
                                // not restored after a later recreation.
                                Audio239189.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                Audio239189.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops a running fetch, clears its item
                        // and removes the dialog. With no task running, the dialog just closes.
                        if (Audio239189.this.pendingTask != null)
                        {
                            Audio239189.this.pendingTask.cancel(true);

                            Audio239189.this.pendingTask = null;
                            Audio239189.this.pendingItem = null;

                            Audio239189.this.removeDialog(3);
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
    void clearTrackInfo()
    {
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch and keeps the tags it found with its item, where the share text reads them.
     */
    void applyTrackInfo()
    {
        if (this.pendingItem != null)
        {
            this.pendingItem.artist = this.trackInfoArtist;
            this.pendingItem.album = this.trackInfoAlbum;
            this.pendingItem.year = this.trackInfoYear;
        }
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
     * is refreshed this way each time it is prepared.
     */
    void refreshTrackInfoViews()
    {
        TextView textView;
        View heading;
        View line;

        // Does nothing unless the info is marked as showing and the dialog's view has been
        // inflated.
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        textView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                // Each section shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are set to GONE. The album, year, Shoutcast and
                // description sections follow the same rule.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position

                        final ScrollView scrollView =
                                (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Scrolling earlier would be clamped to the old content height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio239189.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs on every showDialog, so each time dialog 2 opens its views are refilled and each
        // time dialog 3 opens a fetch starts.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                refreshTrackInfoViews();
                break;

            case 3:
                // pendingItem was set by the track-info menu entry or restored from the saved
                // bundle.
                final AudioItem selectedItem = this.pendingItem;
                if (selectedItem != null)
                {
                    // Live streams read their metadata over the network, unless their URL equals
                    // lastInvalidUrl; then the dialog is filled at once from the item alone.
                    if (selectedItem.type.isLiveStream())
                    {
                        if (isNewTrackPage(selectedItem.source))
                        {
                            this.pendingItem = selectedItem;
                            // The result listener receives this activity and the selected item,
                            // and the task is kept in pendingTask so it can be cancelled.
                            final MetadataFetchTask.ResultListener callback = new Audio239189_TrackInfoResultListener(this, selectedItem);

                            final MetadataFetchTask task = new MetadataFetchTask(callback);

                            this.pendingTask = task;
                            task.execute(new String[]{selectedItem.source});
                        }
                        else
                        {
                            loadTrackInfo(selectedItem, StreamMetadata.empty());
                        }
                        // The live-stream case ends here; the tag readers below handle all other
                        // tracks.
                        break;
                    }

                    this.pendingItem = selectedItem;
                    final MetadataCallback tagsCallback = new Audio239189_TrackInfoMetadataCallback(this, selectedItem);

                    // Assets are opened from the app package through the asset manager; any other
                    // source goes to FileInfoTask as a plain string.
                    if (selectedItem.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                        this.pendingTask = assetTask;
                        try
                        {
                            final String uri = selectedItem.source;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and source "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; that case is handled below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The info dialog then shows what the item itself says.
                            if (this.handler != null)
                            {
                                this.handler.post(new Audio239189_TrackInfoFallbackRunnable(this, selectedItem));
                            }
                        }
                    }
                    else
                    {
                        final FileInfoTask remoteTask = new FileInfoTask(tagsCallback);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{selectedItem.source});
                    }
                }
                else
                {
                    // Without an item, the unable-to-get-info runnable is posted and the error is
                    // logged.
                    if (this.handler != null)
                    {
                        this.handler.post(new Audio239189_UnableToGetTrackInfoRunnable(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission.
        if (requestCode == 50)
        {
            // The result code is not used; the permission is checked again with canWriteSettings.
            if (canWriteSettings())
            {
                // With write access granted and a request still pending, the flow moves on to the
                // storage-permission step for the same group and track.
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
                {
                    setWithStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        // With no TelephonyManager the device is treated as having phone service. PHONE_TYPE_NONE
        // means there is no phone radio.
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            final int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneService;
    }

    /**
     * type is the ringtone, notification or alarm type. Live streams and missing items are refused
     * with a toast before SetRingtoneService is started.
     */
    private void setAsSound(final int index, final int type)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state refuses the
        // request with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                // An invalid index is treated like a missing item and gets the same error toast.
                final AudioItem selectedItem = (this.playlist.isValidIndex(index)) ? this.playlist.getItem(index) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only ringtones need phone service; notification and alarm sounds skip
                        // this check.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService. Its outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Valid types are only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
     * IllegalArgumentException, which includes the context-menu group number 3 if it is passed
     * without being mapped.
     */
    private String getSoundTypeName(final int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", with the
     * URL appended when the item includes one. With no title, the URI alone is used. A non-empty
     * result is wrapped in the listening_to string; an empty one stays empty.
     */
    private String buildShareText(final AudioItem selectedItem)
    {
        String shareText = "";

        if (selectedItem != null)
        {
            String formattedTitle = "";

            final String titleText = selectedItem.title;
            if (titleText != null && titleText.length() > 0)
            {
                formattedTitle = titleText;

                final String artistText = selectedItem.artist;
                final String albumText = selectedItem.album;
                final String yearText = selectedItem.year;

                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);

                // Artist, album and year are joined by ", " in that order, with empty ones
                // skipped. Example: title "Song" with only album "Live" gives "Song (Live)". With
                // none of the three, no brackets are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    formattedTitle += " (";
                    if (hasArtist)
                    {
                        formattedTitle += artistText;

                        if (hasAlbum)
                        {
                            formattedTitle += ", " + albumText;
                        }

                        if (hasYear)
                        {
                            formattedTitle += ", " + yearText;
                        }
                    }
                    else if (hasAlbum)
                    {
                        formattedTitle += albumText;

                        if (hasYear)
                        {
                            formattedTitle += ", " + yearText;
                        }
                    }
                    else if (hasYear)
                    {
                        formattedTitle += yearText;
                    }

                    formattedTitle += ")";
                }

                final String url = selectedItem.source;
                // The source is appended after a space only when the item is a URL.
                if (selectedItem.isUrl())
                {
                    if (formattedTitle.length() > 0)
                    {
                        formattedTitle += " ";
                    }
                    formattedTitle += url;
                }
                shareText = formattedTitle;
            }
            else
            {
                // With no title, only the source is used, and only if it is non-empty.
                final String url = selectedItem.source;
                if (url != null && url.length() > 0)
                {
                    shareText = selectedItem.source;
                }
            }
        }

        // An empty result stays empty, so callers can detect it and choose their own fallback.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            // Play hands this screen's playlist to the service each time and asks for its current
            // index. Index 0 is sent when there is no playlist.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;

                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio239189.this, this.audioService.getClass());
                    int selectedIndex = 0;
                    if (this.playlist != null)
                    {
                        selectedIndex = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", selectedIndex);
                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio239189_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239189");
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio239189.this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio239189.this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous and next go through the service.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist())
                {
                    final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, Audio239189.this, this.audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, Audio239189.this, this.audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    final String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                }
                else
                {
                    final String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for the new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        final String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        final String toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        final String toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist playlist)
    {
        // Does nothing without a bound service or a playlist to hand over.
        if (this.audioService != null && playlist != null)
        {
            final Playlist serviceQueue = this.audioService.getPlaylist();
            if (serviceQueue != null)
            {
                // Playlist.validate() runs before the two playlists are compared.
                Playlist.validate();
                // When the service's queue already holds the same items as this screen's playlist,
                // the index matching is skipped and only the player state is carried over.
                if (!serviceQueue.hasSameItems(this.playlist))
                {
                    // A service queue belonging to a different playlist is left in place: the
                    // method returns without handing anything over.
                    if (!serviceQueue.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int currentIndex = serviceQueue.getCurrentIndex();
                    // The queue's index is used only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by source. Example: the service plays X, the queue index
                    // points elsewhere, X is at 5 in the new list, so 5 is selected.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceQueue.getItem(currentIndex), this.audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfSource(currentItem.source);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's cursor
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied onto the new playlist so the rows and
                // controls reflect it.
                playlist.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts, which LocalBroadcastManager delivers on the main
     * thread, so the views can be changed directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced: true when the service plays the old
                // playlist or has no queue. It can be true only with a bound service, which the
                // hand-over below relies on.
                boolean bPlaying = false;
                if (Audio239189.this.audioService != null)
                {
                    final Playlist serviceQueue = Audio239189.this.audioService.getPlaylist();
                    bPlaying = (serviceQueue != null) ? serviceQueue.isSamePlaylist(Audio239189.this.playlist) : true;
                }

                final Playlist.RepeatMode repeatMode = Audio239189.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio239189.this.getShuffleMode();

                // The new playlist is read from the manager's static slot, not from the intent.
                final Playlist playlist = Audio239189_PlaylistManager.getPlaylist();
                if (playlist != null)
                {
                    Audio239189.this.playlist = playlist;
                    // The user's saved modes override whatever modes the loaded playlist carries.
                    Audio239189.this.playlist.repeatMode = repeatMode;
                    Audio239189.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio239189.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist is written back to the file through the manager.
                    savePlaylist();

                    if (bPlaying)
                    {
                        Audio239189.this.audioService.setPlaylist(Audio239189.this.playlist);
                        Audio239189.this.audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                        {
                            if (Audio239189.this.blinker != null)
                            {
                                Audio239189.this.blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so an expand from the resource arrays starts
                // instead.
                startPlaylistExpand();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as a load, but without a save request, since the expand was
                // started with SAVE_AFTER_EXPANDING, and the refresh animation is stopped
                // afterwards.
                boolean bPlaying = false;
                if (Audio239189.this.audioService != null)
                {
                    final Playlist serviceQueue = Audio239189.this.audioService.getPlaylist();
                    bPlaying = (serviceQueue != null ? serviceQueue.isSamePlaylist(Audio239189.this.playlist) : true);
                }

                final Playlist.RepeatMode repeatMode = Audio239189.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio239189.this.getShuffleMode();

                final Playlist playlist = Audio239189_PlaylistManager.getPlaylist();
                if (playlist != null)
                {
                    Audio239189.this.playlist = playlist;
                    Audio239189.this.playlist.repeatMode = repeatMode;
                    Audio239189.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio239189.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (bPlaying)
                    {
                        Audio239189.this.audioService.setPlaylist(Audio239189.this.playlist);
                        Audio239189.this.audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; only an expand error stops the
                // refresh animation.
                final String status = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Events are dropped unless the service is playing this screen's playlist, so playback
            // from another playlist does not change these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                final String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        // Preparing shows the now-playing text and the pause button, makes the
                        // time display steady and resets progress to 0:00.
                        if (Audio239189.this.audioService != null)
                        {
                            Audio239189.this.setTrackTitle(Audio239189.this.audioService.getNowPlayingText());
                        }
                        Audio239189.this.setPlayPauseVisible(true);
                        Audio239189.this.showTitleBlink();

                        if (Audio239189.this.seekBar != null)
                        {
                            Audio239189.this.seekBar.setProgress(0);
                        }
                        Audio239189.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing refreshes everything through updatePlaybackUi, which also posts
                        // the next progress update.
                        Audio239189.this.updatePlaybackUi();

                        Audio239189.this.setPlayPauseVisible(true);
                        Audio239189.this.showTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time display.
                        Audio239189.this.setPlayPauseVisible(false);
                        if (Audio239189.this.blinker != null)
                        {
                            Audio239189.this.blinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped looks the seek bar up again if onStop cleared it, resets
                        // progress and time, and blanks the title unless it already shows
                        // no_track.
                        if (Audio239189.this.seekBar == null)
                        {
                            Audio239189.this.seekBar = (SeekBar)Audio239189.this.findViewById(R.id.seekbar);
                        }

                        if (Audio239189.this.seekBar != null)
                        {
                            Audio239189.this.seekBar.setProgress(0);
                        }
                        Audio239189.this.setCurrentTime("0:00");

                        Audio239189.this.setPlayPauseVisible(false);
                        Audio239189.this.showTitleBlink();

                        if (Audio239189.this.statusText != null)
                        {
                            if (!statusText.equals(Audio239189.this.getString(R.string.no_track)))
                            {
                                Audio239189.this.setTrackTitle("");
                            }
                        }
                        break;
                }

                // The rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio239189.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio239189.this.seekBar != null)
                {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets from getDuration.
                    final int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    Audio239189.this.seekBar.setProgress(seekPosition);

                    Audio239189.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, new text is blanked
                // unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (Audio239189.this.audioService != null &&
                            Audio239189.this.audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
                    {
                        if (Audio239189.this.statusText != null)
                        {
                            if (!statusText.equals(Audio239189.this.getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                Audio239189.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title and stays until the next title update.
                final String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    Audio239189.this.setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The rows show each track's cache state.
            if (Audio239189.this.recyclerView != null && Audio239189.this.recyclerView.getAdapter() != null)
            {
                Audio239189.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Brings each track's cache record in line with the files on disk and with the current
     * playback, in the background, and redraws the rows afterwards if anything changed. owner
     * supplies the playlist and both services.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio239189 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updateList = false;

            // Without a playlist or a cache service nothing is checked, and false is returned.
            if (this.owner.playlist == null || this.owner.audioCacheService == null)
            {
                if (this.owner.playlist != null)
                {
                    final AudioCacheService cacheService = this.owner.audioCacheService;
                }
            }
            else
            {
                // With caching disabled, bExists stays false below, so every saved track is
                // unmarked and every downloaded track goes back to READY.
                final boolean bSave = CacheSettings.isEnabled();
                final boolean bQueueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (this.owner.audioService != null)
                {
                    final boolean isPlaying = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty(), so no track counts as the current one.
                    final AudioItem currentItem = (isPlaying) ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = this.owner.playlist.size();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.source;
                            final boolean isCurrentItem = item.isSameItem(currentItem);

                            // Tracks without a loaded cache record skip the file checks but can
                            // still receive a playback state below.
                            if (this.owner.audioCacheService.isLoaded(uri))
                            {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    boolean bExists = false;

                                    if (bSave && this.owner.audioCacheService != null)
                                    {
                                        // The stored file name only has to be non-empty; existence
                                        // is checked at the path getPath(uri) returns.
                                        final String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0)
                                        {
                                            final String filePath =
                                                    this.owner.audioCacheService.getPath(uri);

                                            final File file = new File(filePath);
                                            bExists = file.exists();
                                        }
                                    }

                                    if (!bExists)
                                    {
                                        this.owner.audioCacheService.setSaved(uri, false);
                                        updateList = true;
                                    }
                                }
                                else
                                {
                                    final CacheItem.CacheState cacheState = cacheItem.state;
                                    // A finished download that is not marked saved is marked saved
                                    // if its file exists. Otherwise it goes back to READY so it can
                                    // be downloaded again.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean bExists = false;

                                        if (bSave && this.owner.audioCacheService != null)
                                        {
                                            final String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0)
                                            {
                                                final String filePath =
                                                        this.owner.audioCacheService.getPath(uri);

                                                final File file = new File(filePath);
                                                bExists = file.exists();
                                            }
                                        }

                                        if (bExists)
                                        {
                                            this.owner.audioCacheService.setSaved(uri, true);
                                        }
                                        else
                                        {
                                            this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                        }

                                        updateList = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams are started.
                                if (bQueueDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            this.owner.audioCacheService.download(item.source);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A track marked as playing or streaming is reset to STOPPED
                                    // unless it is the service's current item in this playlist.
                                    if (!isPlaying || !isCurrentItem)
                                    {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the state as it is.
                            if (isPlaying && isCurrentItem)
                            {
                                if (this.owner.audioService.isPlaying())
                                {
                                    if (this.owner.audioService.isStreaming())
                                    {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updateList = true;
                                }
                                else if (this.owner.audioService.isPaused())
                                {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run, and playback states are
                    // left as they are.
                    final int trackCount = this.owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.source;

                            if (this.owner.audioCacheService.isLoaded(uri))
                            {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    boolean bExists = false;

                                    if (bSave && this.owner.audioCacheService != null)
                                    {
                                        final String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0)
                                        {
                                            final String filePath =
                                                    this.owner.audioCacheService.getPath(uri);

                                            final File file = new File(filePath);
                                            bExists = file.exists();
                                        }
                                    }

                                    if (!bExists)
                                    {
                                        this.owner.audioCacheService.setSaved(uri, false);
                                        updateList = true;
                                    }
                                }
                                else
                                {
                                    final CacheItem.CacheState cacheState = cacheItem.state;
                                    // Same downloaded-file check as in the branch with the
                                    // service: saved if the file exists, otherwise back to READY.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean bExists = false;

                                        if (bSave && this.owner.audioCacheService != null)
                                        {
                                            final String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0)
                                            {
                                                final String filePath =
                                                        this.owner.audioCacheService.getPath(uri);

                                                final File file = new File(filePath);
                                                bExists = file.exists();
                                            }
                                        }

                                        if (bExists)
                                        {
                                            this.owner.audioCacheService.setSaved(uri, true);
                                        }
                                        else
                                        {
                                            this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                        }

                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(updateList);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final boolean updateList = ((Boolean)result).booleanValue();

            // Cancelled tasks and runs that changed nothing skip the redraw.
            if (!isCancelled() && updateList && owner.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last primary colour applied as the background of the music controls.
     */
    private int backgroundColor;
    /**
     * -1 takes the active colour of the toolbar theme. If that theme attribute resolves to 0,
     * primaryColor keeps its previous value. secondaryColor becomes the theme's inactive colour
     * for that primary, or the primary itself without a theme.
     */
    private void applyToolbarColors(final int themeColor)
    {
        if (themeColor == -1)
        {
            final int themeAtIndex = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeAtIndex != 0)
            {
                this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, themeAtIndex));
            }
        }
        else
        {
            this.primaryColor = themeColor;
        }

        this.secondaryColor = this.primaryColor;
        final int themeAtIndex = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeAtIndex != 0)
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, themeAtIndex), this.primaryColor);
        }

        // Play, pause, previous, next, the title and both times are tinted with the primary
        // colour.
        final ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.primaryColor);
        }

        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(this.primaryColor);
        }

        final ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            // Shuffle and repeat get the secondary colour as their idle tint; updateShuffleIcon
            // and updateRepeatIcon switch to the primary colour while a mode is active.
            shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(this.primaryColor);
        }
    }

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindRequested
     * marks a bind that was asked for and not yet released by onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;

    /**
     * Holds the bindService result at first, then follows the connection callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int rotation = -1;

    /**
     * Switches for the context menu and options menu: the ringtone, notification and alarm entries
     * are off, and sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick. The next tick shows the time view when this is true and hides
     * it when false.
     */
    private boolean titleVisible = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog should be visible; it is saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem and pendingTask belong to the running track-info fetch; both are null when no
     * fetch is running.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile, so every read sees the latest write from any thread.
     */
    volatile String lastInvalidUrl;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Used only as the fallback title index for share text; -1 by default.
     */
    int selectedIndex = -1;
    /**
     * -1 in either value means no permission flow is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * True for expandable playlists. It keeps the refresh action in the menu and is saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when an expand starts before the refresh menu item exists, so that onCreateOptionsMenu
     * starts the animation later.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * -1 means no autoplay request.
     */
    private int autoPlayTrack = -1;

    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. Several
     * checks compare it with no_track.
     */
    private String statusText;

    private TrackInfoLoader pendingCache;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares one ActivityState.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * May be the same object as the service's queue after onServiceConnected or a playlist sync.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the service once a second while it plays. It stops rescheduling once the service is
     * gone, the seek bar is null or playback halts.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio239189.this.audioService == null)
            {
                return;
            }

            if (Audio239189.this.seekBar == null)
            {
                return;
            }

            final int seekPosition = Audio239189.this.audioService.getCurrentPosition();
            if (seekPosition != -1)
            {
                Audio239189.this.seekBar.setProgress(seekPosition);
                Audio239189.this.setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else
            {
                // A position of -1 is written to the bar unchanged, and the time label shows 0:00.
                Audio239189.this.seekBar.setProgress(seekPosition);
                Audio239189.this.setCurrentTime("0:00");
            }

            if (Audio239189.this.audioService.isPlaying())
            {
                Audio239189.this.seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick flips the current-time view's visibility, so the view blinks while the timer runs.
     * showTitleBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio239189.this.currentTimeView != null)
            {
                if (Audio239189.this.titleVisible)
                {
                    Audio239189.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio239189.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio239189.this.titleVisible = !Audio239189.this.titleVisible;
            }
        }
    });

    /**
     * Sends LOAD for Audio239189_playlist.json with the given max age; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long fileMaxAge)
    {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.action.LOAD", null, this, Audio239189_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239189_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", fileMaxAge);

        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239189.PlaylistManager.action.SAVE", null, this, Audio239189_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239189_playlist.json");

        // The playlist goes into the manager's static slot before the SAVE intent is sent, so it
        // is in place when the action is handled.
        Audio239189_PlaylistManager.setPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu can start the animation.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag as well, so a menu created later does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on each call because onStop clears the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // The active state applies only when the service is playing this screen's playlist.
            if (this.audioService != null && isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    // The maximum is the track duration, so positions from getCurrentPosition and
                    // POSITION_CHANGED use the same units.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced with the now-playing text only when the title view is
                    // not cached, no status text exists, or it shows no_track. Other status text,
                    // such as an error message, stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                    {
                        final String nowPlayingText = this.audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    final int seekPosition = this.audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    final int totalTime = this.audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        // Starts the progress loop; each call posts one more run after 1000 ms.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only while the
                // service plays this playlist, but the time label follows the thumb in either
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                setPlayPauseVisible(this.audioService.isPlaying());
            }
            else
            {
                // The idle state: the bar is disabled at 0, both times read 0:00, the title shows
                // no_track and the rows are redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);

                this.setCurrentTime("0:00");
                setTotalTime("0:00");

                this.setTrackTitle(getString(R.string.no_track));

                this.showTitleBlink();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise the play button shows. When both buttons exist, exactly one of them is visible.
     */
    private void setPlayPauseVisible(final boolean playing)
    {
        final boolean isPlaying = (playing && isPlayingPlaylist());
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL, and any
     * other mode, reset the shuffle drawable and tint it with the secondary colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only in tint: primary versus secondary.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // An ImageView holds one colour filter, so this call replaces the one just set
                    // and the final tint is primaryColor.
                    repeatImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the previous one instead of
     * queuing another toast. Null or empty messages show nothing.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String timeText)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * The view is found once and cached; the blinker and showTitleBlink read the same field.
     */
    private void setCurrentTime(String timeText)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * no_track checks see the latest text.
     */
    private void setTrackTitle(final String trackTitle)
    {
        this.statusText = trackTitle;

        if (this.titleView == null)
        {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blinking and makes the time visible, but only once currentTimeView has been found;
     * before that, the blinker is left running.
     */
    private void showTitleBlink()
    {
        if (this.blinker != null)
        {
            if (this.currentTimeView != null)
            {
                this.blinker.stop();

                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
