package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a podcast episode's details from the response headers of its uri, leaving the body
 * unread: the content type is its format. The source it reports is the uri.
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
            StreamInfo info = new StreamInfo();
            info.onDemand = 1;
            info.format = connection.getContentType() != null ? connection.getContentType() : "";
            return info;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
