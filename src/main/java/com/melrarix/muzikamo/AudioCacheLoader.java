package com.melrarix.muzikamo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the private file FILENAME, registers it under that name with
 * AudioCacheService, and tells so: LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE (what the service is to do with a loaded map) passed on.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.melrarix.muzikamo.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.melrarix.muzikamo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.melrarix.muzikamo.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrarix.muzikamo.extra.FILENAME", filename);
        broadcast.putExtra("com.melrarix.muzikamo.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.melrarix.muzikamo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
