package unnamed;

import android.view.MenuItem;

import com.melrarix.muzikamo.R;

/**
 * Shows and ends the refresh progress on a menu item.
 */
public final class RefreshProgress {

    private RefreshProgress() {
    }

    public static void start(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void stop(MenuItem item) {
        item.setActionView(null);
    }
}
