/*
 * Single entry point that picks the change-notification mechanism by SDK level: a
 * NetworkStateCallBackImpl registered with ConnectivityManager on Android 5.0 and above, or a
 * NetworkChangeBroadcastReceiver for the connectivity broadcast below it. Only the matching
 * listener is created, and every public method repeats the same SDK check to reach it. init stores
 * the Application and attaches the listener. It must run before any network-type lookup, because
 * NetworkUtils reads the Application through getApplication. Observer calls pass straight through,
 * and unregisterAllObservers also detaches the system listener recorded in the two flags.
 */
package io.library.android.net;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkManager {
    /**
     * 低于Android 5.0时，广播监听网络变化（网络状态）
     */
    private boolean networkStateReceiverRegistered = false;
    /**
     * 高于Android 5.0时，采用ConnetctManager.NetworkCallback() 类来代替BroadcasetReceiver来监听网络变化（网络是否可用）
     */
    private boolean networkStateCallBackRegistered = false;
    public static final String LOG_TAG = "----NetworkManager->>>>";
    /**
     * volatile lets the double-checked locking in getDefault hand other threads a fully
     * constructed instance.
     */
    private static volatile NetworkManager networkManager;
    private Application application;
    private NetworkChangeBroadcastReceiver networkChangeBroadcastReceiver;
    private NetworkStateCallBackImpl networkStateCallBack;

    /**
     * Package-private, so the receiver matches the same action it is registered for.
     */
    static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    private NetworkManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0+使用NetworkCallback 回调来监听
            this.networkStateCallBack = new NetworkStateCallBackImpl();
        } else {//5.0 以下使用传统的 BroadcastReceiver 来监听
            this.networkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver();
        }
    }

    public static NetworkManager getDefault() {
        if (networkManager == null) {
            synchronized (NetworkManager.class) {
                if (networkManager == null) {
                    networkManager = new NetworkManager();
                }
            }
        }
        return networkManager;
    }

    /**
     * 初始化
     *
     * @param application
     */
    public void init(Application application) {
        this.application = application;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0+ 使用 ConnectivityManager 回调来传递网络类型
            NetworkRequest networkRequest = new NetworkRequest.Builder().build();
            ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.registerNetworkCallback(networkRequest, networkStateCallBack);
                // The flag is set only when the service exists, so unregisterAllObservers never
                // tries to detach a callback that was not registered.
                networkStateCallBackRegistered = true;
            }
        } else {
            // Android 5.0 以下 广播传递网络类型，IntentFilter 中添加 NetworkManager::ANDROID_NET_CHANGE_ACTION 事件
            IntentFilter filter = new IntentFilter();
            filter.addAction(ANDROID_NET_CHANGE_ACTION);
            // Registered on the Application context, so delivery is not tied to any Activity's
            // lifetime.
            this.application.registerReceiver(networkChangeBroadcastReceiver, filter);
            networkStateReceiverRegistered = true;
        }
    }

    /**
     * 获取Application
     *
     * @return
     */
    public Application getApplication() {
        if (application == null) {
            // Reached when init has not run. NetworkUtils.getNetworkType and openWirelessSettings
            // both go through here.
            throw new RuntimeException("application 未初始化");
        }
        return application;
    }

    /**
     * 注册观察者
     *
     * @param register
     */
    public void registerObserver(Object register) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Registration needs no Application, so observers may be added before init. They
            // receive nothing until init attaches the listener.
            networkStateCallBack.registerObserver(register);
        } else {
            networkChangeBroadcastReceiver.registerObserver(register);
        }
    }

    /**
     * 取消某个观察者的所有监听
     *
     * @param register
     */
    public void unregisterObserver(Object register) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkStateCallBack.unregisterObserver(register);
        } else {
            networkChangeBroadcastReceiver.unregisterObserver(register);
        }
    }

    /**
     * 取消所有监听
     */
    public void unregisterAllObservers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The flag stops a second call from unregistering the callback again. After this,
            // events stop until init is called again.
            if (connectivityManager != null && networkStateCallBackRegistered) {// 注销NetworkCallback回调
                connectivityManager.unregisterNetworkCallback(networkStateCallBack);
                networkStateCallBackRegistered = false;
            }

            // Both the listener and all observers are dropped. Observers must register again after
            // a new init.
            networkStateCallBack.unregisterAllObservers();
        } else {
            networkChangeBroadcastReceiver.unregisterAllObservers();
            // The receiver is unregistered only once, guarded the same way as the callback above.
            if (application != null && networkStateReceiverRegistered) {// 注销广播接收者
                application.unregisterReceiver(networkChangeBroadcastReceiver);
                networkStateReceiverRegistered = false;
            }
        }
    }
}
