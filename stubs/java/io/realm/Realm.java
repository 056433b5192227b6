package io.realm;

import android.content.Context;

import java.io.Closeable;

/**
 * Start of the in-memory replacement for Realm (served only as a native library for Android
 * devices): the database is set up once by {@link #init} and opened by {@link #getDefaultInstance}.
 */
public class Realm implements Closeable {
    private static Context applicationContext;

    protected Realm() {
    }

    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static Realm getDefaultInstance() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    @Override
    public void close() {
    }
}
