/*
 * Loads a saved AudioCacheMap from internal storage on the IntentService worker thread and
 * publishes it in AudioCacheService under the same file name. A local broadcast always answers the
 * request, echoing FILENAME and MERGE_AND_DELETE so the receiver can match it to its request.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved in FILENAME, hands it to AudioCacheService (putCacheMap) and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME");

        // The reply starts as ERROR and only a successful load or a missing file changes its
        // action, so a null or empty name, or a read or parse failure, all answer ERROR.
        Intent reply = new Intent("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed through unchanged and defaults to false when absent; this
        // service only echoes it back.
        reply.putExtra("com.dalvitix.dev18.hebrewaudiobible.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalvitix.dev18.hebrewaudiobible.extra.MERGE_AND_DELETE", false));
        if (filename != null && filename.length() > 0) {
            try {
                // The map is published before the reply is sent, so a receiver handling LOADED can
                // already fetch it with getCacheMap.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
                reply.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.LOADED");
            } catch (FileNotFoundException e) {
                reply.setAction("com.dalvitix.dev18.hebrewaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent in every case, including the skipped read for an empty name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
