/*
 * Robolectric tests of the wallet, its records list, withdrawal, account binding and result
 * screens against the shared stub backend. Money reaches an account through the stub's red-packet
 * refund. Most withdrawal tests start from openWithdraw, which signs in, sets pay password 246810,
 * funds the account, waits for the wallet balance, and follows the withdraw button to a ready
 * withdraw screen. bindAlipay binds an account through a screen started for result, whose result
 * is handed back by hand. withdrawNow submits an amount with a pay password. Outcomes are read
 * from toasts, finishing state, started intents and the balance fetched straight from the service
 * API.
 */
package com.elvedor.android.usercenter.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.elvedor.android.usercenter.api.IncService;
import com.elvedor.android.usercenter.ui.setting.IncModifyPayPasswordActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncWalletActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once for the class. Each test takes its own mobile number so that accounts do not
        // mix.
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Torn down after each test so that no router state carries into the next one.
        ARouter.getInstance().destroy();
    }

    @Test
    public void theWalletShowsBalancePendingAmountAndRecords() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        // Funds the account with 88.50, which should show both as the balance and as a record.
        StubBackend.server().wallet.refundRedPacket(mobile, "88.50", "红包未被领取完，剩余88.50元已退回");
        IncWalletActivity wallet = openWallet();

        StubBackend.await("the balance", () -> text(wallet, R.id.tv_wallet_remain).equals("88.50"));
        // Nothing has been withdrawn, so the pending amount is zero.
        assertEquals("提现中：0.00元", text(wallet, R.id.tv_withdraw_pending));
        // The record shows the amount with a plus sign and its type label.
        StubBackend.await("the record", () -> TestWallets.texts(wallet.findViewById(R.id.rvWalletRecord)).contains("+88.50"));
        assertTrue(TestWallets.texts(wallet.findViewById(R.id.rvWalletRecord)).contains("红包退款"));
    }

    @Test
    public void theRecordsScreenPagesAndLoadsMore() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        // Creates 21 refunds, from 1.00 to 21.00, one more than the first page holds.
        for (int i = 1; i <= 21; i++) {
            StubBackend.server().wallet.refundRedPacket(mobile, i + ".00", "退款" + i);
        }
        IncWalletActivity wallet = openWallet();
        wallet.findViewById(R.id.llMoreRecord).performClick();
        // visible() lets the list lay out, so scrolling can reach the footer.
        IncWalletRecordActivity records = Robolectric.buildActivity(IncWalletRecordActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().visible().get();
        RecyclerView list = records.findViewById(R.id.rvWalletRecord);

        // 20 records plus the footer give 21 items.
        StubBackend.await("the first page", () -> list.getAdapter().getItemCount() == 20 + 1); // + the footer
        assertEquals(View.GONE, records.findViewById(R.id.emptyWalletRecord).getVisibility());
        // An offset this large just stops at the end of the list.
        list.scrollBy(0, 100_000); // to the end, where the footer asks for more
        // The one remaining record arrives, giving 21 records plus the footer, 22 items.
        StubBackend.await("the second page", () -> list.getAdapter().getItemCount() == 21 + 1);
    }

    @Test
    public void anEmptyRecordListShowsTheEmptyView() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        // Built without an intent. The new account has no records.
        IncWalletRecordActivity records = Robolectric.buildActivity(IncWalletRecordActivity.class).setup().get();

        View empty = records.findViewById(R.id.emptyWalletRecord);
        StubBackend.await("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertTrue(TestWallets.texts(empty).contains("暂时还没有任何收支记录哦~"));
    }

    @Test
    public void withdrawingToTheBoundAlipayAccountMovesTheAmountToPending() throws Exception {
        String mobile = StubBackend.newMobile();
        IncWalletWithdrawActivity withdraw = openWithdraw(mobile, "100.00");

        // no account bound yet: the label leads to the bind screen
        assertEquals("绑定支付宝", text(withdraw, R.id.tvAliPayInfo));
        bindAlipay(withdraw, "payee@example.com");
        // a pasted amount that would hold a second point is refused
        EditText amount = withdraw.findViewById(R.id.etWithdrawValue);
        amount.setText("2.5");
        // Appending would make 2.51.5. The field keeps 2.5, so the whole insert is dropped, not
        // trimmed.
        amount.getText().append("1.5");
        assertEquals("2.5", amount.getText().toString());

        // 40 out of 100.00, with the pay password openWithdraw set.
        withdrawNow(withdraw, "40", "246810");
        StubBackend.await("the result screen", withdraw::isFinishing);
        // A successful withdraw finishes the screen and opens the result screen.
        assertEquals(IncWalletWithdrawResultActivity.class.getName(),
                shadowOf(withdraw).getNextStartedActivity().getComponent().getClassName());

        IncWalletActivity wallet = openWallet();
        // The balance drops by exactly the amount, 100.00 − 40 = 60.00, and the 40.00 appears as
        // pending and as a −40.00 record.
        StubBackend.await("the new balance", () -> text(wallet, R.id.tv_wallet_remain).equals("60.00"));
        assertEquals("提现中：40.00元", text(wallet, R.id.tv_withdraw_pending));
        StubBackend.await("the record", () -> TestWallets.texts(wallet.findViewById(R.id.rvWalletRecord)).contains("-40.00"));
    }

    @Test
    public void anAmountOverTheBalanceIsRefused() throws Exception {
        String mobile = StubBackend.newMobile();
        IncWalletWithdrawActivity withdraw = openWithdraw(mobile, "30.00");
        bindAlipay(withdraw, "over@example.com");

        // One cent over the 30.00 balance.
        withdrawNow(withdraw, "30.01", "246810");

        StubBackend.await("the refusal", () -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(withdraw.isFinishing());
        // Read from the backend, so a refused request must leave the balance untouched there.
        assertEquals("30.00", balance());
    }

    @Test
    public void anAmountUnderTheMinimumIsRefused() throws Exception {
        String mobile = StubBackend.newMobile();
        IncWalletWithdrawActivity withdraw = openWithdraw(mobile, "30.00");
        bindAlipay(withdraw, "small@example.com");

        // One cent under the 1.00 minimum named in the toast.
        withdrawNow(withdraw, "0.99", "246810");

        StubBackend.await("the refusal", () -> "单笔提现金额不能低于1.00元".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("30.00", balance());
    }

    @Test
    public void aWrongPayPasswordIsRefused() throws Exception {
        String mobile = StubBackend.newMobile();
        IncWalletWithdrawActivity withdraw = openWithdraw(mobile, "30.00");
        bindAlipay(withdraw, "wrong@example.com");

        // Differs from 246810, the password openWithdraw sets.
        withdrawNow(withdraw, "10", "135791");

        StubBackend.await("the refusal", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(withdraw.isFinishing());
        assertEquals("30.00", balance());
    }

    @Test
    public void withoutAPayPasswordWithdrawOffersToSetOne() throws Exception {
        String mobile = StubBackend.newMobile();
        // No pay password is set here, unlike in openWithdraw.
        TestAccounts.signedIn(mobile, "secret1");
        IncWalletActivity wallet = openWallet();
        StubBackend.await("the balance", () -> text(wallet, R.id.tv_wallet_remain).equals("0.00"));

        wallet.findViewById(R.id.walletWithdrawBtn).performClick();
        // Waits for the dialog fragment to be added before confirming it.
        StubBackend.await("the dialog", () -> !wallet.getSupportFragmentManager().getFragments().isEmpty());
        TestWallets.confirm(wallet);

        assertEquals(IncModifyPayPasswordActivity.class.getName(),
                shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWeChatAccountBoundOnTheDeviceCanBeChosen() throws Exception {
        IncWalletWithdrawActivity withdraw = openWithdraw(StubBackend.newMobile(), "10.00");
        CheckBox weChat = withdraw.findViewById(R.id.cbWechatPay);
        // Without a bound WeChat account, the box cannot be chosen.
        assertFalse(weChat.isEnabled());

        withdraw.findViewById(R.id.tvWechatPayInfo).performClick();
        // Started for result. The intent is kept so the result can be fed back against it.
        Intent bindIntent = shadowOf(withdraw).getNextStartedActivityForResult().intent;
        IncBindWeChatActivity bind = Robolectric.buildActivity(IncBindWeChatActivity.class, bindIntent).setup().get();
        ((EditText) bind.findViewById(R.id.etWeChatValue)).setText("wx_payee");
        bind.findViewById(R.id.bindWeChatNow).performClick();
        TestWallets.confirm(bind);
        // Hands the bind screen's result to the withdraw screen as if it had returned.
        shadowOf(withdraw).receiveResult(bindIntent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());

        assertEquals("wx_payee", text(withdraw, R.id.tvWechatPayInfo));
        assertTrue(weChat.isEnabled());
    }

    @Test
    public void theResultScreenGoesBack() {
        // Opened with no extras, as a plain activity.
        IncWalletWithdrawResultActivity result = Robolectric.buildActivity(IncWalletWithdrawResultActivity.class).setup().get();
        result.findViewById(R.id.backBtn).performClick();
        assertTrue(result.isFinishing());
    }

    /** Opens the wallet as the user center's wallet card does. */
    static IncWalletActivity openWallet() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncWalletActivity.class);
        // visible() attaches the views, which the record list needs in order to lay out.
        return Robolectric.buildActivity(IncWalletActivity.class, intent).setup().visible().get();
    }

    /**
     * A signed-in account with pay password 246810 and balance money, and the withdraw screen
     * opened from its wallet once the rate has loaded.
     */
    private static IncWalletWithdrawActivity openWithdraw(String mobile, String money) throws Exception {
        TestAccounts.signedIn(mobile, "secret1");
        TestWallets.setPayPassword(mobile, "246810");
        // Funds the account through a refund of exactly money, so the balance equals it.
        StubBackend.server().wallet.refundRedPacket(mobile, money, "退回" + money + "元");
        IncWalletActivity wallet = openWallet();
        // Compares strings, so money must be written as the screen formats it, such as 30.00.
        StubBackend.await("the balance", () -> text(wallet, R.id.tv_wallet_remain).equals(money));
        wallet.findViewById(R.id.walletWithdrawBtn).performClick();
        // A one-element array lets the lambda store the intent it polls for.
        // getNextStartedActivity removes the intent it returns, so it must be kept on first sight.
        Intent[] next = new Intent[1];
        StubBackend.await("the withdraw screen", () -> (next[0] = shadowOf(wallet).getNextStartedActivity()) != null);
        // The wallet passes its balance to the withdraw screen as the walletRemain extra.
        assertEquals(money, next[0].getStringExtra("walletRemain"));
        IncWalletWithdrawActivity withdraw = Robolectric.buildActivity(IncWalletWithdrawActivity.class, next[0]).setup().get();
        // The button's being enabled is taken as the sign that the rate and accounts have loaded.
        StubBackend.await("the rate and accounts", () -> withdraw.findViewById(R.id.withdrawNow).isEnabled());
        assertTrue(text(withdraw, R.id.tv_withdraw_tips).startsWith("余额" + money + "元"));
        return withdraw;
    }

    private static void bindAlipay(IncWalletWithdrawActivity withdraw, String account) throws Exception {
        withdraw.findViewById(R.id.tvAliPayInfo).performClick();
        Intent bindIntent = shadowOf(withdraw).getNextStartedActivityForResult().intent;
        IncBindAliPayActivity bind = Robolectric.buildActivity(IncBindAliPayActivity.class, bindIntent).setup().get();
        ((EditText) bind.findViewById(R.id.etAliPayValue)).setText(account);
        ((EditText) bind.findViewById(R.id.etRealNameValue)).setText("王小明");
        bind.findViewById(R.id.bindAliPayNow).performClick();
        TestWallets.confirm(bind);
        // The result intent is read only after the bind screen has finished.
        StubBackend.await("the binding", bind::isFinishing);
        shadowOf(withdraw).receiveResult(bindIntent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        // The label changes from the bind prompt to the bound account.
        StubBackend.await("the bound account", () -> text(withdraw, R.id.tvAliPayInfo).equals(account));
    }

    /** Chooses Alipay, types the amount, taps withdraw and enters the pay password. */
    private static void withdrawNow(IncWalletWithdrawActivity withdraw, String amount, String payPassword) {
        ((CheckBox) withdraw.findViewById(R.id.cbAliPay)).setChecked(true);
        ((EditText) withdraw.findViewById(R.id.etWithdrawValue)).setText(amount);
        // The fee line shows 5.0% once the amount is typed, checked before the tap.
        assertTrue(text(withdraw, R.id.tv_withdraw_tips).startsWith("提现手续费5.0%"));
        withdraw.findViewById(R.id.withdrawNow).performClick();
        TestWallets.enterPayPassword(withdraw, payPassword);
    }

    /** The signed-in account's balance, as the backend tells the app. */
    private static String balance() {
        // Fetched synchronously through the app's service API with RxJava's blockingFirst, so it
        // does not depend on what any screen shows.
        return IncService.Companion.getIncServiceAPI().issueGetWalletRemain().blockingFirst().getData().getMoney();
    }

    /**
     * Assumes the view is a TextView and returns its current text.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
