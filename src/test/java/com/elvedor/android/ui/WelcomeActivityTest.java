/*
 * Checks the welcome pages on a first start. The flag that calls for them is set beforehand and is
 * cleared once the pager shows its five pages. Tapping the skip text then finishes the screen with
 * RESULT_OK. findText walks the view tree depth first to find a view by its exact text.
 */
package com.elvedor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.commonres.app.AppFormStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void showsFiveDefaultPagesAndSkipReturnsOk() {
        // No earlier state is written, so a fresh app must report the welcome pages as due.
        assertTrue(AppFormStorage.INSTANCE.shouldShowWelcomePage());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        ViewPager pager = welcome.findViewById(R.id.vp_welcome);
        assertEquals(5, pager.getAdapter().getCount());
        // shown once: the next start goes straight on
        assertFalse(AppFormStorage.INSTANCE.shouldShowWelcomePage());

        // The skip control is found by its text in the window's decor view rather than by an id.
        findText(welcome.getWindow().getDecorView(), "跳过").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
    }

    private static View findText(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text matches by its
        // characters; the search is depth first in child order and yields null when nothing
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
