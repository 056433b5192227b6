package com.elvedor.android;

import androidx.core.content.FileProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: FileProvider reads each authority's shared folders once into a static cache, but
 * every test has its own app folders, so a file opened in a later test would lie outside the cached
 * ones. The cache is emptied before each test.
 */
public final class FreshFileProvider implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
