package com.melrarix.muzikamo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME with AudioCacheService to the private file of
 * that name, and tells so: SAVED, CANCELLED (no map registered under the name) or ERROR, with
 * FILENAME. Runs as a foreground service, as it is started as one.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(this.getString(R.string.audio_cache_title)).setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        if (map == null) {
            action = "com.melrarix.muzikamo.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.write(this, filename);
                action = "com.melrarix.muzikamo.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.melrarix.muzikamo.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrarix.muzikamo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
