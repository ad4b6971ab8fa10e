package com.mivorio.dev245803.app338311;

/**
 * What a stream server's status page says of its stream. empty() stands for no answer and is
 * compared by identity.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    public StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    /** 1 while the stream is on the air, 0 when it is not. */
    public int getStatus() {
        return streamStatus;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
