/*
 * Shows one audio playlist as a list with play, pause, previous, next, stop, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is built straight from
 * resource arrays, or, when it is expandable, comes from Audio239194_PlaylistManager, which loads,
 * expands and saves it as a JSON file and answers with local broadcasts. onStart binds the audio
 * and cache services and registers four broadcast receivers, and onStop undoes each of them. Track
 * info, setting a track as a system sound, cache downloads and sharing hang off a long-press
 * context menu. In that menu the group id picks the action and the item id carries the track
 * position.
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
 * Playback state lives in two places: currentPlaylist, which this screen shows, and the service's
 * own playlist. isPlayingPlaylist compares the two. Most controls and broadcasts act on the
 * service only when they match. Otherwise the controls only move the local index and redraw the
 * list.
 */
public class Audio239194
         extends AndromoActivity
          implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   /**
    * Static, so one state object is shared by every instance of this screen for as long as the
    * class is loaded; checkActivityState passes it to the base class check.
    */
   private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
   /**
    * Set only by applyColors, and only when a background other than -1 arrives.
    */
   private int controlsBackgroundColor;
   /**
    * Used for play, pause, prev and next, the title and time texts, and the shuffle and repeat
    * icons while their mode is on. applyThemeColors replaces the starting value when the toolbar
    * theme attribute resolves.
    */
   private int primaryColor = -536870913;
   /**
    * Used for the shuffle and repeat icons while their mode is off. applyThemeColors sets it to
    * primaryColor first and then to the toolbar's inactive colour when a toolbar theme exists.
    */
   private int accentColor = -536870913;

   /**
    * Lower-casing the joined text gives "audio_event".
    */
   private static String getEventKey()
   {
      return ("Audio" + "_event").toLowerCase();
   }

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
      return getString(R.string.Audio239194_activity_title);
   }

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the controls and list, restores saved dialog and permission state, and then picks the
    * playlist source. An expandable playlist is filled later by a manager broadcast. Any other
    * playlist is built from resources at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set before onStart, which registers every receiver through it.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

      int titleId = R.string.Audio239194_activity_title;
      setActivityTitle(titleId);
      // The controls are inflated in place of the stub before any button lookup, because the play,
      // pause and other buttons live in the inflated layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated controls keep the id from their own layout and don't
         // take one from the stub.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            // A failed inflate leaves no empty space.
            stub.setVisibility(View.GONE);
         }
      }
      // set when the track info dialog is showing or being prepared
      boolean startPlayback = false;

      // Play and pause are kept in fields because setPlayPauseVisible toggles them repeatedly. The
      // other buttons only need a click listener.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      // Every control sends its click to onClick, which dispatches on the view id.
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.stop);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }
      // The layout must contain R.id.recycler, since recyclerView is dereferenced here and in
      // playTrack without a null check.
      this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Reads back the keys that onSaveInstanceState writes. A saved pending track-info item means
      // a lookup was running, so startPlayback is set and the playlist load below gets an age
      // limit of 0.
      if (savedInstanceState != null)
      {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastInvalidPage = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
         if (this.pendingTrackItem != null)
         {
            startPlayback = true;
         }
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         // 0 is the default when no offset was saved, so the info dialog starts at its top.
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            setTrackTitle(this.statusText); }
         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         // -1 in either field means no ringtone, notification or alarm request is waiting for a
         // permission answer.
         this.pendingRingtoneType = savedInstanceState.getInt("PendingPermissionType", -1);
         this.pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
      }
      Intent intent = getIntent();
      if (intent != null)
      {
         // Track to start automatically, or -1 for none. updateAdapter and onServiceConnected each
         // consume it once they find both a playlist and a service, whichever comes first.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         intent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayOnLoad = false;
      // If the manager is already loading or expanding, a result is on its way, so no second load
      // starts and the arriving broadcast fills the list.
      if (!Audio239194_PlaylistManager.isLoadingOrExpanding(this))
      {
         this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239194_track_types, R.array.Audio239194_track_files);
         if (this.playlistIsExpandable)
         {
            this.needRefreshAction = true;
            // A saved playlist file up to one day old may be reused: 86,400,000 ms = 24 × 60 × 60
            // × 1000. While the info dialog shows or a lookup is pending, the limit passed as
            // MAX_AGE_MILLISECS drops to 0.
            long maxAgeMillisecs = 86400000L;
            if ((this.showingTrackInfo) || (startPlayback)) {
               maxAgeMillisecs = 0L;
            }
            loadPlaylist(maxAgeMillisecs);
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays with
            // the stored shuffle and repeat modes, then shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio239194/playlist_351664_214224_239194";
            expander = expander.addTracks(this, R.array.Audio239194_track_files, R.array.Audio239194_track_titles, R.array.Audio239194_track_descriptions, R.array.Audio239194_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClass = getClass().getName();
            this.currentPlaylist = expander.build();
            updateAdapter();
         }
      }
      else
      {
         // Only a fresh start recomputes expandability. After recreation the flag restored from
         // the bundle stands.
         if (savedInstanceState == null) {
            this.needRefreshAction = (this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239194_track_types, R.array.Audio239194_track_files));
         }
         // A running expansion keeps the refresh spinner going on the recreated screen; if the
         // menu is not built yet, showRefreshAction only sets startProgressWhenReady.
         if (Audio239194_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }
      // Hardware volume keys adjust stream 3 while this screen is in front.
      setVolumeControlStream(3);

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

      WindowManager wm = (WindowManager)getSystemService("window");
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }
      // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * A primary of -1 means the colour is derived from the toolbar theme; any other value is used
    * as given. If primary is -1 and the theme attribute resolves to 0, primaryColor keeps its
    * previous value. The accent is then the toolbar's inactive colour for that primary, or the
    * primary itself when there is no toolbar theme.
    */
   private void applyThemeColors(int primary)
   {
      if (primary == -1)
      {
         int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeAttr != 0)
         {
            this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeAttr));
         }
      }
      else {
         this.primaryColor = primary;
      }
      // Defaulting the accent to the primary keeps the shuffle and repeat icons coloured when no
      // toolbar theme exists.
      this.accentColor = this.primaryColor;
      int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeAttr != 0)
      {
         this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColors(this, toolbarThemeAttr), this.primaryColor);
      }
      // Play, pause, prev, next and the three texts take the primary colour, and the two mode
      // indicators take the accent. updateShuffleIcon and updateRepeatIcon later switch an
      // indicator to the primary colour while its mode is on.
      ImageView iconView = (ImageView)findViewById(R.id.play);
      if (iconView != null) {
         iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView)findViewById(R.id.pause);
      if (iconView != null) {
         iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
      iconView = (ImageView)findViewById(R.id.prev);
      if (iconView != null) {
         iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView)findViewById(R.id.next);
      if (iconView != null) {
         iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iconView != null) {
         iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      iconView = (ImageView)findViewById(R.id.indicator_repeat);
      if (iconView != null) {
         iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
   }

   /**
    * A background of -1 leaves the controls background alone. The primary colour goes through
    * applyThemeColors, where -1 again means the theme colour.
    */
   @Override
   protected final void applyColors(int background, int primary)
   {
      if (background != -1)
      {
         this.controlsBackgroundColor = background;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.controlsBackgroundColor);
         }
      }
      applyThemeColors(primary);
   }

   /**
    * Sets up, in order: the audio service bind, receivers for audio, ringtone, playlist-manager
    * and cache broadcasts, and the cache service. It ends with updatePlaybackUi so the controls
    * match whatever service reference is held.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      this.playerType = PodcastPreferences.getPlayerType(this);
      // Both flags are checked so a bind already in flight is not issued twice.
      // audioServiceBinding is set before bindService so that onStop also unbinds when
      // onServiceConnected has not run yet.
      if ((!this.audioServiceConnected) && (!this.audioServiceBinding))
      {
         this.audioServiceBinding = true;
         Intent intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
         bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver field doubles as a registered flag: non-null means registered, and onStop
      // nulls it after unregistering, so start and stop stay paired.
      if (this.audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
         filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
         filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
         filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }
      if (this.setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }
      if (this.playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }
      // The cache service is started so that downloads outlive this screen, and bound to take its
      // requests; its broadcasts refresh the rows, which show each track's cache state.
      if (!this.cacheBound)
      {
         Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
         startService(intent);
         // cacheBound takes bindService's result, so a failed bind leaves it false and onStop does
         // not unbind.
         this.cacheBound = bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (this.audioCacheServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
         filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
      }

      updatePlaybackUi();
   }

   /**
    * On return from the stopped state with an expandable playlist, an EXPANDED status restarts
    * expansion and a SAVED status reloads the file with the one-day limit. Any other status leaves
    * the playlist as it is.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (this.playlistIsExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio239194_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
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

   /**
    * The list position and player state are saved on every pause, not only on exit, so
    * updateAdapter can scroll back after any return.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      saveListState();
      this.retainingInstance = false;
   }

   @Override
   public final void refreshAds()
   {
      super.refreshAds();

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   /**
    * Reverses onStart. The playlist is saved first unless the manager is already saving or
    * expanding; an expansion started by expandPlaylist saves on its own through
    * SAVE_AFTER_EXPANDING.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if ((this.playlistIsExpandable) && (!Audio239194_PlaylistManager.isSavingOrExpanding(this))) {
         savePlaylist();
      }
      if (this.cacheTask != null)
      {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }
      // Unbinding is also needed when only a bind is in flight, because bindService has already
      // been called.
      if ((this.audioServiceConnected) || (this.audioServiceBinding))
      {
         unbindService(this.audioConnection);
         this.audioServiceConnected = false;

         this.audioServiceBinding = false;
      }
      if (this.audioServiceReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      if (this.cacheBound)
      {
         unbindService(this.cacheConnection);
         this.cacheBound = false;
      }
      if (this.audioCacheServiceReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
         this.audioCacheServiceReceiver = null;
      }
      // The cached title view and seek bar are dropped, so setTrackTitle and updatePlaybackUi look
      // them up again after the next start.
      this.trackTitleView = null;
      this.seekBar = null;
      // Collapses the spinner and clears startProgressWhenReady, so no stale spinner is started
      // when the menu is rebuilt.
      hideRefreshAction();
   }

   /**
    * Cancels any running track-info lookup and forgets its item before the base class tears down.
    * The blink timer is stopped so its runnable stops toggling the time view.
    */
   @Override
   protected void onDestroy()
   {
      if (this.trackInfoTask != null)
      {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.pendingTrackItem = null;
      this.audioService = null;
      if (this.blinkTimer != null)
      {
         this.blinkTimer.stop();
      }
      super.onDestroy();
   }

   /**
    * Marks that the instance is being kept across a configuration change; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. The info dialog's scroll offset is read live from
    * its scroll view only while the dialog shows, and refreshTrackInfoViews scrolls back to it.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      if (this.pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }
      savedInstanceState.putString("LastBad7Html", this.lastInvalidPage);
      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            this.trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
      savedInstanceState.putInt("PendingPermissionType", this.pendingRingtoneType);
      savedInstanceState.putInt("PendingPermissionTrack", this.pendingTrackIndex);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the manager service to rebuild the playlist from the four resource arrays. A playlist
    * built without tracks but with this screen's id, modes and owner is handed over first through
    * setCurrentPlaylist. The manager is told to save the result to the same JSON file. Completion
    * arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then or until
    * ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239194_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio239194/playlist_351664_214224_239194";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClass = getClass().getName();
      Audio239194_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239194_track_files);
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239194_track_titles);
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239194_track_descriptions);
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239194_track_types);
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239194_playlist.json");
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
    * the row saveListState stored (0 by default). A pending autoPlayTrack beats autoPlayOnLoad.
    * Either starts playback only when the service is stopped, or paused on another playlist, so a
    * session of this playlist is not restarted. Without a service nothing plays here, and
    * onServiceConnected checks again.
    */
   private void updateAdapter()
   {
      if (this.recyclerView == null) {
         return;
      }
      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio239194));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.currentPlaylist);
         }
      }
      // These are the same activity-private preferences that saveListState writes listIndex into.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         int position = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(position);
         }
      }
      boolean isSamePlaylist = false;
      if ((this.currentPlaylist != null) && (this.audioService != null))
      {
         if (this.autoPlayTrack >= 0)
         {
            isSamePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSamePlaylist))) {
               playTrack(this.autoPlayTrack);
            }
            // Cleared even if nothing was played, so one request triggers at most one attempt.
            this.autoPlayTrack = -1;
         }
         else
         {
            // With no auto-play request the method returns early and leaves autoPlayOnLoad as it
            // is.
            if (!this.autoPlayOnLoad) {
               return;
            }
            isSamePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSamePlaylist))) {
               playTrack(0);
            }
         }
         this.autoPlayOnLoad = false;
      }
   }

   /**
    * Negative positions are ignored. Otherwise the track is played and one Play event is logged.
    */
   @Override
   public final void onTrackSelected(int position)
   {
      if (position < 0) {
         return;
      }
      playTrack(position);

      String key = getEventKey();
      String category = getString(R.string.Audio239194_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio239194");
   }

   /**
    * Sets the playlist's current index first so the list and the service agree on it, then reads
    * the item through the adapter. The service gets the whole playlist with start position 0 and
    * resume off, and the index travels in the play intent. No intent is sent without an item at
    * that position or a service reference, but the index has already moved.
    */
   private void playTrack(int position)
   {
      if (this.currentPlaylist != null) {
         this.currentPlaylist.setCurrentIndex(position);
      }
      AudioItem trackItem = null;
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
         trackItem = (AudioItem)adapter.getItem(position);
      }
      if (trackItem != null)
      {
         if (this.audioService != null)
         {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next updatePlaybackUi sees no title view and fetches the new track's
            // text from the service.
            this.trackTitleView = null;
            // After a disconnect, binding again with the play intent reconnects, and
            // onServiceConnected then refreshes the UI. When connected, the UI is refreshed
            // directly.
            if (!this.audioServiceConnected)
            {
               this.audioServiceBinding = true;
               bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * Holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the activity preferences that store
    * the list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service and to the local playlist, redraws the icon and stores the
    * enum name under REPEAT_MODE for getRepeatMode. The toast appears only for a non-empty
    * message; the options menu passes null, onClick passes text.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }
      if (this.currentPlaylist != null) {
         this.currentPlaylist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * Sets the mode on both playlists. The local one is shuffled when SHUFFLE is chosen. The
    * service's list is shuffled only when there is no local playlist or hasSameItems reports a
    * difference, so a matching service list is not shuffled a second time. The mode name goes to
    * PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (this.currentPlaylist != null)
      {
         this.currentPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.currentPlaylist.shuffle();
         }
      }
      Playlist playlist = null;
      if (this.audioService != null) {
         playlist = this.audioService.getPlaylist();
      }
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.currentPlaylist == null) || (!playlist.hasSameItems(this.currentPlaylist)))) {
            playlist.shuffle();
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. A stored name that is not a
    * RepeatMode constant makes valueOf throw IllegalArgumentException. Without a preferences
    * object the mode falls back to the local playlist's, then the service's, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (this.currentPlaylist != null) {
            mode = this.currentPlaylist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. The fallback order
    * is the local playlist, then the service, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null)
      {
         if (this.currentPlaylist != null) {
            mode = this.currentPlaylist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row is
    * fully visible. With a playlist present, its player state name and current index are written
    * in the same commit.
    */
   private void saveListState()
   {
      if (this.layoutManager != null)
      {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(0);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (this.currentPlaylist != null)
               {
                  editor.putString("playerState", this.currentPlaylist.playerState.name());
                  editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Share is pinned to the toolbar with an icon when showShareAction is set, and removed
    * otherwise. The refresh item is kept only when needRefreshAction is true. If an expansion
    * started before the menu existed, startProgressWhenReady is set, and the spinner starts here
    * through showRefreshAction.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (this.needRefreshAction)
      {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            showRefreshAction();
         }
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.addCommonMenuItems(inflater, menu);
   }

   /**
    * Runs each time the menu opens. It checks the submenu entries that match the stored modes:
    * shuffle is on unless SEQUENTIAL, and repeat is off unless ONE_TRACK or ALL_TRACKS.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            int id = R.id.shuffle_mode_on;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            }
            item = submenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = submenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * handled stays false for the shuffle items, and for the repeat items when there is no
    * playlist, so those also reach the base class. The method returns true when either side
    * handled the item.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            // This always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // The scroll position is saved before expansion replaces the playlist. Two Refresh events
         // are logged, one labelled with this screen and one without a label.
         case R.id.refresh:
         {
            saveListState();
            expandPlaylist();
            String key = getEventKey();
            String category = getString(R.string.Audio239194_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio239194");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
         }
         // The share text is the service's now-playing text plus the source for remote items. With
         // no track loaded in the service, it is built from the local current item. If it is still
         // empty, it falls back to the title at currentTrackIndex. For example, now-playing "Psalm
         // 23" for a remote item gives the listening_to text for "Psalm 23", a space and the
         // item's source.
         case R.id.share:
         {
            String text = "";
            Intent sendIntent = null;
            if ((this.audioService != null) && (this.audioService.hasTrack()))
            {
               String nowPlaying = this.audioService.getNowPlayingText();
               // The placeholder no-track text is not shared as if it were a title.
               if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                  text = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem trackItem = this.audioService.getCurrentItem();
               if ((trackItem != null) && (trackItem.isUrl()))
               {
                  if (text.length() > 0) {
                     text = text + " ";
                  }
                  text = text + trackItem.source;
               }
            }
            else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
            {
               text = getNowPlayingText(this.currentPlaylist.getCurrentItem());
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.currentTrackIndex));
            }
            sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(sendIntent);
            handled = true;
            break;
         }
         case R.id.stop:
         {
            if (this.audioService != null) {
               startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         // Repeat changes need a playlist; without one handled stays false and the base class gets
         // the item.
         case R.id.repeat_mode_all:
         {
            if (this.currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (this.currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (this.currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
         }
      }
      if ((!handled) && (!super.onOptionsItemSelected(item))) {
         return false;
      }
      return true;
   }

   /**
    * True only when a service is held and it plays the same playlist as this screen
    * (isSamePlaylist). This gates seeking, prev/next forwarding and AudioServiceReceiver.
    */
   private boolean isPlayingPlaylist()
   {
      return (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()));
   }

   /**
    * The group id picks the action and the item id carries the track position, which
    * onContextItemSelected reads back. Group 3 (alarm) becomes TYPE_ALARM later. An invalid
    * position builds an empty menu.
    */
   @Override
   public final void populateContextMenu(ContextMenu menu, int position)
   {
      if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(position)))
      {
         AudioItem trackItem = this.currentPlaylist.getItem(position);
         if (trackItem != null)
         {
            menu.setHeaderTitle(trackItem.title);
            // Group 6 opens the track-info progress dialog for this position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Each sound entry depends on its can* flag; the ringtone entry also needs
         // hasPhoneService.
         if ((this.canSetRingtone) && (hasPhoneService())) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
         // Remote files are downloaded to the audio cache (11 then plays it, 12 only downloads),
         // cancelled while queued or downloading (13) and deleted from it once there (19).
         if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
         {
            // With no bound cache service, CacheItem.empty() decides which download entries
            // appear.
            CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(trackItem.source) : CacheItem.empty();
            if (cacheItem.saved) {
               menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
               menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
               menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
               menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
         }
      }
   }

   /**
    * The item id is the track position that populateContextMenu put there; -1 goes to the base
    * class. Groups 16 and 17 pause or stop only when the position is the current track of the
    * playlist the service plays. Group 18 resets a track's position to 0.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      AudioItem contextMenuItem = null;
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId())
      {
         // Stores the item and opens progress dialog 3. onPrepareDialog then starts the lookup for
         // pendingTrackItem.
         case 6:
            if (this.currentPlaylist != null)
            {
               contextMenuItem = this.currentPlaylist.getItem(position);
               if (contextMenuItem != null)
               {
                  contextMenuItem.type.isLiveStream();

                  this.pendingTrackItem = contextMenuItem;
                  showDialog(3);
               }
            }
            break;
         // Download and play: the cache service gets a play PendingIntent to fire once the file is
         // ready. It carries the track index, player type, playlist id, manager action prefix, the
         // title when non-empty and a second PendingIntent that loads Audio239194_playlist.json.
         case 11:
         {
            if (this.currentPlaylist != null)
            {
               AudioItem trackItem = this.currentPlaylist.getItem(position);
               if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
               {
                  // PendingIntents compare action, data, type, class and categories plus the
                  // request code, but not extras. Without FLAG_UPDATE_CURRENT an equal earlier one
                  // is returned with its old extras, so each PendingIntent here gets a fresh code
                  // from RequestCodes.next(). Both are immutable, as Android 12 and later require a
                  // mutability flag.
                  int requestCode = RequestCodes.next();
                  int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                  Playlist playlist = this.currentPlaylist;
                  String title = trackItem.title;
                  Intent playIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239194_PlaylistManager.getActionPrefix());
                  if ((title != null) && (!title.isEmpty())) {
                     playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio239194_PlaylistManager.createLoadIntent(this, "Audio239194_playlist.json");
                  // The load PendingIntent takes its own RequestCodes.next() value, so it never
                  // matches the play one.
                  playIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                  PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, flags);
                  if (service != null)
                  {
                     // A bound cache service is called directly. Otherwise the same request goes
                     // as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                     if (this.audioCacheService != null)
                     {
                        this.audioCacheService.enqueueDownload(trackItem.source, false, true, service);
                     }
                     else
                     {
                        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", trackItem.source);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", service);
                        startService(intent);
                     }
                     String key = getEventKey();
                     String category = getString(R.string.Audio239194_activity_title);
                     Analytics.logEvent("Audio", "Play", "Audio239194");
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         case 14:
         {
            playTrack(position);

            String key = getEventKey();
            String category = getString(R.string.Audio239194_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239194");
            break;
         }
         case 15:
         {
            playTrack(position);

            String key = getEventKey();
            String category = getString(R.string.Audio239194_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio239194");
            break;
         }
         // Download only: the same two routes as group 11, without a play intent and with AUTOPLAY
         // false. Live streams are skipped.
         case 12:
         {
            if (this.currentPlaylist != null)
            {
               AudioItem trackItem = this.currentPlaylist.getItem(position);
               if ((trackItem != null) && (trackItem.isDownloadable()))
               {
                  if (!trackItem.type.isLiveStream())
                  {
                     if (this.audioCacheService != null)
                     {
                        this.audioCacheService.download(trackItem.source);
                     }
                     else
                     {
                        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", trackItem.source);
                        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
            }
            break;
         }
         // Cancelling needs the bound cache service; without one nothing happens.
         case 13:
         {
            if ((this.currentPlaylist != null) && (this.audioCacheService != null))
            {
               AudioItem trackItem = this.currentPlaylist.getItem(position);
               if (trackItem != null) {
                  this.audioCacheService.cancelDownload(trackItem.source);
               }
            }
            break;
         }
         case 16:
         {
            if ((this.audioService != null) && (this.currentPlaylist != null))
            {
               boolean isPlayingPlaylist = (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(position));
               if (isPlayingPlaylist)
               {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumePlayback(false);
                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         }
         case 17:
         {
            if ((this.audioService != null) && (this.currentPlaylist != null))
            {
               boolean isPlayingPlaylist = (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(position));
               if (isPlayingPlaylist)
               {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumePlayback(false);
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         }
         // For the track now playing, the service seeks to 0 and the cache position is set to 0.
         // For any other track, only the cache position is reset, which needs the bound cache
         // service. The list is redrawn when either happened.
         case 18:
         {
            boolean addResetIntent = false;
            if ((this.audioService != null) && (this.currentPlaylist != null))
            {
               boolean isPlayingPlaylist = (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(position));
               if (isPlayingPlaylist)
               {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumePlayback(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setPlaybackPosition(this.currentPlaylist.getSource(position), 0);
                  }
                  addResetIntent = true;
               }
               else if (this.audioCacheService != null)
               {
                  this.audioCacheService.setPlaybackPosition(this.currentPlaylist.getSource(position), 0);
                  addResetIntent = true;
               }
               if (addResetIntent)
               {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletion goes to the bound cache service, or as a DELETE intent when none is bound.
         case 19:
         {
            if (this.currentPlaylist != null)
            {
               AudioItem trackItem = this.currentPlaylist.getItem(position);
               if (trackItem != null)
               {
                  if (this.audioCacheService != null)
                  {
                     this.audioCacheService.deleteDownload(trackItem.source);
                  }
                  else
                  {
                     Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", trackItem.source);
                     startService(intent);
                  }
               }
            }
            break;
         }
         // Ringtone (1), notification (2) and alarm (3) share one path. With WRITE_SETTINGS
         // granted, the storage step follows; otherwise the settings screen is requested first.
         // The group number also serves as the permission request code that
         // onRequestPermissionsResult maps back to a sound type.
         case 1:
         {
            if (this.canSetRingtone)
            {
               if (canWriteSettings()) {
                  requestStorageAndSet(1, position);
               } else {
                  requestWriteSettingsAndSet(1, position);
               }
            }
            break;
         }
         case 2:
         {
            if (this.canSetNotificationSound)
            {
               if (canWriteSettings()) {
                  requestStorageAndSet(2, position);
               } else {
                  requestWriteSettingsAndSet(2, position);
               }
            }
            break;
         }
         case 3:
         {
            if (this.canSetAlarmSound)
            {
               if (canWriteSettings()) {
                  requestStorageAndSet(3, position);
               } else {
                  requestWriteSettingsAndSet(3, position);
               }
            }
            break;
         }
         // Shares getNowPlayingText for the chosen row, falling back to the title at
         // currentTrackIndex when that text is empty. Missing playlists or items get a toast
         // instead.
         case 4:
         {
            Intent sendIntent = null;
            if (this.canShare)
            {
               if (this.currentPlaylist != null)
               {
                  AudioItem trackItem = this.currentPlaylist.getItem(position);
                  if (trackItem != null)
                  {
                     String text = getNowPlayingText(trackItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, this.currentTrackIndex));
                     }
                     sendIntent = new Intent("android.intent.action.SEND");
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra("android.intent.extra.TEXT", text);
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
               if (sendIntent != null) {
                  startActivity(sendIntent);
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }
      // Every listed group reports the item as handled, even when its preconditions failed and
      // nothing was done.
      return true;
   }

   /**
    * Keeps the type and position in fields that survive the permission round trip and the
    * instance-state save. With storage already granted, the sound is set at once and the fields
    * are cleared. Otherwise the system prompt appears, after a rationale dialog when Android asks
    * for one, and the answer lands in onRequestPermissionsResult.
    */
   private void requestStorageAndSet(int requestCode, int position)
   {
      this.pendingRingtoneType = requestCode;
      this.pendingTrackIndex = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The rationale's positive button asks for the permission, using the stored type as
            // the request code.
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     // Any button but the positive one, or cancelling,
                     // drops the pending choice.
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio239194.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio239194.this.pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio239194.this.pendingRingtoneType = -1;
                        Audio239194.this.pendingTrackIndex = -1;
                        break;
                     default:
                        Audio239194.this.pendingRingtoneType = -1;
                        Audio239194.this.pendingTrackIndex = -1;
                     }
                  }
                }, new DialogInterface.OnCancelListener()
                {
                   @Override
                   public final void onCancel(DialogInterface dialog)
                   {
                      Audio239194.this.pendingRingtoneType = -1;
                      Audio239194.this.pendingTrackIndex = -1;
                   }
                });
         } else {
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
         }
      }
      else {
         // Menu groups 1, 2 and 3 give the ringtone, notification and alarm types.
         switch (requestCode)
         {
            case 1:
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(position, RingtoneManager.TYPE_ALARM);
         }
         this.pendingRingtoneType = -1;
         this.pendingTrackIndex = -1;
      }
   }

   /**
    * Both buttons get okAction, which is why each listener passed here switches on which.
    * cancelAction runs when the dialog is dismissed by back or an outside touch.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction)
   {
      Dialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okAction).setNegativeButton(android.R.string.cancel, okAction).setOnCancelListener(cancelAction).create();
      dialog.show();
   }

   /**
    * Codes 1 to 3 are the sound types from requestStorageAndSet. The sound is set only for a
    * non-empty result whose first entry is granted. The pending fields are cleared afterwards in
    * every case, including codes handed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Always shows the rationale first. Its positive button opens the system write-settings screen
    * for this package with request code 50, and onActivityResult continues from there.
    */
   private void requestWriteSettingsAndSet(int requestCode, int position)
   {
      this.pendingRingtoneType = requestCode;
      this.pendingTrackIndex = position;

      showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio239194.this.pendingRingtoneType = -1;
                  Audio239194.this.pendingTrackIndex = -1;
                  break;
               default:
                  Audio239194.this.pendingRingtoneType = -1;
                  Audio239194.this.pendingTrackIndex = -1;
               }
            }
          }, new DialogInterface.OnCancelListener()
          {
             @Override
             public final void onCancel(DialogInterface dialog)
             {
                Audio239194.this.pendingRingtoneType = -1;
                Audio239194.this.pendingTrackIndex = -1;
             }
          });
   }

   /**
    * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
    * 23 on, Settings.System.canWrite decides.
    */
   private boolean canWriteSettings()
   {
      boolean write = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         write = Settings.System.canWrite(this);
      }
      return write;
   }

   /**
    * Called by the stream lookup's listener, and directly for a stream already known to lack a
    * status page. The work is posted to the handler so the views change on the main thread. It
    * closes dialog 3, fills the fields and sets showingTrackInfo before opening dialog 2, whose
    * preparation fills its views.
    */
   void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata)
   {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(3);
               // With no metadata, or the shared empty instance, only the item title is shown and
               // the server section stays empty.
               if ((metadata == null) || (metadata == StreamMetadata.empty()))
               {
                  trackInfoTitle = trackItem.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  String lineSeparator = System.getProperty("line.separator");

                  // A song title is added after a blank line, for example the item title, two line
                  // separators and the stream's song.
                  String streamTitle = metadata.getSongTitle();
                  if (streamTitle.length() > 0) {
                     trackInfoTitle = (trackItem.title + lineSeparator + lineSeparator + streamTitle);
                  } else {
                     trackInfoTitle = trackItem.title;
                  }
                  // For example, streamStatus 1, 12 current and 9 unique listeners, peak 40, max
                  // 100 and bitrate 128 give five lines: the online text, then the current, peak,
                  // max and bitrate texts formatted with those numbers. A streamStatus of 0 gives
                  // the offline text.
                  String serverStatus = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                  trackInfoShoutcast = serverStatus;
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = trackItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               // The analytics label records whether this source differs from the last URL
               // recorded as lacking a status page.
               if (hasNewPage(trackItem.source))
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

   /**
    * Blanks the track-info fields before a lookup's result fills them.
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
    * Ends the lookup and keeps the tags it found with its item, where the share text reads them.
    */
   void applyTrackInfo()
   {
      if (this.pendingTrackItem != null)
      {
         this.pendingTrackItem.artist = this.trackInfoArtist;
         this.pendingTrackItem.album = this.trackInfoAlbum;
         this.pendingTrackItem.year = this.trackInfoYear;
      }
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
   }

   /**
    * Fills the info dialog's views from the track-info fields while the info is showing; dialog 2
    * is refreshed this way each time it is prepared.
    */
   void refreshTrackInfoViews()
   {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
         TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
         if (titleText != null)
         {
            // A null or empty title shows the no-title text instead of a blank line.
            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
               titleText.setText(this.trackInfoTitle);
            } else {
               titleText.setText(getString(R.string.track_has_no_title));
            }
         }
         View heading = this.trackInfoView.findViewById(R.id.artist_heading);
         View line = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
         // Each section's heading, divider and text are shown together or hidden
         // together when the field is null or empty.
         if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
         {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }
         // Album, year, server status and description follow the same rule as artist: shown with
         // heading and divider when non-empty, otherwise all three hidden.
         heading = this.trackInfoView.findViewById(R.id.album_heading);
         line = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
         if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
         {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (albumText != null)
            {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }
         heading = this.trackInfoView.findViewById(R.id.year_heading);
         line = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
         if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
         {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (yearText != null)
            {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }
         heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         line = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
         if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
         {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null)
            {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }
         heading = this.trackInfoView.findViewById(R.id.description_heading);
         line = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
         if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
         {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null)
            {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // The scroll is posted so it runs after the new description has been laid out. It
               // restores the saved offset, or 0 for a freshly shown dialog.
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  scrollView.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        scrollView.scrollTo(0, Audio239194.this.trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else
         {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }
            if (line != null) {
               line.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * False for null, or for the URL last recorded by TrackInfoResultListener.onError, so a stream
    * that lacked a status page is not fetched again.
    */
   private boolean hasNewPage(String url)
   {
      return (url != null) && (!url.equals(this.lastInvalidPage));
   }

   /**
    * Dialog 2 is the info view kept in trackInfoView, which refreshTrackInfoViews and
    * onSaveInstanceState read; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
    * progress dialog whose cancel stops the lookup. A managed dialog is created once per id and
    * reused until removeDialog drops it.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Object dlg = null;
      switch (id)
      {
         case 2:
         {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  Audio239194.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  Audio239194.this.showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case 3:
         {
            ProgressDialog pdialog = new ProgressDialog(this);
            dlg = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Stops the running lookup, forgets its item and removes the dialog, so the next
                  // showDialog(3) builds a fresh one. With no task running, cancelling only closes
                  // the dialog.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
      default:
         dlg = super.onCreateDialog(id);
      }
      return (Dialog)dlg;
   }

   /**
    * Preparing dialog 3 is what starts a lookup, so each showDialog(3) runs one. Streams use
    * MetadataFetchTask unless their URL is the last bad page, in which case showTrackInfo gets
    * empty metadata. Assets are read through an AssetFileDescriptor, and other sources go to
    * FileInfoTask. Each task is stored in trackInfoTask so it can be cancelled.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == 2)
      {
         refreshTrackInfoViews();
      }
      else if (id == 3)
      {
         final AudioItem trackItem = this.pendingTrackItem;
         if (trackItem != null)
         {
            if (trackItem.type.isLiveStream())
            {
               if (hasNewPage(trackItem.source))
               {
                  this.pendingTrackItem = trackItem;
                  MetadataFetchTask.ResultListener callback = new TrackInfoResultListener(this, trackItem);
                  MetadataFetchTask task = new MetadataFetchTask(callback);
                  this.trackInfoTask = task;
                  task.execute(new String[] { trackItem.source });
               }
               else
               {
                  showTrackInfo(trackItem, StreamMetadata.empty());
               }
            }
            else
            {
               this.pendingTrackItem = trackItem;

               MetadataCallback callback = new TrackInfoMetadataCallback(this, trackItem);
               if (trackItem.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  this.trackInfoTask = assetTask;
                  try
                  {
                     String path = trackItem.source;
                     String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                     // For example, folder "audio" and source "a.mp3" open "audio/a.mp3". A null
                     // or empty folder leaves the source as it is.
                     if ((folder != null) && (!"".equals(folder))) {
                        path = folder + "/" + path;
                     }
                     assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                  }
                  catch (IOException e)
                  {
                     // If the asset cannot be opened, the info dialog shows what the item itself
                     // says.
                     e.printStackTrace();
                     if (this.handler != null) {
                        this.handler.post(new TrackInfoFallbackRunnable(this, trackItem));
                     }
                  }
               }
               else
               {
                  FileInfoTask fileInfoTask = new FileInfoTask(callback);
                  this.trackInfoTask = fileInfoTask;
                  fileInfoTask.execute(new String[] { trackItem.source });
               }
            }
         }
         else
         {
            // Without a pending item the progress dialog is closed, a toast tells why and the case
            // is logged.
            if (this.handler != null)
            {
               this.handler.post(new TrackInfoErrorRunnable(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
      }
   }

   /**
    * Only request 50, the write-settings screen, is handled here. The result code is ignored;
    * canWriteSettings decides. When the grant now holds and a type and track are pending, the flow
    * moves on to the storage step. Otherwise the pending choice is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
               requestStorageAndSet(this.pendingRingtoneType, this.pendingTrackIndex);
            }
         }
         else
         {
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * True unless a TelephonyManager exists and reports phone type 0. Without a manager, a phone is
    * assumed to be present.
    */
   private boolean hasPhoneService()
   {
      boolean hasService = true;
      TelephonyManager tm = (TelephonyManager)getSystemService("phone");
      if ((tm != null) && (tm.getPhoneType() == 0)) {
         hasService = false;
      }
      return hasService;
   }

   /**
    * type is a ringtone, notification or alarm type (see getSoundTypeName). It needs mounted
    * external storage, a valid index and a non-stream item, and the ringtone type also needs
    * telephony. The service reports back through SetRingtoneReceiver.
    */
   private void setAsSound(int position, int type)
   {
      if ("mounted".equals(Environment.getExternalStorageState()))
      {
         if (this.currentPlaylist != null)
         {
            AudioItem trackItem = null;
            if (this.currentPlaylist.isValidIndex(position)) {
               trackItem = this.currentPlaylist.getItem(position);
            }
            if (trackItem != null)
            {
               if (trackItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               boolean phoneService = hasPhoneService();
               boolean isRingtone = type == RingtoneManager.TYPE_RINGTONE;

               if ((!phoneService) && (isRingtone))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // The service gets the item, the playlist folder and the RingtoneManager type.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", trackItem);
               intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);

               intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

               startService(intent);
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the ringtone, notification and alarm types are valid; any other value throws
    * IllegalArgumentException, so menu group 3 must already have become TYPE_ALARM.
    */
   private String getSoundTypeName(int type)
   {
      String name = null;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * The title gets its non-empty details in brackets, then the URI for a remote item. For
    * example, title "Track", empty song, album "Vol 1" and artist "Reader" give "Track (Vol 1,
    * Reader)". With no title only the URI is used. A non-empty result passes through
    * R.string.listening_to.
    */
   private String getNowPlayingText(AudioItem trackItem)
   {
      String nowPlaying = "";
      if (trackItem != null)
      {
         String title = trackItem.title;
         if ((title != null) && (title.length() > 0))
         {
            String song = trackItem.year;
            String album = trackItem.album;
            String artist = trackItem.artist;
            boolean hasSong = (song != null) && (song.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            // The first non-empty detail opens the bracket and later ones follow after ", ". For
            // example, only artist "Reader" gives "Track (Reader)", and all three give "Track
            // (song, album, artist)".
            if ((hasSong) || (hasAlbum) || (hasArtist))
            {
               String details = title + " (";
               if (hasSong)
               {
                  details = details + song;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }
                  if (hasArtist) {
                     details = details + ", " + artist;
                  }
               }
               else if (hasAlbum)
               {
                  details = details + album;
                  if (hasArtist) {
                     details = details + ", " + artist;
                  }
               }
               else if (hasArtist)
               {
                  details = details + artist;
               }
               details = details + ")";
               title = details;
            }
            if (trackItem.isUrl()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += trackItem.source;
            }
            nowPlaying = title;
         }
         else
         {
            String source = trackItem.source;
            if ((source != null) && (source.length() > 0)) {
               nowPlaying = trackItem.source;
            }
         }
      }
      return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
   }

   /**
    * Play sends the service the local playlist and the local current index, or 0 without a
    * playlist. Unlike playTrack, it leaves resume playback as it is. Prev and next go through the
    * service only when it plays this playlist; otherwise they move the local index and redraw the
    * list without starting playback. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles
    * OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
    */
   @Override
   public void onClick(View target)
   {
      if (target != null)
      {
         int id_target = target.getId();
         if (id_target == R.id.play)
         {
            if (this.audioService != null)
            {
               this.audioService.setPlaylist(this.currentPlaylist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);

               intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

               startService(intent);
               String key = getEventKey();
               String category = getString(R.string.Audio239194_activity_title);
               Analytics.logEvent("Audio", "Play", "Audio239194");
            }
         }
         else if (id_target == R.id.pause)
         {
            // Pause and stop need a service reference; without one the click does nothing.
            if (this.audioService != null) {
               startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         }
         else if (id_target == R.id.stop)
         {
            if (this.audioService != null) {
               startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         }
         else if (id_target == R.id.prev)
         {
            if (isPlayingPlaylist()) {
               startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else {
               if (this.currentPlaylist != null)
               {
                  this.currentPlaylist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id_target == R.id.next)
         {
            if (isPlayingPlaylist()) {
               startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else {
               if (this.currentPlaylist != null)
               {
                  this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id_target == R.id.indicator_shuffle)
         {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id_target == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
         }
      }
   }

   /**
    * With the menu item present, the action view expands at once. Otherwise startProgressWhenReady
    * defers it to onCreateOptionsMenu. That flag is also saved with the instance state, so a
    * waiting spinner survives recreation.
    */
   private void showRefreshAction()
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

   private void hideRefreshAction()
   {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.startProgressWhenReady = false;
   }

   /**
    * Re-reads the seek bar and either mirrors the service, when it plays this playlist, or resets
    * the bar, both times to 0:00 and the title to the no-track text. With a track loaded, the
    * bar's maximum is the duration and its progress the position; -1 from the service is shown as
    * 0:00. A fresh seek-bar listener is installed on each call, and it seeks only on user drags
    * for this playlist.
    */
   private void updatePlaybackUi()
   {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
      if (this.seekBar != null)
      {
         if ((this.audioService != null) && (isPlayingPlaylist()))
         {
            this.seekBar.setEnabled(true);

            boolean trackLoaded = this.audioService.hasTrack();
            if (trackLoaded)
            {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service only when no view is cached or the no-track
               // placeholder shows. A text already set by a broadcast or an error message is not
               // overwritten.
               if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                  setTrackTitle(this.audioService.getNowPlayingText());
               }
               int currentPosition = this.audioService.getCurrentPosition();
               if (currentPosition != -1)
               {
                  this.seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               }
               else
               {
                  this.seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               } else {
                  setTotalTime("0:00");
               }
               if (this.audioService.isPlaying()) {
                  // progressUpdater reposts itself every second for as long as the service keeps
                  // playing.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            }
            else
            {
               this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar unusedSeekbar, int progress, boolean fromUser)
               {
                  if ((fromUser) && (audioService != null))
                  {
                     if (isPlayingPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar unusedSeekbar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar unusedSeekbar) {}
            });
            boolean isPlaying = this.audioService.isPlaying();
            setPlayPauseVisible(isPlaying);
         }
         else
         {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stopping the blink also makes the time label visible again in case it was hidden
            // mid-blink.
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The answer arrives as PLAYLIST_LOADED. PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver
    * start an expansion instead.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.action.LOAD", null, this, Audio239194_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239194_playlist.json");

      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

      startService(intent);
   }

   /**
    * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
    * intent, so the service finds it when it runs.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.action.SAVE", null, this, Audio239194_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239194_playlist.json");

      Audio239194_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
      startService(intent);
   }

   private void setPlayPauseVisible(boolean playing)
   {
      // Pause shows only while playing this screen's playlist. Exactly one of play and pause is
      // visible.
      int visible = (playing) && (isPlayingPlaylist()) ? 1 : 0;
      // For example, playing true while the service plays another playlist still shows play, not
      // pause.
      if (this.playButton == null) {
         this.playButton = ((ImageButton)findViewById(R.id.play));
      }
      if (this.playButton != null) {
         if (visible != 0) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = ((ImageButton)findViewById(R.id.pause));
      }
      if (this.pauseButton != null) {
         if (visible != 0) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * SEQUENTIAL and any other mode reset the shuffle drawable in the accent colour. SHUFFLE only
    * recolours the current drawable with the primary colour.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (iconView != null) {
         switch (mode)
         {
            case SEQUENTIAL:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
    * drawable and differ only by accent versus primary colour. For ALL_TRACKS, the last
    * setColorFilter call is the one that stays.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
      if (iconView != null) {
         switch (mode)
         {
            case OFF:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * A single Toast is reused for every status message, so a new message replaces the text of the
    * one on screen instead of queueing behind it.
    */
   private Toast statusToast = null;

   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.statusToast != null)
         {
            this.statusToast.setText(message);
            this.statusToast.show();
         }
      }
   }

   private void setTotalTime(String timeText)
   {
      if (this.totalTimeView == null) {
         this.totalTimeView = ((TextView)findViewById(R.id.time_total));
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(timeText);
      }
   }

   /**
    * currentTimeView is also the view the blink timer toggles, so blinking does nothing until the
    * first time text has been set.
    */
   private void setCurrentTime(String timeText)
   {
      if (this.currentTimeView == null) {
         this.currentTimeView = ((TextView)findViewById(R.id.time_current));
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }
   }

   /**
    * statusText is updated even when no title view exists. It is saved with the instance state,
    * and the receiver and updatePlaybackUi compare it with the no-track text.
    */
   private void setTrackTitle(String title)
   {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = ((TextView)findViewById(R.id.track_title));
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }
   }

   // stops the blinking of the current time and leaves it visible
   private void stopTimeBlink()
   {
      if ((this.blinkTimer != null) && (this.currentTimeView != null))
      {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetSeekBar()
   {
      if (this.seekBar == null) {
         this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * True only with a bound cache service, a non-empty name and an existing file at the path the
    * service maps that name to.
    */
   private boolean hasCachedFile(String fileName)
   {
      return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getPath(fileName)).exists());
   }

   // hands the playlist to the audio service, keeping the service's current track selected
   private void attachPlaylistToService(Playlist playlist)
   {
      if ((this.audioService != null) && (playlist != null))
      {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.validate();
            // When the service's list is not the identical one, it must at least be the same
            // playlist, or nothing is handed over. The index is kept from the service's list if it
            // still points at the item now playing. Otherwise the playing item is looked up in the
            // new list by item, then by source, and applied only when found.
            if (!servicePlaylist.isIdenticalTo(this.currentPlaylist))
            {
               if (!servicePlaylist.isSamePlaylist(playlist)) {
                  return;
               }
               int trackIndex = servicePlaylist.getCurrentIndex();
               if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
               {
                  AudioItem trackItem = this.audioService.getCurrentItem();
                  if (trackItem != null)
                  {
                     trackIndex = playlist.indexOf(trackItem);
                     if (trackIndex == -1) {
                        trackIndex = playlist.indexOfSource(trackItem.source);
                     }
                  }
                  else
                  {
                     trackIndex = -1;
                  }
               }
               if (playlist.isValidIndex(trackIndex)) {
                  playlist.setCurrentIndex(trackIndex);
               }
            }
            // The player state is copied so the incoming list reports the same playing or paused
            // state as the service.
            playlist.playerState = this.audioService.getPlayerState();
         }
         this.audioService.setPlaylist(playlist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Scroll offset of the info dialog, saved with the instance state and restored by
    * refreshTrackInfoViews.
    */
   int trackInfoScrollY;
   private static boolean firstRun = true;
   /**
    * Texts for the info dialog. They are filled by showTrackInfo or the metadata callbacks and
    * saved across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. It is set from the context menu and cleared by
    * applyTrackInfo, showTrackInfo, the dialog's cancel or onDestroy.
    */
   AudioItem pendingTrackItem;
   /**
    * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Last stream URL whose status page could not be read. It is written by the lookup's error
    * callback and read by hasNewPage, hence volatile.
    */
   volatile String lastInvalidPage;
   /**
    * Read only as the fallback title index for share texts; it starts at -1.
    */
   int currentTrackIndex = -1;

   private String statusText;
   private int controlsBackgroundColorUnused;
   /**
    * Whether the playlist comes from the manager service rather than straight from resources. It
    * decides saving in onStop and reloading in onRestart.
    */
   private boolean playlistIsExpandable;

   /**
    * Request to play track 0 once both a playlist and a service are present. onCreate clears it,
    * and updateAdapter and onServiceConnected consume it.
    */
   private boolean autoPlayOnLoad;
   private boolean retainingInstance;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
    * starts the spinner and showRefreshAction clears the flag.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; it is true for expandable playlists.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   /**
    * The playlist this screen shows. Manager results replace it, and so does onServiceConnected
    * with the service's own list when both are the same playlist.
    */
   private Playlist currentPlaylist;
   private TrackInfoLoader pendingCacheRequest;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Sound type (1 to 3) and track waiting for a permission answer; -1 in both means none. Both
    * are saved with the instance state.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * Created with the activity on the main thread, so runnables posted to it update views there.
    */
   private Handler handler = new Handler();
   private int displayRotation = -1;
   private int autoPlayTrack = -1;

   private AudioService audioService;
   private boolean audioServiceConnected = false;
   private boolean audioServiceBinding = false;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * On connect, the UI is refreshed and the time starts blinking if this playlist is paused. The
    * two playlists are then reconciled: an empty service list takes the local one, and a matching
    * service list replaces the local one so both sides share one object. A pending auto-play
    * follows the same stopped-or-other-paused rule as updateAdapter.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         audioServiceConnected = true;

         updatePlaybackUi();
         if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
            blinkTimer.start();
         }
         if ((currentPlaylist != null) && (audioService != null))
         {
            Playlist serviceList = audioService.getPlaylist();
            boolean loadList = (serviceList == null) || (serviceList.size() == 0);
            if (loadList)
            {
               audioService.setPlaylist(currentPlaylist);
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
            }
            else if (currentPlaylist.isSamePlaylist(serviceList))
            {
               currentPlaylist = serviceList;

               audioService.startPosition = 0;
               audioService.setResumePlayback(false);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }
            if (autoPlayTrack >= 0)
            {
               if ((audioService.isStopped()) || ((audioService.isPaused()) && (!currentPlaylist.isSamePlaylist(audioService.getPlaylist())))) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad)
            {
               playTrack(0);
               autoPlayOnLoad = false;
            }
         }
         // Icons are redrawn from the stored modes once the service can also report them.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         audioServiceConnected = false;
      }
   };

   private AudioCacheService audioCacheService;

   private CacheSyncTask cacheTask;

   /**
    * Any cache broadcast redraws the whole list; the intent itself is not read.
    */
   public class AudioCacheServiceReceiver
       extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
            recyclerView.getAdapter().notifyDataSetChanged();
         }
      }
   }

   private View trackInfoView;
   /**
    * On connect, the service is pointed at audio_cache.dat, and mergeAndDeleteCache is then called
    * with this screen's own cache file name.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
     @Override
     public final void onServiceConnected(ComponentName className, IBinder service)
     {
        audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        cacheBound = true;
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeAndDeleteCache("Audio239194_cache.dat");
     }

     @Override
     public final void onServiceDisconnected(ComponentName className)
     {
       // pendingCacheRequest is dropped along with the flag when the cache service goes away.
       cacheBound = false;
       pendingCacheRequest = null;
     }
   };

   private boolean cacheBound;
   /**
    * View.INVISIBLE keeps the label's space so the other controls don't shift while it
    * blinks.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
     @Override
     public final void run()
     {
       if (currentTimeView != null)
       {
         if (timeVisible) {
           currentTimeView.setVisibility(View.VISIBLE);
         } else {
           currentTimeView.setVisibility(View.INVISIBLE);
         }
         timeVisible = (!timeVisible);
       }
     }
   });
   /**
    * Flips on every tick after the visibility is applied, so the label alternates between shown
    * and hidden.
    */
   private boolean timeVisible;
   /**
    * Keeps the seek bar and current-time text in step once a second. It stops rescheduling itself
    * when the service stops playing or when the service or seek bar reference is missing. A
    * position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable()
   {
     @Override
     public final void run()
     {
       if (audioService == null) return;
       if (seekBar == null) {
         return;
       }
       int currentPosition = audioService.getCurrentPosition();
       if (currentPosition != -1)
       {
         seekBar.setProgress(currentPosition);
         setCurrentTime(TimeFormatter.format(currentPosition));
       }
       else
       {
         seekBar.setProgress(currentPosition);
         setCurrentTime("0:00");
       }
       if (audioService.isPlaying()) {
         seekBar.postDelayed(progressUpdater, 1000L);
       }
     }
   };
   protected RecyclerView recyclerView;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Only canShare starts true. populateContextMenu and onContextItemSelected check these flags
    * before offering or running a sound-setting or share action.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotificationSound = false;
   private boolean canSetAlarmSound = false;
   private boolean canShare = true;
   private boolean showShareAction = true;

   /**
    * Ignores every broadcast unless the service plays this screen's playlist. Paused shows play
    * and starts blinking the time. Playing and Preparing show pause and stop the blink. Stopped
    * resets the bar and clears a real title. The list is redrawn after each state change.
    */
   public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
        intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; valueOf throws for a missing or unknown
        // one.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          case Paused:
            setPlayPauseVisible(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Playing:
            updatePlaybackUi();
            setPlayPauseVisible(true);
            stopTimeBlink();
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            setPlayPauseVisible(false);
            stopTimeBlink();
            if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
              break;
            }
            setTrackTitle("");
            break;
          default:
            break;
          }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else
      {
        if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlaying = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
          if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
            nowPlaying = getString(R.string.no_track);
          } else {
            // While stopped, a new non-empty text becomes "" if a real title is showing, so the
            // title is cleared instead of replaced. An empty text always becomes the no-track
            // placeholder.
            boolean isStopped = (audioService != null) && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped);
            if ((isStopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }
          setTrackTitle(nowPlaying);
        } else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
        {
          String message = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, reconcile it with
   * the service and redraw. LOADED also saves the list back and refreshes the playback UI, while
   * EXPANDED ends the spinner. NOT_LOADED starts an expansion. For ERROR, only ERROR_EXPANDING has
   * an effect, hiding the spinner. SAVED needs no action.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // wasPlaying is computed before currentPlaylist is replaced, since it compares against the
        // old list. A service with no list counts as well, so it receives the new one.
        boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio239194_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          currentPlaylist = loadedPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          attachPlaylistToService(currentPlaylist);
          updateAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (wasPlaying)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
            blinkTimer.start();
          }
        }
      }
      else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio239194_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          currentPlaylist = expandedPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          attachPlaylistToService(currentPlaylist);
          updateAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (wasPlaying)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
      }
      else if (!"com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.dalvitix.dev18.hebrewaudiobible.Audio239194.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusName = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
          if (statusName != null)
          {
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status)
            {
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
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action)) {}
    }
  }

  /**
   * Walks the playlist in the background and brings each loaded cache entry in line with the files
   * and the player. Saved entries lose the flag if caching is off or the file is gone, and
   * DOWNLOADED ones become saved or READY. With a service, QUEUED entries start downloading when
   * auto-download is on, and stale PLAYING or STREAMING marks become STOPPED. The loop stops early
   * once cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean>
  {
    Audio239194 activity;

    @Override
    protected final Boolean doInBackground(Object... params)
    {
      boolean changed = false;
      if ((activity.currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          boolean isPlayingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // With another playlist playing, nowPlaying is AudioItem.empty(), and isPlayingPlaylist
          // keeps the status block below from running.
          AudioItem nowPlaying = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.currentPlaylist.size();
          for (int index = 0; (index < trackCount) && (!isCancelled()); index++)
          {
            AudioItem trackItem = activity.currentPlaylist.getItem(index);
            if (trackItem != null)
            {
              String source = trackItem.source;
              boolean isNowPlaying = trackItem.isSameItem(nowPlaying);
              if (activity.audioCacheService.isLoaded(source))
              {
                CacheItem status = activity.audioCacheService.getItem(source);
                if (status.saved)
                {
                  if (!((cacheEnabled) && (activity.hasCachedFile(source))))
                  {
                    activity.audioCacheService.setSaved(source, false);
                    changed = true;
                  }
                }
                else if (status.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (activity.hasCachedFile(source))) {
                    activity.audioCacheService.setSaved(source, true);
                  } else {
                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.READY);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = status.state;
                if ((enableAutoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                    activity.audioCacheService.download(trackItem.source);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isPlayingPlaylist) || (!isNowPlaying)))
                {
                  activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The track now playing gets STREAMING or PLAYING while it plays, and PAUSED while
              // paused.
              if ((isPlayingPlaylist) && (isNowPlaying))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  // Neither playing nor paused leaves the row's status untouched and skips marking
                  // a change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no service, only the saved and DOWNLOADED rules apply; player-related states are
          // left as they are.
          int trackCount = activity.currentPlaylist.size();
          for (int index = 0; (index < trackCount) && (!isCancelled()); index++)
          {
            AudioItem trackItem = activity.currentPlaylist.getItem(index);
            if (trackItem != null)
            {
              String source = trackItem.source;
              if (activity.audioCacheService.isLoaded(source))
              {
                CacheItem status = activity.audioCacheService.getItem(source);
                if (status.saved)
                {
                  if ((cacheEnabled) && (activity.hasCachedFile(source))) {
                    continue;
                  }
                  activity.audioCacheService.setSaved(source, false);
                }
                else
                {
                  if (status.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (activity.hasCachedFile(source))) {
                    activity.audioCacheService.setSaved(source, true);
                  } else {
                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.READY);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.currentPlaylist != null)
      {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    /**
     * Runs on the main thread, and redraws the list only when the background pass changed
     * something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if ((isCancelled()) || (!result.booleanValue())) {
        return;
      }
      if (activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

   /**
    * The track-info callbacks below were written out in their own files (TrackInfoResultListener.5,
    * TrackInfoMetadataCallback.5, TrackInfoFallbackRunnable.2, TrackInfoErrorRunnable.5); their
    * names are shared by other sections' helpers, so they live here, nested in their owner.
    */
   static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
   {
      final Audio239194 audio;
      final AudioItem item;

      TrackInfoResultListener(Audio239194 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }

      // MetadataFetchTask.ResultListener
      @Override
      public final void onSuccess(StreamMetadata metadata)
      {
         audio.showTrackInfo(item, metadata);
      }

      @Override
      public final void onError(String url, int errorCode)
      {
         // Only these two error codes record the URL; all other codes are ignored.
         if (errorCode == MetadataFetchTask.ERROR_NOT_SHOUTCAST || errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            audio.lastInvalidPage = url;
      }
   }

   /**
    * Receives the result of an asset or file lookup. It fills the fields from the tags, or blanks
    * them when no tags came, and then shows dialog 2.
    */
   static final class TrackInfoMetadataCallback implements MetadataCallback
   {
      final Audio239194 audio;
      final AudioItem item;

      TrackInfoMetadataCallback(Audio239194 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }

      // MetadataCallback
      @Override
      public final void onMetadataLoaded(TrackMetadata metadata)
      {
         audio.removeDialog(3);
         audio.clearTrackInfo();
         audio.trackInfoTitle = item.title;
         if (metadata != null)
         {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
         }
         else
         {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
         }
         audio.trackInfoShoutcast = "";
         audio.trackInfoDescription = item.description;
         // The fields are kept with the item first, and only then is track info marked as
         // showing and its views filled.
         audio.applyTrackInfo();
         audio.showingTrackInfo = true;
         audio.refreshTrackInfoViews();
         audio.showDialog(2);
         Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
      }
   }

   /**
    * Posted when the asset cannot be opened. It shows dialog 2 with only the item's title and
    * description, and logs the failure.
    */
   static final class TrackInfoFallbackRunnable implements Runnable
   {
      final Audio239194 audio;
      final AudioItem item;

      TrackInfoFallbackRunnable(Audio239194 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }

      // Runnable
      @Override
      public final void run()
      {
         // Same fields as TrackInfoMetadataCallback without metadata; here the views are refreshed
         // before showingTrackInfo is set.
         audio.removeDialog(3);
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
         audio.showDialog(2);
         Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
   }

   /**
    * removeDialog(3) makes the next showDialog(3) build a new progress dialog with a new cancel
    * listener.
    */
   final class TrackInfoErrorRunnable implements Runnable
   {
      final Audio239194 audio;

      TrackInfoErrorRunnable(Audio239194 audio)
      {
         this.audio = audio;
      }

      // Runnable
      @Override
      public final void run()
      {
         audio.removeDialog(3);
         Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
