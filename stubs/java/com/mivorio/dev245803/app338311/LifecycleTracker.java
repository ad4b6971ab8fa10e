package com.mivorio.dev245803.app338311;

import android.app.Activity;

/**
 * Stand-in for the analytics service's screen lifecycle tracker, which is not part of this app:
 * it lets the screens' calls run and records nothing.
 */
public final class LifecycleTracker {

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
