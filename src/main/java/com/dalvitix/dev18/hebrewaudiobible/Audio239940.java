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
import android.graphics.PorterDuff.Mode;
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

import com.dalvitix.dev18.hebrewaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev18.hebrewaudiobible.CacheItem.CacheState;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.LoadMode;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev18.hebrewaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so onClick, onTrackSelected and
 * populateContextMenu all dispatch from here.
 */
public class Audio239940 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Delegates to activityState, a static field, so every instance of this screen shares one
	 * state object; the fixed tag "none" is passed to its check.
	 */
	@Override
    protected final boolean checkActivityState()
    {
		return activityState.check(this, "none");
    }

	/**
	 * The class names come from the string-array resource activity_000_classes, read fresh on each
	 * call.
	 */
	@Override
    public final String[] getActivityClasses()
	{
		Resources res = getResources();
	    return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected final String getActivityTitle()
    {
	    return getString(R.string.Audio239940_activity_title);
    }

	/**
	 * audio_main is the layout that onCreate searches for the music_controls stub, the seekbar and
	 * the recycler view; those ids must exist in it or the lookups return null.
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Wires the controls, restores the state that onSaveInstanceState wrote, and then gets a
     * playlist either by asking the manager to load a saved file or by building one from resource
     * arrays. Binding the services and registering receivers are left to onStart, so audioService
     * is still null while this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Must be set before onStart, which registers all four receivers on this manager, and
    	// before onStop, which unregisters them.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	// This local flag is separate from the field of the same name: it is also forced true when
    	// a track-info fetch was in progress, and it is used only to pick the load delay further
    	// down.
    	boolean showingTrackInfo = false;
    	setActivityTitle(R.string.Audio239940_activity_title);
    	   
           // The controls arrive as a ViewStub so the layout can be chosen at run time; after
           // inflation the stub is replaced in the hierarchy and findViewById reaches the buttons
           // directly.
           ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
           if (stub != null)
           {
               // Now we can set the layout parameter and inflate it.
               stub.setLayoutResource(R.layout.music_controls);
               // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
               // taking one from the stub.
               stub.setInflatedId(ViewStub.NO_ID);
               View inflated = stub.inflate();
               if (inflated == null)
               {
                   stub.setVisibility(View.GONE);
               }
           }
           // Play and pause are kept in fields because updatePlayPauseButtons later swaps their
           // visibility; the other buttons are only looked up here to attach the listener.
           if (playButton == null)
           {
               playButton = (ImageButton)findViewById(R.id.play);
           }
           if (playButton != null)
           {
               playButton.setOnClickListener(this);
           }
           if (pauseButton == null)
           {
               pauseButton = (ImageButton)findViewById(R.id.pause);
           }
           if (pauseButton != null)
           {
               pauseButton.setOnClickListener(this);
           }
           
           // Every control, including the shuffle and repeat indicators, routes to onClick, which
           // dispatches on the view id.
           ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
           if (prevButton != null)
           {
               prevButton.setOnClickListener(this);
           }
           ImageButton nextButton = (ImageButton)findViewById(R.id.next);
           if (nextButton != null)
           {
               nextButton.setOnClickListener(this);
           }
           ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
           if (stopButton != null)
           {
               stopButton.setOnClickListener(this);
           }
           ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
           if (shuffleIndicator != null)
           {
               shuffleIndicator.setOnClickListener(this);
           }
           ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
           if (repeatIndicator != null)
           {
               repeatIndicator.setOnClickListener(this);
           }

           // The recycler view is not null-checked here, unlike the buttons; audio_main must
           // contain it. setHasFixedSize tells it that adapter changes never alter its own size,
           // so item updates do not request a new layout of the whole view.
           recyclerView = (RecyclerView)findViewById(R.id.recycler);
           recyclerView.setHasFixedSize(true);
           
           layoutManager = new LinearLayoutManager(this);
           recyclerView.setLayoutManager(layoutManager);

    	   // Each key read here is written under the same name in onSaveInstanceState; renaming
    	   // one side without the other silently loses that value.
    	   if (savedInstanceState != null)
           {
               showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
               this.showingTrackInfo = showingTrackInfo;
               lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
               // A restored pending item means a metadata fetch was running when the activity was
               // torn down, so the local flag treats the dialog as showing.
               pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
               if (pendingTrackInfoItem != null)
               {
                   showingTrackInfo = true;
               }
               
               trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
               trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
               trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
               trackInfoYear = savedInstanceState.getString("TrackInfoYear");
               trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
               trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
               trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
               statusText = savedInstanceState.getString("StatusText");
               // setTrackTitle also writes the value back into statusText, so this restores the
               // field and the visible title in one step.
               if (statusText != null)
               {
                   setTrackTitle(statusText);
               }
               
               startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
               needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
               playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
               // -1 is the "nothing pending" sentinel used throughout the permission flow, so a
               // bundle without these keys leaves no request active.
               pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionType", -1);
               pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
           }

        Intent intent = getIntent();
        if (intent != null)
        {
        	// AutoPlayTrack names a track to start once both the playlist and the service are
        	// ready; -1 means none. refreshPlaylistAdapter or the player connection consumes it
        	// and resets it to -1, so it plays at most once.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
              
        // When the manager is already loading or expanding, for example after a rotation, its
        // result will still arrive as a broadcast, so no second request is sent and the playlist
        // stays null until then.
        boolean isLoading = Audio239940_PlaylistManager.isLoadingOrExpanding(this);
    	if (!isLoading)
        {
    		// needRefresh keeps the refresh item in the options menu, which onCreateOptionsMenu
    		// removes otherwise.
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio239940_track_types, R.array.Audio239940_track_files);
    		if (playlistExpandable)
    		{
    			needRefresh = true;
    			// The delay is passed to loadPlaylist as the maximum age. With neither flag set it
    			// is 24*60*60*1000 = 86,400,000 ms, one day; when the track-info dialog is
    			// showing, or a fetch was pending, it is 0.
    			long delay = (!this.showingTrackInfo && !showingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
    			loadPlaylist(delay);
    		}
    		else
    		{
    			// The id string must match the one expandPlaylist uses, because isSamePlaylist
    			// comparisons between this list and the service's list decide later whether the
    			// service is playing this screen's list.
    			PlaylistExpander expander = new PlaylistExpander(this);
    			expander.id = "Audio239940/playlist_351664_214224_239940";
    			// addTracks returns an expander, and the result is reassigned, so the fields set
    			// below land on the returned object.
    			expander = expander.addTracks(this, R.array.Audio239940_track_files,
    	    			R.array.Audio239940_track_titles, R.array.Audio239940_track_descriptions,
    	    			R.array.Audio239940_track_types);
    			// Both modes come from the audio preferences file, so a list built here starts
    			// with the user's last shuffle and repeat choice.
    			expander.loadMode = LoadMode.AUTOMATIC;
    			expander.shuffleMode = getShuffleMode();
    			expander.repeatMode = getRepeatMode();
    			expander.ownerClass = getClass().getName();
    			playlist = expander.build();
    			
    			// The adapter is created or updated immediately because this playlist needs no
    			// background work.
    			refreshPlaylistAdapter();
    		}
        }
       else 
       {
    	   // While the manager is busy, the expandable flag is recomputed only on a fresh start;
    	   // after recreation the value restored from the bundle is kept.
    	   if (savedInstanceState == null)
           {
               playlistExpandable = Playlist.isExpandable(this, R.array.Audio239940_track_types, R.array.Audio239940_track_files);
               needRefresh = playlistExpandable;
           }
    	   // The menu usually does not exist yet at this point, so startRefreshAnimation only
    	   // records startProgressWhenReady and onCreateOptionsMenu starts the animation later.
    	   if (Audio239940_PlaylistManager.isExpanding(this))
           {
               startRefreshAnimation();
           }
       }
    	   
           // Hardware volume keys then adjust the music stream while this screen is in front, even
           // when nothing is playing.
           setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		
    		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    		
    		// The display's rotation is captured once here at creation.
    		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
           if (display != null)
           {
               rotation = display.getRotation();
           }
           
           // -1 tells applyThemeColors to take the accent from the toolbar theme instead of an
           // explicit color.
           applyThemeColors(-1);
    }

	private void applyThemeColors(int primaryColor)
	{
		// Sets accentColor and tintColor and paints the controls: the accent goes to play, pause,
		// previous, next, the title and both time labels, and the tint to the shuffle and repeat
		// indicators. -1 is the sentinel for "use the toolbar theme", so a color whose int value
		// is -1 cannot be applied explicitly. When the theme has no toolbar_theme attribute (id
		// 0), accentColor keeps its previous value.
		if (primaryColor == -1)
        {
            int useThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (useThemeId != 0)
            {
                accentColor = ThemeUtils.getActiveColor(
                    ThemeUtils.getToolbarColors(this, useThemeId));
            }
        }
        else
        {
            accentColor = primaryColor;
        }

        // The tint starts equal to the accent and becomes the theme's inactive color when a
        // toolbar theme exists; the indicator methods use the tint for off and the accent for on.
        tintColor = accentColor;

        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getToolbarColors(this, toolbarThemeId), accentColor);
        }
        
        // Only views that exist are tinted, so a layout without some of these ids still works.
        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, Mode.SRC_IN);
        }
        
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(tintColor, Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(tintColor, Mode.SRC_IN);
        }
        
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
	}

	/**
	 * Called with the action bar color and the theme color; either may be -1 to leave that part to
	 * the theme.
	 */
	@Override
    protected final void applyColors(int actionBarColor, int themeColor)
    {
        // The background is applied only for an explicit color, and backgroundColor keeps it for
        // later use.
        if (actionBarColor != -1)
        {
        	backgroundColor = actionBarColor;
            LinearLayout L = (LinearLayout)findViewById(R.id.music_controls);
            if (L != null)
            {
                L.setBackgroundColor(backgroundColor);
            }
        }

        // Runs even when the action bar color was -1, so the theme colors are refreshed on every
        // call.
        applyThemeColors(themeColor);
    }
	
	 /**
	  * Lower-cases "Audio" and appends "_event", giving "audio_event".
	  */
	 private static String getEventCategory()
	    {
	      return "Audio".toLowerCase() + "_event";
	    }
	
	   /**
	    * Binds the player service, registers the player, ringtone, playlist-manager and cache
	    * receivers, starts and binds the cache service, then refreshes the controls. Each step is
	    * guarded so a repeated onStart does not bind or register twice.
	    */
	   @Override
	    protected void onStart()
	    {
	        super.onStart();

	        // Bind to the audio service if it isn't already bound
	        playerType = PodcastPreferences.getPlayerType(this);

	        // serviceBinding is set before bindService so that a second request before
	        // onServiceConnected does not bind again; onStop clears both flags.
	        if (!serviceBound && !serviceBinding)
	        {
	            serviceBinding = true;
	            // The bind intent carries an action and a player-type extra of 0; playerType read
	            // above is not put into it.
	            Intent serviceIntent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.START", null, this, AudioService.class);
	            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
	            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
	        }

	        // Set up the broadcast receiver
	        if (audioReceiver == null)
	        {
	            // LocalBroadcastManager delivers only broadcasts sent through the same manager
	            // inside this process, so these receivers never see system-wide broadcasts.
	            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED");
	            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
	            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED");
	            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED");
	            filter.addAction("com.example.dev18.hebrewaudiobible.broadcast.ERROR");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            audioReceiver = new AudioServiceReceiver();
	            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
	        }

	        // Set up the ringtone broadcast receiver
	        if (ringtoneReceiver == null)
	        {
	            // The ringtone receiver listens for the two results of SetRingtoneService, which
	            // setTrackAsSound starts.
	            IntentFilter filter = new IntentFilter("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET");
	            filter.addAction("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            ringtoneReceiver = new SetRingtoneReceiver();
	            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }

	        // Set up the playlist manager broadcast receiver
	        if (playlistReceiver == null)
	        {
	            // These five actions carry the results of the load, expand and save intents that
	            // this activity sends to the playlist manager.
	            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.ERROR");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            playlistReceiver = new PlaylistManagerReceiver();
	            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
	        }

	        // The cache service is started so that downloads outlive this screen, and bound to take
	        // its requests; its broadcasts refresh the rows, which show each track's cache state.
	        if (!cacheBound)
	        {
	            Intent cacheIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.START", null, this, AudioCacheService.class);
	            startService(cacheIntent);
	            // cacheBound takes bindService's return value, so a bind the system refuses leaves
	            // it false and the next onStart tries again; the connection callback also sets it
	            // true.
	            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
	        }

	        // Every cache broadcast refreshes the rows, because each row shows its track's cache
	        // state.
	        if (cacheReceiver == null)
	        {
	            IntentFilter filter = new IntentFilter("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.STATUS_CHANGE");
	            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DOWNLOADED");
	            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.DELETED");
	            filter.addAction("com.dalvitix.dev18.hebrewaudiobible.AudioCache.broadcast.LOADED");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            cacheReceiver = new AudioCacheServiceReceiver();
	            localBroadcastManager.registerReceiver(cacheReceiver, filter);
	        }

	        // The player service is usually not connected yet, so this first pass shows the idle
	        // state; playerConnection calls it again once audioService is set.
	        refreshPlaybackUi();
	    }


	    /**
	     * Only expandable playlists react: EXPANDED reruns the expansion, and SAVED reloads the
	     * saved file with a one-day maximum age; any other status leaves the current list as it
	     * is.
	     */
	    @Override
	    protected void onRestart()
	    {
	        super.onRestart();
	        if (playlistExpandable)
	        {
	            AdManager.refresh();

	            // Reload the playlist if we expanded it
	            PlaylistStatus status = Audio239940_PlaylistManager.getStatus(this);
	            if (status == PlaylistStatus.EXPANDED)
	            {
	                expandPlaylist();
	            }
	            else if (status == PlaylistStatus.SAVED)
	            {
	                // 24*60*60*1000 is one day in milliseconds, the same maximum age that onCreate
	                // uses.
	                long delay = 24 * 60 * 60 * 1000;
	                loadPlaylist(delay);
	            }
	        }
	    }


	    @Override
	    protected void onResume()
	    {
	        super.onResume();
	    }


	    @Override
	    protected void onUserLeaveHint()
	    {
	    }


	    @Override
	    public void onBackPressed()
	    {
	        super.onBackPressed();
	    }


	    /**
	     * The scroll position is saved at every pause so refreshPlaylistAdapter can return the
	     * list to the same row after recreation.
	     */
	    @Override
	    protected void onPause()
	    {
	        super.onPause();
	        // Runs before retainingInstance is cleared; onRetainCustomNonConfigurationInstance
	        // sets that flag again if the pause is part of a configuration change.
	        savePlaylistPosition();
	        retainingInstance = false;
	    }


	    @Override
	    public final void refreshAds()
	    {
	        super.refreshAds();
	        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	    }


	    /**
	     * Saves the playlist, cancels background work, unbinds both services and unregisters every
	     * receiver, undoing onStart. Started services are not stopped, so playback and downloads
	     * go on after this screen leaves the foreground.
	     */
	    @Override
	    protected void onStop()
	    {
	        super.onStop();

	        // Only expandable playlists are written to the JSON file, and the save is skipped
	        // while the manager reports that it is already saving or expanding.
	        if (playlistExpandable)
	        {
	            if (!Audio239940_PlaylistManager.isSavingOrExpanding(this))
	            {
	                savePlaylistFile();
	            }
	        }
	        
	        // Cancelling interrupts the task between tracks, because its loop checks isCancelled
	        // on each pass, and onPostExecute then does nothing.
	        if (cacheSyncTask != null)
	        {
	            cacheSyncTask.cancel(true);
	            cacheSyncTask = null;
	        }

	        // Unbind the player service
	        if (serviceBound || serviceBinding)
	        {
	            // Unbinding is also done while a bind is still pending, because bindService has
	            // already been called on that connection.
	            unbindService(playerConnection);
	            serviceBound = false;
	            serviceBinding = false;
	        }

	        // Unregister for new track broadcasts
	        if (audioReceiver != null)
	        {
	            localBroadcastManager.unregisterReceiver(audioReceiver);
	            audioReceiver = null;
	        }

	        // Unregister for ringtone set broadcasts
	        if (ringtoneReceiver != null)
	        {
	            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
	            ringtoneReceiver = null;
	        }

	        // Unregister for playlist manager broadcasts
	        if (playlistReceiver != null)
	        {
	            localBroadcastManager.unregisterReceiver(playlistReceiver);
	            playlistReceiver = null;
	        }

	        if (cacheBound)
	        {
	            unbindService(cacheConnection);
	            cacheBound = false;
	        }

	        if (cacheReceiver != null)
	        {
	            localBroadcastManager.unregisterReceiver(cacheReceiver);
	            cacheReceiver = null;
	        }

	        // Clearing the cached views makes refreshPlaybackUi and setTrackTitle look them up
	        // again after a restart.
	        titleView = null;
	        seekBar = null;

	        // Allow the refresh animation to stop when we move away
	        stopRefreshAnimation();
	    }


	    /**
	     * Cancels a running metadata fetch so it cannot reach this activity after destruction, and
	     * stops the blinker so it schedules no more work.
	     */
	    @Override
	    protected void onDestroy()
	    {
	        if (trackInfoLoader != null)
	        {
	            trackInfoLoader.cancel(true);
	            trackInfoLoader = null;
	        }
	        pendingTrackInfoItem = null;
	        // audioService is cleared only here, not on disconnect, so during a stop/start cycle
	        // it can still point at the previous service object.
	        audioService = null;
	        titleBlinker.stop();
	        super.onDestroy();
	    }


	    /**
	     * Marks that the activity is being recreated for a configuration change; onPause clears
	     * the flag again.
	     */
	    @Override
	    public Object onRetainCustomNonConfigurationInstance()
	    {
	        retainingInstance = true;
	        return super.onRetainCustomNonConfigurationInstance();
	    }


	    /**
	     * Writes the keys that onCreate reads back. Only the pending item is conditional: without
	     * a fetch in progress the key is absent and onCreate restores null.
	     */
	    @Override
	    public void onSaveInstanceState(Bundle outState)
	    {
	        super.onSaveInstanceState(outState);

	        if (pendingTrackInfoItem != null)
	        {
	            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	        }
	        outState.putString("LastBad7Html", lastBadInfoUrl);
	        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

	        // The scroll position is captured only while the info dialog is up. For example, a
	        // dialog scrolled to 240 px saves 240, and refreshTrackInfoViews scrolls back to 240
	        // once the dialog is prepared again.
	        if (showingTrackInfo && trackInfoView != null)
	        {
	            View scroll = trackInfoView.findViewById(R.id.scrollview);
	            if (scroll != null)
	            {
	                trackInfoScrollY = scroll.getScrollY();
	                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	            }
	        }

	        // The dialog's text is saved as plain strings rather than refetched, so a rotation
	        // does not start a new fetch for text already shown.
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
	        outState.putInt("PendingPermissionType", pendingPermissionRequest);
	        outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
	    }


	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState)
	    {
	        super.onRestoreInstanceState(savedInstanceState);
	    }


	    /**
	     * The fixed type string "Audio" reported to the base class.
	     */
	    @Override
	    protected final String getActivityType()
	    {
	        return "Audio";
	    }


	    /********************************
	     * Playlist methods
	     ********************************/

	    private void expandPlaylist()
	    {
	        // Asks the manager service to rebuild the playlist from the resource arrays in the
	        // background and then save it as Audio239940_playlist.json. The result arrives as
	        // PLAYLIST_EXPANDED, which replaces the playlist and stops the refresh animation, or
	        // as an ERROR with ERROR_EXPANDING, which only stops it.
	        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.action.EXPAND",
	            null, getApplicationContext(), Audio239940_PlaylistManager.class);
	        // Unlike onCreate, no tracks are added to this expander; it carries the id and modes,
	        // and the manager receives the array resource ids through the extras instead.
	        PlaylistExpander expander = new PlaylistExpander(this);
	        expander.id = "Audio239940/playlist_351664_214224_239940";
	        expander.loadMode = LoadMode.AUTOMATIC;
	        expander.shuffleMode = getShuffleMode();
	        expander.repeatMode = getRepeatMode();
	        expander.ownerClass = getClass().getName();
	        Audio239940_PlaylistManager.setCurrentPlaylist(expander.build());
	        // The extras pass resource ids, not the arrays themselves, so the manager reads the
	        // same four arrays that onCreate uses.
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239940_track_files);
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239940_track_titles);
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239940_track_descriptions);
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239940_track_types);
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", "Audio239940_playlist.json");
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        // The animation starts right after the request, so the refresh item spins for the
	        // whole expansion.
	        startService(intent);
	        startRefreshAnimation();
	    }


	    private void refreshPlaylistAdapter()
	    {
	        // Creates the adapter on the first call and later only swaps its playlist, restores
	        // the saved scroll row, and then handles a requested auto-play. Nothing happens while
	        // the recycler view is missing.
	        if (recyclerView == null) return;

	        // The adapter gets this activity three times: as context, context-menu listener and
	        // item-click listener.
	        if (this.recyclerView.getAdapter() == null)
	        {
	        	this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239940));
	        }
	        else
	        {
	            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
	            if (adapter != null)
	            {
	                adapter.setPlaylist(playlist);
	            }
	        }

	        // The row comes from the activity's own preferences, which savePlaylistPosition fills,
	        // not from the audio preferences file; 0 is the first row when nothing was saved.
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	            int position = prefs.getInt(LIST_INDEX, 0);
	            if (layoutManager != null)
	            {
	                layoutManager.scrollToPosition(position);
	            }
	        }

	        // Auto-play waits until both a playlist and the service exist; otherwise autoPlayTrack
	        // is kept for the player connection to consume.
	        if (playlist != null && audioService != null)
	        {
	            if (autoPlayTrack >= 0)
	            {
	                // The requested track starts only when the service is stopped, or paused on
	                // another playlist, so a playing track or a paused track of this same list is
	                // never interrupted. For example, AutoPlayTrack 3 while the service is paused
	                // on this list plays nothing, and autoPlayTrack still becomes -1.
	                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                if (audioService.isStopped() ||
	                    (audioService.isPaused() && !isCurrentPlaylist))
	                {
	                    playTrackAt(autoPlayTrack);
	                }
	                autoPlayTrack = -1;
	            }
	            else if (autoPlayPending)
	            {
	                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                if (audioService.isStopped() ||
	                    (audioService.isPaused() && !isCurrentPlaylist))
	                {
	                    playTrackAt(0);
	                }
	            }
	            // Cleared only inside the block that ran, so both auto-play requests survive while
	            // the service is unbound.
	            autoPlayPending = false;
	        }
	    }


	    /**
	     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored, so no play
	     * request or analytics event is sent.
	     */
	    @Override
	    public final void onTrackSelected(int position)
	    {
	        if (position < 0) return;
	        playTrackAt(position);
	        
	        getEventCategory();
	        getString(R.string.Audio239940_activity_title);
	    	Analytics.logEvent("Audio", "Play", "Audio239940");
	    }

	    private void playTrackAt(int position)
	    {
	        // Moves the on-screen current index, hands the whole list to the service and sends a
	        // play intent for the given position. The index changes even when nothing can be
	        // played because the adapter or the service is missing.
	        if (playlist != null)
	        {
	            playlist.setCurrentIndex(position);
	        }

	        PlaylistAdapter adapter = null;
	        AudioItem item = null;

	        // The item is fetched from the adapter, not from the playlist, so the adapter's
	        // position order decides which item is checked.
	        adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null)
	        {
	            item = (AudioItem)adapter.getItem(position);
	        }

	        // Without a bound service nothing is sent; the track is not queued for later.
	        if (item != null && audioService != null)
	        {
	            audioService.setPlaylist(playlist);
	            // startPosition 0 and no resume mean the chosen track always plays from its
	            // beginning.
	            audioService.startPosition = 0;
	            audioService.setResumePlayback(false);
	            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
	                Audio239940.this, audioService.getClass());
	            serviceIntent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
	            startService(serviceIntent);
	            // Clearing titleView makes the next setTrackTitle look up the title view again.
	            titleView = null;
	            // audioService can still be set after onServiceDisconnected cleared serviceBound;
	            // in that case the activity binds again and the UI is refreshed by the connection
	            // callback instead.
	            if (!serviceBound)
	            {
	                serviceBinding = true;
	                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
	            }
	            else
	            {
	                refreshPlaybackUi();
	            }
	        }
	    }

	    private SharedPreferences getAudioPreferences()
	    {
	        // A named file under MODE_PRIVATE, so the REPEAT_MODE and PLAYLIST_MODE keys are
	        // shared with any code that opens the same name, unlike the activity's own
	        // getPreferences file.
	        return getSharedPreferences("com.example.dev18.hebrewaudiobible.AudioActivity", MODE_PRIVATE);
	    }

	    /**
	     * Applies the mode to the service, the on-screen list and the indicator, then stores it.
	     * commit writes synchronously, so a getRepeatMode call right after returns the new mode.
	     */
	    private void setRepeatMode(RepeatMode mode, String message)
	    {
	        // Tell the audio service to use the new repeat mode
	        if (audioService != null)
	        {
	            audioService.setRepeatMode(mode);
	        }

	        // Change the repeat mode for the on-screen playlist
	        if (playlist != null)
	        {
	            playlist.repeatMode = mode;
	        }

	        // Customize the indicator
	        updateRepeatIndicator(mode);

	        // Save the repeat mode
	        SharedPreferences prefs = getAudioPreferences();
	        if (prefs != null)
	        {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null)
	            {
	                editor.putString("REPEAT_MODE", mode.name());
	                editor.commit();
	            }
	        }

	        // A null or empty message, as the menu handlers pass, changes the mode silently; the
	        // indicator taps pass text and show a toast.
	        if (message != null && message.length() > 0) showToast(message);
	    }

	    /**
	     * Applies the mode to the on-screen list and the service's list, updates the indicator and
	     * stores the mode. Switching to SEQUENTIAL only sets the mode field on both lists; no
	     * reordering call is made here.
	     */
	    private void setShuffleMode(ShuffleMode mode, String message)
	    {
	        // Change the shuffle mode for the on-screen playlist
	        if (playlist != null)
	        {
	            playlist.shuffleMode = mode;
	            if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();

	        }

	        // Tell the audio service's playlist to use the new shuffle mode
	        Playlist p = null;
	        // The service's list may be the same object as the on-screen list, since
	        // playerConnection can adopt it, or a different one.
	        if (audioService != null)
	        {
	        	p = audioService.getPlaylist();
	        }

	        if (p != null)
	        {
	            p.shuffleMode = mode;
	            if (mode == ShuffleMode.SHUFFLE)
	            {
	                if (playlist != null)
	                {
	                    // When hasSameItems reports that the service's list matches the on-screen
	                    // one, as when both fields hold one object that was just shuffled above,
	                    // it is not shuffled a second time; otherwise it gets its own shuffle.
	                    if (!p.hasSameItems(playlist))
	                    {
	                        p.shuffle();
	                    }
	                }
	                else
	                {
	                    p.shuffle();
	                }
	            }
	        }

	        // Customize the indicator
	        updateShuffleIndicator(mode);

	        // Save the shuffle mode
	        SharedPreferences prefs = getAudioPreferences();
	        if (prefs != null)
	        {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null)
	            {
	                editor.putString("PLAYLIST_MODE", mode.name());
	                editor.commit();
	            }
	        }

	        if (message != null && message.length() > 0) showToast(message);
	    }

	    /**
	     * Reads the stored enum name; an absent key yields OFF. The stored string must be the
	     * exact name of a RepeatMode constant, because valueOf throws IllegalArgumentException for
	     * any other text.
	     */
	    private RepeatMode getRepeatMode()
	    {
	        // First, try to read from SharedPreferences
	        SharedPreferences prefs = getAudioPreferences();
	        RepeatMode result = null;
	        if (prefs != null)
	        {
	            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	        }

	        // If that didn't work, try other fall-back objects
	        if (result == null)
	        {
	            if (playlist != null)
	            {
	                result = playlist.repeatMode;
	            }
	            else if (audioService != null)
	            {
	                result = audioService.getRepeatMode();
	            }
	            else
	            {
	                result = RepeatMode.OFF;
	            }
	        }

	        return result;
	    }

	    /**
	     * Same scheme as getRepeatMode: an absent key yields SEQUENTIAL, and a stored name that
	     * matches no ShuffleMode constant makes valueOf throw.
	     */
	    private ShuffleMode getShuffleMode()
	    {
	        // First, try to read from SharedPreferences
	        SharedPreferences prefs = getAudioPreferences();
	        ShuffleMode result = null;
	        if (prefs != null)
	        {
	            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
	        }

	        // If that didn't work, try other fall-back objects
	        if (result == null)
	        {
	            if (playlist != null)
	            {
	                result = playlist.shuffleMode;
	            }
	            else if (audioService != null)
	            {
	                result = audioService.getShuffleMode();
	            }
	            else
	            {
	                result = ShuffleMode.SEQUENTIAL;
	            }
	        }

	        return result;
	    }

	    /**
	     * Stores the first fully visible row under LIST_INDEX, plus the player state and current
	     * track, in the activity's own preferences.
	     */
	    private void savePlaylistPosition()
	    {
	        if (layoutManager != null)
	        {
	            // NO_POSITION comes back when no row is completely visible or the list is empty; 0
	            // is stored instead so the restore scrolls to the top.
	            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
	            if (pos == RecyclerView.NO_POSITION) pos = 0;
	            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	            if (prefs != null)
	            {
	                SharedPreferences.Editor editor = prefs.edit();
	                if (editor != null)
	                {
	                    editor.putInt(LIST_INDEX, pos);
	                    if (playlist != null)
	                    {
	                        // The state is stored by enum name and the index as returned, which
	                        // can be -1 when the list has no current track.
	                        editor.putString("playerState", playlist.playerState.name());
	                        editor.putInt("currentTrack", playlist.getCurrentIndex());
	                    }
	                    editor.commit();
	                }
	            }
	        }
	    }

	    /**
	     * Inflates the menu and keeps or removes the share and refresh items according to the
	     * flags, then adds the base class's common items.
	     */
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu)
	    {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.audio_list_options_menu, menu);

	        // With sharing on, the share item is shown in the action bar when there is room and is
	        // given the share icon.
	        if (shareMenuEnabled)
	        {
	            MenuItem item = menu.findItem(R.id.share);
	            if (item != null)
	            {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	                if (item != null)
	                {
	                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	                    item.setIcon(R.drawable.ic_share_black_24dp);
	                }
	            }
	        }
	        else
	        {
	            menu.removeItem(R.id.share);
	        }

	        // The refresh item exists only for expandable playlists. Keeping it in refreshMenuItem
	        // lets startRefreshAnimation expand its action view, and a start requested before the
	        // menu existed (startProgressWhenReady) runs here.
	        if (needRefresh)
	        {
	            refreshMenuItem = menu.findItem(R.id.refresh);
	            if (startProgressWhenReady)
	            {
	                startRefreshAnimation();
	            }
	        }
	        else
	        {
	            refreshMenuItem = null;
	            menu.removeItem(R.id.refresh);
	        }

	        // The base class's result is returned, so it decides whether the menu is displayed.
	        return super.addCommonMenuItems(inflater, menu);
	    }


	    /**
	     * Runs each time the menu opens, so the checked radio items always match the modes stored
	     * in preferences, even after a change made by an indicator tap.
	     */
	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu)
	    {
	        MenuItem item;
	        SubMenu submenu;

	        // Any mode other than SEQUENTIAL checks the "on" item.
	        item = menu.findItem(R.id.shuffle_mode);
	        if (item != null)
	        {
	            submenu = item.getSubMenu();
	            if (submenu != null)
	            {
	            	int resId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	                item = submenu.findItem(resId);
	                if (item != null)
	                {
	                    item.setChecked(true);
	                }
	            }
	        }

	        // Each RepeatMode maps to one radio item; resId starts at the "off" item.
	        item = menu.findItem(R.id.repeat_mode);
	        if (item != null)
	        {
	            submenu = item.getSubMenu();
	            if (submenu != null)
	            {
	                RepeatMode repeatMode = getRepeatMode();
	                int resId = R.id.repeat_mode_off;
	                switch (repeatMode)
	                {
	                    case OFF:
	                        resId = R.id.repeat_mode_off;
	                        break;
	                    case ONE_TRACK:
	                        resId = R.id.repeat_mode_single;
	                        break;
	                    case ALL_TRACKS:
	                        resId = R.id.repeat_mode_all;
	                        break;
	                }
	                item = submenu.findItem(resId);
	                if (item != null)
	                {
	                    item.setChecked(true);
	                }
	            }
	        }

	        return super.onPrepareOptionsMenu(menu);
	    }

	    /**
	     * Menu actions set handled only when they act; anything left unhandled goes to the base
	     * class.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	    	boolean handled = false;
	        int id = item.getItemId();

	        switch (id)
	        {
	            // This item always shows the "no current track" message.
	            case R.id.goto_current_track:
	                {
	                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	                    handled = true;
	                }
	                break;

	            // The scroll row is saved before the expansion, so when the new list arrives
	            // refreshPlaylistAdapter scrolls back to it.
	            case R.id.refresh:
	                {
	                    savePlaylistPosition();
	                    expandPlaylist();
	                    getEventCategory();
	                    getString(R.string.Audio239940_activity_title);
	                	
	                	Analytics.logEvent("Audio", "Refresh", "Audio239940");
	                	
	                	Analytics.logEvent("Audio", "Refresh", null);
	                    handled = true;
	                }
	                break;

	            case R.id.share:
	                {
	                    // Builds the share text from the service when it has a track, otherwise
	                    // from the on-screen current item, and falls back to a formatted title.
	                    // For example, now-playing text "T" on a URL item with source "S" gives
	                    // the listening_to text formatted with "T", followed by a space and "S";
	                    // the URL is appended outside the formatted string.
	                    String action = "";
	                    if (audioService != null && audioService.hasTrack())
	                    {
	                        String title = audioService.getNowPlayingText();
	                        if (title != null && title.length() > 0 &&
	                            !title.equals(getString(R.string.no_track)))
	                        {
	                            action = getString(R.string.listening_to, title);
	                        }
	                        AudioItem currentItem = audioService.getCurrentItem();
	                        if (currentItem != null && currentItem.isUrl())
	                        {
	                            if (action.length() > 0)
	                            {
	                                action += " ";
	                            }
	                            action += currentItem.source;
	                        }
	                    }
	                    else if (playlist != null && playlist.getCurrentIndex() != -1)
	                    {
	                        // getShareText already wraps its result in listening_to, or returns ""
	                        // when the item has neither a title nor a source.
	                        action = getShareText(playlist.getCurrentItem());
	                    }

	                    // Reached when the service text was empty or equal to the "no track"
	                    // string and no URL was added, or when neither branch ran.
	                    if (action.length() == 0)
	                    {
	                        action = getString(R.string.listening_to, NowPlayingFormatter.getTitle(this, currentTrackIndex));
	                    }

	                    Intent intent = new Intent(Intent.ACTION_SEND);
	                    intent.setType("text/plain");
	                    intent.putExtra(Intent.EXTRA_TEXT, action);

	                    startActivity(intent);
	                    handled = true;
	                }
	                break;

	            // The three repeat choices act only with a playlist loaded; without one, handled
	            // stays false and the base class gets the item.
	            case R.id.repeat_mode_off:
	                if (playlist != null)
	                {
	                    setRepeatMode(RepeatMode.OFF, null);
	                    handled = true;
	                }
	                break;
	            case R.id.repeat_mode_single:
	                if (playlist != null)
	                {
	                    setRepeatMode(RepeatMode.ONE_TRACK, null);
	                    handled = true;
	                }
	                break;
	            case R.id.repeat_mode_all:
	                if (playlist != null)
	                {
	                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	                	handled = true;
	                }
	                break;

	            // handled stays false for both shuffle choices, so after the mode is set the base
	            // class also receives the item.
	            case R.id.shuffle_mode_off:
	            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	                break;
	            case R.id.shuffle_mode_on:
	            	setShuffleMode(ShuffleMode.SHUFFLE, null);
	                break;

	            // The stop request goes to the service as a started intent, using its own action
	            // string and class.
	            case R.id.stop:
	                {
	                    if (audioService != null)
	                    {
	                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
	                            this, audioService.getClass());
	                        startService(stopIntent);
	                    }
	                    handled = true;
	                }
	                break;
	        }
	        if (!handled)
	        {
	            handled = super.onOptionsItemSelected(item);
	        }
	        return handled;
	    }

	    /**
	     * True only when both the service and the on-screen list exist and isSamePlaylist matches
	     * them; most controls and the player receiver use it to ignore a service that plays
	     * another screen's list.
	     */
	    private boolean isPlaylistPlaying()
	    {
	        return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	    }

	    /**
	     * Builds the long-press menu for one row. Every entry uses the row position as its item id
	     * and the action as its group id, which onContextItemSelected decodes. Nothing is added
	     * for an index the playlist reports as invalid.
	     */
	    @Override
	    public final void populateContextMenu(ContextMenu menu, int position)
	    {
	        // The track-info entry (group 6) appears only when the row has an item; without one
	        // the header falls back to a generic title.
	        if (playlist != null && playlist.isValidIndex(position))
	        {
	            AudioItem item = playlist.getItem(position);
	            if (item != null)
	            {
	                // Track info
	                menu.setHeaderTitle(item.title);
	                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	            }
	            else
	            {
	                menu.setHeaderTitle(R.string.audio_context_menu_title);
	            }

	            // The ringtone entry also needs telephony, so a device without a phone radio never
	            // offers it.
	            if (ringtoneEnabled && hasTelephony())
	            {
	                // Ringtone
	                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	            }

	            if (notificationEnabled)
	            {
	                // Notification sound
	               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	            }

	            if (alarmEnabled)
	            {
	                // Alarm sound
	               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	            }

	            if (shareEnabled)
	            {
	                // Share
	                menu.add(4, position, 0, R.string.audio_context_menu_share);
	            }

	            // Remote files are downloaded to the audio cache (11 then plays it, 12 only
	            // downloads), cancelled while queued or downloading (13) and deleted from it once
	            // there (19).
	            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
	            {
	                // Without a bound cache service, the row is treated as an empty cache entry.
	                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.source) : CacheItem.empty();
	                if (cacheItem.saved)
	                {
	                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	                }
	                else if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING)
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

	    /**
	     * Dispatches a context-menu choice: the group picks the action and the item id is the row
	     * position. An id of -1 is not one of these entries and goes straight to the base class.
	     */
	    @Override
	    public boolean onContextItemSelected(MenuItem item)
	    {
	        boolean result = false;
	        AudioItem audio;
	        String message;
	        Intent intent;

	        // Item ids are row positions here, not menu resource ids.
	        int position = item.getItemId();
	        if (position != -1)
	        {
	            int groupId = item.getGroupId();

	            // showDialog takes only an id, so the chosen item travels in pendingTrackInfoItem;
	            // onPrepareDialog for the progress dialog reads it and starts the fetch.
	            if (groupId == 6)
	            {
	                audio = null;
	                if (playlist != null)
	                {
	                    audio = playlist.getItem(position);
	                    if (audio != null)
	                    {
	                        // The preparation will be done after the progress dialog opens
	                        audio.type.isLiveStream();
	                        pendingTrackInfoItem = audio;
	                        showDialog(DLG_TRACK_INFO_PROGRESS);
	                    }
	                }
	                result = true;
	            }
	            else
	            {
	                switch (groupId)
	                {
	                    // Cases 1 to 3 share one flow: with system-settings write access, the
	                    // storage-permission step runs next; without it, the settings screen is
	                    // requested first and onActivityResult resumes the flow. The case number
	                    // is carried along as the request code.
	                    case 1:
	                        // Save sound, ring
	                        if (ringtoneEnabled)
	                        {
	                            if (canWriteSettings())
	                            {
	                                requestStoragePermission(1, position);
	                            }
	                            else
	                            {
	                                requestSettingsPermission(1, position);
	                            }
	                        }
	                        result = true;
	                        break;

	                    case 2:
	                        // Save sound, notification
	                        if (notificationEnabled)
	                        {
	                            if (canWriteSettings())
	                            {
	                                requestStoragePermission(2, position);
	                            }
	                            else
	                            {
	                                requestSettingsPermission(2, position);
	                            }
	                        }
	                        result = true;
	                        break;

	                    case 3:
	                        // Save sound, alarm
	                        if (alarmEnabled)
	                        {
	                            if (canWriteSettings())
	                            {
	                                requestStoragePermission(3, position);
	                            }
	                            else
	                            {
	                                requestSettingsPermission(3, position);
	                            }
	                        }
	                        result = true;
	                        break;

	                    // Sharing one row uses the same text as the menu share, built by
	                    // getShareText, with the same fallback when that text is empty.
	                    case 4:
	                        // Share
	                        if (shareEnabled)
	                        {
	                            intent = null;
	                            if (playlist != null)
	                            {
	                                audio = playlist.getItem(position);
	                                if (audio != null)
	                                {
	                                    message = getShareText(audio);
	                                    if (message.length() == 0)
	                                    {
	                                        message = getString(R.string.listening_to,
	                                            NowPlayingFormatter.getTitle(this, currentTrackIndex));
	                                    }

	                                    intent = new Intent(Intent.ACTION_SEND);
	                                    intent.setType("text/plain");
	                                    intent.putExtra(Intent.EXTRA_TEXT, message);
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
	                            if (intent != null)
	                            {
	                                startActivity(intent);
	                            }
	                        }
	                        result = true;
	                        break;

	                    // Groups above 6 other than 1 to 4 are matched in this nested switch, and
	                    // any unknown group goes to the base class.
	                    default:
	                        switch (groupId)
	                        {
	                            // Queues a download whose completion should start playback of this
	                            // row through a PendingIntent aimed at the player service.
	                            case 11:
	                                // download, then play
	                                if (playlist != null)
	                                {
	                                    audio = playlist.getItem(position);
	                                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
	                                    {
	                                        // Each download gets a fresh request code, which keeps
	                                        // this PendingIntent distinct. With flags 0 the system
	                                        // would otherwise return an earlier PendingIntent
	                                        // whose intent matches, along with its old TRACK_INDEX
	                                        // and TITLE extras, because extras take no part in
	                                        // that match. Both are immutable, as Android 12 and
	                                        // later require a mutability flag.
	                                        int reqCode = RequestCodes.next();
	                                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	                                        // The playlist is copied to a local so that the id and
	                                        // the load intent describe the list as it was when the
	                                        // user chose the entry.
	                                        Playlist p = playlist;
	                                        String fn = audio.title;

	                                        intent = new Intent("com.example.dev18.hebrewaudiobible.audio.action.PLAY", null,
	                                                Audio239940.this, AudioService.class);

	                                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", position);
	                                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);

	                                        if (p != null)
	                                        {
	                                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID", p.id);
	                                        }
	                                        // The prefix and the load PendingIntent tell the
	                                        // player service how to reach this screen's playlist
	                                        // manager and saved file, since the download may
	                                        // finish after this activity is gone.
	                                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239940_PlaylistManager.getActionPrefix());

	                                        if (fn != null && !fn.isEmpty())
	                                        {
	                                            intent.putExtra("com.example.dev18.hebrewaudiobible.extra.TITLE", fn);
	                                        }

	                                        // The load intent names the same file that
	                                        // savePlaylistFile and loadPlaylist use.
	                                        Intent loadIntent = Audio239940_PlaylistManager.createLoadIntent(this, "Audio239940_playlist.json");

	                                        intent.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT",
	                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));

	                                        // Create a pending intent for when the download is done
	                                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, intent, flags);
	                                        // When no PendingIntent comes back, nothing is queued
	                                        // and the service-error message is shown.
	                                        if (pendingIntent != null)
	                                        {
	                                            // A bound cache service takes the request directly;
	                                            // otherwise the DOWNLOAD intent starts the service
	                                            // with the same source and the same PendingIntent in
	                                            // its extras.
	                                            if (cacheService != null)
	                                            {
	                                                // Add the item to the download queue if necessary
	                                                cacheService.enqueueDownload(audio.source, false, true, pendingIntent);
	                                            }
	                                            else
	                                            {
	                                                // Start up the cache service to get the ball rolling
	                                                Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
	                                                    null, getApplicationContext(), AudioCacheService.class);
	                                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audio.source);
	                                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", true);
	                                                downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
	                                                startService(downloadIntent);
	                                            }
	                                            getEventCategory();
	                                            getString(R.string.Audio239940_activity_title);
	                                        	
	                                        	Analytics.logEvent("Audio", "Play", "Audio239940");
	                                        }
	                                        else
	                                        {
	                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                                        }
	                                    }
	                                }
	                                result = true;
	                                break;

	                            // Download without playback: the bound service's download method,
	                            // or a DOWNLOAD intent with AUTOPLAY false when unbound.
	                            case 12:
	                                // download without playing
	                                if (playlist != null)
	                                {
	                                    audio = playlist.getItem(position);
	                                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
	                                    {
	                                        if (cacheService != null)
	                                        {
	                                            cacheService.download(audio.source);
	                                        }
	                                        else
	                                        {
	                                            Intent downloadIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DOWNLOAD",
	                                                null, getApplicationContext(), AudioCacheService.class);
	                                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audio.source);
	                                            downloadIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUTOPLAY", false);
	                                            startService(downloadIntent);
	                                        }
	                                    }
	                                }
	                                result = true;
	                                break;

	                            // Cancelling needs the bound service; when unbound, nothing is
	                            // sent but the choice still counts as handled.
	                            case 13:
	                                // cancel
	                                if (playlist != null && cacheService != null)
	                                {
	                                    audio = playlist.getItem(position);
	                                    if (audio != null)
	                                    {
	                                        cacheService.cancelDownload(audio.source);
	                                    }
	                                }
	                                result = true;
	                                break;

	                            // Groups 14 and 15 both play the row exactly as a tap would,
	                            // including the analytics event.
	                            case 14:
	                                // play
	                                playTrackAt(position);
	                                getEventCategory();
	                                getString(R.string.Audio239940_activity_title);
	                            	
	                            	Analytics.logEvent("Audio", "Play", "Audio239940");
	                                result = true;
	                                break;

	                            case 15:
	                                // play
	                                playTrackAt(position);
	                                getEventCategory();
	                                getString(R.string.Audio239940_activity_title);
	                            	
	                            	Analytics.logEvent("Audio", "Play", "Audio239940");
	                                result = true;
	                                break;

	                            // Pause acts only when the row is the current track of the list
	                            // the service is playing, so a long-press on another row cannot
	                            // pause playback.
	                            case 16:
	                                // pause
	                                if (audioService != null && playlist != null)
	                                {
	                                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                                    if (isCurrentPlaylist && playlist.isCurrentIndex(position))
	                                    {
	                                        audioService.startPosition = 0;
	                                        audioService.setResumePlayback(false);
	                                        intent = new Intent(audioService.getPauseAction(), null,
	                                            Audio239940.this, audioService.getClass());
	                                        startService(intent);
	                                    }
	                                }
	                                result = true;
	                                break;

	                            case 17:
	                                // stop
	                                if (audioService != null && playlist != null)
	                                {
	                                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                                    if (isCurrentPlaylist && playlist.isCurrentIndex(position))
	                                    {
	                                        audioService.startPosition = 0;
	                                        audioService.setResumePlayback(false);
	                                        intent = new Intent(audioService.getStopAction(), null,
	                                            Audio239940.this, audioService.getClass());
	                                        startService(intent);
	                                    }
	                                }
	                                result = true;
	                                break;

	                            // Rewinding resets two places: the player's position, when this
	                            // row is the current track, and the position the cache service
	                            // stores for the row's source. released records whether either
	                            // happened, and only then are the rows redrawn.
	                            case 18:
	                                // rewind to the start
	                                if (audioService != null && playlist != null)
	                                {
	                                    boolean released = false;
	                                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                                    if (isCurrentPlaylist && playlist.isCurrentIndex(position))
	                                    {
	                                        audioService.startPosition = 0;
	                                        audioService.setResumePlayback(false);
	                                        audioService.seekTo(0);
	                                        released = true;
	                                    }

	                                    if (cacheService != null)
	                                    {
	                                        cacheService.setPlaybackPosition(playlist.getSource(position), 0);
	                                        released = true;
	                                    }

	                                    if (released)
	                                    {
	                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                                        if (adapter != null)
	                                        {
	                                            adapter.notifyDataSetChanged();
	                                        }
	                                    }
	                                }
	                                result = true;
	                                break;
	                                
	                            // Deleting uses the bound service or, when unbound, a DELETE
	                            // intent carrying the same source.
	                            case 19:
	                                // delete
	                                if (playlist != null)
	                                {
	                                    audio = playlist.getItem(position);
	                                    if (audio != null)
	                                    {
	                                        if (cacheService != null)
	                                        {
	                                            cacheService.deleteDownload(audio.source);
	                                        }
	                                        else
	                                        {
	                                            Intent deleteIntent = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCache.action.DELETE",
	                                                null, getApplicationContext(), AudioCacheService.class);
	                                            deleteIntent.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FROM_URI", audio.source);
	                                            startService(deleteIntent);
	                                        }
	                                    }
	                                }
	                                result = true;
	                                break;

	                            default:
	                                result = super.onContextItemSelected(item);
	                                break;
	                        }
	                        break;
	                }
	            }
	        }
	        else
	        {
	            result = super.onContextItemSelected(item);
	        }

	        return result;
	    }

	    /**
	     * Stores the action and track in fields, because the dialog listeners and
	     * onRequestPermissionsResult receive neither. The request code equals the action code, 1
	     * to 3, which is how onRequestPermissionsResult knows which sound type to set.
	     */
	    private void requestStoragePermission(int pendingRequestCode, int trackIndex)
	    {
	        pendingPermissionRequest = pendingRequestCode;
	        pendingPermissionTrack = trackIndex;

	        // When the permission is already granted, the sound is set at once and the pending
	        // fields are cleared.
	        int fileSavePermissionCheck = ContextCompat.checkSelfPermission(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        if (fileSavePermissionCheck != PackageManager.PERMISSION_GRANTED)
	        {
	            // When the system says a rationale should be shown, the explanation dialog comes
	            // first and the permission is requested only from its positive button.
	            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
	            {
	                // Show dialog that explains why the permissions are needed
	                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                // Negative falls through to default, so any button other than positive clears the
                // pending request.
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // User clicked yes, go ahead and request the
                    // permission
                    // The callback method gets the result of the
                    // request.
                    ActivityCompat.requestPermissions(Audio239940.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingPermissionRequest);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // User clicked No, cancel pending request
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
                }
                },
                new DialogInterface.OnCancelListener() {
                // Dismissing the dialog by back press or an outside touch clears the pending
                // request as well.
                public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                }
                }
	                );
	            }
	            else
	            {
	                // Request the permission. The callback method gets the
	                // result of the request.
	                ActivityCompat.requestPermissions(this, new String[]{
	                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                        pendingRequestCode);
	            }
	        }
	        else
	        {
	            // have permission
	            switch (pendingRequestCode)
	            {
	                // The case number picks the RingtoneManager type: 1 ringtone, 2 notification,
	                // 3 alarm.
	                case 1:
	                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	                    break;

	                case 2:
	                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	                    break;

	                case 3:
	                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	                    break;
	            }

	            pendingPermissionRequest = -1;
	            pendingPermissionTrack = -1;
	        }
	    }

	    /**
	     * Both buttons share one listener, which must switch on the button id; the cancel listener
	     * covers dismissals that press no button.
	     */
	    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	    {
	        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	    }


	    /**
	     * Only one permission is ever requested, so only the first result is checked, and the
	     * track comes from pendingPermissionTrack because the result carries just the code. Both
	     * pending fields are cleared after every result, even for codes passed to the base class.
	     */
	    @Override
	    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	    {
	        switch (requestCode)
	        {
	            case 1:
	                {
	                    // If the request was canceled, the result array is empty.
	                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	                    {
	                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	                    }
	                }
	                break;

	            case 2:
	                {
	                    // If the request was canceled, the result array is empty.
	                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	                    {
	                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	                    }
	                }
	                break;

	            case 3:
	                {
	                    // If the request was canceled, the result array is empty.
	                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	                    {
	                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	                    }
	                }
	                break;

	            default:
	                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	                break;
	        }

	        // Cleared unconditionally, so a denied request leaves nothing pending for
	        // onActivityResult to resume.
	        pendingPermissionRequest = -1;
	        pendingPermissionTrack = -1;
	    }

	    /**
	     * Records the pending action like requestStoragePermission, then explains why the
	     * system-settings screen is needed before opening it.
	     */
	    private void requestSettingsPermission(int pendingRequestCode, int trackIndex)
	    {
	        pendingPermissionRequest = pendingRequestCode;
	        pendingPermissionTrack = trackIndex;

	        // Show dialog that explains why the permissions are needed
	        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The system screen is opened for this package alone, and request code 50 is
                // matched in onActivityResult.
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dalvitix.dev18.hebrewaudiobible"));
                startActivityForResult(intent, 50);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // User clicked No, cancel pending request
            default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                break;
            }
            }
            },
            new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            }
            }
	            );
	    }

	    /**
	     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned
	     * there.
	     */
	    private boolean canWriteSettings()
	    {
	        boolean result = true;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        {
	            result = Settings.System.canWrite(this);
	        }
	        return result;
	    }

	    /**
	     * Fills the track-info fields from an item and optional stream metadata, then replaces the
	     * progress dialog with the info dialog. The loader and pending item are cleared first,
	     * because the fetch is over.
	     */
	    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	    {
	        trackInfoLoader = null;
	        pendingTrackInfoItem = null;
	        // The UI work is posted through handler, which was created with the activity, so it
	        // runs on that thread whichever thread calls this method.
	        final Handler h = handler;
	        if (h != null)
	        {
	            h.post(new Runnable() {
	                public void run() {
	                removeDialog(DLG_TRACK_INFO_PROGRESS);

	                // StreamMetadata.empty() is compared by reference; onPrepareDialog passes it
	                // when the URL matches the last bad one, so that case takes the item-only
	                // branch.
	                if (metadata != null && metadata != StreamMetadata.empty())
	                {
	                    String lineSeparator = System.getProperty("line.separator");
	                    if (metadata.getSongTitle().length() > 0)
	                    {
	                        // For item title "T" and song title "S" the dialog title becomes "T",
	                        // two line separators, then "S".
	                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
	                    }
	                    else
	                    {
	                        trackInfoTitle = item.title;
	                    }

	                    // Five lines: online when streamStatus is non-zero and offline otherwise,
	                    // then current and unique listeners, peak, maximum and bitrate, each
	                    // formatted by its string resource.
	                    trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
	                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
	                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
	                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
	                        getString(R.string.metadata_bitrate, metadata.bitrate);
	                }
	                else
	                {
	                    trackInfoTitle = item.title;
	                    trackInfoShoutcast = "";
	                }
	                // Artist, album and year are blanked here, so the dialog built by this path
	                // shows only title, stream status and description.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;

	                showingTrackInfo = true;
	                // showDialog builds the dialog the first time only, but onPrepareDialog runs
	                // each time and calls refreshTrackInfoViews.
	                showDialog(DLG_TRACK_INFO);

	                // The analytics label depends only on whether the source differs from
	                // lastBadInfoUrl.
	                if (isNewInfoUrl(item.source))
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
	     * Blanks the track-info fields before a fetch's result fills them.
	     */
	    void clearTrackInfo()
	    {
	        // The scroll position also resets, so the next dialog opens at its top.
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
	        if (pendingTrackInfoItem != null)
	        {
	            pendingTrackInfoItem.artist = trackInfoArtist;
	            pendingTrackInfoItem.album = trackInfoAlbum;
	            pendingTrackInfoItem.year = trackInfoYear;
	        }
	        // Runs whether or not an item was pending, so the loader reference is always dropped.
	        trackInfoLoader = null;
	        pendingTrackInfoItem = null;
	    }

	    /**
	     * Fills the info dialog's views from the track-info fields while the info is showing; the
	     * dialog is refreshed this way each time it is prepared.
	     */
	    void refreshTrackInfoViews()
	    {
	        if (showingTrackInfo && trackInfoView != null)
	        {
	            // An empty or null title shows the track_has_no_title text instead of a blank
	            // line.
	            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (tv != null)
	            {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	                {
	                    tv.setText(trackInfoTitle);
	                }
	                else
	                {
	                    tv.setText(getString(R.string.track_has_no_title));
	                }
	            }

	            // Each optional section has a heading, a separator line and a text view; an empty
	            // or null value hides all three, so the dialog has no empty sections.
	            View heading = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
	                if (heading != null) heading.setVisibility(View.VISIBLE);
	                if (line != null) line.setVisibility(View.VISIBLE);
	                if (tv != null)
	                {
	                    tv.setText(trackInfoArtist);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (heading != null) heading.setVisibility(View.GONE);
	                if (line != null) line.setVisibility(View.GONE);
	                if (tv != null) tv.setVisibility(View.GONE);
	            }

	            heading = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
	                if (heading != null) heading.setVisibility(View.VISIBLE);
	                if (line != null) line.setVisibility(View.VISIBLE);
	                if (tv != null)
	                {
	                    tv.setText(trackInfoAlbum);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (heading != null) heading.setVisibility(View.GONE);
	                if (line != null) line.setVisibility(View.GONE);
	                if (tv != null) tv.setVisibility(View.GONE);
	            }

	            heading = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0)
	            {
	                if (heading != null) heading.setVisibility(View.VISIBLE);
	                if (line != null) line.setVisibility(View.VISIBLE);
	                if (tv != null)
	                {
	                    tv.setText(trackInfoYear);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (heading != null) heading.setVisibility(View.GONE);
	                if (line != null) line.setVisibility(View.GONE);
	                if (tv != null) tv.setVisibility(View.GONE);
	            }

	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            line = trackInfoView.findViewById(R.id.shoutcast_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	                if (heading != null) heading.setVisibility(View.VISIBLE);
	                if (line != null) line.setVisibility(View.VISIBLE);
	                if (tv != null)
	                {
	                    tv.setText(trackInfoShoutcast);
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (heading != null) heading.setVisibility(View.GONE);
	                if (line != null) line.setVisibility(View.GONE);
	                if (tv != null) tv.setVisibility(View.GONE);
	            }

	            heading = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	                if (heading != null) heading.setVisibility(View.VISIBLE);
	                if (line != null) line.setVisibility(View.VISIBLE);
	                if (tv != null)
	                {
	                    tv.setText(trackInfoDescription);
	                    tv.setVisibility(View.VISIBLE);
	                    // The ScrollView
	                    final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if (a != null)
	                    {
	                        // The scroll is posted so it runs after the dialog's layout pass, when
	                        // the content height includes the new text. It is restored only when a
	                        // description is shown.
	                        a.post(new Runnable()
	                        {
	                            @Override
	                            public void run()
	                            {
	                                a.scrollTo(0, trackInfoScrollY);
	                            }
	                        });
	                    }
	                }
	            }
	            else
	            {
	                if (heading != null) heading.setVisibility(View.GONE);
	                if (line != null) line.setVisibility(View.GONE);
	                if (tv != null) tv.setVisibility(View.GONE);
	            }
	        }
	    }

	    /**
	     * True for any non-null URL other than the last one recorded as bad; the field is
	     * volatile, so a write from any thread is seen by this check.
	     */
	    private boolean isNewInfoUrl(String url)
	    {
	        return ( url != null && !url.equals(lastBadInfoUrl) );
	    }

	    /**
	     * Builds the two managed dialogs. The info dialog inflates audio_track_info and keeps it
	     * in trackInfoView, where refreshTrackInfoViews and onSaveInstanceState find its views.
	     */
	    @SuppressWarnings("deprecation")
		@Override
	    protected Dialog onCreateDialog(int id)
	    {
	        Dialog result = null;
	        switch (id)
	        {
	            case DLG_TRACK_INFO:
	                {
	                    LayoutInflater inflater = LayoutInflater.from(this);
	                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	                    result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
	                        .setView(trackInfoView)
	                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        // Closing by OK or by cancel clears showingTrackInfo, so
	                        // refreshTrackInfoViews stops filling views and onSaveInstanceState
	                        // stores false.
	                        showingTrackInfo = false;
	                        }
	                        })
	                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                        showingTrackInfo = false;
	                        }
	                        })
	                        .create();
	                }
	                break;

	            // The progress dialog is indeterminate because the fetch reports no progress.
	            case DLG_TRACK_INFO_PROGRESS:
	                {
	                    ProgressDialog dlg = new ProgressDialog(this);
	                    dlg.setMessage(getString(R.string.getting_track_info));
	                    dlg.setIndeterminate(true);
	                    // Cancelling stops the running task and removes the dialog, so the next
	                    // showDialog builds a fresh one and prepares it anew.
	                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                        if (trackInfoLoader != null)
	                        {
	                            trackInfoLoader.cancel(true);
	                            trackInfoLoader = null;
	                            pendingTrackInfoItem = null;
	                            removeDialog(DLG_TRACK_INFO_PROGRESS);
	                        }
	                        }
	                    });
	                    result = dlg;
	                }
	                break;

	            default:
	                result = super.onCreateDialog(id);
	        }
	        return result;
	    }

	    /**
	     * DLG_TRACK_INFO refills its views from the fields. DLG_TRACK_INFO_PROGRESS starts the
	     * fetch for pendingTrackInfoItem; the task kind depends on whether the item is a live
	     * stream, an asset or another source.
	     */
	    @Override
	    protected void onPrepareDialog(int id, Dialog dialog)
	    {
	        super.onPrepareDialog(id, dialog);
	        switch (id)
	        {
	            case DLG_TRACK_INFO:
	                refreshTrackInfoViews();
	                break;

	            case DLG_TRACK_INFO_PROGRESS:
	                {
	                    AudioItem item = pendingTrackInfoItem;
	                    if (item != null)
	                    {
	                        // Live streams get network metadata, unless their URL was the last bad
	                        // one, in which case the dialog opens at once with empty metadata.
	                        if (item.type.isLiveStream())
	                        {
	                            if (isNewInfoUrl(item.source))
	                            {
	                                pendingTrackInfoItem = item;
	                                MetadataFetchTask.ResultListener inf = new Audio239940_TrackInfoResultListener(this, item);

	                                MetadataFetchTask fetchTask = new MetadataFetchTask(inf);
	                                trackInfoLoader = fetchTask;
	                                fetchTask.execute(item.source);
	                            }
	                            else
	                            {
	                                showTrackInfo(item, StreamMetadata.empty());
	                            }
	                        }
	                        else
	                        {
	                            // Non-stream items read tags from the audio data through a
	                            // MetadataCallback built with this activity and the item.
	                            pendingTrackInfoItem = item;
	                            MetadataCallback inf = new Audio239940_TrackInfoMetadataCallback(this, item);
	                            if (item.isAsset())
	                            {
	                                AssetInfoTask assetTask = new AssetInfoTask(inf);
	                                trackInfoLoader = assetTask;

	                                AssetFileDescriptor afd = null;
	                                try
	                                {
	                                    String fullPath = item.source;
	                                    // Assets live under the playlist folder when it is set.
	                                    // For example, folder "audio" and source "a.mp3" open
	                                    // "audio/a.mp3"; with a null or empty folder the source is
	                                    // opened as given.
	                                    String folderName = playlist != null ? playlist.folder : null;

	                                    if (folderName != null && !"".equals(folderName))
	                                    {
	                                        fullPath = folderName + "/" + fullPath;
	                                    }

	                                    afd = getAssets().openFd(fullPath);
	                                    assetTask.execute(afd);
	                                }
	                                catch (IOException e)
	                                {
	                                    e.printStackTrace();
	                                    // When the asset cannot be opened, a fallback runnable is
	                                    // posted for the item in place of the task.
	                                    if (handler != null) handler.post(new Audio239940_TrackInfoFallbackRunnable(this, item));
	                                }
	                            }
	                            else
	                            {
	                                // Any other source is passed to FileInfoTask as its path
	                                // string.
	                                FileInfoTask fileTask = new FileInfoTask(inf);
	                                trackInfoLoader = fileTask;
	                                fileTask.execute(item.source);
	                            }
	                        }
	                    }
	                    else
	                    {
	                        // With no pending item there is nothing to fetch, so an error runnable
	                        // is posted and the case is logged.
	                        if (handler != null) handler.post(new Audio239940_UnableToGetTrackInfoRunnable(this));

	                        Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	                    }
	                }
	                break;
	        }
	    }

	    /**
	     * Request code 50 is the settings screen opened by requestSettingsPermission. If write
	     * access is now granted and a request is pending, the storage-permission step continues
	     * with the stored action and track; otherwise the pending request is dropped.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	        if (requestCode == 50)
	        {
	            if (canWriteSettings())
	            {
	                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
	                {
	                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
	                }
	            }
	            else
	            {
	                pendingPermissionRequest = -1;
	                pendingPermissionTrack = -1;
	            }
	        }
	        // The base class is called for every result, including code 50.
	        super.onActivityResult(requestCode, resultCode, data);
	    }

	    /**
	     * Assumes telephony when the TelephonyManager is unavailable; a device reporting
	     * PHONE_TYPE_NONE has no phone radio and returns false.
	     */
	    private boolean hasTelephony()
	    {
	        boolean result = true;
	        TelephonyManager telManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
	        if (telManager != null)
	        {
	            result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	        }
	        return result;
	    }

	    /**
	     * Checks external storage, the playlist, the index and the item type before starting
	     * SetRingtoneService; every failed check shows a toast instead. trackIndex may be -1 when
	     * called from onRequestPermissionsResult with nothing pending, which fails isValidIndex
	     * and shows the "could not get selected item" message.
	     */
	    private void setTrackAsSound(int trackIndex, int soundType)
	    {
	        String state = Environment.getExternalStorageState();
	        // Only MEDIA_MOUNTED counts; read-only or absent storage takes the last branch.
	        if (Environment.MEDIA_MOUNTED.equals(state))
	        {
	            // We can read and write the media
	            if (playlist != null)
	            {
	                AudioItem item = null;
	                if (playlist.isValidIndex(trackIndex))
	                {
	                    item = playlist.getItem(trackIndex);
	                }
	                if (item != null)
	                {
	                    // item contains a track, try to set it as the requested sound
	                    if (!item.type.isLiveStream())
	                    {
	                        // Without telephony only the ringtone type is refused; notification
	                        // and alarm sounds still go through.
	                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
	                        {
	                            Intent intent = new Intent(this, SetRingtoneService.class);
	                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_ITEM", item);
	                            String folderName = playlist.folder;
	                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.AUDIO_FOLDER", folderName);
	                            intent.putExtra("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
	                            startService(intent);
	                        }
	                        else
	                        {
	                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                        }
	                    }
	                    else
	                    {
	                    	// The sound type name fills the single format argument of the
	                    	// live-stream message.
	                    	Object[] formatArgs = new Object[1];
	                        formatArgs[0] = getSoundTypeName(soundType);
	                        Toast.makeText(this,
	                            getString(R.string.unable_to_set_live_stream, formatArgs),
	                            Toast.LENGTH_LONG).show();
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
	        	Object[] arg = new Object[1];
                arg[0] = getSoundTypeName(soundType);
	            Toast.makeText(this,
	                getString(R.string.unable_to_set_no_external_storage, arg),
	                Toast.LENGTH_LONG).show();
	        }
	    }

	    /**
	     * Maps the three RingtoneManager types used in this class to their display names; any
	     * other value throws IllegalArgumentException.
	     */
	    private String getSoundTypeName(int soundType)
	    {
	        String result;

	        switch (soundType)
	        {
	            case RingtoneManager.TYPE_RINGTONE:
	                result = getString(R.string.ringtone);
	                break;

	            case RingtoneManager.TYPE_NOTIFICATION:
	                result = getString(R.string.notification_sound);
	                break;

	            case RingtoneManager.TYPE_ALARM:
	                result = getString(R.string.alarm_sound);
	                break;

	            default:
	                throw new IllegalArgumentException("Invalid type: " + soundType);
	        }

	        return result;
	    }

	    /**
	     * For example, title "T", album "A" and year "Y" give "T (A, Y)", followed by the URL when
	     * it is shareable, wrapped in the listening_to string when not empty. Without a title, the
	     * URL alone is used and album, artist and year are ignored.
	     */
	    private String getShareText(AudioItem item)
	    {
	        // Builds "title (details)" plus the URL for URL items, or the source alone when there
	        // is no title. Returns "" only when both the title and the source are empty, which
	        // callers treat as the cue to use their own fallback text.
	        String text = "";
	        if (item != null)
	        {
	            String title = item.title;
	            if (title != null && title.length() > 0)
	            {
	                text = title;

	                // Get other properties
	                String album = item.album;
	                String artist = item.artist;
	                String year = item.year;
	                boolean hasAlbum = (album != null && album.length() > 0);
	                boolean hasArtist = (artist != null && artist.length() > 0);
	                boolean hasYear = (year != null && year.length() > 0);

	                // Details keep a fixed order of album, artist, year, joined by ", ". For
	                // example, artist "R" and year "Y" with no album give "T (R, Y)".
	                if (hasAlbum || hasArtist || hasYear)
	                {
	                    text += " (";
	                    if (hasAlbum)
	                    {
	                        text += album;
	                        if (hasArtist)
	                        {
	                            text += ", " + artist;
	                        }
	                        if (hasYear)
	                        {
	                            text += ", " + year;
	                        }
	                    }
	                    else if (hasArtist)
	                    {
	                        text += artist;
	                        if (hasYear)
	                        {
	                            text += ", " + year;
	                        }
	                    }
	                    else if (hasYear)
	                    {
	                        text += year;
	                    }
	                    text += ")";
	                }
	                // The URL is added only in the titled branch; the untitled branch below
	                // already uses the source as the whole text.
	                if (item.isUrl())
	                {
	                    if (text.length() > 0)
	                    {
	                        text += " ";
	                    }
	                    text += item.source;
	                }
	            }
	            else
	            {
	                String url = item.source;
	                if (url != null && url.length() > 0)
	                {
	                    text = item.source;
	                }
	            }
	        }
	        // Wrapping happens once at the end, so both branches share the listening_to format.
	        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	    }

	    /**
	     * Dispatches every control by view id; views with other ids are ignored.
	     */
	    @Override
	    public void onClick(View v)
	    {
	        if (v == null) return;

	        int id = v.getId();
	        // Play hands the on-screen list to the service and starts it at the list's current
	        // index, or 0 when there is no list.
	        if (id == R.id.play)
	        {
	            if (audioService != null)
	            {
	                audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
	                Intent i = new Intent(audioService.getPlayAction(), null,
                        Audio239940.this, audioService.getClass());
	                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	                i.putExtra("com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
					startService(i);

					getEventCategory();
					getString(R.string.Audio239940_activity_title);
                	Analytics.logEvent("Audio", "Play", "Audio239940");
	            }
	        }
	        else if (id == R.id.pause)
	        {
	            // Pause and stop are plain service actions with no check that the service is
	            // playing this list.
	            if (audioService != null)
	            {
	                Intent i = new Intent(audioService.getPauseAction(), null,
	                    Audio239940.this, audioService.getClass());
	                startService(i);
	            }
	        }
	        else if (id == R.id.stop)
	        {
	            if (audioService != null)
	            {
	                Intent i = new Intent(audioService.getStopAction(), null,
	                    Audio239940.this, audioService.getClass());
	                startService(i);
	            }
	        }
	        else if (id == R.id.prev)
	        {
	            // When the service plays this list, previous and next go to the service;
	            // isPlaylistPlaying is true only when audioService is set, so the action getters
	            // need no separate check.
	            if (isPlaylistPlaying())
	            {
	                Intent i = new Intent(audioService.getPreviousAction(), null,
	                    Audio239940.this, audioService.getClass());
	                startService(i);
	            }
	            else
	            {
	                // When the service is not playing this list, only the on-screen current index
	                // moves, and the rows are redrawn to show it.
	                if (playlist != null)
	                {
	                    playlist.previous();
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
	        }
	        else if (id == R.id.next)
	        {
	            if (isPlaylistPlaying())
	            {
	                Intent i = new Intent(audioService.getNextAction(), null,
	                    Audio239940.this, audioService.getClass());
	                startService(i);
	            }
	            else
	            {
	                if (playlist != null)
	                {
	                    playlist.next(AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
	        }
	        else if (id == R.id.indicator_shuffle)
	        {
	            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for
	            // the new state.
	            ShuffleMode shuffleMode = getShuffleMode();
	            if (shuffleMode == ShuffleMode.SEQUENTIAL)
	                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            else
	                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        }
	        else if (id == R.id.indicator_repeat)
	        {
	            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
	            // a toast for each step.
	            RepeatMode repeatMode = getRepeatMode();
	            switch (repeatMode)
	            {
	                case OFF:
	                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                    break;
	                case ONE_TRACK:
	                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                    break;
	                case ALL_TRACKS:
	                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                    break;
	            }
	        }
	    }

	    /**
	     * Reconciles the cache service's per-track records with the files on disk and with what
	     * the player is doing, in the background, and redraws the rows only when something
	     * changed.
	     */
	    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	    {
	        /**
	         * Reads and writes the activity's playlist, cacheService and audioService fields from
	         * the background thread.
	         */
	        Audio239940 activity;

	        /**
	         * Without a playlist and a bound cache service nothing is checked and false is
	         * returned. The first branch below also knows the player state; the second only checks
	         * files.
	         */
	        @Override
	        protected Boolean doInBackground(Object[] params)
	        {
	            // Scan the playlist and make sure all tracks that have been saved
	            // still exist. Also, set the playback status correctly for all
	            // tracks on screen.
	            boolean needsRefresh = false;
	            if (activity.playlist != null && activity.cacheService != null)
	            {
	                // Both settings are read once per run, so a change during the scan applies
	                // from the next run.
	                boolean allowSaving = CacheSettings.isEnabled();
	                boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();

	                if (activity.audioService != null)
	                {
	                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                    AudioItem playingItem;
	                    // When another list is playing, an empty item stands in, so no row here
	                    // matches the playing item.
	                    if (isCurrentPlaylist)
	                    {
	                        playingItem = activity.audioService.getCurrentItem();
	                    }
	                    else
	                    {
	                        playingItem = AudioItem.empty();
	                    }
	                    int count = activity.playlist.size();
	                    // isCancelled is checked before every track, so cancelling from onStop
	                    // ends the scan at the next item.
	                    for (int position = 0; position < count && !isCancelled(); position++)
	                    {
	                        AudioItem item = activity.playlist.getItem(position);
	                        if (item != null)
	                        {
	                            String url = item.source;
	                            boolean itemIsPlaying = item.isSameItem(playingItem);
	                            // Tracks the cache service has not loaded are skipped for the file
	                            // checks but can still be marked below as the playing track.
	                            if (activity.cacheService.isLoaded(url))
	                            {
	                                CacheItem cacheItem = activity.cacheService.getItem(url);
	                                // A saved track stays saved only if saving is enabled, a file
	                                // name is set and the file at its cache path exists; otherwise
	                                // it is marked unsaved.
	                                if (cacheItem.saved)
	                                {
	                                    // saved
	                                    boolean canPlay = allowSaving &&
	                                            activity.cacheService != null &&
	                                            cacheItem.fileName != null &&
	                                            cacheItem.fileName.length() > 0 &&
	                                            (new File(activity.cacheService.getPath(url))).exists();
	                                    if (!canPlay)
	                                    {
	                                        activity.cacheService.setSaved(url, false);
	                                        needsRefresh = true;
	                                    }
	                                }
	                                else if (cacheItem.state == CacheState.DOWNLOADED)
	                                {
	                                    // downloaded, but not saved
	                                    boolean playable = allowSaving &&
	                                            activity.cacheService != null &&
	                                            cacheItem.fileName != null &&
	                                            cacheItem.fileName.length() > 0 &&
	                                            (new File(activity.cacheService.getPath(url))).exists();
	                                    // A finished download is promoted to saved when its file
	                                    // exists and saving is allowed, and reset to READY
	                                    // otherwise; either way the row changes.
	                                    if (playable)
	                                    {
	                                        activity.cacheService.setSaved(url, true);
	                                    }
	                                    else
	                                    {
	                                        activity.cacheService.setStatus(url, CacheState.READY);
	                                    }
	                                    needsRefresh = true;
	                                }

	                                // Queued tracks start downloading only when auto-download is
	                                // on and the track is a downloadable non-live source.
	                                CacheState cacheState = cacheItem.state;
	                                if (allowDownloading && cacheState == CacheState.QUEUED)
	                                {
	                                    if (item.isDownloadable() && !item.type.isLiveStream())
	                                    {
	                                        activity.cacheService.download(item.source);
	                                    }
	                                }
	                                else if (cacheState == CacheState.PLAYING ||
	                                        cacheState == CacheState.STREAMING)
	                                {
	                                    // A row still marked PLAYING or STREAMING that is not the
	                                    // service's current item is set to STOPPED.
	                                    if (!isCurrentPlaylist || !itemIsPlaying)
	                                    {
	                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
	                                        needsRefresh = true;
	                                    }
	                                }
	                            }
	                            // The playing row gets STREAMING or PLAYING according to the
	                            // service, or PAUSED; a stopped service leaves the row's state as
	                            // it was.
	                            if (isCurrentPlaylist && itemIsPlaying)
	                            {
	                                if (activity.audioService.isPlaying())
	                                {
	                                    if (activity.audioService.isStreaming())
	                                    {
	                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
	                                        needsRefresh = true;
	                                    }
	                                    else
	                                    {
	                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
	                                        needsRefresh = true;
	                                    }
	                                }
	                                else if (activity.audioService.isPaused())
	                                {
	                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
	                                    needsRefresh = true;
	                                }
	                            }
	                        }
	                    }
	                }
	                else
	                {
	                    // Without the player service only the saved and downloaded checks run; no
	                    // play states are touched.
	                    int count = activity.playlist.size();
	                    for (int position = 0; position < count && !isCancelled(); position++)
	                    {
	                        AudioItem item = activity.playlist.getItem(position);
	                        if (item != null)
	                        {
	                            String url = item.source;
	                            if (activity.cacheService.isLoaded(url))
	                            {
	                                CacheItem cacheItem = activity.cacheService.getItem(url);
	                                if (cacheItem.saved)
	                                {
	                                    // saved
	                                    boolean canPlay = allowSaving &&
	                                            activity.cacheService != null &&
	                                            cacheItem.fileName != null &&
	                                            cacheItem.fileName.length() > 0 &&
	                                            (new File(activity.cacheService.getPath(url))).exists();
	                                    if (!canPlay)
	                                    {
	                                        activity.cacheService.setSaved(url, false);
	                                        needsRefresh = true;
	                                    }
	                                }
	                                else if (cacheItem.state == CacheState.DOWNLOADED)
	                                {
	                                    // downloaded, but not saved
	                                    boolean playable = allowSaving &&
	                                            activity.cacheService != null &&
	                                            cacheItem.fileName != null &&
	                                            cacheItem.fileName.length() > 0 &&
	                                            (new File(activity.cacheService.getPath(url))).exists();
	                                    if (playable)
	                                    {
	                                        activity.cacheService.setSaved(url, true);
	                                    }
	                                    else
	                                    {
	                                        activity.cacheService.setStatus(url, CacheState.READY);
	                                    }
	                                    needsRefresh = true;
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	            else if (activity.playlist != null)
	            {
	                AudioCacheService service = activity.cacheService;
	            }
	            return new Boolean(needsRefresh);
	        }

	        @Override
	        protected void onPostExecute(Boolean result)
	        {
	            // A cancelled task or a scan that changed nothing leaves the rows alone.
	            if (isCancelled() || !result) return;

	            if (activity.recyclerView != null)
	            {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null)
	                {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }

	        @Override
	        protected void onCancelled()
	        {
	        }
	    }

	    /**
	     * Expands the refresh item's action view when the menu exists; otherwise it sets
	     * startProgressWhenReady so onCreateOptionsMenu starts the animation, and the flag is
	     * saved across recreation.
	     */
	    private void startRefreshAnimation()
	    {
	        if (refreshMenuItem != null)
	        {
	            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	            startProgressWhenReady = false;
	        }
	        else
	        {
	            startProgressWhenReady = true;
	        }
	        return;
	    }

	    /**
	     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does
	     * not start the animation.
	     */
	    private void stopRefreshAnimation()
	    {
	        if (refreshMenuItem != null)
	        {
	            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	        }
	        startProgressWhenReady = false;
	    }

	    /********************************
	     * UI methods
	     ********************************/

	    private void refreshPlaybackUi()
	    {
	        // Looks the seek bar up on each call. When the service plays this list, it fills the
	        // bar, times and title and attaches the seek listener; otherwise it shows the idle
	        // state with "no track".
	        seekBar = (SeekBar)findViewById(R.id.seekbar);
	        if (seekBar != null)
	        {
	            // Controls stay disabled while another screen's list is playing, even though the
	            // service is bound.
	            if (audioService != null && isPlaylistPlaying())
	            {
	                seekBar.setEnabled(true);
	                boolean isPrepared = audioService.hasTrack();
	                if (isPrepared)
	                {
	                    seekBar.setMax(audioService.getDuration());
	                    // The title is replaced only when none is shown yet or it reads "no
	                    // track", so an error message or a blank title set by the receiver
	                    // survives a refresh.
	                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	                    {
	                        setTrackTitle(audioService.getNowPlayingText());
	                    }
	                    // -1 from the service means no position, shown as 0 and "0:00"; the
	                    // duration is handled the same way.
	                    int currentPosition = audioService.getCurrentPosition();
	                    if (currentPosition != -1)
	                    {
	                        seekBar.setProgress(currentPosition);
	                        setCurrentTime(TimeFormatter.format(currentPosition));
	                    }
	                    else
	                    {
	                        seekBar.setProgress(0);
	                        setCurrentTime("0:00");
	                    }
	                    int duration = audioService.getDuration();
	                    if (duration != -1)
	                    {
	                        setTotalTime(TimeFormatter.format(duration));
	                    }
	                    else
	                    {
	                        setTotalTime("0:00");
	                    }
	                    // The once-a-second progress updates start only while the service reports
	                    // playing.
	                    if (audioService.isPlaying())
	                    {
	                        seekBar.postDelayed(progressUpdater, 1000);
	                    }
	                }
	                else
	                {
	                    seekBar.setProgress(0);
	                }

	                // A new listener replaces the old one on each refresh, so only one is active.
	                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	                    {
	                        @Override
	                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	                        {
	                            // Dragging always updates the time label, but seeks the service
	                            // only when it plays this list.
	                            if (fromUser && audioService != null)
	                            {
	                                if (isPlaylistPlaying())
	                                {
	                                    audioService.seekTo(progress);
	                                }
	                                setCurrentTime(TimeFormatter.format(progress));
	                            }
	                        }

	                        @Override
	                        public void onStartTrackingTouch(SeekBar seekBar)
	                        {
	                        }

	                        @Override
	                        public void onStopTrackingTouch(SeekBar seekBar)
	                        {
	                        }
	                    }
	                );

	                // The buttons follow the service's playing flag, further limited by
	                // isPlaylistPlaying inside updatePlayPauseButtons.
	                boolean isPlaying = audioService.isPlaying();
	                updatePlayPauseButtons(isPlaying);
	            }
	            else
	            {
	                // Idle state: disabled bar, zero times, "no track" title, no blinking, and
	                // redrawn rows so no row still shows a play state.
	                seekBar.setEnabled(false);
	                seekBar.setProgress(0);
	                updatePlayPauseButtons(false);
	                setCurrentTime("0:00");
	                setTotalTime("0:00");
	                setTrackTitle(getString(R.string.no_track));
	                stopTitleBlink();

	                // Reset the playlist adapter
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }

	    /********************************
	     * Helper methods
	     ********************************/

	    private void loadPlaylist(long maxAge)
	    {
	        // Asks the manager to load the saved JSON file, passing maxAge as its maximum age in
	        // milliseconds. The answer is PLAYLIST_LOADED, which installs the list, or
	        // PLAYLIST_NOT_LOADED, which starts a full expansion.
	        String filename = "Audio239940_playlist.json";
	        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.action.LOAD", null,
	            this, Audio239940_PlaylistManager.class);
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	        startService(intent);
	    }

	    private void savePlaylistFile()
	    {
	        // The manager receives the list to save through its static current-playlist slot, set
	        // just before the intent; the intent itself carries only the file name.
	        String filename = "Audio239940_playlist.json";
	        Intent intent = new Intent("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.action.SAVE", null,
	            this, Audio239940_PlaylistManager.class);
	        intent.putExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME", filename);
	        Audio239940_PlaylistManager.setCurrentPlaylist(playlist);
	        startService(intent);
	    }

	    // Hands the loaded playlist to the service, keeping the service's current track selected
	    private void updatePlaylistForService(Playlist newPlaylist)
	    {
	        // Installs a newly loaded list in the service, moving the new list's current index to
	        // the track the service is playing. A service holding an unrelated list is left
	        // untouched, because isSamePlaylist fails and the method returns before setPlaylist.
	        if (audioService != null && newPlaylist != null)
	        {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist != null)
	            {
	                Playlist.validate();
	                // An identical service list needs no index work; only the player state is
	                // copied over.
	                if (!servicePlaylist.isIdenticalTo(playlist))
	                {
	                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
	                    {
	                        return;
	                    }
	                    // The service's own index is kept when its item there is the playing item;
	                    // otherwise the playing item is searched in the new list, first as an item
	                    // and then by source. For example, service index -1 with the playing item
	                    // at row 7 of the new list selects 7.
	                    int index = servicePlaylist.getCurrentIndex();
	                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
	                    {
	                        AudioItem currentItem = audioService.getCurrentItem();
	                        if (currentItem != null)
	                        {
	                            index = newPlaylist.indexOf(currentItem);
	                            if (index == -1)
	                            {
	                                index = newPlaylist.indexOfSource(currentItem.source);
	                            }
	                        }
	                        else
	                        {
	                            index = -1;
	                        }
	                    }
	                    // An index the new list rejects leaves its current index unchanged.
	                    if (newPlaylist.isValidIndex(index))
	                    {
	                        newPlaylist.setCurrentIndex(index);
	                    }
	                }
	                // The new list takes over the service's player state so the UI reads the same
	                // state from either list.
	                newPlaylist.playerState = audioService.getPlayerState();
	            }
	            audioService.setPlaylist(newPlaylist);
	            audioService.startPosition = 0;
	        }
	    }

	    private void updatePlayPauseButtons(boolean isPlaying)
	    {
	        // Pause shows only when playing and the service plays this list; in every other case
	        // play shows, so exactly one of the two is visible.
	        boolean isPlaybackEnabled = isPlaying && isPlaylistPlaying();
	        if (playButton == null)
	        {
	            playButton = (ImageButton)findViewById(R.id.play);
	        }
	        if (playButton != null)
	        {
	            if (isPlaybackEnabled)
	            {
	                playButton.setVisibility(View.GONE);
	            }
	            else
	            {
	                playButton.setVisibility(View.VISIBLE);
	            }
	        }

	        if (pauseButton == null)
	        {
	            pauseButton = (ImageButton)findViewById(R.id.pause);
	        }
	        if (pauseButton != null)
	        {
	            if (isPlaybackEnabled)
	            {
	                pauseButton.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                pauseButton.setVisibility(View.GONE);
	            }
	        }
	    }

	    private void updateShuffleIndicator(ShuffleMode mode)
	    {
	        ImageButton ib;
	        // Shuffle on tints the current drawable with the accent; off, and any other mode,
	        // resets the icon and uses the tint color.
	        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
	        if (ib != null)
	        {
	            switch (mode)
	            {
	                case SEQUENTIAL:
	                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                    ib.setColorFilter(tintColor, Mode.SRC_IN);
	                    break;
	                case SHUFFLE:
	                    ib.setColorFilter(accentColor, Mode.SRC_IN);
	                    break;
	                default:
	                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                    ib.setColorFilter(tintColor, Mode.SRC_IN);
	                    break;
	            }
	        }
	    }

	    private void updateRepeatIndicator(RepeatMode mode)
	    {
	        ImageView iv;
	        // Repeat-one gets its own icon; repeat-all and off share the plain icon and differ
	        // only by color, accent for all and tint for off.
	        iv = (ImageView)findViewById(R.id.indicator_repeat);
	        if (iv != null)
	        {
	            switch (mode)
	            {
	                case OFF:
	                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                    iv.setColorFilter(tintColor, Mode.SRC_IN);
	                    break;
	                case ONE_TRACK:
	                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                    iv.setColorFilter(accentColor, Mode.SRC_IN);
	                    break;
	                case ALL_TRACKS:
	                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                    int currentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
	                    iv.setColorFilter(currentColor);
	                    iv.setColorFilter(accentColor, Mode.SRC_IN);
	                    break;
	                default:
	                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                    iv.setColorFilter(tintColor, Mode.SRC_IN);
	                    break;
	            }
	        }
	    }

	    private void showToast(String message)
	    {
	        // Empty text is dropped here as well as in the callers.
	        if (message == null || message.length() == 0) return;

	        // One Toast is reused, so rapid taps replace the shown text instead of queueing a
	        // toast per tap.
	        if (toast == null)
	        {
	            toast = Toast.makeText(Audio239940.this, "", Toast.LENGTH_SHORT);
	        }

	        if (toast != null)
	        {
	            toast.setText(message);
	            toast.show();
	        }
	    }

	    private void setTotalTime(String time)
	    {
	        // The view is looked up once and cached, since the time labels change every second
	        // during playback.
	        if (totalTimeView == null)
	        {
	            totalTimeView = (TextView)findViewById(R.id.time_total);
	        }
	        if (totalTimeView != null)
	        {
	            totalTimeView.setText(time);
	        }
	    }

	    private void setCurrentTime(String time)
	    {
	        if (currentTimeView == null)
	        {
	            currentTimeView = (TextView)findViewById(R.id.time_current);
	        }
	        if (currentTimeView != null)
	        {
	            currentTimeView.setText(time);
	        }
	    }

	    private void setTrackTitle(String title)
	    {
	        // statusText is updated even when the view is missing; it is what onSaveInstanceState
	        // stores and what the "no track" comparisons elsewhere read.
	        statusText = title;
	        if (titleView == null)
	        {
	            titleView = (TextView)findViewById(R.id.track_title);
	        }
	        if (titleView != null)
	        {
	            titleView.setText(title);
	        }
	    }


	    private void startTitleBlink()
	    {
	        if (titleBlinker != null)
	        {
	            titleBlinker.start();
	        }
	    }

	    private void stopTitleBlink()
	    {
	        // The current-time view is made visible again because the blinker may have left it
	        // INVISIBLE; nothing happens until that view has been looked up once.
	        if (titleBlinker != null && currentTimeView != null)
	        {
	            titleBlinker.stop();
	            currentTimeView.setVisibility(View.VISIBLE);
	        }
	    }
	    /********************************
	     * Private fields
	     ********************************/
	    final static int DLG_TRACK_INFO = 2;
	    /**
	     * Managed dialog ids matched in onCreateDialog and onPrepareDialog; any other id is passed
	     * to the base class.
	     */
	    final static int DLG_TRACK_INFO_PROGRESS = 3;

	    /**
	     * Key of the saved first visible row in the activity's own preferences.
	     */
	    protected static final String LIST_INDEX = "listIndex";

	    private PlayerType playerType = PlayerType.STREAM;

	    /**
	     * Static, so one state object is shared by all instances of this screen for the life of
	     * the process.
	     */
	    private static AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();
	    /**
	     * serviceBound is set only by the connection callback; serviceBinding marks a bind already
	     * requested, and onStop clears both.
	     */
	    private boolean serviceBound = false;
	    private boolean serviceBinding = false;

	    /**
	     * Each receiver is non-null exactly while registered, because onStop unregisters it and
	     * sets the field back to null.
	     */
	    private AudioServiceReceiver audioReceiver;
	    private SetRingtoneReceiver ringtoneReceiver;
	    private PlaylistManagerReceiver playlistReceiver;
	    private AudioCacheServiceReceiver cacheReceiver;
	    private LocalBroadcastManager localBroadcastManager;

	    /**
	     * True from a successful bindService until onStop or an unexpected disconnect.
	     */
	    private boolean cacheBound;
	    /**
	     * Set by cacheConnection; every use checks for null because downloads can be requested
	     * before the bind completes.
	     */
	    private AudioCacheService cacheService;
	    private CacheSyncTask cacheSyncTask;

	    /**
	     * startProgressWhenReady records a refresh animation requested before the menu existed;
	     * needRefresh decides whether the refresh item stays in the menu.
	     */
	    private boolean startProgressWhenReady;
	    private boolean needRefresh;
	    protected RecyclerView recyclerView;
	    protected LinearLayoutManager layoutManager;

	    /**
	     * Last text given to setTrackTitle, saved and restored with the instance state.
	     */
	    private String statusText;

	    /**
	     * The list shown on screen; it can be built in onCreate, replaced by the manager's result,
	     * or replaced by the service's own list object in playerConnection.
	     */
	    private Playlist playlist;
	    /**
	     * Set when the player service connects and cleared in onDestroy.
	     */
	    private AudioService audioService;
	    private TrackInfoLoader metadataFetcher;

	    private SeekBar seekBar;
	    private TextView currentTimeView;
	    private TextView totalTimeView;
	    private TextView titleView;
	    private ImageButton playButton;
	    private ImageButton pauseButton;

	    private Toast toast = null;

	    /**
	     * Created with the activity, so runnables posted to it run on that thread's looper.
	     */
	    private final Handler handler = new Handler();

	    // Whether the next blink step shows the current time
	    private boolean blinkVisible = false;

	    /**
	     * Each tick of the blinker flips the current-time view between visible and invisible; it
	     * runs while playback is paused and stops through stopTitleBlink or onDestroy.
	     */
	    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	            // Ticks before the time view has been looked up do nothing and do not flip the
	            // flag.
	            if (currentTimeView != null)
	            {
	                if (blinkVisible)
	                {
	                    currentTimeView.setVisibility(View.VISIBLE);
	                }
	                else
	                {
	                    currentTimeView.setVisibility(View.INVISIBLE);
	                }
	                blinkVisible = !blinkVisible;
	            }
	        }
	    });

	    // Updates the seek bar and current time once a second while playing
	    private Runnable progressUpdater = new Runnable()
	    {
	        // The loop ends on its own when the service stops playing, or once onStop has cleared
	        // seekBar.
	        @Override
	        public void run()
	        {
	            if (audioService != null)
	            {
	                if (seekBar != null)
	                {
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
	                    // The runnable schedules itself again each second through the seek bar
	                    // only while the service still reports playing.
	                    if (audioService.isPlaying())
	                    {
	                        seekBar.postDelayed(progressUpdater, 1000L);
	                    }
	                }
	            }
	        }
	    };

	    /**
	     * accentColor and tintColor start from a fixed value until applyThemeColors replaces them;
	     * backgroundColor is set only by applyColors.
	     */
	    private int backgroundColor;
	    private int accentColor = -536870913;
	    private int tintColor = -536870913;

	    private int rotation = -1;

	    /**
	     * Track-info dialog text, package-visible so the metadata listener classes given this
	     * activity can reach it; all of it is saved and restored with the instance state.
	     */
	    int trackInfoScrollY;
	    String trackInfoTitle;
	    String trackInfoAlbum;
	    String trackInfoArtist;
	    String trackInfoYear;
	    String trackInfoShoutcast;
	    String trackInfoDescription;
	    /**
	     * True from showTrackInfo until the info dialog is closed; onCreate and
	     * onSaveInstanceState read it.
	     */
	    boolean showingTrackInfo;
	    /**
	     * The inflated info-dialog content, created in onCreateDialog.
	     */
	    private View trackInfoView;
	    /**
	     * The item whose metadata is being fetched; null when no fetch is pending.
	     */
	    AudioItem pendingTrackInfoItem;
	    /**
	     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop
	     * it.
	     */
	    TrackInfoTask trackInfoLoader;
	    /**
	     * Source that isNewInfoUrl compares against.
	     */
	    volatile String lastBadInfoUrl;

	    /**
	     * With these initial values, which nothing in this class changes, the context menu offers
	     * track info, share and the download entries, and the options menu keeps its share item.
	     */
	    private boolean ringtoneEnabled = false;
	    private boolean notificationEnabled = false;
	    private boolean alarmEnabled = false;
	    private boolean shareEnabled = true;
	    private boolean shareMenuEnabled = true;

	    /**
	     * playlistExpandable chooses the load-or-expand path and is saved across recreation.
	     */
	    private boolean playlistExpandable;
	    private boolean autoPlayPending;
	    /**
	     * Track index requested by the launching intent, or -1 for none.
	     */
	    private int autoPlayTrack = -1;
	    /**
	     * Set in onCreateOptionsMenu when the refresh item is kept; null when the menu has not
	     * been built or has no refresh item.
	     */
	    private MenuItem refreshMenuItem;
	    private boolean retainingInstance;

	    /**
	     * Action code (1 to 3) and track of a permission flow in progress; -1 in both means
	     * nothing is pending.
	     */
	    private int pendingPermissionRequest = -1;
	    private int pendingPermissionTrack = -1;

	    /**
	     * Passed to NowPlayingFormatter for the fallback share title.
	     */
	    int currentTrackIndex = -1;

	   /**
	    * Connection to the cache service; the IBinder is a ServiceBinder whose serviceReference
	    * yields the service object.
	    */
	   private ServiceConnection cacheConnection = new ServiceConnection()
	    {
			// Called when the connection with the service is established
	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service)
	        {
	            // Because we have likely bound to a local service that is running in
	            // this process, we cast the service object to the LocalService class
	            // so we can call public methods on it.
	            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

	            // Mark ourselves as bound to the service
	            cacheBound = true;
	            // The service is set to the shared cache file, and this screen's own cache file is
	            // then merged into it.
	            cacheService.setCurrentFile("audio_cache.dat");
	            cacheService.mergeAndDeleteCache("Audio239940_cache.dat");
	        }

	        // Called when the connection with the service disconnects unexpectedly
	        @Override
	        public void onServiceDisconnected(ComponentName className)
	        {
	            // Clearing cacheBound lets the next onStart bind again.
	            cacheBound = false;
	            metadataFetcher = null;
	        }
	    };

	    /**
	     * On connect, refreshes the controls, reconciles the on-screen list with the service's
	     * list, runs a pending auto-play and updates both indicators.
	     */
	    private ServiceConnection playerConnection = new ServiceConnection()
	    {
	        // Called when the connection with the service is established
	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service)
	        {
	            // Because we have likely bound to a local service that is running in
	            // this process, we cast the service object to the LocalService class
	            // so we can call public methods on it.
	            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

	            // Mark ourselves as bound to the service
	            serviceBound = true;

	            // Update the play/pause buttons and related indicators
	            refreshPlaybackUi();

	            // Update the playback status indicator
	            if (audioService != null)
	            {
	                // A paused service on this list makes the time label blink at once, before any
	                // state broadcast arrives.
	                if (isPlaylistPlaying() && audioService.getPlayerState() == PlaybackState.Paused)
	                {
	                    // Blink the playback status indicator
	                    if (titleBlinker != null)
	                    {
	                        titleBlinker.start();
	                    }
	                }
	            }

	            // Reconciling needs an on-screen list; when the manager has not delivered one yet,
	            // PlaylistManagerReceiver does this work later.
	            if (playlist != null && audioService != null)
	            {
	                Playlist p = audioService.getPlaylist();
	                // A service with no list, or an empty one, gets this screen's list as its
	                // default, set not to resume.
	                if (p == null || p.size() == 0)
	                {
	                    // Set up the default playlist
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
	                    audioService.setResumePlayback(false);
	                }
	                else if (playlist.isSamePlaylist(p))
	                {
	                    // Use the service's playlist
	                    playlist = p;
	                    // Adopting the service's object makes both fields point to one list, so
	                    // index, shuffle order and state changes made by the service are visible
	                    // on screen.
	                    audioService.startPosition = 0;
	                    audioService.setResumePlayback(false);

	                    PlaylistAdapter adapter =
	                        (PlaylistAdapter)recyclerView.getAdapter();
	                    if (adapter != null)
	                    {
	                        adapter.setPlaylist(p);
	                    }
	                }

	                // As in refreshPlaylistAdapter, the requested track plays only when the service
	                // is stopped, or paused on another playlist. The flags are cleared so the track
	                // starts only once.
	                if (autoPlayTrack >= 0)
	                {
	                    // The same guard as in refreshPlaylistAdapter, so a running track of this
	                    // list is not restarted by the request.
	                    if (audioService.isStopped() ||
	                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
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

	            // Indicators are updated last, after the playlist fields are settled.
	            updateShuffleIndicator(getShuffleMode());
	            updateRepeatIndicator(getRepeatMode());
	        }

	        // Called when the connection with the service disconnects unexpectedly
	        @Override
	        public void onServiceDisconnected(ComponentName className)
	        {
	            // Only serviceBound is cleared; serviceBinding stays as it was until onStop.
	            serviceBound = false;
	        }
	    };

	    /********************************
	     * Inner classes
	     ********************************/

	    public class AudioServiceReceiver extends BroadcastReceiver
	    {
	        /**
	         * Turns player broadcasts into UI updates.
	         */
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            // The action decides the branch; broadcasts that arrive while another list is
	            // playing return before this is used.
	            String action = intent.getAction();

	            // Only react while our playlist is the one in the service
	            if (!isPlaylistPlaying()) return;

	            if ("com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED".equals(action))
	            {
	                String stateStr = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.STATE");
	                intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE", 0);
	                // valueOf throws if the state extra is missing or names no PlaybackState
	                // constant.
	                PlaybackState state = PlaybackState.valueOf(stateStr);
	                switch (state)
	                {
	                    // Preparing shows the new title and the pause button, and resets the bar
	                    // and time to zero before playback starts.
	                    case Preparing:
	                        if (audioService != null)
	                        {
	                            setTrackTitle(audioService.getNowPlayingText());
	                        }
	                        updatePlayPauseButtons(true);
	                        stopTitleBlink();
	                        if (seekBar != null)
	                        {
	                            seekBar.setProgress(0);
	                        }
	                        setCurrentTime("0:00");
	                        break;
	                    // Playing runs a full refresh, which also starts the once-a-second
	                    // progress updates.
	                    case Playing:
	                        refreshPlaybackUi();
	                        updatePlayPauseButtons(true);
	                        stopTitleBlink();
	                        break;
	                    // Paused shows play and starts the blinking time label.
	                    case Paused:
	                        updatePlayPauseButtons(false);
	                        if (titleBlinker != null)
	                        {
	                            titleBlinker.start();
	                        }
	                        break;
	                    // The seek bar may have been cleared by onStop, so it is looked up again
	                    // before being reset.
	                    case Stopped:
	                        if (seekBar == null)
	                        {
	                            seekBar = (SeekBar)findViewById(R.id.seekbar);
	                        }
	                        if (seekBar != null)
	                        {
	                            seekBar.setProgress(0);
	                        }
	                        setCurrentTime("0:00");
	                        updatePlayPauseButtons(false);
	                        stopTitleBlink();
	                        // A stopped player blanks the title unless it already reads "no
	                        // track".
	                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                        {
	                            setTrackTitle("");
	                        }
	                        break;
	                }
	                // Rows are redrawn after every state change so each row's play state follows
	                // the player.
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
	                {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else if ("com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED".equals(action))
	            {
	                // Position updates move the bar only once refreshPlaybackUi has found it.
	                if (seekBar != null)
	                {
	                    int seekPos = intent.getIntExtra("com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(seekPos);
	                    setCurrentTime(TimeFormatter.format(seekPos));
	                }
	            }
	            else if ("com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	            {
	                String title = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT");
	                // An empty now-playing text shows "no track".
	                if (title == null || title.length() == 0)
	                {
	                    title = getString(R.string.no_track);
	                }
	                else if (audioService != null && audioService.getPlayerState() == PlaybackState.Stopped &&
	                    statusText != null && !statusText.equals(getString(R.string.no_track)))
	                {
	                    // Keep the title blank while stopped, unless 'No track' is shown
	                    title = "";
	                }
	                setTrackTitle(title);
	            }
	            else if ("com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED".equals(action))
	            {
	            }
	            else if ("com.example.dev18.hebrewaudiobible.broadcast.ERROR".equals(action))
	            {
	                // Errors replace the title text; a missing message changes nothing.
	                String errorMessage = intent.getStringExtra("com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE");
	                if (errorMessage != null)
	                {
	                    setTrackTitle(errorMessage);
	                }
	            }
	        }
	    }

	    /**
	     * Registered and unregistered with the others in onStart and onStop.
	     */
	    public class SetRingtoneReceiver extends BroadcastReceiver
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();

	            if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
	            {
	            }
	            else if ("com.example.dev18.hebrewaudiobible.SetRingtoneService.ERROR".equals(action))
	            {
	            }
	        }
	    }

	    /**
	     * Installs playlists the manager loaded or expanded, starts an expansion when loading
	     * failed, and stops the refresh animation on expansion errors.
	     */
	    public class PlaylistManagerReceiver extends BroadcastReceiver
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            if ("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	            {
	                // Computed before the playlist field is replaced, so it compares the service's
	                // list with the old on-screen list; no service, or a service without a list,
	                // also counts as current.
	                boolean isCurrentPlaylist = (audioService == null) ||
	                    (audioService.getPlaylist() == null) ||
	                    audioService.getPlaylist().isSamePlaylist(playlist);

	                // If there are any options that were customized on the service or
	                // have been applied to the new playlist, be sure to restore them.
	                RepeatMode repeatMode = getRepeatMode();
	                // The modes come from preferences, not from the loaded file, so the user's
	                // latest choices override whatever the file stored.
	                ShuffleMode shuffleMode = getShuffleMode();

	                // The manager hands over its result through its static current-playlist slot,
	                // not through the intent; if it is null, nothing changes.
	                Playlist p = Audio239940_PlaylistManager.getCurrentPlaylist();
	                if (p != null)
	                {
	                    playlist = p;
	                    playlist.repeatMode = repeatMode;
	                    playlist.shuffleMode = shuffleMode;
	                    // updatePlaylistForService runs before the adapter refresh, so an index it
	                    // moves is already set when the rows are redrawn.
	                    updatePlaylistForService(playlist);
	                    refreshPlaylistAdapter();
	                    updateShuffleIndicator(getShuffleMode());
	                    updateRepeatIndicator(getRepeatMode());
	                    // The loaded list is written back to the file right away, with the modes
	                    // just applied.
	                    savePlaylistFile();
	                    if (audioService != null)
	                    {
	                        // The list is handed to the service again here when the old on-screen
	                        // list matched the service's list.
	                        if (isCurrentPlaylist)
	                        {
	                            audioService.setPlaylist(playlist);
	                            audioService.startPosition = 0;
	                        }
	                    }
	                    // The UI is refreshed after the hand-over, so isPlaylistPlaying compares
	                    // the new list with the service.
	                    refreshPlaybackUi();
	                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == PlaybackState.Paused)
	                    {
	                        // Blink the playback status indicator
	                        if (titleBlinker != null)
	                        {
	                            titleBlinker.start();
	                        }
	                    }
	                }
	            }
	            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	            {
	                // A missing or unusable saved file triggers a full expansion from the resource
	                // arrays.
	                expandPlaylist();
	            }
	            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	            {
	                // Same steps as PLAYLIST_LOADED, except that no save is started here, because
	                // the expand request already asked the manager to save afterwards.
	                boolean isCurrentPlaylist = (audioService == null) ||
	                    (audioService.getPlaylist() == null) ||
	                    audioService.getPlaylist().isSamePlaylist(playlist);

	                // If there are any options that were customized on the service or
	                // have been applied to the new playlist, be sure to restore them.
	                RepeatMode repeatMode = getRepeatMode();
	                ShuffleMode shuffleMode = getShuffleMode();

	                Playlist p = Audio239940_PlaylistManager.getCurrentPlaylist();
	                if (p != null)
	                {
	                    playlist = p;
	                    playlist.repeatMode = repeatMode;
	                    playlist.shuffleMode = shuffleMode;
	                    // The playlist is handed to the service before the rows are refreshed, as
	                    // in PLAYLIST_LOADED.
	                    updatePlaylistForService(playlist);
	                    refreshPlaylistAdapter();
	                    updateShuffleIndicator(getShuffleMode());
	                    updateRepeatIndicator(getRepeatMode());
	                    if (audioService != null)
	                    {
	                        if (isCurrentPlaylist)
	                        {
	                            audioService.setPlaylist(playlist);
	                            audioService.startPosition = 0;
	                        }
	                    }
	                }
	                // The animation stops even when the manager returned no playlist.
	                stopRefreshAnimation();
	            }
	            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	            {
	            }
	            else if ("com.dalvitix.dev18.hebrewaudiobible.Audio239940.PlaylistManager.broadcast.ERROR".equals(action))
	            {
	                // The status extra is an enum name; valueOf throws if it names no
	                // PlaylistStatus constant.
	                String statusStr = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS");
	                if (statusStr != null)
	                {
	                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
	                    switch (status)
	                    {
	                        case ERROR_LOADING:
	                            break;

	                        // Only an expansion error changes the UI, by stopping the refresh
	                        // animation.
	                        case ERROR_EXPANDING:
	                            // Stop the refresh animation if it's running
	                            stopRefreshAnimation();
	                            break;

	                        case ERROR_SAVING:
	                            break;
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * Any of the four cache broadcasts redraws every row, since the intent is not inspected to
	     * find the affected track.
	     */
	    public class AudioCacheServiceReceiver extends BroadcastReceiver
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            if (recyclerView != null && recyclerView.getAdapter() != null)
	            {
	                recyclerView.getAdapter().notifyDataSetChanged();
	            }
	        }
	    }


}
