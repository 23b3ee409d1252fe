package com.melrarix.muzikamo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download (KEY, its file PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which need not be the service's current one: in the map registered under that name if there is
 * one, else in the map read from the file (a new one when there is no file), and writes the file.
 * Tells so with SAVED or ERROR, with the extras of its intent. Runs as a foreground service, as
 * it is started as one.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(this.getString(R.string.audio_cache_title)).setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.melrarix.muzikamo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melrarix.muzikamo.extra.KEY");
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(intent.getStringExtra("com.melrarix.muzikamo.extra.PATH")).getName());
            map.setDownloaded(key, true);
            map.write(this, filename);
            action = "com.melrarix.muzikamo.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            action = "com.melrarix.muzikamo.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
