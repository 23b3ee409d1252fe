package unnamed;

/**
 * The stream details of a track, as a track-info lookup delivers them.
 */
public class TrackInfo extends StreamInfo {
}
