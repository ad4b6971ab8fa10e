package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in its default preferences.
 */
public final class PodcastPreferences {

    /** The player type set under "player_type"; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
