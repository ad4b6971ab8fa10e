package com.mivorio.dev245803.app338311;

/**
 * Receives a track's tags; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(ShoutcastInfo info);
}
