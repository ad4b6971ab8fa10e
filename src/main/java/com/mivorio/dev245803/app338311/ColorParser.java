package com.mivorio.dev245803.app338311;

import android.graphics.Color;

/**
 * Reads colours written as #RRGGBB or #AARRGGBB.
 */
public final class ColorParser {

    /** Throws IllegalArgumentException for text that is not a colour. */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
