package com.mivorio.dev245803.app338311;

/**
 * The operations on the audio cache, shared by the cache map and the service that wraps it.
 */
public interface CacheServiceListener {

    /** Told of every status change of a cached URI. */
    interface Callback {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    String cacheDirectory();

    CacheItem getItem(String fileName);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgress(String fromUri, int progress);

    CacheItem.Status getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    void setStatus(String fromUri, int progress, CacheItem.Status status);

    void setFilePath(String fromUri, String path);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String generatePath(String fromUri);

    void setListener(Callback listener);
}
