package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action at a fixed interval on the main thread while running is set; the caller starts
 * it by posting tick and stops it by removing tick.
 */
public class BlinkTimer {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long intervalMillis = 500L;
    public final Runnable tick;

    public BlinkTimer(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.intervalMillis);
                }
            }
        };
    }
}
