/*
 * Routes from a fragment on the home screen through FragmentResultRouter by an ARouter path.
 * Robolectric's activity shadow then checks that a start-for-result of the routed screen was
 * recorded with the extras. A result is fed back through that shadow, and the test checks that it
 * reaches the fragment's onActivityResult with the request code that was given. A path with no
 * route must start nothing at all.
 */
package com.elvedor.android.commonsdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.component.webview.mvp.ui.base.BaseWebActivity;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FragmentResultRouterTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    /** Records the result it is given. */
    public static class ResultFragment extends Fragment {
        /**
         * -1 marks that no result has arrived yet, since real request codes are not negative.
         */
        int requestCode = -1;
        String picked;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            this.requestCode = requestCode;
            // Stores null when the result carries no data intent.
            picked = data == null ? null : data.getStringExtra("picked");
        }
    }

    @Test
    public void theRoutedScreenGetsTheExtrasAndItsResultComesBackToTheFragment() {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        ResultFragment fragment = new ResultFragment();
        // commitNow attaches the fragment at once; a fragment has to be attached to a host before
        // it can start an activity.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "result").commitNow();
        Bundle extras = new Bundle();
        extras.putString("param_web_url", "http://127.0.0.1/");

        FragmentResultRouter.build(fragment, "/LibWeb/WebBrowser").with(extras).navigation(15);

        // A fragment's start goes through its host activity, so the start is recorded on the
        // activity's shadow.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BaseWebActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/", started.intent.getStringExtra("param_web_url"));
        // The result is given to the activity, which passes it on to the fragment; idling lets
        // that delivery run.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("picked", "u1"));
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment sees 15, the value passed to navigation.
        assertEquals(15, fragment.requestCode);
        assertEquals("u1", fragment.picked);
    }

    @Test
    public void aPathWithNoRouteStartsNothing() {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        ResultFragment fragment = new ResultFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "result").commitNow();

        // No route is registered under this path, so the call must return without starting an
        // activity and without throwing.
        FragmentResultRouter.build(fragment, "/iOrg/NoSuchScreen").navigation(15);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
