/*
 * Reads and writes the app's settings in one private SharedPreferences file, and measures or
 * empties the cache directory and the saved-images directory under the app's files directory.
 * Every member is static and reaches the Application through AppUtils, so AppUtils must already
 * hold it when any of these is called.
 */
package io.galvafen.library.mvp;

import android.content.Context;
import android.content.SharedPreferences;

import io.galvafen.library.mvp.util.AppUtils;

import java.io.File;

/**
 * The app's key-value settings (one SharedPreferences file) and its local data directories.
 */
public final class Config {
    private static final String PREFS_NAME = "app_config";

    private Config() {
    }

    /**
     * Private mode means only this app can read or write the settings file.
     */
    private static SharedPreferences prefs() {
        return AppUtils.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following getString already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Directory for the app's saved images, created on demand. */
    public static String getImagePath() {
        File dir = new File(AppUtils.getApp().getFilesDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly, e.g. path + "a.jpg".
        return dir.getAbsolutePath() + File.separator;
    }

    /** Bytes held in the app's cache and saved images. */
    public static long getAppDataSize() {
        // Calling getImagePath here creates the images directory if it is missing, and an empty
        // directory then counts as 0 bytes.
        return sizeOf(AppUtils.getApp().getCacheDir()) + sizeOf(new File(getImagePath()));
    }

    /** Deletes the cache and saved images; the settings (the sign-in among them) stay. */
    public static void clearAppData() {
        delete(AppUtils.getApp().getCacheDir());
        delete(new File(getImagePath()));
    }

    private static long sizeOf(File file) {
        // A missing file or directory counts as 0, and a directory whose listing fails (listFiles
        // returns null) adds nothing.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void delete(File file) {
        // Only the contents are removed and the given directory itself stays. Subdirectories are
        // emptied first, because File.delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    delete(child);
                }
                child.delete();
            }
        }
    }
}
