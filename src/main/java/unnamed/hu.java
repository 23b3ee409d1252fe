package unnamed;

import android.view.MenuItem;

import com.melrarix.muzikamo.R;

/**
 * Shows and ends the refresh progress on a menu item: b starts it, a ends it.
 */
public final class hu {

    private hu() {
    }

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
