/*
 * Shows one audio playlist as a list with a playback bar. Playback runs through a bound
 * AudioService, downloads through a started and bound AudioCacheService, and playlist loading,
 * expanding and saving through Audio239192_PlaylistManager. The playlist is either built at once
 * from resource arrays or, when expandable, loaded from a JSON file or expanded in the background;
 * the result comes back as a local broadcast that replaces currentPlaylist, hands it to the
 * service and refreshes the adapter. Bindings and the four local broadcast receivers are set up in
 * onStart and torn down in onStop, and playback broadcasts from the service repaint the seek bar,
 * title and play/pause buttons. Row context menus lead to a track-info flow (progress dialog 3, a
 * background metadata task, then info dialog 2), to ringtone, notification or alarm setting after
 * a write-settings and storage permission chain, to sharing, and to cache download, cancel and
 * delete.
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
 * Acts as its own click listener for the playback bar buttons and as the adapter's row-click and
 * context-menu listener, which is why refreshAdapter passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audio239192 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Delegates to the static activityState, which is shared by every instance of this class, so
     * its state outlives any single instance across recreation.
     */
    @Override protected final boolean checkActivityState() {
        return Audio239192.activityState.check(this, "none");
    }

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio239192_activity_title);
    }

    @Override protected final String getActivityType() {
        return "Audio";
    }

    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);        
    }

    /**
     * A bar colour of -1 leaves barColor and the controls background untouched; any other value is
     * stored and painted on the music_controls layout if that view is found. The accent value goes
     * on to applyColors(int), where -1 means the colour is taken from the toolbar theme instead.
     */
    @Override protected final void applyColors(int c, int ac) {
        if (c != -1) {
            barColor = c;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(barColor);
            }
        }

        applyColors(ac);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Order matters here: the broadcast manager, the inflated control bar and the list must exist
     * before saved state is applied and before the playlist is built or requested, because
     * refreshAdapter, setTrackTitle and startRefresh all touch them.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept for onStart and onStop, which register and unregister every local receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239192_activity_title);

        // The control bar is a ViewStub; with the inflated id set to NO_ID the inflated root keeps
        // the id from its own layout. If inflation yields no view the stub is hidden.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often; the null checks let setPlayPauseVisible fill them lazily as well.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, stop, shuffle and repeat all route to onClick, which tells them apart by
        // view id; a button missing from the layout is skipped.
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.stop);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Becomes true when the restored state has the info dialog showing or an info fetch
        // pending; in that case the playlist load below is asked with a maximum age of 0 instead
        // of one day.
        boolean receiversRegistered = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The keys read here are the ones written in onSaveInstanceState; absent permission keys
        // default to -1, meaning no sound request is pending.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            receiversRegistered = showingTrackInfo;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A restored pending item marks an unfinished info fetch for that item, and it also
            // counts toward the zero maximum age used for the playlist load.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                receiversRegistered = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is put back through setTrackTitle, which stores it in statusText
            // again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady lets a refresh that was running before recreation restart its
            // spinner once onCreateOptionsMenu runs.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemId = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // AutoPlayTrack names a row to start once both the playlist and the bound service exist,
        // -1 when absent. Whichever of refreshAdapter or onServiceConnected first sees both
        // consumes it and resets it to -1.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the playlist manager is not running, the playlist is either loaded from its JSON
        // file in the background (expandable case) or built right here from the four resource
        // arrays; when it is running, the manager's state decides.
        if (!Audio239192_PlaylistManager.isActive(this)) {

            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio239192_track_types, 
                R.array.Audio239192_track_files
            );

            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 24*60*60*1000 = 86,400,000 ms, one day, on a normal start, and 0 when
                // the restored state shows the info dialog or a pending fetch. The manager answers
                // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and needRefresh keeps the refresh
                // menu item.
                loadPlaylist(!showingTrackInfo && !receiversRegistered ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same id string is set in expandPlaylist, so the directly built and the
                // expanded playlist carry one id.
                playlistExpander.id = "Audio239192/playlist_351664_214224_239192";
                // addTracks returns the expander to continue with, so its result replaces the
                // local variable before the modes are set.
                playlistExpander = playlistExpander.addTracks(
                    this,
                    R.array.Audio239192_track_files,
                    R.array.Audio239192_track_titles,
                    R.array.Audio239192_track_descriptions,
                    R.array.Audio239192_track_types
                );
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences through getShuffleMode and
                // getRepeatMode, so the user's last choice survives restarts.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = this.getClass().getName();

                // Built synchronously, so the adapter can be filled at once without any refresh
                // spinner.
                currentPlaylist = playlistExpander.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the flags restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio239192_track_types, 
                    R.array.Audio239192_track_files
                );
                needRefresh = playlistExpandable;
            }

            // While the manager is still working, the spinner runs and PlaylistManagerReceiver
            // fills the list when the result broadcast arrives; otherwise the manager's finished
            // playlist is shown now.
            if (Audio239192_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefresh();
            } else {
                currentPlaylist = Audio239192_PlaylistManager.getPlaylist();
                refreshAdapter();
            }
        }        

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout llAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, llAd, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's active colour for the controls.
        applyColors(-1);
    }

    /**
     * Fills activeColor and inactiveColor and tints the controls. With -1 the active colour comes
     * from the toolbar theme when that theme attribute resolves to a nonzero id, otherwise the
     * field keeps its current value. The inactive colour starts equal to the active one and is
     * replaced by the theme's inactive colour derived from it when the theme exists.
     */
    private void applyColors(int ac) {
        if (ac == -1) {
            int tc = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (tc != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, tc));
            }
        } else {
            activeColor = ac;
        }

        inactiveColor = activeColor;
        int tc = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (tc != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, tc), activeColor);
        }

        // Transport buttons, title and time labels take the active colour; the shuffle and repeat
        // indicators start inactive and are recoloured by updateShuffleIndicator and
        // updateRepeatIndicator according to the mode.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }        

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Binds the playback and cache services and registers the receivers; onStop undoes each step,
     * and the null checks and flags keep a repeated onStart from binding or registering twice.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);    

        // serviceBindRequested covers the gap between bindService and onServiceConnected, so a
        // second onStart in that window does not bind again; onStop clears both flags after
        // unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // The playback receiver takes state, now-playing text, position, track-change and
            // error broadcasts from AudioService, and ignores them all unless the service holds
            // this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        // Results from SetRingtoneService arrive here after setSound starts it.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        // Loaded, not-loaded, saved, expanded and error results from the playlist manager arrive
        // here and drive currentPlaylist and the refresh spinner.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound) {
            // cacheBound records what bindService returned, so onStop unbinds only a binding that
            // was accepted.
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Status, downloaded, deleted and loaded broadcasts from the cache all redraw the rows.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Paints the bar for whatever service reference is held: before the first connection
        // audioService is null and the idle state appears, and onServiceConnected repaints it
        // later.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are rechecked on return: if the manager reports EXPANDED the
     * playlist is expanded again, if SAVED it is reloaded with a one-day maximum age
     * (24*60*60*1000 = 86,400,000 ms, which fits an int before widening to long); other statuses
     * leave the list alone.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio239192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row and the player state so refreshAdapter can scroll back to
     * that row.
     */
    @Override protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override public final void refreshAds() {
        super.refreshAds();

        LinearLayout llAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, llAd, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Persists an expandable playlist, cancels background cache syncing, unbinds both services,
     * unregisters every receiver and drops cached views so they are looked up afresh on return.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is not written while the manager is saving or expanding it.
            if (!Audio239192_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops CacheSyncTask at its next row, since it checks isCancelled per row and
        // skips its row refresh once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only a bind was requested matches the bindService call made in
        // onStart or playTrack. audioService itself is kept until onDestroy.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The blinking restarts from onServiceConnected when the service is bound again.
        stopBlink();

        // Nulling titleText makes refreshPlaybackUi rewrite the title and setTrackTitle look the
        // view up again; with seekBar null, a pending progress tick does not repost itself.
        titleText      = null;
        seekBar        = null;
                        
        // Collapses the spinner and clears startProgressWhenReady, so an unfinished refresh is not
        // resumed by the next menu creation.
        stopRefresh();
    }

    @Override protected void onDestroy() {
        // The info fetch is cancelled and the pending item and service reference are dropped
        // before the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is written only when set, so its
     * absence restores as null.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is captured only while the dialog shows, so
        // refreshTrackInfoViews can scroll back after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionType", pendingRequestType);
        outState.putInt("PendingPermissionTrack", pendingItemId);
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager
     * first gets a playlist carrying only the id, load mode, modes and owner class, since no
     * tracks are added here; the resource ids and file name go in the intent, and
     * SAVE_AFTER_EXPANDING makes the manager write the result file. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.action.EXPAND",
            null, 
            getApplicationContext(), 
            Audio239192_PlaylistManager.class
        );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio239192/playlist_351664_214224_239192";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();

        Audio239192_PlaylistManager.setPlaylist(playlistExpander.build());

        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239192_track_files);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239192_track_titles);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239192_track_descriptions);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239192_track_types);
        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239192_playlist.json");

        i.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefresh();
    }

    /**
     * Shows currentPlaylist in the list, scrolls to the row saved by saveListPosition, then starts
     * any requested autoplay. Without a list view it does nothing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only hand it the new playlist, so the row
        // layout and listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio239192
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // listIndex comes from the per-activity preferences written in saveListPosition, and is 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // if this is called after background playlist loading
        // or expanding is finished, the playlist can be different
        // that what was loaded when service bound

        if (currentPlaylist != null && audioService != null) {
            // An autoplay index is played only when the service is stopped, or paused on a
            // different playlist. Either way it is cleared so it fires at most once. For example,
            // with AutoPlayTrack 3 and the service paused on this same playlist, nothing plays and
            // autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }                
            } else {
                // With nothing to autoplay the method returns before touching autoPlayFirst.
                return;
            }

            autoPlayFirst = false;
        }
    }
    
    /**
     * Negative positions are dropped before anything changes; a valid row is played and a Play
     * event logged.
     */
    @Override public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio239192_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239192");
    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio", plus the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Makes the row the playlist's current index, then asks the service to play it from the start.
     * The index is set even when the adapter yields no item, in which case nothing else happens;
     * with no service reference nothing is sent either.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        
        if (item == null) {
            return;
        }

        // The service gets this playlist and a zero start position with resume turned off, so the
        // track starts at its beginning rather than at a remembered position.
        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            
            Intent i = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );

            // The row index rides in TRACK_INDEX on the service's own play action, and
            // startService keeps the service running independently of this screen's binding.
            i.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(i);

            // Nulling titleText forces refreshPlaybackUi to write the new track's title.
            titleText      = null;

            // When the binding has dropped, after onServiceDisconnected or onStop while the old
            // reference is still held, the same intent binds again and onServiceConnected repaints
            // the bar; otherwise the bar is repainted now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE and are open to any component
     * using this name; the list position instead uses getPreferences, which is private to this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies a repeat mode everywhere it lives: the service, the shown playlist, the indicator
     * and the preferences, committed synchronously so getRepeatMode reads it back at once. A toast
     * appears only for a non-empty message; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Applies a shuffle mode to the shown playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, the indicator and the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when it does not hold the same items as
        // currentPlaylist, or there is no currentPlaylist; when the two match, the shuffle above
        // is not applied a second time.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isPlaying = (currentPlaylist != null) ? !audioServicePlaylist.hasSameItems(currentPlaylist) : true;
                if (isPlaying) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);

        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode parses back with
        // valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant and never returns
     * null, so the fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(sRepeat);
        }

        if (repeat == null) {
            if (currentPlaylist != null) {
                repeat = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same as getRepeatMode but for shuffle, defaulting to SEQUENTIAL when no name is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sShuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(sShuffle);
        }

        if (shuffle == null) {
            if (currentPlaylist != null) {
                shuffle = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, for example in an empty list, and 0 is saved instead so scrollToPosition later gets
     * a valid start.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                // Player state and current index are stored beside the scroll row under
                // playerState and currentTrack.
                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playerState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }


    /* Options menu methods */

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, keeps the share item as an always-shown action when showShare is
        // set, and keeps the refresh item only while needRefresh is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is remembered so startRefresh can expand its action view; a refresh begun
        // before the menu existed set startProgressWhenReady and is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            // With no refresh item, startRefresh only sets the flag and stopRefresh only clears
            // it.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonMenuItems(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so the
     * radio state follows changes made with the bar buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        SubMenu subMenu;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                mi = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = null;
                repeatMode = getRepeatMode();

                // OFF maps to repeat_mode_off, ALL_TRACKS to repeat_mode_all and ONE_TRACK to
                // repeat_mode_single; the initial value covers any other constant.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                }

                mi = subMenu.findItem(repeatId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here and otherwise defers to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The visible row is saved before expanding so refreshAdapter can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio239192_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239192");

                Analytics.logEvent("Audio", "Refresh", null);
            } break;

            case R.id.share: {
                handled = true;

                // Share text comes first from the service's loaded track: listening_to wraps its
                // now-playing text unless that equals the no_track text, and a URL source is
                // appended after a space. Without a loaded track it comes from the playlist's
                // current item through describeTrack.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.source;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    description = describeTrack(currentPlaylist.getCurrentItem());
                }

                // If both left the text empty, NowPlayingFormatter supplies a title for
                // trackIndex.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, NowPlayingFormatter.getTitle(Audio239192.this, trackIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            
            // Repeat changes are applied, and reported handled, only when a playlist is shown.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            } break;
            
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            } break;
            
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            } break;

            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;
            
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            } break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    /* Context menu methods */

    private boolean isPlayingPlaylist() {
        // True only when the service and a playlist both exist and the service holds this same
        // playlist; the receiver and the bar use it to ignore playback of other playlists.
        boolean ret = (
            audioService != null && 
            currentPlaylist != null &&
            currentPlaylist.isSamePlaylist(audioService.getPlaylist())
        );
        return ret;
    }

    /**
     * Builds the row menu. Each entry's group id is the action code onContextItemSelected switches
     * on, and its item id is the row position, so the handler learns the row from getItemId.
     * Nothing is added for a position the playlist rejects.
     */
    @Override public final void populateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone (group 1) also needs a device with telephony; notification (2), alarm (3)
            // and share (4) depend only on their flags.
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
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

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
            // downloads), cancelled while queued or downloading (13) and deleted from it once
            // there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With no bound cache service, the choice among these entries is made from
                // CacheItem.empty().
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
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
     * Item id -1 carries no row and goes to the base class, as do unknown groups; every group
     * handled here returns true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // track info
            case 6: {
                // Group 6 records the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch that leads to info dialog 2.
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(itemId);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
            } break;
            
            // ringtone
            case 1: {
                // Ringtone, notification and alarm share one chain: without write-settings access
                // the system settings screen is asked for first and onActivityResult continues;
                // with it the storage permission step runs now. The group number, 1, 2 or 3,
                // travels as the request type.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            } break;

            // notification sound
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            } break;

            // alarm sound
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            } break;            

            // share
            case 4: {
                // Shares one row's text built by describeTrack, with the NowPlayingFormatter title
                // as fallback; a missing item or playlist shows an error toast instead.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(itemId);
                        if (shareItem != null) {
                            String description = describeTrack(shareItem);
                            // describeTrack returns an empty string only when the item has neither
                            // a title nor a source, so that case falls back to the formatter's
                            // title.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, trackIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            } break;

            // play
            case 14:
            // Plays the chosen row and logs a Play event, just like tapping it.
            case 15: {
                playTrack(itemId);

                eventName();
                getString(R.string.Audio239192_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239192");
            } break;

            // play from cache
            case 11: {
                // Downloads a remote, non-live track and arranges for it to play afterwards: a
                // play intent for this row and playlist is wrapped in a PendingIntent and handed
                // to the cache service.
                if (currentPlaylist != null) {
                    AudioItem cacheItem = currentPlaylist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable()) {
                        if (!cacheItem.type.isLiveStream()) {
                            // The play PendingIntent and the load PendingIntent get distinct
                            // request codes so that they stay separate PendingIntents. Both are
                            // immutable, as Android 12 and later require a mutability flag.
                            int refCode = RequestCodes.next();
                            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                            // The play intent carries the row index, player type, playlist id,
                            // manager action prefix, the track title when non-empty, and a
                            // PendingIntent that reloads this playlist's JSON file through the
                            // manager.
                            Playlist playlist = currentPlaylist;
                            String titleTag = cacheItem.title;
                            Intent playTrack = new Intent(
                                "com.example.dev18.hebrewaudiobible.audio.action.PLAY", 
                                null, 
                                Audio239192.this, 
                                AudioService.class
                            );
                            playTrack.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", itemId);
                            playTrack.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playTrack.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                            }
                            playTrack.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239192_PlaylistManager.getActionPrefix());
                            if (titleTag != null && !titleTag.isEmpty()) {
                                playTrack.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", titleTag);
                            }
                            Intent loadIntent = Audio239192_PlaylistManager.createLoadIntent(this, "Audio239192_playlist.json");
                            playTrack.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                            // refCode was drawn before the load PendingIntent took the next code,
                            // so the two request codes differ.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, refCode, playTrack, flags);

                            if (autoPlayIntent != null) {
                                // With a bound cache service the download is queued directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                // PendingIntent starts the service, so the request still reaches
                                // it while unbound.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(cacheItem.source, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                        "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", 
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class
                                    );
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", cacheItem.source);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                eventName();
                                getString(R.string.Audio239192_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239192");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } break;

            // add to cache
            case 12: {
                // Download only: the bound service downloads directly, or a DOWNLOAD intent with
                // AUTOPLAY false starts the service.
                if (currentPlaylist != null) {
                    AudioItem cacheItem = currentPlaylist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable()) {
                        if (!cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.source);
                            } else {
                                Intent intent = new Intent(
                                    "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", cacheItem.source);
                                intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            } break;
            
            // prune from cache
            case 13: {
                // Cancelling needs the bound cache service; there is no intent route here, so
                // nothing happens while it is unbound.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem cacheItem = currentPlaylist.getItem(itemId);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.source);
                    }
                }
            } break;
            
            // delete from cache
            case 19: {
                // Deletes the cached file through the bound service or, when unbound, through a
                // DELETE intent.
                if (currentPlaylist != null) {
                    AudioItem cacheItem = currentPlaylist.getItem(itemId);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(cacheItem.source);
                        } else {
                            Intent intent = new Intent(
                                "com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class
                            );
                            intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", cacheItem.source);
                            startService(intent);
                        }
                    }
                }
            } break;
            
            // pause
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so a menu on another row leaves playback alone.
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentTrack = (
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)
                    );

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        
                        startService(
                            new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            )
                        );
                    }
                }
            } break;
            
            // stop
            case 17: {
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentTrack = (
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)
                    );

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        
                        startService(
                            new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            )
                        );
                    }
                }
            } break;
            
            // rewind to start
            case 18: {
                // Rewind seeks the playing track to 0 and also zeroes its stored cache position;
                // for any other row only the stored position is zeroed, and only with a bound
                // cache service. isStopped marks that something changed, so the rows redraw.
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentTrack = (
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)
                    );
                    boolean isStopped = false;

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(currentPlaylist.getSource(itemId), 0);
                        }
                        isStopped = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(currentPlaylist.getSource(itemId), 0);
                        isStopped = true;
                    }

                    if (isStopped) {
                        RecyclerView.Adapter adp = recyclerView.getAdapter();
                        if (adp != null) {
                            adp.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            default: return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Remembers the sound type and row in pendingRequestType and pendingItemId so the asynchronous
     * permission answer can finish the job. With storage permission already granted the sound is
     * set at once and the pending values cleared; otherwise the permission is requested with the
     * type, 1, 2 or 3, as request code.
     */
    private void requestSoundPermission(int type, int itemId) {
        pendingRequestType = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
           ) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so an
            // explanatory dialog comes before the system prompt in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // OK requests the permission using the remembered type as request
                                // code; Cancel, any other button and dismissal clear the pending
                                // values.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio239192.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
                );
            }
        } else {
            // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other type
            // sets nothing.
            switch (type) {
                case 1:
                    setSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from requestSoundPermission. The sound is set
     * only when the first result is a grant, and an empty result array, as for an interrupted
     * request, sets nothing. The pending values are cleared afterwards in every case.
     */
    @Override public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults
    ) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult picks up; Cancel, other buttons and dismissal clear the pending values.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingRequestType = type;
        pendingItemId = itemId;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                            startActivityForResult(intent, 50);
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestType = -1;
                            pendingItemId = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    /**
     * Below API 23 the permission comes with installation, so true is returned; from API 23
     * Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    /**
     * Content of the track-info dialog, kept in fields so onSaveInstanceState can store it and
     * refreshTrackInfoViews can refill the views whenever the dialog is prepared; trackInfoScrollY
     * is the description's scroll offset.
     */
    int          trackInfoScrollY;
    String       trackInfoTitle;
    String       trackInfoAlbum;
    String       trackInfoArtist;
    String       trackInfoYear;
    String       trackInfoShoutcast;
    String       trackInfoDescription;
    
    /**
     * True from the moment the info dialog is shown until OK or cancel; only while it is true are
     * its views refilled and its scroll offset saved.
     */
    boolean      showingTrackInfo;
    /**
     * Source last reported by TrackLoadCallback.onError for the two listed codes, compared by
     * isNewHtml. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBad7Html;
    /**
     * Item whose information is being fetched: set when track info is chosen, cleared when the
     * result is shown or the fetch cancelled, and saved with the instance state.
     */
    AudioItem       pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask   trackInfoTask;

    /**
     * Shows live-stream information. The task and pending item are released at once, and the
     * dialog work is posted to handler, which was created with the activity and so runs it on the
     * main thread whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem playlistItem, final StreamMetadata metaData) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);

                    // Metadata other than StreamMetadata.empty() adds the song title under the
                    // item title after two line separators. For item title "Radio" and song "News"
                    // the title is "Radio", a blank line, then "News"; an empty song title leaves
                    // just "Radio".
                    if (metaData != null && metaData != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = playlistItem.title + newline + newline + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = playlistItem.title;
                        }
                        // The status block has five lines: online when streamStatus is nonzero and
                        // offline when it is 0, current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(metaData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metaData.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metaData.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = playlistItem.title; 
                        trackInfoShoutcast = "";
                    }
                    
                    // Streams get no artist, album or year here, so refreshTrackInfoViews hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = playlistItem.description;
                    trackInfoScrollY = 0;
                    
                    // showingTrackInfo must be set before showDialog(2), because the views are
                    // filled only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The event records whether this source differs from the last failing URL; a
                    // null source also logs as invalid.
                    if (isNewHtml(playlistItem.source)) {
                        String eventType = "Audio";
                        String action = "Show Track Info";
                        String info = "Valid 7.html";

                        Analytics.logEvent(eventType, action, info);
                    } else {
                        String eventType = "Audio";
                        String action = "Show Track Info";
                        String info = "Invalid 7.html";

                        Analytics.logEvent(eventType, action, info);
                    }
                }
            });
        }
    }

    /**
     * True for a non-null source other than the URL last reported by TrackLoadCallback.onError
     * with the two listed codes. onPrepareDialog uses it to skip fetching for a source that failed
     * that way and show empty metadata instead.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBad7Html));
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in the audio_track_info view, 3 is an
     * indeterminate progress dialog during a fetch. The activity creates each once and calls
     * onPrepareDialog on every show, so content is filled there rather than here.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch(id) {
            case 2: {
                // The inflated view is kept in trackInfoView so refreshTrackInfoViews and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dlg, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()  {
                        @Override public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            } break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Backing out of the progress dialog cancels the fetch, forgets the pending
                    // item and removes dialog 3, so the next info request creates and prepares it
                    // anew; nothing happens when no task is running.
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio239192.this.removeDialog(3);
                        }
                    }
                });
            } break;

            default: {
                d = super.onCreateDialog(id);
            }
        }
        return d;
    }
    
    /**
     * Root view of info dialog 2, set when that dialog is created.
     */
    private View trackInfoView;
    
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
        // Each of the artist, album, year, status and description sections has a heading, a
        // divider line and a text; all three show when the field is non-empty and are GONE
        // otherwise, so empty sections take no space. The title always shows, falling back to
        // track_has_no_title.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View v;

                v = trackInfoView.findViewById(R.id.artist_heading);
                View line_v = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                line_v = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                line_v = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line_v = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                line_v = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly set description is laid
                        // out, when the restored offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line_v != null) {
                        line_v.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Dialog 2 is refilled from the fields; dialog 3 starts the fetch for pendingItem, picking the
     * task by item kind.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                refreshTrackInfoViews();
            } break;
            
            case 3: {
                if (pendingItem != null) {
                    final AudioItem playlistItem = pendingItem;

                    // Live streams are queried with MetadataFetchTask unless the source matches
                    // the last failing URL, in which case the info appears at once with empty
                    // metadata.
                    if (playlistItem.type.isLiveStream()) {
                        if (isNewHtml(playlistItem.source)) {
                            pendingItem = playlistItem;

                            MetadataFetchTask.ResultListener receiver = new TrackLoadCallback(this, playlistItem);

                            MetadataFetchTask metadataTask = new MetadataFetchTask(receiver);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{playlistItem.source});
                        } else {
                            showTrackInfo(playlistItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = playlistItem;
                        
                        // Files and assets report through TrackMetadataCallback, which fills the
                        // fields and shows dialog 2.
                        MetadataCallback receiver = new TrackMetadataCallback(this, playlistItem);
                        
                        // Assets are opened with AssetManager.openFd under the playlist's folder
                        // when one is set: source "a.mp3" in folder "audio" opens "audio/a.mp3";
                        // with a null or empty folder the source is used as it stands.
                        if (playlistItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetTask;
                            try {
                                String uri = playlistItem.source;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);                                
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The info dialog then shows what the item itself says.
                                if (handler != null) {
                                    handler.post(new TrackErrorRunnable(this, playlistItem));
                                }
                            }
                        } else {
                            // If we made it here, don't even query 7.html
                            FileInfoTask fileTask = new FileInfoTask(receiver);
                            // Any other source goes to FileInfoTask as a plain string.
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{playlistItem.source});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and the user told.
                    if (handler != null) {                    
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                    String eventType = "Audio";
                    String action = "Show Track Info";
                    String info = "Error (AudioItem null)";

                    Analytics.logEvent(eventType, action, info);
                }
            } break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, the chain continues with the storage permission step; if not, the pending request
     * is dropped. The base class is called for every request code.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemId != -1) {
                    requestSoundPermission(pendingRequestType, pendingItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE; a
     * device reporting PHONE_TYPE_NONE gets no ringtone entry and is refused ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone; each failure shows a toast. Passing all starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this, 
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), 
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem playlistItem = null;
            if (currentPlaylist.isValidIndex(position)) {
                playlistItem = currentPlaylist.getItem(position);
            }

            if (playlistItem != null) {
                if (playlistItem.type.isLiveStream()) {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                        Toast.LENGTH_LONG
                    ).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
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
    }

    /**
     * Only the three RingtoneManager types used by setSound have names; any other throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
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
     * Builds the share text. For title "T", album "A", artist empty and year "Y", the result is "T
     * (A, Y)". A shareable uri is appended after a space, and the whole string goes into the
     * listening_to text. With no title only the uri is used, and with neither an empty string is
     * returned.
     */
    private String describeTrack(AudioItem item) {
        // The parenthesised parts keep the order album, artist, year and are joined with a comma
        // and space: title "T" with artist "R" and year "Y" but no album gives "T (R, Y)"; with
        // none of the three the title stays bare. applyTrackInfo fills these fields after a file's
        // info is shown.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum  = (album  != null && album.length()  > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear   = (year   != null && year.length()   > 0);
                
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                description = title;

                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.source;
                }
            } else {
                String uri = item.source;
                if (uri != null && uri.length() > 0) {
                    description = item.source;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /* View-based listener methods */

    @Override public void onClick(View v) {
        // Handles every playback bar button by its id; a null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its current index from position
            // 0, or index 0 when no playlist is shown, then logs a Play event.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                Intent i = new Intent(
                    audioService.getPlayAction(),
                    null, 
                    this, 
                    audioService.getClass()
                );
                
                int track = 0;
                if (currentPlaylist != null) {
                    track = currentPlaylist.getCurrentIndex();
                }

                i.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", track);
                i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                startService(i);
                
                eventName();
                getString(R.string.Audio239192_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239192");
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
            // When the service plays this playlist, previous and next are forwarded as service
            // actions; otherwise only the shown playlist's current index moves and the rows
            // redraw, with no playback. No playlist gives an error toast.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();

                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each announced in a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, naming the new mode in a
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                } break;

                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                } break;

                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                } break;
            }
        }
    }

    /* Refresh methods */

    private void startRefresh() {
        // Shows refresh progress by expanding the refresh item's action view. Before
        // onCreateOptionsMenu has set refreshItem it only sets startProgressWhenReady, which that
        // method then honours.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void stopRefresh() {
        // Collapses the action view if there is one and always clears the deferred-start flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Connection for AudioService; Android delivers its callbacks on the main thread.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, repaints the bar, and resumes blinking when paused on
        // this playlist. It then reconciles playlists: a non-empty service playlist that is the
        // same playlist replaces currentPlaylist, an empty or missing one is replaced by
        // currentPlaylist, and a different one is left alone.
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // reuse the service's playlist if it is the same one
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        // Adopting the service's object lets activity and service share one
                        // current index and state; the adapter is pointed at it so rows show the
                        // playing track.
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // An autoplay index follows the same service rule as in refreshAdapter, while
                // autoPlayFirst plays row 0 without that check. Both are cleared so they run once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are repainted from the stored modes.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService stays set until onDestroy, and playTrack binds
        // again when it finds the flag false.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound in onStart and unbound in onStop when cacheBound is
     * set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets audio_cache.dat as the service's current file, then passes Audio239192_cache.dat to
        // mergeAndDeleteCache.
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio239192_cache.dat");
        }

        // cacheService stays referenced; cacheBound false keeps onStop from unbinding a second
        // time.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the label alternates: starting from
        // false, the first tick hides it and the next shows it.
        @Override public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time, then reposts itself one second later while the
     * service is playing and seekBar is set; once playback stops or onStop nulls seekBar the loop
     * ends. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    
    /* Inline classes */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any of the four registered cache actions redraws every row.
         */
        @Override public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast unless the service holds this screen's playlist, so playback of
         * another playlist never changes this bar.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar, shows play and steadies the time label; the
                    // title is blanked unless it already reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;

                    // Preparing shows the now-playing text and the pause button and zeroes the
                    // position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;
                    
                    // Playing repaints the whole bar, which also schedules the progress loop, and
                    // stops any blinking.
                    case Playing: {
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                    } break;
                    
                    // Paused shows play and blinks the current time until the state changes again.
                    case Paused: {
                        setPlayPauseVisible(false);
                        startBlink();
                    } break;

                    default: {
                    } break;
                }

                // Rows are redrawn after every state change so the playing row updates.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when the seek bar is known, and is 0 when the extra
                // is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text while the service is stopped blanks
                // the title instead, unless the title currently reads no_track.
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message changes nothing.
                String error = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Replaces the shown playlist with the manager's result. startAutomatically is computed
         * before currentPlaylist changes: it is true when the service has no playlist or holds the
         * one shown before the result arrived. The stored modes are also read first and reapplied
         * to the new playlist.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startAutomatically = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                // Nothing changes when the manager holds no playlist, though the spinner still
                // stops.
                Playlist loadedPlaylist = Audio239192_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = existingRepeatMode;
                    currentPlaylist.shuffleMode = existingShuffleMode;
                    
                    // updateServicePlaylist keeps the service on its current track when the new
                    // list is the same playlist.
                    updateServicePlaylist(currentPlaylist);
                    refreshAdapter();

                    updateModeIndicators();

                    // A loaded playlist is written back through the manager; expand results skip
                    // this because the expand request already asked the manager to save.
                    savePlaylist();

                    // When startAutomatically holds, the service gets the new playlist with a zero
                    // start position.
                    if (startAutomatically) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }

                stopRefresh();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expand results follow the load path minus the save, the repaint and the blink
                // check.
                boolean startAutomatically = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239192_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = existingRepeatMode;
                    currentPlaylist.shuffleMode = existingShuffleMode;
                    
                    updateServicePlaylist(currentPlaylist);
                    refreshAdapter();

                    updateModeIndicators();

                    if (startAutomatically) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefresh();
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
                // while load and save errors change nothing here.
                String serror = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (serror != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(serror);
                    
                    switch (status) {
                        case ERROR_LOADING: {
                        } break;
                        
                        case ERROR_SAVING: {
                        } break;
                        
                        case ERROR_EXPANDING: {
                            stopRefresh();
                        } break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }            
        }
    }
    
    /* Visual updates */

    private void refreshPlaybackUi() {
        // Repaints the playback bar from the service. Only when the service holds this playlist
        // does the bar stay live; in every other case, including no service, it shows the idle
        // state. Without a seek bar in the layout nothing changes.
        boolean needTimerUpdate = false;

        // Looked up again on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if  (seekBar != null) {
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    seekBar.setEnabled(true);
                    // With a track loaded, the bar's maximum is the duration, the title is
                    // rewritten if titleText was dropped or the status is missing or no_track, and
                    // current and total times are shown, each -1 value appearing as 0:00.
                    if (audioService.hasTrack()) {
                        int length = audioService.getDuration();
                        seekBar.setMax(length);

                        if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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

                        length = audioService.getDuration();
                        if (length != -1) {
                            setTotalTime(TimeFormatter.format(length));
                        } else {
                            setTotalTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            needTimerUpdate = true;
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // Only user drags seek, and only while the service still plays this playlist;
                    // the time label follows the drag either way.
                    seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                    );

                    setPlayPauseVisible(audioService.isPlaying());

                    // The progress loop starts one second later and keeps itself going while
                    // playback lasts.
                    if (needTimerUpdate) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    
                    return;
                }
            }

            // Idle state: disabled bar at zero, play button, 0:00 for both times, the no_track
            // title and a steady time label.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adp = recyclerView.getAdapter();
            if (adp != null) {
                adp.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load this playlist's JSON file, with the age limit in milliseconds; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.action.LOAD", 
            null, 
            this, 
            Audio239192_PlaylistManager.class
        );

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239192_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The manager receives the playlist through its static setter before the SAVE intent starts
     * it, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.dalvitix.dev18.hebrewaudiobible.Audio239192.PlaylistManager.action.SAVE", 
            null, 
            this, 
            Audio239192_PlaylistManager.class
        );

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239192_playlist.json");

        Audio239192_PlaylistManager.setPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Pause is shown only when asked for and the service plays this playlist; in every other case
     * play is shown, so exactly one of the two is visible when both exist.
     */
    private void setPlayPauseVisible(boolean isVisible) {
        boolean serviceIsPlayingPlaylist = (isVisible && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (serviceIsPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (serviceIsPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE only retints the current drawable with the active colour; SEQUENTIAL and any other
     * mode restore the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;

                case SHUFFLE: {
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
     * colour; OFF and any other mode show the repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;

                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;

                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }            
        }
    }

    /**
     * Reads the stored modes, not the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // hands the playlist to the service, keeping the service's current track when it is the same playlist
    private void updateServicePlaylist(Playlist playlist) {
        // If the service's playlist is a different playlist the method returns and the service
        // keeps it. For the same playlist, the service's index is kept if it still points at the
        // playing item; otherwise indexOf, then indexOfSource, locate that item in the new list.
        // Example: the playing item sits at service index 4 but at 5 in the new list, so index 4
        // fails the check, indexOf finds 5 and the new list's current index becomes 5.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfSource(currentItem.source);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new list reports the same state
                // before the service takes it with a zero start position.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * One Toast is reused; each call sets the new text on it before showing.
     */
    private Toast toast = null;

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use and caches it; with no such view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Same lazy lookup for the current time label, which the blink timer also toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, because other methods compare it with
     * no_track and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only once the time label is known, and leaves it visible so a blink never ends with it
     * hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and the path the cache service
     * gives for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    /* Background tasks */
    
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Reconciles cache entries with the files on disk and with playback, one playlist row at a
         * time, and reports whether anything changed so onPostExecute redraws the rows. It reads
         * and writes the activity's playlist and cache service from its background thread.
         */
        Audio239192 activity;
        
        @Override protected final Boolean doInBackground(Object... params) {
            boolean playlistChanged = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // With the cache disabled existsOnCard is false for every entry, so saved entries
                // lose their flag and unflagged DOWNLOADED ones go back to READY.
                boolean useCache     = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, its current item is used only if it plays this playlist;
                    // otherwise AudioItem.empty() is compared with each row.
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per row so onStop's cancel ends the scan early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri       = item.source;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            
                            // Entries the cache service has not loaded are left alone.
                            if (activity.cacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.saved) {
                                    boolean existsOnCard = useCache && activity.isCachedFileAvailable(itemUri);

                                    if (!existsOnCard) {
                                        activity.cacheService.setSaved(itemUri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    // An entry in state DOWNLOADED but not flagged is flagged when
                                    // its file exists, and reset to READY otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existsOnCard = useCache && activity.isCachedFileAvailable(itemUri);

                                        if (existsOnCard) {
                                            activity.cacheService.setSaved(itemUri, true);
                                        } else {
                                            activity.cacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                                        }
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live rows are
                                // started; a row still marked PLAYING or STREAMING that is not the
                                // service's current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.source);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows whose entries already agree
                    // with the disk are skipped by continue and do not count as changes.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.source;
                            
                            if (activity.cacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.saved) {
                                    boolean existsOnCard = useCache && activity.isCachedFileAvailable(itemUri);

                                    if (!existsOnCard) {
                                        activity.cacheService.setSaved(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existsOnCard = useCache && activity.isCachedFileAvailable(itemUri);

                                        if (existsOnCard) {
                                            activity.cacheService.setSaved(itemUri, true);
                                        } else {
                                            activity.cacheService.setStatus(itemUri, CacheItem.CacheState.READY);
                                        }
                                    } else {
                                        continue;
                                    }                                    
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(playlistChanged);
        }
        
        @Override protected final void onPostExecute(Boolean playlistChanged) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override protected final void onCancelled() {
        }
    }

    /* Object declarations */

    private SeekBar seekBar;
    /**
     * Current-time label, found lazily by setCurrentTime and made to blink while paused.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleText;
    /**
     * Refresh menu item; null before onCreateOptionsMenu and whenever needRefresh removed it.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background cache reconciliation, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Row index given to NowPlayingFormatter.getTitle when share text is otherwise empty.
     */
    int trackIndex = -1;

    private int barColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Last text passed to setTrackTitle; saved with the instance state and compared against
     * no_track.
     */
    private String statusText;

    /**
     * Set when a refresh starts before the menu exists; onCreateOptionsMenu then starts the
     * spinner, and stopRefresh clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefresh;
    /**
     * Whether the manager expands this playlist; onRestart and onStop act only for such playlists.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean autoPlayFirst;
    /**
     * Row to autoplay once playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    /**
     * Static, so all instances share it through checkActivityState.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    /**
     * Playlist shown in the list; after onServiceConnected it may be the service's own object.
     */
    private Playlist currentPlaylist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reference taken from the binder; kept after disconnect and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * True from a bindService call until onStop, even before the connection arrives.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;

    /**
     * Flags that gate the context menu entries and the share action.
     */
    private boolean alarmAllowed = false,
                    ringtoneAllowed = false,
                    shareAllowed = true,
                    showShare = true,
                    notificationAllowed = false,
                    blinkVisible = false;

    /**
     * Cache service from the binder; while it is null the download and delete actions go through
     * intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheListener;

    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the info error
     * paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Pending sound request: type 1 ringtone, 2 notification, 3 alarm, plus the row index; -1
     * means none.
     */
    private int rotation = -1,
                pendingRequestType = -1,
                pendingItemId = -1;

    /**
     * Receives the live-stream metadata result: success shows the info, while the two listed
     * errors remember the failing URL so isNewHtml skips it next time.
     */
    static final class TrackLoadCallback implements MetadataFetchTask.ResultListener
    {
        final Audio239192 activity;
        final AudioItem item;

        TrackLoadCallback(Audio239192 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onSuccess(StreamMetadata result) {
            // showTrackInfo does its dialog work through the handler.
            activity.showTrackInfo(item, result);
        }

        /**
         * Only ERROR_NOT_SHOUTCAST and ERROR_NO_STATUS_PAGE store the reported URL. Every other code is ignored.
         */
        @Override
        public final void onError(String url, int code) {
            // Remember the string reported with these error codes
            if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST
                    || code == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            {
                // From now on isNewHtml(url) is false, so asking for that stream's info shows
                // empty metadata without fetching.
                activity.lastBad7Html = url;
            }
        }

    }

    /**
     * Receives tag results for files and assets and turns them into info dialog 2.
     */
    static final class TrackMetadataCallback implements MetadataCallback
    {
        private final Audio239192 activity;
        private final AudioItem item;

        TrackMetadataCallback(Audio239192 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackMetadata) {
            // All trackInfo fields are filled and applyTrackInfo() runs before showingTrackInfo is
            // set and showDialog(2) is called.
            activity.removeDialog(3);
            activity.clearTrackInfo();

            // Prepare the information about the current track
            activity.trackInfoTitle = item.title;
            // A null result leaves artist, album and year blank, so only the title and description
            // sections show; the status section is always blank for files.
            if (trackMetadata != null) {
                activity.trackInfoArtist = trackMetadata.artist;
                activity.trackInfoAlbum = trackMetadata.album;
                activity.trackInfoYear = trackMetadata.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // applyTrackInfo copies the tags into the item for later share text and releases the
            // task and pending item.
            activity.applyTrackInfo();
            activity.showingTrackInfo = true;
            // refreshTrackInfoViews does nothing until dialog 2 has been created, and
            // onPrepareDialog fills the views again when the dialog shows.
            activity.refreshTrackInfoViews();
            // Show the track info dialog
            activity.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Ends an info request that could not be served: it removes progress dialog 3 and tells the
     * user.
     */
    final class UnableToGetTrackInfoRunnable implements Runnable
    {
        final Audio239192 activity;

        UnableToGetTrackInfoRunnable(Audio239192 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Display a toast to notify the user the track info could not be loaded
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
