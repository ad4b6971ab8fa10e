package com.mivorio.dev245803.app338311;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the analytics and ad banner service of the feed screen, which is not part of this
 * app: it records nothing, and its banner adds nothing to the layout.
 */
public final class ActivityTracker {

    public static void setupBanner(Activity activity, LinearLayout layout) {
    }

    public static void trackStart(Activity activity) {
    }

    public static void trackStop(Activity activity) {
    }

    public static void trackResume(Activity activity) {
    }

    public static void trackPause(Activity activity) {
    }

    public static void trackBackPress(Activity activity) {
    }

    public static void trackDestroy(Activity activity) {
    }
}
