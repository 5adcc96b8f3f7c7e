package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME when that file
 * is not the one AudioCacheService has current, and saves it. It answers SAVED or ERROR with the
 * request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back with it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // AudioCacheService starts it as a foreground service, on its "audio_cache" channel.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.KEY");
        String path = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.PATH");

        Intent reply = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.ERROR");
        reply.putExtras(intent.getExtras());
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // the map in memory when there is one, else the saved one, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            reply.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
