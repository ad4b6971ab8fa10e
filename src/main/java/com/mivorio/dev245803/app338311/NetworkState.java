/*
 * Answers from the system's active network whether it is connected and, for downloads, whether
 * that network is Wi-Fi; both questions reach the connectivity service through the context that
 * AudioCacheMap.applicationContext() returns.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity whether the network can be used.
 */
public final class NetworkState {

    /**
     * Null when there is no context yet, no connectivity service, or no active network; both
     * callers then answer false.
     */
    private static NetworkInfo activeNetwork() {
        Context context = AudioCacheMap.applicationContext();
        if (context == null) return null;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Downloads are allowed on Wi-Fi only. */
    public static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        // A connected mobile network still answers false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
