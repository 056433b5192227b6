/*
 * Exercises the gold screens: balance and log, the full record list and its empty state, the
 * recharge package grid, and the payment screen's outcomes. Paid recharges are made without the
 * UI: an order is placed through the service API, then the stub wallet is told that order is paid.
 * The screens are then opened and polled with StubBackend.await. Payments started through the UI
 * are expected to end with the 支付失败 toast while still leaving an order on the server.
 */
package com.elvedor.android.usercenter.ui.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IncGoldActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void theGoldScreenShowsTheBalanceAndTheLog() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        // Package 1 is the 60-gold one, so the balance becomes 60 and the log gains a 充值60金币 entry
        // showing +60.
        rechargePaid(mobile, "1");
        IncGoldActivity gold = openGold();

        // text rereads the view on every poll, so the wait ends as soon as the balance from the
        // server is shown.
        StubBackend.await("the balance", () -> text(gold, R.id.tv_gold_remain).equals("60"));
        StubBackend.await("the log", () -> TestWallets.texts(gold.findViewById(R.id.rvGoldRecord)).contains("充值60金币"));
        assertTrue(TestWallets.texts(gold.findViewById(R.id.rvGoldRecord)).contains("+60"));
    }

    @Test
    public void theRecordsScreenListsTheLogOrShowsTheEmptyView() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        IncGoldActivity gold = openGold();
        gold.findViewById(R.id.llMoreRecord).performClick();
        // The records screen is built from the intent the more-records row recorded, first with no
        // gold bought so the empty view must show.
        Intent recordsIntent = shadowOf(gold).getNextStartedActivity();
        IncGoldRecordActivity empty = Robolectric.buildActivity(IncGoldRecordActivity.class, recordsIntent).setup().get();
        StubBackend.await("the empty view", () -> empty.findViewById(R.id.emptyGoldRecord).getVisibility() == View.VISIBLE);

        rechargePaid(mobile, "2");
        // A second activity is built from the same intent after a purchase, because the first one
        // loaded its list when created; visible() attaches its views so the list can lay out rows.
        IncGoldRecordActivity records = Robolectric.buildActivity(IncGoldRecordActivity.class, recordsIntent).setup().visible().get();
        // Package 2 is the 300-gold one, matching the payment extras checked in the recharge test.
        StubBackend.await("the record", () -> TestWallets.texts(records.findViewById(R.id.rvGoldRecord)).contains("充值300金币"));
        assertEquals(View.GONE, records.findViewById(R.id.emptyGoldRecord).getVisibility());
    }

    @Test
    public void theRechargeRouteOffersThePackagesAndOpensThePaymentOfTheChosenOne() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        ARouter.getInstance().build(ARouterPathConstants.PATH_INC_GOLD_RECHARGE).navigation();
        IncGoldRechargeActivity recharge = Robolectric.buildActivity(IncGoldRechargeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        RecyclerView grid = recharge.findViewById(R.id.rvGoldRechargeType);
        // The grid is ready once its adapter holds all six packages.
        StubBackend.await("the packages", () -> grid.getAdapter().getItemCount() == 6);
        // Idling the main looper lets the grid bind its rows, so view holders exist for the
        // positions used below; the first package must come preselected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_recharge_type).isSelected());

        // Position 1 is package id 2, 300 gold at a price of 30.0; the payment intent must carry
        // exactly these extras, and the recharge screen must finish.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_recharge_type).performClick();
        recharge.findViewById(R.id.rechargeNow).performClick();

        Intent payment = shadowOf(recharge).getNextStartedActivity();
        assertEquals(IncGoldPaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("2", payment.getStringExtra("goldId"));
        assertEquals("300金币", payment.getStringExtra("goldName"));
        assertEquals(30.0, payment.getDoubleExtra("goldPrice", 0), 0);
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void payingByAlipayEndsUnpaidAndNoGoldArrives() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        IncGoldPaymentActivity payment = openPayment();
        // The button shows the goldPrice extra of 6.0 formatted with two decimals.
        assertEquals("确认支付￥6.00", text(payment, R.id.paymentNow));

        payment.findViewById(R.id.ll_alipay).performClick();
        payment.findViewById(R.id.paymentNow).performClick();

        // After the failure toast the screen must stay open.
        StubBackend.await("the unpaid outcome", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        assertNotNull("an order was made", StubBackend.server().wallet.lastOrder(mobile));
        // Reads the balance through the API directly; it stays 0 because the order was never
        // marked paid.
        assertEquals(0, (int) IncService.Companion.getIncServiceAPI().issueGetGoldRemain().blockingFirst().getData().getGold());
    }

    @Test
    public void payingByWeChatWithoutItsAppEndsUnpaid() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        IncGoldPaymentActivity payment = openPayment();

        payment.findViewById(R.id.paymentNow).performClick(); // WeChat is preselected

        StubBackend.await("the unpaid outcome", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        assertNotNull("an order was made", StubBackend.server().wallet.lastOrder(mobile));
    }

    /** Opens the gold screen as the user center's gold card does. */
    private static IncGoldActivity openGold() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncGoldActivity.class);
        return Robolectric.buildActivity(IncGoldActivity.class, intent).setup().visible().get();
    }

    /** The payment screen for the 60-gold package, as the recharge screen opens it. */
    private static IncGoldPaymentActivity openPayment() {
        // These extras match what the recharge screen puts on the intent for package 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncGoldPaymentActivity.class)
                .putExtra("goldId", "1").putExtra("goldName", "60金币").putExtra("goldPrice", 6.0);
        return Robolectric.buildActivity(IncGoldPaymentActivity.class, intent).setup().get();
    }

    /** An Alipay order for the package, which the provider then reports paid. */
    private static void rechargePaid(String mobile, String packageId) {
        // blockingFirst waits for the order request, so lastOrder finds that order before it is
        // marked paid.
        IncService.Companion.getIncServiceAPI().issueBuyGoldWithWxOrAliPay(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("id", packageId, "type", "2"))).blockingFirst();
        StubBackend.server().wallet.orderPaid(StubBackend.server().wallet.lastOrder(mobile));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
