package unnamed;

import android.os.AsyncTask;

/**
 * Reads a track's details in the background and hands them to the listener on the main thread:
 * onTrackInfoLoaded with the source read, or onTrackInfoFailed when doInBackground returns null.
 * A cancelled task tells the listener nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Listener {
        void onTrackInfoLoaded(String source, StreamInfo info);

        void onTrackInfoFailed();
    }

    private final Listener listener;
    protected String source;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            this.listener.onTrackInfoLoaded(this.source, info);
        } else {
            this.listener.onTrackInfoFailed();
        }
    }
}
