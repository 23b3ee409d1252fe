package com.melrarix.muzikamo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist (being written: only the state enum so far).
 */
public class AudioService extends Service {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
