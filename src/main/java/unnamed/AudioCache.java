package unnamed;

import com.melrarix.muzikamo.CacheItem;

/**
 * The audio cache, as its service offers it.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
