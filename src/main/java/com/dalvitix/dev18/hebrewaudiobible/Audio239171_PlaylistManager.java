/*
 * Runs playlist work on an IntentService's single worker thread, reports each outcome by local
 * broadcast, and stores the latest status in SharedPreferences so other components can read it
 * through getStatus. LOAD reads a file through a PlaylistLoader, checks its age and puts a fresh
 * result in the static playlist. EXPAND builds a new playlist from that stored one plus four
 * string-array resources, and can then save it. SAVE writes the stored playlist. Cancellation
 * arrives on the main thread through onStartCommand and flags the service and the current loader
 * and expander, which is why those fields are volatile. Intents run one at a time in arrival
 * order, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left in playlist.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//loads, expands and saves playlists on a background thread
public class Audio239171_PlaylistManager extends IntentService {
  /**
   * Set on the main thread by ACTION_CANCEL and read on the worker thread. Nothing resets it, so
   * it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by every load and save. onStartCommand and onDestroy read it to cancel the work in
   * progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status. setStatus also writes it to preferences.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private static final String PREFS_NAME = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  public static final String ACTION_CANCEL = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.action.CANCEL";
  public static final String ACTION_LOAD = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.action.EXPAND";
  public static final String EXTRA_FILENAME = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev18.hebrewaudiobible.PlaylistManager.extra.PLAYLIST_ID";
  public static final String BROADCAST_ERROR = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Holds the last loaded or expanded playlist. It is the input for EXPAND and SAVE and is shared
   * with the package through the two accessors.
   */
  private static Playlist playlist;
  static void setPlaylist(Playlist _playlist) { playlist=_playlist; }
  static Playlist getPlaylist() { return playlist; }

  /**
   * True from the service's creation until its destruction, while it has intents to handle.
   */
  private static volatile boolean active;

  public Audio239171_PlaylistManager() {
    super("Audio239171_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here and cleared in onDestroy, so isActive reports whether an instance currently exists.
    active = true;
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * True while the manager runs; its list then reaches the activity by broadcast.
   */
  static boolean isActive(Context context) {
    return active;
  }

  @Override
  public void onDestroy() {
    //cancel loader unless a save is in progress
    if(status!=PlaylistStatus.SAVING &&
      loader!=null &&
      (loader.isReading() || loader.isWriting())
      ) {
      // The state is written directly, and this happens only while a read or write is under way.
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    //cancel expander
    if(expander!=null&&(expander.isPending()||expander.isRunning())) {
      // Only a pending or running expander is cancelled.
      expander.cancel();
    }

    active = false;
    super.onDestroy();
  }

  /**
   * Called by the system every time a client calls startService()
   * The Intent is also passed to onHandleIntent()
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, so CANCEL takes effect at once, even while onHandleIntent is
    // busy with an earlier intent.
    if(intent!=null) {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)) {
        cancelled=true;

        //cancel loader
        if(loader!=null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        //cancel expander
        if(expander!=null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent,
    // where CANCEL does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Called on the worker thread
   * Only 1 Intent is handled at a time
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist _playlist;
    if (intent != null) {
      final String action = intent.getAction();
      final String filename;
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the read starts, so isLoadingOrExpanding is true while the file
        // is read.
        setStatus(PlaylistStatus.LOADING);
        /* params */
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day. createLoadIntent passes 0, which turns the age
        // check off.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
        // A null or empty filename gives ERROR_LOADING and an error broadcast without any read.
        if (filename != null && !"".equals(filename)) {
          // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns a
          // playlist only when the file is fresh.
          _playlist = loadPlaylist(filename, maxAgeMillisecs);
          //continue only if neither this service, the loader nor the expander was cancelled
          if (!cancelled && (loader==null||!loader.isCancelled()) &&
            (expander==null||!expander.isCancelled())) {
            if (_playlist != null) {
              if(_playlist!=null) {
                // AudioService is told before the static playlist is replaced and before receivers
                // get the broadcast.
                AudioService.onPlaylistLoaded(_playlist);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                playlist = _playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                broadcastManager.sendBroadcast(i);
              }
            } else {
              // The NOT_LOADED broadcast carries the status name, so receivers can tell STALE from
              // NOT_FOUND or ERROR_LOADING.
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(i);
            }
          } else {
            // A cancel during the read ends as CANCELLED_LOADING with an error broadcast.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        /* params */
        _playlist = playlist; //temp reference to the playlist being expanded
        // With no stored playlist there is nothing to expand, so the error broadcast carries
        // neither filename nor id.
        if(_playlist!=null) {
          // The source id is kept so error broadcasts name the playlist that failed to expand.
          String oldId=_playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descRes_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving happens only when the flag is true and the filename is not empty. A null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean persist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,_playlist.id);
            expanded = null;
            return;
          } else {
            expanded = expandPlaylist(_playlist,
              filesResId, titlesResId, descRes_id, trackTypesResId);
          }

          // Checked again after expanding, because a cancel can arrive while expandPlaylist runs.
          if (cancelled||(expander!=null&&expander.isCancelled())) {
          /* cancelled */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,oldId);
            return;
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if(expanded!=null) {
              /* expanded playlist */
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the stored one, so a later SAVE writes it.
              playlist = expanded;
              i.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
              broadcastManager.sendBroadcast(i);
            }
            // The save runs after the EXPANDED broadcast, so the status goes EXPANDED, then
            // SAVING, then SAVED or ERROR_SAVING.
            if(persist) {
              /* save playlist */
              savePlaylist(expanded,filename);
            }
          } else {
          /* error expanding */
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,oldId);
          }
        } else {
        /* nothing to expand */
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // SAVE writes the stored playlist. savePlaylist sets SAVING again and reports an error for
        // a null playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
      } else if(ACTION_CANCEL.equals(action)) {
        //nothing to do; handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist _playlist = null;
    // The new loader goes into the field before reading, so a cancel from the main thread can
    // reach it mid-read.
    loader=new Playlist.PlaylistLoader();
    try {
      if (loader != null) {
        // The start time is taken before the read, so the age is measured from when the request
        // began.
        long timeStarted = System.currentTimeMillis();
        loader.read(Audio239171_PlaylistManager.this,filename);
        // A cancelled read returns null without changing status; a failed read sets ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (!loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          /* check age */
          long fileAge = timeStarted - loader.timestamp;
          // For example, starting at 10,000,000 with a file timestamp of 9,000,000 gives an age of
          // 1,000,000 ms, under a day, so the file is fresh. A negative age (a timestamp in the
          // future) counts as stale. A maxAge of 0 or less turns the check off.
          if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
          /* stale */
            setStatus(PlaylistStatus.STALE);
          } else {
          /* fresh */
          /* get playlist */
            _playlist = loader.createPlaylist(Audio239171_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);

          }
        }
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException because it is a subclass of it.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return _playlist;
  }

  private Playlist expandPlaylist(Playlist aPlaylist,
                                           int filesResId,
                                           int titlesResId,
                                           int descsResId,
                                           int trackTypesResId) {
    Playlist _expanded = null;
    if (aPlaylist != null) {
      Resources resources = getResources();
      if (resources != null) {
        // The expander starts from the source playlist's id and timestamp.
        expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.timestamp);
        if (expander != null) {
          // Each id must name an existing string-array resource, since getStringArray throws
          // Resources.NotFoundException for an unknown id.
          String[] files = resources.getStringArray(filesResId);
          String[] titles = resources.getStringArray(titlesResId);
          String[] descriptions = resources.getStringArray(descsResId);
          String[] types = resources.getStringArray(trackTypesResId);

          /* fields copied from aPlaylist */
          expander.filesPerForwardButtonPress = aPlaylist.filesPerForwardButtonPress;
          // These settings are copied so the expanded playlist keeps the source's playback and
          // storage options.
          expander.systemDirectoriesForTracks = aPlaylist.systemDirectoriesForTracks;
          expander.userDirectoryForTracks = aPlaylist.userDirectoryForTracks;
          expander.externalStorageDirectoryName = aPlaylist.externalStorageDirectoryName;
          expander.ownerClass = aPlaylist.ownerClass;

          // addTracks returns the expander for chaining, and build produces the new playlist.
          _expanded = expander.addTracks(files, titles, descriptions, types).build();
        }
      }
    }
    return _expanded;
  }

  //should be called on a background thread (called from onHandleIntent)
  private void savePlaylist(Playlist aPlaylist, String filename) {
    // A null playlist or a null or empty filename falls straight through to the ERROR_SAVING path
    // below.
    if (aPlaylist == null || filename ==null || "".equals(filename)) {
    } else {
      setStatus(PlaylistStatus.SAVING);
      //use the PlaylistLoader to write the file
      loader = new Playlist.PlaylistLoader(aPlaylist);
      if(loader==null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        { //saved
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(i);
        }
        // A successful write returns here, so only a null input or an IOException reaches the
        // error handling below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    //handle error
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  /**
   * commit writes synchronously, so the stored status is up to date before any broadcast that
   * follows.
   */
  private void setStatus(PlaylistStatus aStatus) {
    status = aStatus;
    //save status as preference in this package's SharedPreferences file
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if(prefs!=null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor!=null) {
        editor.putString(PREF_STATUS, aStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
   * name that is not a constant of the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if(prefs!=null) {
      if(prefs.contains(PREF_STATUS)) {
        status=PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper)==PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }

  /**
   * Builds an explicit intent for this service with the age check turned off.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD,null,context,Audio239171_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
    return intent;
  }

  /**
   * The error broadcast always carries the current status name. The filename and id are added only
   * when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS,status.name());
    if(filename!=null) { i.putExtra(EXTRA_FILENAME,filename); }
    if(playlistId!=null) { i.putExtra(EXTRA_PLAYLIST_ID,playlistId); }
    broadcastManager.sendBroadcast(i);
  }

  /**
   * The ACTION_ and BROADCAST_ constants begin with this prefix. The EXTRA_ constants use a
   * different one.
   */
  public static String getActionPrefix() {
    return "com.dalvitix.dev18.hebrewaudiobible.Audio239171.PlaylistManager.";
  }
}
