package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's details from its ICY (SHOUTcast/Icecast) response: bit rate (icy-br), sample
 * rate (icy-sr), content type, channels and bit-rate mode from the first MP3 frame, and the title
 * from the first metadata block, or the station name (icy-name) when that block names no title. A
 * stream sent without a length is live.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        this.source = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return null;
            }
            StreamInfo info = new StreamInfo();
            info.onDemand = connection.getContentLength() >= 0 ? 1 : 0;
            info.bitRate = parseInt(connection.getHeaderField("icy-br"));
            info.sampleRate = parseInt(connection.getHeaderField("icy-sr"));
            info.format = connection.getContentType() != null ? connection.getContentType() : "";
            String name = connection.getHeaderField("icy-name");
            // Every icy-metaint bytes of audio, one length byte (in 16-byte units) and that much
            // metadata: StreamTitle='...';StreamUrl='...'; padded with zeros.
            int metaInt = parseInt(connection.getHeaderField("icy-metaint"));
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] audio = new byte[Math.max(metaInt, 0)];
            in.readFully(audio);
            // Channels and the bit-rate mode come from the first frame of the audio before the
            // first metadata block, or of the whole body when there is no metadata.
            try {
                StreamInfo frame = AssetTrackInfoTask.read(metaInt > 0 ? new ByteArrayInputStream(audio) : in);
                info.channels = frame.channels;
                info.bitRateMode = frame.bitRateMode;
            } catch (EOFException e) {
                // no whole frame there: both stay unknown
            }
            if (metaInt > 0) {
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                String text = new String(metadata, "UTF-8");
                int start = text.indexOf("StreamTitle='") + 13;
                int end = text.indexOf("';", start);
                if (start >= 13 && end >= start) {
                    info.title = text.substring(start, end);
                }
            }
            if (info.title.length() == 0 && name != null) {
                info.title = name;
            }
            return info;
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int parseInt(String value) {
        return value != null ? Integer.parseInt(value.trim()) : 0;
    }
}
