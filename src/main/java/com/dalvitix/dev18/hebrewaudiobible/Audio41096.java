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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the player buttons and as both listeners of the playlist adapter,
 * which receives this activity three times when refreshPlaylistView creates it.
 */
public class Audio41096 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so one object is shared by every instance of this activity for the life of the
     * process; checkActivityState hands it the current instance together with the "none" argument.
     */
    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final boolean checkActivityState()
    {
        return activityState.check(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41096_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }


    ////////////////////////////////////////////////////////////////////////
    // Activity lifecycle handlers
    ////////////////////////////////////////////////////////////////////////

    private static boolean sFirstLaunch = true;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under StatusText, and compared with the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;

    /**
     * Changed only by applyColors when its controls color is not -1; otherwise the layout's own
     * background stays.
     */
    private int controlsBackgroundColor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers its receivers, and
        // onStop unregisters them from this same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41096_activity_title);

        // Now inflate the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // After inflation the stub is replaced in the hierarchy by the inflated layout, so a null
        // result here means there is nothing left to inflate.
        if (stub != null)
        {

            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            // inflate() returns the inflated view, which is null on failure.
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often; a
        // null here is retried there by a fresh lookup.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // The remaining buttons are not kept; each is only wired to onClick, which tells them
        // apart by view id.
        ImageButton btn;

        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // The layout must contain R.id.recycler: unlike the buttons, this view is used without a
        // null check, here and in most later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring its own bounds when the adapter's contents
        // change, which happens on every state broadcast.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A local copy that becomes true also when a track info fetch was pending, while the field
        // keeps only the saved dialog flag; both feed the choice of the playlist's maximum age
        // below.
        boolean showingTrackInfo = false;

        // Restores exactly the keys written by onSaveInstanceState; a renamed key on either side
        // silently falls back to the defaults given here.
        if (savedInstanceState != null)
        {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was fetching info when the activity was
            // destroyed, so the info counts as showing for the load below.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore state of Now Playing label
            statusText = savedInstanceState.getString("StatusText");
            // The title is put back at once, before the audio service connects; updatePlayerUi
            // later replaces it only while it is empty or the no_track text.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Both default to -1, which onActivityResult reads as no pending ringtone,
            // notification or alarm request.
            pendingSoundType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // Get info about requested startup action
        Intent intent = getIntent();
        if (intent != null)
        {
            // A track index of -1 means no autoplay request; the index is consumed once both a
            // playlist and a bound service exist, in onServiceConnected or refreshPlaylistView,
            // and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager reports it is not active, the playlist is created here; otherwise the
        // manager's current playlist is reused.
        if (!Audio41096_PlaylistManager.isActive(this))
        {
            // An expandable track list is loaded from the saved JSON file by the manager; any
            // other list is built synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41096_track_types, R.array.Audio41096_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A zero age is chosen while track info is showing or being fetched; otherwise 24
                // * 60 * 60 * 1000 = 86,400,000 ms, one day. The value travels as the
                // MAX_AGE_MILLISECS extra of the LOAD request.
                long maxAgeMillis = (this.showingTrackInfo || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The id is the same literal that expandPlaylist assigns, and the four arrays
                // share their order, so entry i of each array describes track i.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio41096/playlist_351664_214224_41096";
                expander = expander.addTracks(this, R.array.Audio41096_track_files, R.array.Audio41096_track_titles,
                        R.array.Audio41096_track_descriptions, R.array.Audio41096_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();

                // Owner is this class's fully qualified name, taken at run time.
                String playlistId = getClass().getName();
                expander.ownerClass = playlistId;

                Playlist playlist = expander.build();
                // Nothing is sent to the manager here; the list stays in this field until the
                // service connects and receives it in onServiceConnected.
                currentPlaylist = playlist;

                refreshPlaylistView();
            }
        }
        else
        {
            // May be null when the manager holds nothing yet; the list then appears when
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            currentPlaylist = Audio41096_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                refreshPlaylistView();
            // Only a fresh start recomputes expandability; after recreation the flags restored
            // from the bundle are kept. The refresh menu item exists exactly when the list is
            // expandable.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41096_track_types,
                        R.array.Audio41096_track_files);
            }

            // If the manager is still working, the refresh action is expanded; with no menu yet
            // this only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
            if (Audio41096_PlaylistManager.isLoadingOrExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);

        // Save rotation so we can save media playback position if it rotates the screen
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The rotation is recorded once; it stays -1 when no default display was returned.
        if (d != null)
            displayRotation = d.getRotation();

        // -1 takes both colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Recolors play, pause, previous, next, the title and both time labels with the primary color,
     * and the shuffle and repeat indicators with the secondary one. With -1 and no toolbar theme
     * attribute, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        // -1 means: take the color from the toolbar theme
        if (color == -1)
        {

            int attrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                int[] toolbarTheme = ThemeUtils.getToolbarColors(this, attrId);
                primaryColor = ThemeUtils.getActiveColor(toolbarTheme);
            }
        }
        else
        {
            primaryColor = color;
        }

        // Secondary starts equal to primary and is replaced by the theme's inactive color, derived
        // from the primary, whenever the toolbar theme attribute resolves.
        secondaryColor = primaryColor;
        int attrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0)
        {
            int[] toolbarTheme = ThemeUtils.getToolbarColors(this, attrId);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarTheme, primaryColor);
        }

        ImageView imgView;

        imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null)
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imgView = (ImageView)findViewById(R.id.prev);
        if (imgView != null)
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.next);
        if (imgView != null)
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgView != null)
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null)
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected final void applyColors(int controlsColor, int themeColor)
    {
        // -1 leaves the controls background untouched; the theme color is always applied, and -1
        // there again means the toolbar theme.
        if (controlsColor != -1)
        {
            controlsBackgroundColor = controlsColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    private static String getEventName()
    {
        // Always yields "audio_event": "Audio" lowercased, then "_", then "event".
        return "Audio".toLowerCase() + "_" + "event";
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a player type changed in preferences takes effect when the
        // screen returns.
        playbackType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bind from starting while one is pending or established;
        // onStop resets both so the next start binds again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; audioService is filled
            // only later, in audioServiceConnection's callback.
            Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to listen for activities from the AudioService.
        if (audioServiceReceiver == null)
        {
            // Receivers registered through LocalBroadcastManager only see broadcasts sent through
            // the same in-process manager, not system-wide ones.
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // These five actions report the outcome of the LOAD, EXPAND and SAVE requests this
            // activity sends to the manager.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The cache service is started so that downloads outlive this screen, and bound to take
        // its requests; its broadcasts refresh the rows, which show each track's cache state.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes the return value of bindService, true when binding started;
            // onServiceConnected sets it again and onStop unbinds only when it is true.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // With no service bound yet this shows the idle state (no_track, 0:00); onServiceConnected
        // calls it again once the service exists.
        updatePlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is reloaded on return: an EXPANDED manager status re-expands it,
        // a SAVED status reloads the file with a one-day age, and any other status leaves it as
        // is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio41096_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

        // Saving here records the list position and player state whenever the screen loses focus,
        // before a possible onStop.
        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance, which runs later during
        // a configuration change, sets it back to true.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        // Reloads the content ad into the same container that onCreate used.
        super.refreshAds();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }


    /**
     * handle when window is sent to background
     */
    @Override
    protected void onStop()
    {
        // Teardown order mirrors onStart: save the playlist, cancel cache syncing, unbind the
        // audio service, unregister the receivers, unbind the cache service, then drop view
        // references and stop view animations.
        super.onStop();

        // Hands the current playlist to the manager for saving, unless the manager is saving or
        // expanding.
        if (playlistExpandable)
        {
            if (currentPlaylist != null && !Audio41096_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the worker thread; the field is nulled so a later stop
            // does not cancel the same task again.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established or requested connection is unbound. Both flags return to false, so
        // onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these forces setTrackTitle and updatePlayerUi to look the views up again. With
        // seekBar null, a pending progressUpdater run returns without posting itself again, ending
        // the one-second loop.
        trackTitleText = null;
        seekBar = null;

        // The blinker keeps toggling the elapsed time label until stopped, so it is stopped while
        // the screen is hidden.
        if (blinker != null)
            blinker.stop();

        // Also clears startProgressWhenReady, so a recreated menu does not restart the refresh
        // action.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling keeps the AsyncTask's result callbacks from running for a destroyed activity.
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }

        pendingInfoItem = null;
        // The binding itself was already released in onStop; only the reference is dropped here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    ////////////////////////////////////////////////////////////////////////
    // Playback position saving
    ////////////////////////////////////////////////////////////////////////

    private void savePlaybackState()
    {
        // Nothing is saved without a layout manager. The first fully visible row is stored as
        // listIndex, which refreshPlaylistView scrolls back to; NO_POSITION (-1), as with an empty
        // or partly visible list, becomes 0.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0; // scroll to top item

            // getPreferences is private to this activity class, separate from the named file
            // getAudioPreferences returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor == null)
                    return;

                editor.putInt("listIndex", index);
                if (currentPlaylist != null)
                {

                    // The player state enum is stored by name and the index by value; both are
                    // keyed under fixed names in the activity preferences.
                    editor.putString("playerState", currentPlaylist.playerState.name());

                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                // commit writes synchronously on the calling thread, here the main thread, and
                // returns only after the file is written.
                editor.commit();
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here must match the ones read in onCreate.
        super.onSaveInstanceState(outState);

        // Written only when a fetch is running; otherwise onCreate reads null, meaning nothing to
        // resume.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog shows;
        // otherwise the key is absent and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putInt("PendingPermissionType", pendingSoundType);
        outState.putInt("PendingPermissionTrack", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingInstance;

    /**
     * Inflated by onCreateDialog for id 2 and read by refreshTrackInfoViews and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Passed to NowPlayingFormatter.getTitle when a share text would otherwise be empty; starts at
     * -1.
     */
    int selectedIndex = -1;
    /**
     * Request type 1, 2 or 3 and the row it applies to; both survive the trip to the system
     * settings screen and recreation, and -1 in either means no request.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until audioServiceConnection connects and after onDestroy; callers test it for null or
     * go through isPlayingCurrentPlaylist, which does.
     */
    private AudioService audioService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null while the cache service is unbound; the context menu then falls back to startService
     * intents with the matching cache actions, except for cancelling a download.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader pendingInfoLoader;

    /**
     * The list the rows show. It can be replaced by manager broadcasts, or by the service's own
     * instance of the same playlist in onServiceConnected.
     */
    private Playlist currentPlaylist;

    /**
     * STREAM until onStart reads the stored player type.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;


    /**
     * When share is enabled the menu item is forced into the bar with a share icon; otherwise it
     * is removed. The refresh item stays only while needRefreshAction holds, and its reference is
     * kept for expandRefreshAction and collapseRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Always show without overflow
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A load or expansion that began before the menu existed left startProgressWhenReady
            // set; the refresh action is expanded now that the item exists.
            if (startProgressWhenReady)
                expandRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu's final result comes from the base class's addCommonMenuItems, not from
        // super.onCreateOptionsMenu.
        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio item for the persisted shuffle mode: SEQUENTIAL checks "off", any other
        // mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                int id = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {

                // The "off" default covers any repeat mode the switch does not list.
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids left unhandled fall through to the base implementation at the end.
        boolean handled = false;

        switch (item.getItemId())
        {

            case R.id.share:

                // Prefers the service's now-playing text, skipping it when empty or equal to
                // no_track, and appends the source for url items. For example, text "Song" with
                // source s gives listening_to("Song"), a space, then s.
                String shareBody = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareBody = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (shareBody.length() > 0)
                            shareBody += " ";
                        shareBody += currentItem.source;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    shareBody = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                String text = shareBody;
                // The last fallback always produces text, so the share sheet never receives an
                // empty string.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items go through setPlaylistMode with no message, so no toast is
                // shown.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat items act only while a playlist exists; otherwise the selection falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // The service supplies its own stop action string, and the intent goes to the
                    // service's own class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView, run when
                // PLAYLIST_EXPANDED arrives, scrolls back to it.
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getString(R.string.Audio41096_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41096");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is bound and holds the same playlist as this screen by
        // Playlist.isSamePlaylist. Broadcasts, seeking, previous/next and the play/pause toggle
        // all depend on it.
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        // Group ids encode the action and item ids carry the row index, which
        // onContextItemSelected reads back with getItemId. Nothing is added for an invalid index.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index))
        {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null)
            {
                String titleString = item.title;
                menu.setHeaderTitle(titleString);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // The ringtone entry additionally needs a device with telephony, as reported by
                // isPhoneCapable.
                if (isPhoneCapable())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);

            // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
            // cancelled while queued or downloading (13) and deleted from it once there (19).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                // Without a bound cache service CacheItem.empty() is used, and its saved flag and
                // state then pick the entries below.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
                if (cacheItem.saved)
                {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are row indexes set by populateContextMenu; -1 is passed to the base class.
        int index = item.getItemId();
        if (index != -1)
        {
            boolean fileCopyAvailable;

            switch (item.getGroupId())
            {
                case 1: // ringtone
                    // Each sound type first needs the write-settings permission on newer Android
                    // releases, then storage permission; requestSettingsPermission detours through
                    // the system settings screen and onActivityResult resumes the chain.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestSoundPermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    break;

                case 2: // notification sound
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                            requestSoundPermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    break;

                case 3: // alarm sound
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                            requestSoundPermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    break;

                case 6: // track info
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean isLive = audioItem.type.isLiveStream();
                            // The item is stored before the dialog opens because onPrepareDialog
                            // for id 3 reads pendingInfoItem to start the fetch.
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled)
                    {
                        Intent sharingIntent = null;

                        if (currentPlaylist != null)
                        {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null)
                            {
                                // Per-row share text from getNowPlayingText, with the same
                                // fallback as the options menu's share.
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, selectedIndex));

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                CharSequence text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            CharSequence text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null)
                            startActivity(sharingIntent);
                    }
                    break;

                case 14: // play
                    // Groups 14 and 15 behave the same: play the row's track and log a Play event.
                    playTrackAt(index);

                    String eventName = getEventName();
                    String activityTitle = getString(R.string.Audio41096_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41096");
                    break;

                case 15: // play
                    playTrackAt(index);

                    eventName = getEventName();
                    activityTitle = getString(R.string.Audio41096_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41096");
                    break;

                case 12: // download
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        // Downloads only downloadable, non-live items, through the bound service
                        // or, when unbound, a DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.source);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                    downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 11: // download and play
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            boolean isLive = audioItem.type.isLiveStream();
                            if (!isLive)
                            {
                                // Separate request codes keep each PendingIntent distinct.
                                // PendingIntent matching ignores extras, so without
                                // FLAG_UPDATE_CURRENT an equal intent under a reused code would
                                // return the earlier one, still carrying its old track index.
                                int requestCode = RequestCodes.next();
                                // Both are immutable, as Android 12 and later require a mutability flag.
                                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

                                Playlist playlist = currentPlaylist;
                                String trackTitle = audioItem.title;

                                // The play request is prepared now but sent later: the cache
                                // service fires it as a PendingIntent once the download completes.
                                Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41096_PlaylistManager.getActionPrefix());
                                // An empty or null title is left out of the intent.
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", trackTitle);

                                // The manager's load intent for the saved playlist file rides
                                // along as its own PendingIntent with a second, different request
                                // code.
                                Intent loadIntent = Audio41096_PlaylistManager.createLoadIntent(this, "Audio41096_playlist.json");
                                PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags);
                                playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                                // A null PendingIntent is reported to the user as an inability to
                                // start the audio service, and nothing is queued.
                                if (autoplayIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        // The two boolean arguments and the PendingIntent are
                                        // passed as given; the intent fallback below sends
                                        // AUTOPLAY true with the same PendingIntent.
                                        cacheService.enqueueDownload(audioItem.source, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    eventName = getEventName();
                                    activityTitle = getString(R.string.Audio41096_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio41096");
                                }
                                else
                                {
                                    CharSequence text = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        // Deleting does not recheck isDownloadable; any row with an item may be
                        // sent.
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteDownload(audioItem.source);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audioItem.source);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling works only through a bound cache service; there is no intent
                    // fallback.
                    if (currentPlaylist != null && cacheService != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.source);
                    }
                    break;

                case 16: // pause
                    // Pause applies only when the service plays this playlist and the row is its
                    // current track; the start position and resume flag are reset before the pause
                    // action is sent.
                    fileCopyAvailable = (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index));

                    if (fileCopyAvailable)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop
                    // Stop uses the same guard and resets as pause, then sends the service's stop
                    // action.
                    fileCopyAvailable = (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index));

                    if (fileCopyAvailable)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: // reset position
                    // When the row is the playing track, playback seeks to 0 and the cached
                    // position is reset; otherwise only the cached position is reset, which needs
                    // a bound cache service. Rows are redrawn only when something changed.
                    if (audioService != null && currentPlaylist != null)
                    {
                        fileCopyAvailable = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index));

                        if (fileCopyAvailable)
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                String url = currentPlaylist.getSource(index);

                                cacheService.setPlaybackPosition(url, 0);
                            }
                            fileCopyAvailable = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                String url = currentPlaylist.getSource(index);
                                cacheService.setPlaybackPosition(url, 0);
                                fileCopyAvailable = true;
                            }
                        }

                        if (fileCopyAvailable)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the sound types 1, 2 and 3 passed by requestSoundPermission; type 3
        // maps to setAsSound's alarm value 4. Pending fields are cleared afterwards for every
        // code, including those sent to super.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sound type: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
     */
    private void setAsSound(int index, int type)
    {
        // Checks, in order, mounted external storage, a playlist, a valid index, a non-live item
        // and, for ringtones, telephony; each failure shows a toast and stops. Success hands the
        // item, playlist folder and type to SetRingtoneService.
        String extstate = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extstate))
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(index))
                {
                    item = currentPlaylist.getItem(index);
                }

                if (item != null)
                {
                    // do not copy a live stream to external storage
                    if (item.type.isLiveStream())
                    {
                        Context context = this;
                        CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && type == 1)
                    {
                        // cannot set ringtone on WiFi only device
                        CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    CharSequence text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                CharSequence text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        // Only 1, 2 and 4 are valid; 3, the menu-group and request code for alarms, throws, so
        // callers must translate it to 4 first.
        switch (soundType)
        {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void requestSettingsPermission(int soundType, int index)
    {
        // The pending type and row must be set before the dialog, since onActivityResult reads
        // them after the settings screen returns.
        pendingSoundType = soundType;
        pendingTrackIndex = index;

        // Show dialog to prompt user to press button to grant permission to write settings.
        int message = R.string.write_settings_permission_request;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // callback onActivityResult will handle
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry;
                        // request code 50 is what onActivityResult checks.
                        intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Negative, or any button other than positive, abandons the request.
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(message), listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Up to API 22 (LOLLIPOP_MR1) the permission needs no user grant; from API 23
        // Settings.System.canWrite reports whether it was granted.
        int version = Build.VERSION.SDK_INT;
        if (version <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return true;
        }
        else
        {
            return Settings.System.canWrite(this);
        }
    }

    private void requestSoundPermission(int soundType, int index)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = index;

        // When storage permission is missing, a rationale dialog or the system prompt is shown,
        // and onRequestPermissionsResult finishes; when it is granted, the sound is set at once
        // and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                int message = R.string.file_save_permission_request;

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingSoundType when the button
                                // is clicked, so it is the type stored by the enclosing call.
                                ActivityCompat.requestPermissions(Audio41096.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(message), listener, cancelListener);
            }
            else
            {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, soundType);
            }
        }
        else
        {
            // Already granted: type 3 again maps to setAsSound's alarm value 4; any other type
            // falls through the switch without action.
            switch (soundType)
            {
                case 1:
                    setAsSound(pendingTrackIndex, 1);
                    break;

                case 2:
                    setAsSound(pendingTrackIndex, 2);
                    break;

                case 3:
                    setAsSound(pendingTrackIndex, 4);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers back presses and touches outside the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            // The result code is not used; write permission is checked again instead, and a
            // granted permission continues to the storage step with the saved type and row.
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                // User cancelled
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class always sees the result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable()
    {
        final TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True also when no TelephonyManager is available; false only for a phone type of
        // PHONE_TYPE_NONE.
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    ////////////////////////////////////////////////////////////////////////
    // Track information dialog
    ////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Clearing the loader and item first marks the fetch as done before the dialog switch is
        // queued.
        infoLoader = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            // The handler was created on the main thread at construction, so the dialog work runs
            // there. Order matters: the progress dialog is removed, fields are filled and the
            // scroll reset before dialog 2 reads them in onPrepareDialog.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on isValidInfoUrl, which compares the item's
                    // source with lastInfoUrl.
                    if (isValidInfoUrl(item.source))
                    {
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
    void clearTrackInfo()
    {
        // Empty strings rather than null, so refreshTrackInfoViews hides every section until data
        // arrives.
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
    void applyTrackInfo()
    {
        if (pendingInfoItem != null)
        {
            // These tags feed getNowPlayingText; for example, title "T" with artist "A" now shares
            // as "T (A)".
            pendingInfoItem.artist = trackInfoArtist;
            pendingInfoItem.album = trackInfoAlbum;
            pendingInfoItem.year = trackInfoYear;
        }
        infoLoader = null;
        pendingInfoItem = null;
    }

    /**
     * Fills the info dialog's views from the track-info fields while the info is showing.
     */
    void refreshTrackInfoViews()
    {
        // Does nothing unless the info dialog is marked showing and has been inflated. Each
        // section's heading, divider line and text appear only for a non-empty value; an empty
        // title shows the track_has_no_title string instead.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore the previous scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posting defers scrolling until the view has been laid out; a scrollTo
                        // before layout would be clamped to zero content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            return;
        }
    }

    private boolean isValidInfoUrl(String url)
    {
        // True for any non-null source that differs from lastInfoUrl; the field is volatile, so a
        // write from any thread is seen here.
        return url != null && !url.equals(lastInfoUrl);
    }

    private void setTrackInfo(AudioItem item, StreamMetadata info)
    {
        // Null, or the very object returned by StreamMetadata.empty() (compared by reference),
        // takes the plain branch with no stream lines.
        if (info != null && info != StreamMetadata.empty())
        {
            String property = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line; for example, title "P" and song
            // "S" give "P", two line separators, then "S".
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + property + property + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline (any non-zero streamStatus reads as online), current
            // and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied here; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: each id is built once and reused until removeDialog, while
        // onPrepareDialog runs on every showDialog. Id 2 is the info dialog and id 3 the fetch
        // progress.
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Closing by OK or cancel clears the flag, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next showDialog(3) builds a new one.
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Views are refilled on each showing, including the automatic re-show after
            // recreation.
            refreshTrackInfoViews();
        }
        else if (id == 3)
        {
            // Picks the fetch by item kind: live streams use MetadataFetchTask, assets
            // AssetInfoTask, and anything else FileInfoTask. Each task is kept in infoLoader so it
            // can be cancelled.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isValidInfoUrl(item.source))
                    {
                        pendingInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio41096_TrackInfoResultListener(this, item));
                        infoLoader = task;
                        task.execute(new String[]{item.source});
                        return;
                    }
                    // A live source equal to lastInfoUrl is not fetched; the dialog opens with
                    // empty metadata instead.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingInfoItem = item;
                MetadataCallback listener = new Audio41096_TrackInfoMetadataCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoLoader = task;
                    try
                    {
                        String url = item.source;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // The asset path is folder/url; for example, "f" and "a.mp3" give
                        // "f/a.mp3". A null or empty folder leaves the url alone. A missing
                        // playlist counts as no folder.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed; the catch below handles both.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        if (handler != null)
                        {
                            // The fallback runnable is posted to the main thread with the item.
                            handler.post(new Audio41096_TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // Non-asset, non-live items pass their source string to FileInfoTask.
                FileInfoTask task = new FileInfoTask(listener);
                infoLoader = task;
                task.execute(new String[]{item.source});
                return;
            }

            // There is no item to describe, so the progress dialog is closed with a toast.
            if (handler != null)
            {
                handler.post(new Audio41096_UnableToGetTrackInfoRunnable(this));
            }
            // Logged whether or not the toast runnable could be posted.
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }


    ///////////////////////////////////////////////////////////////////
    // Primary user buttons
    ///////////////////////////////////////////////////////////////////

    private ImageButton playButton;
    /**
     * Cached with playButton; exactly one of the two is visible at a time, set by
     * updatePlayPauseButtons.
     */
    private ImageButton pauseButton;


    /**
     * Handler for audio media player buttons
     */
    @Override
    public void onClick(View v)
    {
        // Play does nothing until the service is bound. It hands over this screen's playlist and
        // plays its current index, 0 with no playlist, or -1 when a playlist has no current track.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Context context = this;

                    Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null)
                        trackIndex = currentPlaylist.getCurrentIndex();

                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getString(R.string.Audio41096_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41096");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // just this list's current index moves and the rows redraw, with no playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Context context = this;
                    CharSequence text = getString(R.string.error_no_playlist);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null)
                {
                    // MANUAL is passed as the advance reason; previous takes no reason argument.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Context context = this;
                    CharSequence text = getString(R.string.error_no_playlist);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL turns shuffle on; any other mode turns it off. Each switch shows a
                // toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    CharSequence text = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, text);
                }
                else
                {
                    CharSequence text = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
    }


    ///////////////////////////////////////////////////////////////////
    // Alarm and ringtone support
    ///////////////////////////////////////////////////////////////////

    private boolean ringtoneEnabled = false;
    /**
     * With ringtoneEnabled above and shareEnabled below, these gate both the context menu entries
     * and their actions; a false flag hides the entry and ignores the action.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Controls only the options-menu share item; row sharing uses shareEnabled.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase flag for the blinker: flipped on every tick, and it decides whether the elapsed time
     * label is shown or hidden on that tick.
     */
    private boolean trackTitleVisible = false;

    /**
     * Built at construction on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * One toast is reused so rapid mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * While paused, alternates the elapsed time label between visible and invisible on each timer
     * tick; stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (elapsedTimeText != null)
            {
                if (trackTitleVisible)
                {
                    elapsedTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    elapsedTimeText.setVisibility(View.INVISIBLE);
                }
                trackTitleVisible = !trackTitleVisible;
            }
        }
    });

    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Polls the service once per second while it plays, reposting itself on the seek bar. The loop
     * ends when the service or seek bar is null or playback stops; a position of -1 shows 0:00,
     * and setProgress clamps -1 to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // check back each second
                    }
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////
    // Playlist loading and expansion
    ////////////////////////////////////////////////////////////////////////

    private boolean serviceBound = false;
    /**
     * Set when a bind is started, before the connection callback; onStop unbinds whenever either
     * flag is true.
     */
    private boolean bindRequested = false;

    /**
     * Track info dialog state, saved and restored across recreation; showingTrackInfo decides
     * whether refreshTrackInfoViews touches the views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null across a restart makes onCreate treat the info as
     * showing.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoLoader;
    volatile String lastInfoUrl;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Order matters: the UI is refreshed and the blinker started for a paused track before
            // the playlists are reconciled and any autoplay runs.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();

                // A service holding no list, or an empty one, receives this screen's playlist with
                // a zero start position and no resume.
                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (currentPlaylist.isSamePlaylist(playlist))
                {
                    // Swap out old playlist for new one during screen rotation
                    currentPlaylist = playlist;
                    // Adopting the service's instance keeps its current index and state, and the
                    // adapter is switched to the same object.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                        playlistAdapter.setPlaylist(playlist);
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    // Autoplay starts only when the service is stopped, or paused on another
                    // playlist; it never interrupts this list's own playback. The request is
                    // consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the persisted modes even when no playlist exists yet.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            updateShuffleIndicator(playlistMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService field is left as it is.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // The shared cache file is selected before the per-screen cache file named here is
            // merged into it.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio41096_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clears both the bound flag and pendingInfoLoader; cacheService keeps its value.
            pendingInfoLoader = null;
        }
    };

    private void expandPlaylist()
    {
        // Sends the manager an EXPAND request. The playlist set beforehand has an id, modes and
        // owner but no tracks; the resource ids go in the intent, and SAVE_AFTER_EXPANDING makes
        // the manager save the result, reported later as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41096_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio41096/playlist_351664_214224_41096";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();

        String playlistId = getClass().getName();
        expander.ownerClass = playlistId;

        Playlist srcPlaylist = expander.build();

        Audio41096_PlaylistManager.setCurrentPlaylist(srcPlaylist);

        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41096_track_files);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41096_track_titles);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41096_track_descriptions);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41096_track_types);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41096_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh progress, which the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
        // collapses.
        expandRefreshAction();
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
        // saved listIndex and runs a pending autoplay under the same conditions as
        // onServiceConnected.
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // The row layout is specific to this screen; passing this for the listener parameters
            // works because the class implements both adapter interfaces.
            RecyclerView.Adapter playlistAdapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio41096);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        // refresh the last playback position in the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Playlist view interaction
    ////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0)
        {
            playTrackAt(index);

            String eventName = getEventName();
            String activityTitle = getString(R.string.Audio41096_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio41096");
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Audio service handling
    ////////////////////////////////////////////////////////////////////////

    private void playTrackAt(int index)
    {
        // The index becomes current even when nothing can play. The item is read through the
        // adapter, so a row must exist at that index; with no service bound, nothing is sent.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Context context = this;

                Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces the next setTrackTitle to look the title view up again.
                trackTitleText = null;

                // The service reference can outlive a disconnect; in that case the play intent
                // also serves as the bind intent.
                if (!serviceBound)
                {
                    bindRequested = true;
                    context = this;
                    ServiceConnection connection = audioServiceConnection;
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the current track position.
     */
    private void syncServicePlaylist(Playlist srcPlaylist)
    {
        // Nothing happens without both a service and a source list. A service with no list
        // receives the new one directly; otherwise the source takes over the service's current
        // track and player state first.
        if (audioService != null && srcPlaylist != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                // Called before the identity and sameness checks below, on every sync where the
                // service already holds a list.
                Playlist.validate();
                // When the service's list is not identical to the current one, it must at least be
                // the same playlist as the new one. Otherwise the service keeps its own list untouched.
                if (!playlist.isIdenticalTo(currentPlaylist))
                {
                    if (!playlist.isSamePlaylist(srcPlaylist))
                        return;

                    // synchronize the positions of the current track and current index.
                    int trackIndex = playlist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise that item is found in the new list by identity, then by
                    // source; for example, source "b" playing at index 1 of the old list and at 3
                    // of the new one makes 3 current.
                    if (trackIndex == -1 || !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackIndex = srcPlaylist.indexOf(item);
                            if (trackIndex == -1)
                            {
                                trackIndex = srcPlaylist.indexOfSource(item.source);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (srcPlaylist.isValidIndex(trackIndex))
                        srcPlaylist.setCurrentIndex(trackIndex);
                }

                // The player state is copied even when the lists are identical.
                srcPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(srcPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. Playback state
     * changes update the buttons, seek bar, blinker and title, and every state change also redraws
     * the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false)
                return;

            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch (playerState)
                {
                    // Preparing shows the pause button early and resets the bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title already showing no_track is left alone; any other title is
                        // emptied.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing reruns updatePlayerUi to reload duration, title and the progress
                        // loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                }

                // Rows are redrawn after each state change so per-row play indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are dropped while the seek bar is unknown.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, incoming text is blanked unless the
                // label currently shows no_track; for example, a stopped player with title "X"
                // sends "Y" and the label becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
                // Do nothing
            }
            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
                // Error messages take the title's place; a null message leaves the title as it is.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////
    // Settings
    ////////////////////////////////////////////////////////////////////////

    private String getNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)" and leaves empty parts out; for example, title "T",
        // album "B" and year "Y" give "T (B, Y)". If the item shows urls, the url follows after a
        // space. Without a title, only the url is used, which may be empty. A non-empty result is
        // wrapped in listening_to.
        StringBuilder sb = new StringBuilder();

        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean showArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean showAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean showYear = (trackYear != null && trackYear.length() > 0);

                // With no tags the bare title is kept; for example, title "T" with artist "A" and
                // year "Y" gives "T (A, Y)".
                if (showArtist || showAlbum || showYear)
                {
                    sb.append(trackTitle);
                    sb.append(" (");
                    if (showArtist)
                    {
                        sb.append(trackArtist);
                        if (showAlbum)
                        {
                            sb.append(", ");
                            sb.append(trackAlbum);
                        }
                        if (showYear)
                        {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    }
                    else if (showAlbum)
                    {
                        sb.append(trackAlbum);
                        if (showYear)
                        {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    }
                    else if (showYear)
                    {
                        sb.append(trackYear);
                    }
                    sb.append(")");
                    trackTitle = sb.toString();
                }

                sb.setLength(0);
                if (item.isUrl())
                {
                    if (trackTitle.length() > 0)
                    {
                        sb.append(trackTitle);
                        sb.append(" ");
                    }
                    sb.append(item.source);
                }
                else
                {
                    sb.append(trackTitle);
                }
            }
            else
            {
                // may be empty.
                String trackUrl = item.source;
                if (trackUrl != null && trackUrl.length() > 0)
                    sb.append(item.source);
            }
        }

        return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, CharSequence message)
    {
        // Applies the mode to the service, the screen's playlist and the indicator, then persists
        // it; getRepeatMode reads the stored value, so the write makes it the mode every later
        // read returns.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, CharSequence message)
    {
        // Shuffling this list happens only when turning shuffle on; switching to SEQUENTIAL leaves
        // the order as it is.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist srcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (srcPlaylist != null)
        {
            srcPlaylist.shuffleMode = playlistMode;

            // The service's list is shuffled only when its items differ from this screen's list by
            // hasSameItems, or when this screen has no list.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !srcPlaylist.hasSameItems(currentPlaylist) : true))
            {
                srcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file for the modes, separate from the activity-private file that
        // getPreferences returns.
        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {

        SharedPreferences prefs = getAudioPreferences();
        // Whenever the preferences object exists, the stored name decides, defaulting to OFF when
        // nothing is stored; the playlist and service fallbacks run only when it is null.
        Playlist.RepeatMode result = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (result == null)
        {
            if (currentPlaylist != null)
                result = currentPlaylist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        // Same scheme as getRepeatMode: the stored name, defaulting to SEQUENTIAL, wins whenever
        // preferences exist.
        Playlist.ShuffleMode result = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (result == null)
        {
            if (currentPlaylist != null)
                result = currentPlaylist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any of the four cache actions redraws every row, since each row shows its track's
            // cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the manager's playlist with the persisted modes, sync
            // it to the service, refresh the view and indicators, and collapse the refresh action;
            // only LOADED also saves it and refreshes the player UI.
            if ("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced, so it compares against the list the
                // service was playing from this screen.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio41096_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    shuffleMode = getPlaylistMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // The loaded list goes back to the manager to be saved; EXPANDED skips this
                    // because expandPlaylist already asked for saving after expansion.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or stale file falls back to expanding the playlist from resources.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio41096_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    shuffleMode = getPlaylistMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                collapseRefreshAction();
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes the UI, by collapsing the refresh action.
                String statusString = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Track cache handling
    ////////////////////////////////////////////////////////////////////////

    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with the playlist on a worker thread: saved entries whose file no
     * longer exists become unsaved, DOWNLOADED ones become saved or READY, queued downloads
     * restart when auto-download is on, and play states follow the service. Returns whether rows
     * need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio41096 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateRequired = false;

            if (activity.currentPlaylist != null && activity.cacheService != null)
            {
                // File existence is checked only when CacheSettings.isEnabled() is true and the
                // entry has a non-empty file name; otherwise keepPlaying stays false.
                boolean cleanupEnabled = CacheSettings.isEnabled();
                boolean syncEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead;
                    // the later play-state branch also requires isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.currentPlaylist.size();
                    for (int t = 0; t < size && !isCancelled(); t++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(t);
                        if (item == null)
                            continue;

                        // sync cached files with service status (PLAYING, PAUSED, DOWNLOADED, QUEUED)
                        boolean isSameItem = false;

                        String url = item.source;

                        isSameItem = item.isSameItem(currentItem);

                        // remove cached file that are deleted externally
                        if (activity.cacheService.isLoaded(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.saved)
                            {
                                boolean keepPlaying = false;
                                if (cleanupEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(activity.cacheService.getPath(url));
                                    keepPlaying = file.exists();
                                }

                                if (!keepPlaying)
                                {
                                    activity.cacheService.setSaved(url, false);
                                    updateRequired = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean keepPlaying = false;
                                if (cleanupEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(activity.cacheService.getPath(url));
                                    keepPlaying = file.exists();
                                }

                                if (keepPlaying)
                                    activity.cacheService.setSaved(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.READY);

                                updateRequired = true;
                            }

                            // This state comes from the entry fetched before the setSaved and
                            // setStatus calls above.
                            CacheItem.CacheState status = cacheItem.state;

                            // Restart or skip queued downloads as needed
                            if (!syncEnabled || status != CacheItem.CacheState.QUEUED)
                            {
                                if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isSameItem)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateRequired = true;
                                    }
                                }
                            }
                            else
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.source);
                                }
                            }
                        }

                        // Ignore items other than the current/playing item
                        if (isCurrentPlaylist && isSameItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updateRequired = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updateRequired = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: don't attempt to restart in-progress downloads.
                    int size = activity.currentPlaylist.size();
                    for (int t = 0; t < size && !isCancelled(); t++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(t);
                        if (item == null)
                            continue;

                        String url = item.source;

                        if (activity.cacheService.isLoaded(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.saved)
                            {
                                boolean keepPlaying = false;
                                if (cleanupEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(activity.cacheService.getPath(url));
                                    keepPlaying = file.exists();
                                }

                                if (keepPlaying)
                                {
                                    continue;
                                }

                                activity.cacheService.setSaved(url, false);
                                updateRequired = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean keepPlaying = false;
                                if (cleanupEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(activity.cacheService.getPath(url));
                                    keepPlaying = file.exists();
                                }

                                if (keepPlaying)
                                    activity.cacheService.setSaved(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.READY);

                                updateRequired = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(updateRequired);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateRequired = (Boolean)result;
            if (!isCancelled() && updateRequired && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rotation recorded in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Saved under PlaylistIsExpandable; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    @Override
    protected void onUserLeaveHint()
    {
    }


    ////////////////////////////////////////////////////////////////////////
    // Playlist load/save handling
    ////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.action.LOAD", null, this, Audio41096_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41096_playlist.json");
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static setter, set before the SAVE intent is
        // sent; the intent carries only the file name.
        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio41096.PlaylistManager.action.SAVE", null, this, Audio41096_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio41096_playlist.json");
        Audio41096_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////
    // Menu and indicator handling
    ////////////////////////////////////////////////////////////////////////

    private TextView totalTimeText;
    /**
     * Lazily found by the setters below; trackTitleText and seekBar are also dropped in onStop so
     * they are found again.
     */
    private TextView elapsedTimeText;
    private TextView trackTitleText;
    private SeekBar seekBar;

    /**
     * Non-null only while the menu has a refresh item; used to expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh request made before the menu existed; saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // -------------------------------------------------------------------
    // Playback state support
    // -------------------------------------------------------------------

    private boolean autoPlayPending;
    /**
     * -1 means no autoplay request; read from the starting intent.
     */
    private int autoPlayTrack = -1;

    private void updatePlayerUi()
    {
        // The seek bar is looked up again on every call. When the service does not play this
        // playlist, the idle state is shown (disabled bar, zeros, no_track, play button, rows
        // redrawn) and the method returns.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // A title is replaced only when the label is unknown, empty or no_track, so newer
                // now-playing text is not overwritten.
                if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                // A position or duration of -1 shows as 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setElapsedTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else setTotalTime("0:00");

                // Starts the one-second progress loop; each call while playing posts another
                // runnable.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000); // update every second
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                public void onStopTrackingTouch(SeekBar bar)
                {
                }

                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Programmatic progress updates never seek.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // Dragging while the service holds another playlist only updates the
                            // time label.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        // Pause shows only when asked for and the service plays this playlist; for example,
        // Preparing passes true, yet the play button stays while another list plays.
        boolean shouldPause = (showPauseButton && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(shouldPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (shouldPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgBtn != null)
        {
            // SHUFFLE keeps the current drawable and only recolors it with the primary color;
            // every other mode sets the shuffle icon in the secondary color.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imgBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imgBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgBtn != null)
        {
            // ONE_TRACK uses the repeat-one icon in primary, ALL_TRACKS the repeat icon in
            // primary, and OFF or any other mode the repeat icon in secondary.
            switch (repeatMode)
            {
                case OFF:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imgBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////
    // Supporting UI functions (i.e. non-dialog)
    ////////////////////////////////////////////////////////////////////////

    private void showToast(CharSequence text)
    {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(CharSequence _text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setText(_text);
        }
    }

    private void setElapsedTime(CharSequence _text)
    {
        if (elapsedTimeText == null)
            elapsedTimeText = (TextView)findViewById(R.id.time_current);
        if (elapsedTimeText != null)
        {
            elapsedTimeText.setText(_text);
        }
    }

    private void setTrackTitle(String _text)
    {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the text.
        statusText = _text;

        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setText(_text);
        }
    }

    private void stopBlinking()
    {
        // Does nothing until the elapsed time label has been found; afterwards the label is left
        // visible.
        if (blinker != null && elapsedTimeText != null)
        {
            blinker.stop();
            elapsedTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void expandRefreshAction()
    {
        // Without a menu item the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a recreated menu does not start the refresh action again.
        startProgressWhenReady = false;
    }
}
