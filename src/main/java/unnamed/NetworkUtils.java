package unnamed;

/**
 * Whether queued downloads may resume. The app sets no download restriction, so they always may.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
