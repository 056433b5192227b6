package io.galvafen.library.dswebview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.io.File;

/**
 * Clears what web pages left on the device: the WebView HTTP cache, web storage and the app's
 * WebView databases and cache directories.
 */
public final class WebUICacheHelper {
    private static final String TAG = "WebUICacheHelper";

    /** Legacy WebView database files in the app's databases directory. */
    private static final String[] WEBVIEW_DATABASES = {"webview.db", "webviewCache.db"};

    /** WebView cache directories inside the app's cache directory (old and Chromium layouts). */
    private static final String[] WEBVIEW_CACHE_DIRS = {"webviewCache", "org.chromium.android_webview", "WebView"};

    private WebUICacheHelper() {
    }

    /**
     * Runs on the main thread (posted there when called from another thread), as WebView
     * classes require.
     */
    public static void clearWebKitCache(Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable clear = new Runnable() {
            @Override
            public void run() {
                clearOnMainThread(appContext);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clear.run();
        } else {
            new Handler(Looper.getMainLooper()).post(clear);
        }
    }

    private static void clearOnMainThread(Context context) {
        try {
            WebView webView = new WebView(context);
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            webView.destroy();
        } catch (Throwable e) {
            // No WebView provider (e.g. it is being updated): the files below are still removed.
            Log.w(TAG, "clear WebView cache failed", e);
        }
        try {
            WebStorage.getInstance().deleteAllData();
            WebViewDatabase database = WebViewDatabase.getInstance(context);
            database.clearFormData();
            database.clearHttpAuthUsernamePassword();
        } catch (Throwable e) {
            Log.w(TAG, "clear web storage failed", e);
        }
        for (String name : WEBVIEW_DATABASES) {
            context.deleteDatabase(name);
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            for (String name : WEBVIEW_CACHE_DIRS) {
                deleteRecursively(new File(cacheDir, name));
            }
        }
    }

    private static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "could not delete " + file.getAbsolutePath());
        }
    }
}
