package com.mivorio.dev245803.app338311;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that AudioService plays a track through, with what it can do for that track.
 */
public class Player {

    public enum PlayerCapability {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private final boolean liveStream;

    Player(MediaPlayer mediaPlayer, boolean liveStream) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
    }

    /** A live stream has no position to seek to. */
    public boolean supports(PlayerCapability capability) {
        return !(capability == PlayerCapability.SEEK_TO && liveStream);
    }

    public void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }
}
