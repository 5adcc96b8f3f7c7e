package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService put under FILENAME (putCacheMap) to that file in
 * internal storage, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // AudioCacheService starts it as a foreground service, on its "audio_cache" channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        Intent reply = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", filename);
        if (map != null) {
            try {
                map.save(this, filename);
                reply.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
