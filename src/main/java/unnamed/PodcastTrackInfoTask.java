package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a podcast episode's details from the first MP3 frame of its response body, as
 * AssetTrackInfoTask reads an asset's. The source it reports is the uri.
 */
public class PodcastTrackInfoTask extends TrackInfoTask<String> {

    public PodcastTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        this.source = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return null;
            }
            return AssetTrackInfoTask.read(connection.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
