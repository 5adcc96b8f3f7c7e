/*
 * Plays the tracks of a Playlist, keeping at most one MediaPlayer at a time, driven by the action
 * intents in onStartCommand, by player and audio-focus callbacks, and by the bound activity
 * calling its getters, seekTo and setters. A PLAY for another list fires that list's load intent
 * and waits; the loader's static hook posts the loaded list back to the main thread, which then
 * plays it. Every state change goes through setState, which copies it into the playlist,
 * broadcasts it locally and rebuilds the notification. stop releases the player, remembers the
 * interrupted track and position for resumePlayback, and calls stopSelf.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a section's playlist in the background. The activity binds to it (ServiceBinder) and
 * sends it the actions below with startService; it answers with local broadcasts. While a track
 * plays it runs in the foreground with a notification whose controls send the same actions.
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Intent actions handled in onStartCommand; the notification buttons send the same ones.
	 */
	public static final String ACTION_START = "com.example.dev18.hebrewaudiobible.audio.action.START";
	public static final String ACTION_PLAY = "com.example.dev18.hebrewaudiobible.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.example.dev18.hebrewaudiobible.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.example.dev18.hebrewaudiobible.audio.action.STOP";
	public static final String ACTION_NEXT = "com.example.dev18.hebrewaudiobible.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.example.dev18.hebrewaudiobible.audio.action.PREVIOUS";

	/**
	 * Extras read from incoming actions or written into the outgoing broadcasts.
	 */
	public static final String EXTRA_TRACK_INDEX = "com.example.dev18.hebrewaudiobible.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.example.dev18.hebrewaudiobible.extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.dev18.hebrewaudiobible.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.example.dev18.hebrewaudiobible.extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.example.dev18.hebrewaudiobible.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.example.dev18.hebrewaudiobible.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.dev18.hebrewaudiobible.extra.ERROR_MESSAGE";

	/**
	 * Local broadcasts, each sent with CATEGORY_DEFAULT added by send.
	 */
	public static final String BROADCAST_STATE_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.example.dev18.hebrewaudiobible.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.example.dev18.hebrewaudiobible.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * The foreground notification and the paused one share this id, so each replaces the other.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks; set and read on the main thread. */
	private static AudioService instance;

	/** Where, in ms, the next prepared track starts; used once. */
	public int startPosition;

	/**
	 * When true, onPrepared starts the track at stoppedPosition if it is the same item as
	 * stoppedItem.
	 */
	private boolean resumePlayback;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private MediaPlayer player;
	/** The track in the player, and what the player was given for it. */
	private AudioItem currentItem;
	/**
	 * The asset path, cached file path or URL actually given to the player; isStreaming compares
	 * it with the item's source.
	 */
	private String dataSource;
	/** The track last stopped part way and where; resumePlayback starts it there again. */
	private AudioItem stoppedItem;
	private int stoppedPosition;
	/**
	 * Set when playing audio is paused for a transient focus loss, so that regaining focus resumes
	 * it.
	 */
	private boolean resumeOnFocusGain;
	/** A PLAY that waits for its playlist to be loaded by the section's manager. */
	private String pendingPlaylistId;
	/**
	 * The index to play once the pending list arrives; -1 means the list's current track.
	 */
	private int pendingIndex;

	private AudioManager audioManager;
	private NotificationManager notificationManager;
	private final PlayerListener playerListener = new PlayerListener();

	/**
	 * Fires when audio output is about to switch to the speaker, for example when headphones are
	 * unplugged; pause does nothing unless playing.
	 */
	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			pause();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Lets the static deliver hook reach this running service.
		instance = this;
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on, and notifications there need one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Registered for the whole life of the service and unregistered in onDestroy.
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(noisyReceiver);
		releasePlayer();
		// Focus is given up here too, since the service can be destroyed without passing through
		// stop.
		audioManager.abandonAudioFocus(playerListener);
		stopForeground(true);
		// Cleared only when it still points to this service, so a newer instance is not lost.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action matches no branch and changes nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			// Without the extra, the previous player type is kept.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A missing playlist id, or the id of the list already held, plays from the current
			// list instead of loading.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Another list: its manager loads it and hands it to onPlaylistLoaded, which plays it.
				pendingPlaylistId = null;
				if (loadIntent != null)
				{
					try
					{
						loadIntent.send();
						// Setting this after send is enough: deliver posts to the main thread,
						// which is busy running this method, so the loaded list cannot be handled
						// before the id is stored.
						pendingPlaylistId = playlistId;
						pendingIndex = index;
					}
					catch (PendingIntent.CanceledException e)
					{
					}
				}
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			// next returns false at the end of a non-repeating list, and then the current track
			// keeps playing.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				prepareCurrent();
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.size() > 0)
			{
				// Before the first track (no repeat) the first one starts over.
				playlist.previous();
				prepareCurrent();
			}
		}
		// After the system kills the service it is not recreated.
		return START_NOT_STICKY;
	}

	/** Called by the playlist managers on their worker thread after loading a list. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		deliver(playlist);
	}

	/** Called by the playlist managers on their worker thread after expanding a list. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		deliver(playlist);
	}

	private static void deliver(final Playlist loaded)
	{
		// Posting moves the hand-over from the manager's worker thread to the main thread, where
		// every other field of the service is used.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// A list that arrives with no pending request, or for a different id, is dropped.
				if (service != null && loaded != null && service.pendingPlaylistId != null
					&& service.pendingPlaylistId.equals(loaded.id))
				{
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.play(service.pendingIndex);
				}
			}
		});
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setResumePlayback(boolean resumePlayback)
	{
		this.resumePlayback = resumePlayback;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public PlaybackState getPlayerState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	/** The current track comes from the network rather than from a file or the cache. */
	public boolean isStreaming()
	{
		// A URL track played from its cached file has a dataSource different from its source, so
		// it does not count as streaming.
		return currentItem != null && currentItem.isUrl() && currentItem.source.equals(dataSource);
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The track's title, else its file name; the "no track" text while nothing plays. */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return getString(R.string.no_track);
		}
		if (currentItem.title != null && currentItem.title.trim().length() > 0)
		{
			return currentItem.title;
		}
		// The part after the last '/'; for "torah/gen1.mp3" that is "gen1.mp3", and a source
		// without '/' is returned whole because lastIndexOf gives -1.
		return currentItem.source.substring(currentItem.source.lastIndexOf('/') + 1);
	}

	/** In ms; -1 while no track is prepared. */
	public int getDuration()
	{
		// In Stopped there is no player, and in Preparing its duration is not known yet, hence the
		// guard.
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (isPlaying() || isPaused())
		{
			player.seekTo(position);
			// Other states ignore the seek.
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at index, or the list's current one (else the first) when index names none.
	 * The paused track in the player goes on from where it paused.
	 */
	private void play(int index)
	{
		// Without a list or tracks, a PLAY does nothing.
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// Example: index -1 with current index 3 plays track 3; if the current index is not
			// valid either, track 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		// Only a paused player holding this same track resumes; any other case, even a playing
		// same track, prepares it from the start.
		if (isPaused() && playlist.getItem(index).isSameItem(currentItem))
		{
			resume();
		}
		else
		{
			prepareCurrent();
		}
	}

	/** Loads the list's current track into a new player, which starts it once prepared. */
	private void prepareCurrent()
	{
		// The old player is released before currentItem changes, so at most one player exists.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		// Keeps the CPU running while the track plays with the screen off.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(playerListener);
		player.setOnCompletionListener(playerListener);
		player.setOnErrorListener(playerListener);
		try
		{
			if (currentItem.isAsset())
			{
				// A set folder is prefixed, so folder "torah" and source "gen1.mp3" open
				// "torah/gen1.mp3" from the assets.
				dataSource = playlist.folder != null && playlist.folder.length() > 0
					? playlist.folder + "/" + currentItem.source : currentItem.source;
				AssetFileDescriptor descriptor = getAssets().openFd(dataSource);
				// setDataSource taking an AssetFileDescriptor exists only from Android N; older
				// versions pass the descriptor, offset and length separately.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					player.setDataSource(descriptor);
				}
				else
				{
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
				// The player no longer needs the descriptor once setDataSource has returned.
				descriptor.close();
			}
			else
			{
				dataSource = getPlayableSource(currentItem);
				player.setDataSource(dataSource);
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			// fail stops and reports, and the early return keeps prepareAsync from running on the
			// failed player.
			fail();
			return;
		}
		// The state changes before prepareAsync, so listeners see Preparing before onPrepared can
		// report Playing.
		setState(PlaybackState.Preparing);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText();
		// Preparing asynchronously keeps network sources from blocking the main thread; onPrepared
		// continues from here.
		player.prepareAsync();
	}

	/** What to play for a file or remote track. */
	private String getPlayableSource(AudioItem item)
	{
		// A track saved in the app's audio cache (the file the sections make current) plays from
		// its cached file.
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.SECTIONS_CACHE_FILE);
		// The existence check makes an entry whose file has been deleted fall back to the source
		// itself.
		if (cache != null && cache.isInCache(item.source) && new File(cache.getPath(item.source)).exists())
		{
			return cache.getPath(item.source);
		}
		return item.source;
	}

	private void resume()
	{
		// If focus is refused, the track stays paused.
		if (isPaused() && requestAudioFocus())
		{
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause()
	{
		if (isPlaying())
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		// The position is kept only when the player really runs or is paused; while Preparing it
		// has no valid position.
		if (isPaused() || (isPlaying() && player.isPlaying()))
		{
			stoppedItem = currentItem;
			stoppedPosition = player.getCurrentPosition();
		}
		// The position must be read before the player is released.
		releasePlayer();
		currentItem = null;
		dataSource = null;
		// Focus is abandoned only when stopped, not on pause.
		audioManager.abandonAudioFocus(playerListener);
		setState(PlaybackState.Stopped);
		sendNowPlayingText();
		// A still-bound activity keeps the service alive after this.
		stopSelf();
	}

	/** The track can't be played: playback stops and the activity is told why. */
	private void fail()
	{
		// The text is taken before stop clears currentItem; afterwards it would read "no track".
		String message = getString(R.string.audio_service_unable_to_play, getNowPlayingText());
		stop();
		// Sent after stop, so receivers get the Stopped state before the error.
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private boolean requestAudioFocus()
	{
		return audioManager.requestAudioFocus(playerListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
			== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The playlist keeps a copy of the state.
			playlist.playerState = newState;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
			.putExtra(EXTRA_PLAYER_TYPE, playerType));
		// Each state change rebuilds the notification, so its play or pause button matches the
		// state.
		updateNotification();
	}

	private void sendNowPlayingText()
	{
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** In the foreground while a track prepares or plays; a plain notification while paused. */
	private void updateNotification()
	{
		if (isStopped())
		{
			// Removes the notification along with the foreground state.
			stopForeground(true);
			return;
		}
		// Preparing counts as playing here, so a track being prepared already holds the
		// foreground.
		boolean playing = !isPaused();
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_notification_play)
			.setContentTitle(getNowPlayingText())
			.setOngoing(playing)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.ownerClass)
				.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
			.addAction(R.drawable.ic_notification_previous, getString(R.string.audio_service_previous), controlIntent(ACTION_PREVIOUS))
			.addAction(playing ? R.drawable.ic_notification_pause : R.drawable.ic_notification_play,
				getString(playing ? R.string.audio_service_pause : R.string.audio_service_play),
				controlIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
			.addAction(R.drawable.ic_notification_next, getString(R.string.audio_service_next), controlIntent(ACTION_NEXT))
			.addAction(R.drawable.ic_notification_stop, getString(R.string.audio_service_stop), controlIntent(ACTION_STOP))
			.build();
		// Playing or preparing keeps the service in the foreground with an ongoing notification.
		if (playing)
		{
			startForeground(NOTIFICATION_ID, notification);
		}
		else
		{
			// While paused the service leaves the foreground but keeps the notification; it is
			// posted again as a dismissable one under the same id.
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private PendingIntent controlIntent(String action)
	{
		// Every control uses request code 0 and differs only by action, which is enough for the
		// system to keep the four PendingIntents apart.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	/** The player's and the audio focus's events. */
	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			// Example: with resumePlayback set and the track last stopped at 42000 ms, that track
			// starts at 42000; any other track starts at startPosition.
			int start = resumePlayback && AudioItem.areSame(currentItem, stoppedItem) ? stoppedPosition : startPosition;
			// Cleared right away, so a requested start position applies to one track only.
			startPosition = 0;
			if (start > 0)
			{
				mp.seekTo(start);
			}
			if (requestAudioFocus())
			{
				mp.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				// Without focus the prepared track waits as Paused; PLAY or the notification
				// button resumes it.
				setState(PlaybackState.Paused);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// A false result from next, at the end of a non-repeating list, stops playback.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
			{
				prepareCurrent();
			}
			else
			{
				stop();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			fail();
			// Returning true marks the error as handled, so the player does not call onCompletion
			// afterwards.
			return true;
		}

		@Override
		public void onAudioFocusChange(int change)
		{
			if (change == AudioManager.AUDIOFOCUS_GAIN)
			{
				// Only a pause caused by a transient loss resumes here, not one the user chose.
				if (resumeOnFocusGain)
				{
					resume();
				}
				resumeOnFocusGain = false;
			}
			else if (isPlaying())
			{
				pause();
				// A permanent loss pauses without resuming later; transient losses, ducking ones
				// included, pause and resume on regain.
				resumeOnFocusGain = change != AudioManager.AUDIOFOCUS_LOSS;
			}
		}
	}
}
