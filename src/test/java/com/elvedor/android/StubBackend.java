package com.elvedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.galvafen.library.mvp.util.CBaseUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helper: the stand-in backend shared by the tests (started once on a free port of 127.0.0.1,
 * with api.base.url set before any Application reads it), fresh mobile numbers, and a wait that idles
 * the main looper while the app talks to the backend.
 */
public final class StubBackend {
    private static StubServer server;
    private static int lastMobile;

    private StubBackend() {
    }

    /**
     * Call from @BeforeClass. One server serves all test classes: the app's Retrofit services are
     * built once and keep the first address they were given.
     */
    public static synchronized StubServer start() throws IOException {
        if (server == null) {
            server = StubServer.start();
            System.setProperty("api.base.url", server.getApiBaseUrl());
        }
        return server;
    }

    public static StubServer server() {
        return server;
    }

    /** A number not yet used in this run (the backend keeps its accounts across tests). */
    public static synchronized String newMobile() {
        lastMobile++;
        return String.format("139%08d", lastMobile);
    }

    /**
     * The app's Retrofit service held in the companion's lazy delegateName is made again, for this
     * test's Application: one made in a test class run before the backend started still points at
     * the default address.
     */
    public static void serviceOnTheBackend(Object companion, String delegateName, Class<?> service) throws Exception {
        Field delegate = companion.getClass().getDeclaredField(delegateName);
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, CBaseUtils.obtainAppComponentFromContext(RuntimeEnvironment.getApplication())
                .repositoryManager().obtainRetrofitService(service));
    }

    /**
     * For @BeforeClass, before any Application of the class exists: the service held in the lazy
     * field of holderClass, if built, is forgotten, to be built again on its next use (for the then
     * current app, and so for the backend's address).
     */
    public static void forgetService(String holderClass, String field, Class<?> service) throws Exception {
        Field holder = Class.forName(holderClass).getDeclaredField(field);
        holder.setAccessible(true);
        Object lazy = holder.get(null);
        if (!((kotlin.Lazy<?>) lazy).isInitialized()) {
            return;
        }
        Field initializer = lazy.getClass().getDeclaredField("initializer");
        Field value = lazy.getClass().getDeclaredField("_value");
        initializer.setAccessible(true);
        value.setAccessible(true);
        initializer.set(lazy, (kotlin.jvm.functions.Function0<Object>) () -> CBaseUtils
                .obtainAppComponentFromContext(io.galvafen.library.mvp.BaseContext.getInstance()).repositoryManager()
                .obtainRetrofitService(service));
        value.set(lazy, kotlin.UNINITIALIZED_VALUE.INSTANCE);
    }

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }
}
