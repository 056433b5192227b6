/*
 * Static helpers that report connectivity and open the system wireless settings. getNetworkType
 * produces the value both listeners post. It and openWirelessSettings use the Application stored
 * by NetworkManager.init, and throw if init has not run, while isNetworkConnected takes its own
 * Context. Android 10 and above read the active network's capabilities, and older releases read
 * NetworkInfo.
 */
package io.library.android.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import io.library.android.net.type.NetType;

/**
 * 网络状态工具类
 */
public class NetworkUtils {

    /**
     * 打开无线设置界面
     */
    public static void openWirelessSettings() {
        Context context = NetworkManager.getDefault().getApplication();
        // The Application is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start the
        // settings screen from it.
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * 网络已连接（有线、无线）
     *
     * @param context 上下文对象
     * @return 是否已连接
     */
    @SuppressWarnings({"all"})
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return false;
            }

            // Only these three transports count. An active network on any other transport gives
            // false.
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } else {
            // Any connected network counts here, not only the active one.
            NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfos) {
                if (ni.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取网络的类型
     *
     * @return NetType
     */
    public static NetType getNetworkType() {
        NetType netType;
        Context context = NetworkManager.getDefault().getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return NetType.NONE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return NetType.NONE;
            }

            // Without the internet capability, the result is NONE even when a network is active.
            // With it, only a Wi-Fi transport gives WIFI; any other transport, ethernet for
            // example, is reported as MOBILE.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    netType = NetType.WIFI;
                } else {
                    netType = NetType.MOBILE;
                }
            } else {
                netType = NetType.NONE;
            }
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return NetType.NONE;
            }

            netType = NetType.NONE;
            // Only these two types map to a value. An active ethernet network stays NONE here,
            // unlike in the branch above.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// 手机流量
                netType = NetType.MOBILE;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {// WiFi
                netType = NetType.WIFI;
            }
        }

        return netType;
    }

    /**
     * 判断当前网络是否是WiFi
     *
     * @return <code>true</code> 当前网络是WiFi<br><code>false</code>不是WiFi
     */
    public static boolean isWifiAvailable() {
        // Performs the full lookup each call, so it also needs init to have run.
        return getNetworkType() == NetType.WIFI;
    }
}
