package unnamed;

/**
 * Receives a track's metadata; null when there is none.
 */
public interface TrackMetadataListener {

    void onMetadata(TrackMetadata trackMetadata);
}
