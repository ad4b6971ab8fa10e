package com.mivorio.dev245803.app338311;

/**
 * The cache's record of one URI: its status, download progress, whether the file is complete, and
 * where it is stored.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    Status status = Status.NONE;
    int progress;
    boolean downloaded;
    String filePath = "";

    public static CacheItem create() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    /** True once the whole file has been downloaded. */
    public boolean isCached() {
        return downloaded;
    }
}
