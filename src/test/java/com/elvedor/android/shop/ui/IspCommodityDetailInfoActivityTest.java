/*
 * Drives the commodity detail screen through buying, renewing, equipping and taking off, and
 * through the refusals for a wrong pay password, too little gold, no chosen price and no pay
 * password. Each test makes its shopper through TestShop, acts on the screen's buttons, and waits
 * with StubBackend.await. When the pay-password dialog is showing, the test enters the password
 * through TestWallets. Gold balances are checked against the backend by subtracting the ticked
 * prices from the package the shopper started with.
 */
package com.elvedor.android.shop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.UserActiveStoreUtil;
import com.elvedor.android.shop.R;
import com.elvedor.android.shop.TestShop;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.elvedor.android.usercenter.ui.setting.IncModifyPayPasswordActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import io.galvafen.library.mvp.Config;

@RunWith(RobolectricTestRunner.class)
public class IspCommodityDetailInfoActivityTest {

    /**
     * Started once for the class; each test signs in its own mobile, so balances do not interfere.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Drops the router singleton between tests.
        ARouter.getInstance().destroy();
    }

    @Test
    public void anAvatarBoxAndAChatBubbleAreBoughtWithGold() throws Exception {
        TestShop.shopper("2"); // 300 gold
        buy("101", 1); // 星光头像框, 30天 100金币
        // 300 - 100 = 200 after the avatar box.
        assertEquals(200, TestShop.gold());
        IspCommodityDetailInfoActivity bubble = buy("201", 0); // 糖果气泡, 30天 120金币
        // 200 - 120 = 80 after the bubble.
        assertEquals(80, TestShop.gold());
        // Once owned, the screen shows an expiry line and hides the buy button.
        assertTrue(text(bubble, R.id.tv_deadline).startsWith("到期时间："));
        assertFalse(TestShop.shown(bubble, R.id.buyActionBtn));
    }

    @Test
    public void aWrongPayPasswordAndTooLittleGoldAreRefused() throws Exception {
        TestShop.shopper("1"); // 60 gold
        IspCommodityDetailInfoActivity detail = TestShop.openDetail("101");
        TestShop.choosePrice(detail, 0); // 7天 30金币
        detail.findViewById(R.id.buyActionBtn).performClick();
        StubBackend.await("the pay password", () -> dialogShown(detail));
        // A wrong password is refused by the backend and no gold is taken.
        TestWallets.enterPayPassword(detail, "654321");
        StubBackend.await("the refusal", () -> ShadowToast.showedToast("支付密码错误"));

        TestShop.choosePrice(detail, 1); // 30天 100金币: more than there is
        Thread.sleep(700); // the button drops clicks closer than 600 ms to the last one
        detail.findViewById(R.id.buyActionBtn).performClick();
        StubBackend.await("the pay password", () -> dialogShown(detail));
        TestWallets.enterPayPassword(detail, TestShop.PAY_PASSWORD);
        StubBackend.await("the refusal", () -> ShadowToast.showedToast("金币不足，请先充值"));
        // Both attempts were refused, so the 60 gold is untouched: 30 failed on the password and
        // 100 exceeded the balance.
        assertEquals(60, TestShop.gold());
        // The product is still unowned, so buying stays offered.
        assertTrue(TestShop.shown(detail, R.id.buyActionBtn));
    }

    @Test
    public void untickingTheChosenPriceLeavesNothingToBuy() throws Exception {
        TestShop.shopper("2"); // 300 gold
        IspCommodityDetailInfoActivity detail = TestShop.openDetail("101");
        TestShop.choosePrice(detail, 0); // 7天 30金币
        TestShop.choosePrice(detail, 0); // the same price again: unticked
        detail.findViewById(R.id.buyActionBtn).performClick();
        // With no price ticked, the click stops at a toast: no password dialog opens and nothing
        // is charged.
        assertEquals("请选择购买价格", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShown(detail));
        assertEquals(300, TestShop.gold());
    }

    @Test
    public void withoutAPayPasswordTheBuyOffersThePayPasswordScreen() throws Exception {
        // Signed in directly rather than through shopper, so this account has neither a pay
        // password nor gold.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IspCommodityDetailInfoActivity detail = TestShop.openDetail("101");
        TestShop.choosePrice(detail, 0);
        detail.findViewById(R.id.buyActionBtn).performClick();
        // Without a pay password the click opens a dialog that offers to set one, not the password
        // entry.
        StubBackend.await("the dialog", () -> dialogShown(detail));
        TestWallets.confirm(detail);
        // The start is read from the application's record of started activities rather than the
        // detail activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncModifyPayPasswordActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void equippedItemsAreKeptForChatWithTheBubbleImage() throws Exception {
        TestShop.shopper("2");
        TestShop.buy("101", "30天", "100");
        TestShop.buy("201", "30天", "120");

        IspCommodityDetailInfoActivity box = TestShop.openDetail("101");
        // A bought but unequipped item shows notEquippedBtn; clicking it equips the item and swaps
        // in equippedActionBtn.
        box.findViewById(R.id.notEquippedBtn).performClick();
        StubBackend.await("equipped", () -> TestShop.shown(box, R.id.equippedActionBtn));
        StubBackend.await("the avatar box kept", () -> UserActiveStoreUtil.getActiveAvatarBox().endsWith("avatar_box_101_pendant.png"));

        IspCommodityDetailInfoActivity bubble = TestShop.openDetail("201");
        bubble.findViewById(R.id.notEquippedBtn).performClick();
        StubBackend.await("equipped", () -> TestShop.shown(bubble, R.id.equippedActionBtn));
        StubBackend.await("the bubble kept", () -> UserActiveStoreUtil.getActiveChatSendBubble().endsWith("bubble_201_send.png"));
        String sendBubble = UserActiveStoreUtil.getActiveChatSendBubble();
        // Looks up the value stored under the bubble address and waits until it names an existing
        // local file.
        StubBackend.await("the bubble image downloaded", () -> new File(Config.getString(sendBubble, "")).isFile());
    }

    @Test
    public void anExpiredItemIsRenewed() throws Exception {
        String mobile = TestShop.shopper("2");
        TestShop.buy("101", "7天", "30");
        // Expires product 101 for this mobile on the server, so the detail opens in its renewal
        // state.
        StubBackend.server().shop.expire(mobile, 101);

        IspCommodityDetailInfoActivity detail = TestShop.openDetail("101");
        // An expired item offers renewal and hides the equip button.
        assertTrue(TestShop.shown(detail, R.id.renewalActionBtn));
        assertFalse(TestShop.shown(detail, R.id.notEquippedBtn));
        TestShop.choosePrice(detail, 1); // 30天 100金币
        detail.findViewById(R.id.renewalActionBtn).performClick();
        StubBackend.await("the pay password", () -> dialogShown(detail));
        TestWallets.enterPayPassword(detail, TestShop.PAY_PASSWORD);

        StubBackend.await("renewed", () -> TestShop.shown(detail, R.id.notEquippedBtn));
        assertTrue(ShadowToast.showedToast("续费成功"));
        // 300 - 30 for the first purchase - 100 for the renewal = 170.
        assertEquals(300 - 30 - 100, TestShop.gold());
    }

    @Test
    public void anUnequippedItemIsTakenOff() throws Exception {
        TestShop.shopper("2");
        TestShop.buy("101", "30天", "100");
        TestShop.equip("101", "1");
        IspCommodityDetailInfoActivity detail = TestShop.openDetail("101");
        assertTrue(TestShop.shown(detail, R.id.equippedActionBtn));

        // Clicking the equipped button takes the item off and brings back notEquippedBtn.
        detail.findViewById(R.id.equippedActionBtn).performClick();
        StubBackend.await("taken off", () -> TestShop.shown(detail, R.id.notEquippedBtn));
        StubBackend.await("the avatar box cleared", () -> UserActiveStoreUtil.getActiveAvatarBox().isEmpty());
    }

    /** Opens the detail, ticks a price and buys it with the pay password; returns once it is owned. */
    private static IspCommodityDetailInfoActivity buy(String productId, int price) throws Exception {
        IspCommodityDetailInfoActivity detail = TestShop.openDetail(productId);
        // The label "购买" confirms the product opened as unowned before a price is ticked.
        assertEquals("购买", text(detail, R.id.buyActionBtn));
        TestShop.choosePrice(detail, price);
        detail.findViewById(R.id.buyActionBtn).performClick();
        StubBackend.await("the pay password", () -> dialogShown(detail));
        TestWallets.enterPayPassword(detail, TestShop.PAY_PASSWORD);
        // Ownership shows as the equip button appearing, which replaces the buy button.
        StubBackend.await("owned", () -> TestShop.shown(detail, R.id.notEquippedBtn));
        assertTrue(ShadowToast.showedToast("购买成功"));
        return detail;
    }

    private static boolean dialogShown(IspCommodityDetailInfoActivity detail) {
        // True only if some DialogFragment in the activity has a dialog that is showing; the null
        // check covers a fragment whose dialog is not created yet.
        return detail.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                        && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing());
    }

    private static String text(IspCommodityDetailInfoActivity detail, int id) {
        // Throws a ClassCastException if the view is not a TextView.
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
