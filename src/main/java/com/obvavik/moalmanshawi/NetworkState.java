/*
 * Reports whether the active network is connected at all, over Wi-Fi, or over mobile data, asking
 * ConnectivityManager afresh on each call. context must be set before the first query, or
 * activeNetwork throws a NullPointerException.
 */
package com.obvavik.moalmanshawi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Connectivity queries; the application context is set by {@link App} at start. */
public class NetworkState {

    static Context context;

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // A null NetworkInfo means there is no active network, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellularConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
