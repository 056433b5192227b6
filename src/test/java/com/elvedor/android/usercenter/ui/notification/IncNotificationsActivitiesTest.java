package com.elvedor.android.usercenter.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.elvedor.android.usercenter.api.IncService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IncNotificationsActivitiesTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void theFriendNotificationsListWhoLikedTheUser() throws Exception {
        String fan = StubBackend.newMobile();
        TestAccounts.register(fan, "secret1");
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        StubBackend.server().wallet.like(fan, mobile);

        Activity list = open(ARouterPathConstants.PATH_INC_FRIEND_NOTIFICATION, IncFriendNotificationsActivity.class);

        String liked = "瞄语用户" + fan.substring(fan.length() - 4) + " 点击喜欢了你";
        StubBackend.await("the like", () -> rows(list).contains(liked));
    }

    @Test
    public void theWithdrawNotificationsTellPaidAndFailedWithdrawalsApart() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        TestWallets.setPayPassword(mobile, "246810");
        StubBackend.server().wallet.refundRedPacket(mobile, "50.00", "红包退款50.00元");
        IncService api = IncService.Companion.getIncServiceAPI();
        api.issueBindAliAccountInfo(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("account", "payee@example.com", "real_ali_name", "王小明"))).blockingFirst();
        withdraw(api, "20.0");
        StubBackend.server().wallet.settleWithdrawals(mobile, true, null);
        withdraw(api, "10.0");
        StubBackend.server().wallet.settleWithdrawals(mobile, false, "账户信息有误");

        Activity list = open(ARouterPathConstants.PATH_INC_WITHDRAW_NOTIFICATION, IncWithdrawNotificationsActivity.class);

        StubBackend.await("both outcomes", () -> rows(list).contains("提现成功") && rows(list).contains("提现失败"));
        assertTrue(rows(list).contains("方式：支付宝，金额：20.00元，状态：提现成功！"));
        assertTrue(rows(list).contains("方式：支付宝，金额：10.00元，状态：提现失败！\n备注：账户信息有误"));
        // the failed one went back to the balance
        assertEquals("30.00", api.issueGetWalletRemain().blockingFirst().getData().getMoney());
    }

    @Test
    public void theRefundNotificationsListRedPacketRefunds() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        StubBackend.server().wallet.refundRedPacket(mobile, "3.20", "红包24小时内未被领取完，剩余3.20元已退回钱包");

        Activity list = open(ARouterPathConstants.PATH_INC_REFUND_NOTIFICATION, IncRefundNotificationsActivity.class);

        StubBackend.await("the refund", () -> rows(list).contains("红包24小时内未被领取完，剩余3.20元已退回钱包"));
        assertTrue(rows(list).contains("红包退款通知"));
    }

    /**
     * Opens a list by its route, as the IM conversation list does; the IM service that clears its
     * badge has no route yet, so that step is skipped.
     */
    private static Activity open(String path, Class<? extends Activity> type) {
        ARouter.getInstance().build(path).navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static List<String> rows(Activity list) {
        View rows = list.findViewById(R.id.rv_isp_notifications);
        return TestWallets.texts(rows);
    }

    private static void withdraw(IncService api, String amount) {
        assertTrue(api.issueWithdraw(APIDataHelper.INSTANCE.generateRequestBody(Map.of("type", "1",
                "account", "payee@example.com", "amount", amount, "pay_password", "246810"))).blockingFirst().isSuccessful());
    }
}
