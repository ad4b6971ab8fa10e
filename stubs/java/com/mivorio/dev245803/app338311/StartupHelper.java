package com.mivorio.dev245803.app338311;

import android.app.Activity;

/**
 * Stand-in for the analytics service's session start, which is not part of this app: it lets the
 * call run and starts nothing.
 */
public final class StartupHelper {

    public static void init(Activity activity) {
    }
}
