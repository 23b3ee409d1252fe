package unnamed;

/**
 * Technical details of a track for the track-info dialog: whether it is on demand, bit rate (kbps)
 * and its mode, sample rate (Hz), channels, format, and a stream's title.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int onDemand;
    public int bitRate;
    public int sampleRate;
    public int channels;
    public String bitRateMode = "";
    public String format = "";
    String title = "";

    /**
     * The shared instance that stands for "no details"; callers compare with it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's title, "" when there is none.
     */
    public String getTitle() {
        return this.title;
    }
}
