package unnamed;

/**
 * A cache action waiting for the cache service; the screen only keeps and drops it.
 */
public final class CacheAction {
}
