/*
 * Drives the store-notifications screen end to end against the stub backend. A shopper buys
 * commodity 101 and the backend then marks it expired. The screen is opened through ARouter, and
 * its list must show both notices. A tap on the first row must then open that commodity's detail
 * screen.
 */
package com.elvedor.android.shop.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.shop.R;
import com.elvedor.android.shop.TestShop;
import com.elvedor.android.shop.ui.IspCommodityDetailInfoActivity;
import com.elvedor.android.usercenter.TestWallets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IspStoreNotificationsActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void thePurchaseAndTheExpiryAreListedAndOpenTheCommodity() throws Exception {
        // The returned mobile is the account whose commodity 101 the backend expires below, so the
        // purchase and the expiry belong to the same shopper.
        String mobile = TestShop.shopper("2");
        TestShop.buy("101", "7天", "30");
        StubBackend.server().shop.expire(mobile, 101);

        // Navigation only records the started intent on the application; the activity is then
        // built from that intent so it receives the extras ARouter added.
        ARouter.getInstance().build(ARouterPathConstants.PATH_ISP_STORE_NOTIFICATION).navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IspStoreNotificationsActivity notifications = Robolectric.buildActivity(IspStoreNotificationsActivity.class, intent)
                .setup().visible().get();
        RecyclerView list = notifications.findViewById(R.id.rv_isp_notifications);
        // The list fills asynchronously from the backend, so the test polls until the consumption
        // notice appears before checking the other texts.
        StubBackend.await("the notices", () -> TestWallets.texts(list).contains("商店消费通知"));
        assertTrue(TestWallets.texts(list).contains("仓库商品到期"));
        assertTrue(TestWallets.texts(list).contains("您花费30金币购买了星光头像框（7天）"));

        // Idling runs pending layout and handler work, so the first row exists and can take the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(notifications).getNextStartedActivity();
        assertEquals(IspCommodityDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the commodity id as the "id" string extra, matching the "101"
        // bought above.
        assertEquals("101", detail.getStringExtra("id"));
    }
}
