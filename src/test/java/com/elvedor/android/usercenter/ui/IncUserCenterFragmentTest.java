/*
 * Drives the user-center tab of the home screen and the usage-help screens in Robolectric against
 * the stub backend. Each test builds real activities, clicks their views and reads the intents
 * those clicks record on the shadow activity. Anything that waits on a server reply is polled with
 * StubBackend.await instead of being read once. The router singleton is destroyed after every
 * test.
 */
package com.elvedor.android.usercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppConstants;
import com.elvedor.android.ui.MaterialMainActivity;
import com.elvedor.android.ui.WelcomeActivity;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.ui.usage.IncAppUsageHelpActivity;
import com.elvedor.android.usercenter.ui.usage.IncUsageHelperDetailActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncUserCenterFragmentTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once for the class, before any screen is built or sends a request.
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Destroying the ARouter instance after each test keeps its state from carrying over into
        // the next test.
        ARouter.getInstance().destroy();
    }

    @Test
    public void theHomeScreenOpensOnTheUserCenterTabWithTheWalletSummary() throws Exception {
        // The tab's wallet summary belongs to an account, so one is signed in first.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        // The CHOOSE_MAIN_TAB extra picks the tab, and the fragment is then looked up under the
        // same tag string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialMainActivity.class)
                .putExtra(AppConstants.CHOOSE_MAIN_TAB, "USER_CENTER");
        MaterialMainActivity home = Robolectric.buildActivity(MaterialMainActivity.class, intent).setup().get();

        assertTrue(home.getSupportFragmentManager().findFragmentByTag("USER_CENTER") instanceof IncUserCenterFragment);
        TextView wallet = home.findViewById(R.id.tv_wallet_info);
        // The summary arrives asynchronously, so the test polls until the text ends with the unit
        // 元.
        StubBackend.await("the wallet summary", () -> wallet.getText().toString().endsWith("元"));

        home.findViewById(R.id.row_usage_helper).performClick();
        // Robolectric starts nothing on a click; the shadow only records the intent, which is read
        // back here.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(IncAppUsageHelpActivity.class.getName(), next.getComponent().getClassName());

        // the novice guide: the server's guide images on the welcome pages
        home.findViewById(R.id.row_user_guide).performClick();
        // A one-element array lets the lambda keep the intent it polled, because a lambda can only
        // capture effectively final locals.
        Intent[] guide = new Intent[1];
        // This row starts its activity only after a reply, so the next started intent is polled
        // for rather than read once.
        StubBackend.await("the guide", () -> (guide[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(WelcomeActivity.class.getName(), guide[0].getComponent().getClassName());
    }

    @Test
    public void aUsageHelpTopicOpensWithItsText() throws Exception {
        IncAppUsageHelpActivity help = Robolectric.buildActivity(IncAppUsageHelpActivity.class).setup().get();
        RecyclerView topics = help.findViewById(R.id.rvUsageHelper);
        // A RecyclerView creates no child views until it is measured and laid out, so each poll
        // forces a 480 by 800 layout before counting the children.
        StubBackend.await("the topics", () -> {
            topics.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            topics.layout(0, 0, 480, 800);
            return topics.getChildCount() > 0;
        });

        topics.getChildAt(0).performClick();
        Intent[] detail = new Intent[1];
        StubBackend.await("the topic", () -> (detail[0] = shadowOf(help).getNextStartedActivity()) != null);
        assertEquals(IncUsageHelperDetailActivity.class.getName(), detail[0].getComponent().getClassName());
        // The topic's text travels as the content extra, so a non-empty extra shows that the topic
        // was loaded.
        assertTrue(detail[0].getStringExtra("content").length() > 0);
    }
}
