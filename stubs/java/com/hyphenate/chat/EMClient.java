/*
 * Unlike the SDK, which talks to a remote service, each call here ends in the in-process IMServer,
 * and connection listeners only ever hear onConnected, so disconnects and sign-outs from elsewhere
 * never reach the app.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMultiDeviceListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the Hyphenate IM SDK's client (com.hyphenate.*, not served): signs the user in to
 * the in-process IMServer with the IM account the app's backend handed out, and holds the chat,
 * group, contact and push managers. Calls with callbacks run on one SDK thread, as in the SDK.
 */
public class EMClient {
    private static final String TAG = "EMClient";
    private static final EMClient INSTANCE = new EMClient();

    private final ExecutorService sdkThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EMClient");
        thread.setDaemon(true);
        return thread;
    });
    private Context appContext;
    private EMOptions options;
    private boolean debugMode;
    private volatile String currentUser;
    private EMChatManager chatManager = new EMChatManager(this);
    private EMGroupManager groupManager = new EMGroupManager(this);
    private EMContactManager contactManager = new EMContactManager();
    private final EMPushManager pushManager = new EMPushManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<EMMultiDeviceListener> multiDeviceListeners = new CopyOnWriteArrayList<>();

    private final IMServer.Connection connection = new IMServer.Connection() {
        @Override
        public void onMessages(List<EMMessage> messages) {
            execute(() -> chatManager.onReceived(messages));
        }

        @Override
        public void onRecalled(List<EMMessage> messages) {
            execute(() -> chatManager.onRecalled(messages));
        }

        @Override
        public void onGroupEvent(IMServer.GroupEvent event, String groupId, String groupName, String user) {
            execute(() -> groupManager.onGroupEvent(event, groupId, groupName, user));
        }
    };

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the client up for the app; a new app (process) starts signed out with empty managers and
     * no listeners.
     */
    public synchronized void init(Context context, EMOptions options) {
        Context app = context.getApplicationContext();
        if (app != appContext) {
            if (currentUser != null) {
                IMServer.getInstance().logout(currentUser);
            }
            currentUser = null;
            chatManager = new EMChatManager(this);
            groupManager = new EMGroupManager(this);
            contactManager = new EMContactManager();
            connectionListeners.clear();
            multiDeviceListeners.clear();
            appContext = app;
        }
        this.options = options;
        com.hyphenate.util.PathUtil.getInstance().initDirs(app);
    }

    public EMOptions getOptions() {
        return options;
    }

    /**
     * Here this only gates the one log line written at login, whereas the SDK's debug mode turns
     * on its own logging throughout.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Checks the IM account with the IM server and connects; waiting messages then arrive. */
    public void login(String user, String password, EMCallBack callback) {
        execute(() -> {
            if (currentUser != null) {
                callback.onError(EMError.USER_ALREADY_LOGIN, "user already logged in");
                return;
            }
            List<EMMessage> waiting;
            try {
                waiting = IMServer.getInstance().login(user, password, connection);
            } catch (HyphenateException e) {
                callback.onError(e.getErrorCode(), e.getMessage());
                return;
            }
            currentUser = user;
            if (debugMode) {
                Log.d(TAG, "logged in as " + user);
            }
            callback.onSuccess();
            for (EMConnectionListener listener : connectionListeners) {
                listener.onConnected();
            }
            if (!waiting.isEmpty()) {
                chatManager.onReceived(waiting);
            }
        });
    }

    /**
     * unbindToken is ignored in this stub, while in the SDK true also unbinds the device's push
     * token.
     */
    public void logout(boolean unbindToken, EMCallBack callback) {
        execute(() -> {
            String user = currentUser;
            if (user != null) {
                IMServer.getInstance().logout(user);
            }
            currentUser = null;
            groupManager.clear();
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * These listeners are stored but never called in this stub, unlike the SDK, which reports
     * events from the user's other devices to them.
     */
    public void addMultiDeviceListener(EMMultiDeviceListener listener) {
        multiDeviceListeners.add(listener);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMPushManager pushManager() {
        return pushManager;
    }

    void execute(Runnable task) {
        sdkThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "SDK task failed", e);
            }
        });
    }
}
