package com.mivorio.dev245803.app338311;

import java.util.Locale;

/**
 * Formats a playback position for the controls.
 */
public final class TimeFormatter {

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
