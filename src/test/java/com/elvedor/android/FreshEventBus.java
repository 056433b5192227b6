package com.elvedor.android;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Test helper: every test starts on a new default EventBus. Robolectric never destroys the screens
 * an earlier test opened, so they stay registered on the shared bus and would answer this test's
 * events (a foreground event re-fetching an older copy of the account, a second expiry dialog).
 */
public final class FreshEventBus implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
