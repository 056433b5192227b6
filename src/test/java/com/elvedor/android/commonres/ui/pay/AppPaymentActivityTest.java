package com.elvedor.android.commonres.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.galvafen.library.mvp.util.CBaseUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPaymentActivityTest {

    /** A payment screen like the red-packet, fine and join ones: it pays by wallet with the password given. */
    public static class WalletPayment extends AppPaymentActivity {
        final List<String> walletPayments = new ArrayList<>();

        @Override
        public void doWalletPay(String payPassword) {
            walletPayments.add(payPassword);
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    /**
     * CoreService's Retrofit service is made once per run, by the first screen that syncs the
     * user's store items (on coming to the foreground); when that was in a test class run before
     * the backend started, it still points at the default address. It is made again here, as
     * CoreService makes it, for this test's application and so for the backend.
     */
    @Before
    public void coreServiceOnTheBackend() throws Exception {
        Field delegate = CoreService.Companion.getClass().getDeclaredField("coreServiceAPI$delegate");
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, CBaseUtils.obtainAppComponentFromContext(RuntimeEnvironment.getApplication())
                .repositoryManager().obtainRetrofitService(CoreService.class));
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void theWalletRowShowsWithTheBalanceAndPayingByWalletAsksForThePayPassword() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        StubBackend.server().wallet.refundRedPacket(mobile, "20.00", "红包退款20.00元");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalletPayment.class).putExtra("app_pay_money", 12.5);
        WalletPayment payment = Robolectric.buildActivity(WalletPayment.class, intent).setup().get();
        View walletRow = payment.findViewById(R.id.ll_wallet);
        assertEquals("确认支付￥12.50", ((TextView) payment.findViewById(R.id.paymentNow)).getText().toString());

        StubBackend.await("the wallet row", () -> walletRow.getVisibility() == View.VISIBLE);
        assertEquals("钱包（余额￥20.00）", ((TextView) payment.findViewById(R.id.tv_wallet_remain)).getText().toString());
        walletRow.performClick();
        payment.findViewById(R.id.paymentNow).performClick();
        TestWallets.enterPayPassword(payment, "135790");

        assertEquals(List.of("135790"), payment.walletPayments);
    }

    @Test
    public void withoutAnAmountThePayButtonIsOff() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalletPayment.class);
        WalletPayment payment = Robolectric.buildActivity(WalletPayment.class, intent).setup().get();
        assertFalse(payment.findViewById(R.id.paymentNow).isEnabled());
    }
}
