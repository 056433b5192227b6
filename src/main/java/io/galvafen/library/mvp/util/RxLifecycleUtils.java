package io.galvafen.library.mvp.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

/**
 * AutoDispose converters that end an Rx subscription with a LifecycleOwner, for use with {@code .as(...)}.
 */
public final class RxLifecycleUtils {

    private RxLifecycleUtils() {
    }

    /** Disposes the subscription when {@code owner} reaches {@code event}. */
    public static <T> AutoDisposeConverter<T> bindUntilEvent(LifecycleOwner owner, Lifecycle.Event event) {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, event));
    }

    /** Disposes the subscription at the event matching the one it was made in (create/destroy, start/stop, resume/pause). */
    public static <T> AutoDisposeConverter<T> bindLifecycle(LifecycleOwner owner) {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner));
    }
}
