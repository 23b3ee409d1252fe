package com.melrarix.muzikamo;

/**
 * One entry of the audio cache: the file a remote track is downloaded to, whether the download
 * is complete, the entry's status, and the track's saved position.
 */
public class CacheItem {

    /**
     * Download states set by the cache service, and play states set by the screen.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean downloaded;
    public Status state = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
