/*
 * Decides whether the device is online by asking the system ConnectivityManager, reached through
 * the application context that AppUtils.getApp() returns. On API 23 and up it inspects the active
 * Network's capabilities; on older devices it falls back to NetworkInfo.
 */
package io.galvafen.library.mvp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Tells whether the device currently has a connected network.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True if the active network is connected (API 23+: has the INTERNET capability). */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) AppUtils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, not as an error.
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Only INTERNET is checked, not VALIDATED, so a network that cannot yet reach the
            // internet (such as a captive portal) still counts as connected.
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
