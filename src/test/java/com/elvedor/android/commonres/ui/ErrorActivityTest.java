/*
 * Tests the crash path. The app's default uncaught-exception handler starts ErrorActivity and
 * finishes the crashed screen. ErrorActivity's restart button opens SplashActivity when the screen
 * was built from the crash intent; without that intent, the button only closes the screen. crash()
 * runs the handler on the test thread while System.exit is blocked.
 */
package com.elvedor.android.commonres.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.commonres.R;
import com.elvedor.android.ui.MaterialMainActivity;
import com.elvedor.android.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aCrashOpensTheErrorScreenWhichRestartsTheApp() {
        MaterialMainActivity home = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();

        crash(new IllegalStateException("boom"));

        // The handler's startActivity is recorded rather than run, so the intent is taken from
        // that queue.
        Intent crashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(crashIntent);
        assertEquals(ErrorActivity.class.getName(), crashIntent.getComponent().getClassName());
        assertTrue("the crashed screen is closed", home.isFinishing());

        // Building ErrorActivity from the recorded intent gives it what the handler put there.
        // Without it, as in the next test, restart opens nothing.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, crashIntent).setup().get();
        error.findViewById(R.id.error_activity_restart_button).performClick();

        assertTrue(error.isFinishing());
        Intent restart = shadowOf(error).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void withoutARestartScreenTheButtonOnlyCloses() {
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();

        error.findViewById(R.id.error_activity_restart_button).performClick();

        assertTrue(error.isFinishing());
        // null means the button started no activity.
        assertNull(shadowOf(error).getNextStartedActivity());
    }

    /**
     * Hands the throwable to the app's default handler as the runtime does for an uncaught exception.
     * The handler ends with System.exit, which is refused here so that the test JVM lives on.
     */
    private static void crash(Throwable throwable) {
        // Read before the security manager is swapped, so this is the handler the app installed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        // Blocks only exit. Both checkPermission overrides allow everything, so the rest of the
        // handler's work runs unhindered.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit(" + status + ") refused");
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            // Called directly on this thread, so the whole handler runs before the next line.
            handler.uncaughtException(Thread.currentThread(), throwable);
            // Reaching this line means the handler returned normally instead of reaching
            // System.exit.
            fail("the handler returned without ending the process");
        } catch (SecurityException expected) {
            // the handler got as far as System.exit
        } finally {
            // Restored in finally so later tests run under the earlier security manager, even when
            // fail throws.
            System.setSecurityManager(previous);
        }
    }
}
