package com.mivorio.dev245803.app338311;

/**
 * How the station screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
