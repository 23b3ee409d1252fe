package unnamed;

/**
 * The answer of a track-info lookup.
 */
public final class TrackInfoLoader {

    private TrackInfoLoader() {
    }

    public interface Listener {

        void onLoaded(TrackInfo trackInfo);

        /**
         * statusCode -1 or -3 come with the response text.
         */
        void onError(String response, int statusCode);
    }
}
