package com.mivorio.dev245803.app338311;

import android.content.Context;

/**
 * The app's playback settings, kept in its default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type set under "player_type"; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
