/*
 * Checks the friend, withdraw and refund notification lists against events produced on the stub
 * server. The events are a like made through another user's card, two withdrawals settled as paid
 * and as failed, and a red-packet refund. They are set up through the UI, the service API or the
 * stub wallet's hooks. Each list is then opened by its router path, and its row texts are polled
 * with TestWallets.texts until the expected lines appear.
 */
package com.elvedor.android.usercenter.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.elvedor.android.usercenter.api.IncService;
import com.elvedor.android.usercenter.ui.IncUserCardActivity;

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
    public void aLikeOnTheCardReachesTheOtherUsersFriendNotificationsWhoseRowOpensTheFansCard() throws Exception {
        String mobile = StubBackend.newMobile();
        // The liked account is registered and logged in through the API only, to learn its user
        // id; the fan then becomes the signed-in app account.
        TestAccounts.register(mobile, "secret1");
        String likedId = TestAccounts.login(mobile, "secret1").getData().getUser_id();
        String fan = StubBackend.newMobile();
        TestAccounts.signedIn(fan, "secret1");
        String fanId = AppAccount.INSTANCE.getIncUserInfo().getUser_id();
        IncUserCardActivity card = (IncUserCardActivity) open(ARouter.getInstance().build(ARouterPathConstants.PATH_INC_USER_CARD)
                .withString("other_user_id", likedId), IncUserCardActivity.class);
        TextView like = card.findViewById(R.id.tv_like_now);
        // The card shows the default nickname, a fixed prefix plus the number from index 7 on;
        // waiting for it ensures the card has loaded before the like is tapped.
        StubBackend.await("the card", () -> ("瞄语用户" + mobile.substring(7)).equals(
                ((TextView) card.findViewById(R.id.tv_user_name)).getText().toString()));
        like.performClick();
        // The button text changes to 已喜欢 once the like is accepted.
        StubBackend.await("the like", () -> "已喜欢".equals(like.getText().toString()));

        // Switches to the liked user, whose friend notifications should now hold the like.
        TestGroups.signIn(mobile, "secret1");
        Activity list = open(ARouter.getInstance().build(ARouterPathConstants.PATH_INC_FRIEND_NOTIFICATION),
                IncFriendNotificationsActivity.class);

        // The row names the fan by the same default nickname, built here from the last four digits
        // of the fan's number.
        String liked = "瞄语用户" + fan.substring(fan.length() - 4) + " 点击喜欢了你";
        StubBackend.await("the like", () -> rows(list).contains(liked));
        ((RecyclerView) list.findViewById(R.id.rv_isp_notifications)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row's click starts the fan's card from the application, so the intent is read from
        // the application shadow, with the fan's id as other_user_id.
        Intent fansCard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncUserCardActivity.class.getName(), fansCard.getComponent().getClassName());
        assertEquals(fanId, fansCard.getStringExtra("other_user_id"));
    }

    @Test
    public void theWithdrawNotificationsTellPaidAndFailedWithdrawalsApart() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        // Each withdraw request sends this pay password, so it is set beforehand.
        TestWallets.setPayPassword(mobile, "246810");
        // The 50.00 refund gives the wallet a balance to withdraw from.
        StubBackend.server().wallet.refundRedPacket(mobile, "50.00", "红包退款50.00元");
        IncService api = IncService.Companion.getIncServiceAPI();
        // Binds the Alipay account that the withdraw requests then name.
        api.issueBindAliAccountInfo(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("account", "payee@example.com", "real_ali_name", "王小明"))).blockingFirst();
        withdraw(api, "20.0");
        // Settles the 20.0 withdrawal as paid before the second one exists, so the failing
        // settlement below meets only the 10.0 withdrawal.
        StubBackend.server().wallet.settleWithdrawals(mobile, true, null);
        // Worked balance: 50.00 minus 20.00 and 10.00 leaves 20.00, and the failed 10.00 coming
        // back makes the 30.00 checked below.
        withdraw(api, "10.0");
        StubBackend.server().wallet.settleWithdrawals(mobile, false, "账户信息有误");

        Activity list = open(ARouterPathConstants.PATH_INC_WITHDRAW_NOTIFICATION, IncWithdrawNotificationsActivity.class);

        // Both outcomes must be listed before the exact texts are compared; the failed row carries
        // its reason on a second line.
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

        // The refund message appears verbatim as a row, alongside the 红包退款通知 title.
        StubBackend.await("the refund", () -> rows(list).contains("红包24小时内未被领取完，剩余3.20元已退回钱包"));
        assertTrue(rows(list).contains("红包退款通知"));
    }

    /**
     * Opens a list by its route, as the IM conversation list does; the IM service that clears its
     * badge has no route yet, so that step is skipped.
     */
    private static Activity open(String path, Class<? extends Activity> type) {
        return open(ARouter.getInstance().build(path), type);
    }

    /**
     * Navigates, checks that the route resolved to the expected class, then builds that activity
     * from the recorded intent so its extras reach it; visible() lets the list lay out rows.
     */
    private static Activity open(Postcard postcard, Class<? extends Activity> type) {
        postcard.navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * All three lists use the same RecyclerView id, so one helper reads any of them.
     */
    private static List<String> rows(Activity list) {
        View rows = list.findViewById(R.id.rv_isp_notifications);
        return TestWallets.texts(rows);
    }

    private static void withdraw(IncService api, String amount) {
        // The withdrawal must succeed, since the notification checks depend on it existing.
        assertTrue(api.issueWithdraw(APIDataHelper.INSTANCE.generateRequestBody(Map.of("type", "1",
                "account", "payee@example.com", "amount", amount, "pay_password", "246810"))).blockingFirst().isSuccessful());
    }
}
