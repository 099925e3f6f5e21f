/*
 * Both checks read the active network from ConnectivityManager at the moment of the call and keep
 * no state of their own. context must be set before the first call, since getActiveNetworkInfo
 * calls it directly. isAllowed is isAvailable with roaming also excluded.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network whether downloads can run now.
 */
final class NetworkChecker {

    /**
     * The application context, handed over by AudioCacheService.onCreate.
     */
    static volatile Context context;

    private NetworkChecker() {
    }

    /**
     * True while the active network is connected.
     */
    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * True while the active network is connected and not roaming, so queued downloads may start
     * on their own.
     */
    static boolean isAllowed() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && !info.isRoaming();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
