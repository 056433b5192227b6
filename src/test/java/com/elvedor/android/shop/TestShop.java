package com.elvedor.android.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvedor.android.StubBackend;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.shop.api.IspService;
import com.elvedor.android.shop.ui.IspCommodityDetailInfoActivity;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.elvedor.android.usercenter.api.IncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Test helper for the shop: a signed-in account with a pay password and gold, purchases and
 * equipping through the app's IspService, and the commodity detail screen as the grid opens it.
 */
public final class TestShop {
    public static final String PAY_PASSWORD = "123456";

    private TestShop() {
    }

    /** Signs in a new account, sets its pay password and recharges the gold package (id "2": 300 gold). */
    public static String shopper(String goldPackage) {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        TestWallets.setPayPassword(mobile, PAY_PASSWORD);
        if (goldPackage != null) {
            IncService.Companion.getIncServiceAPI().issueBuyGoldWithWxOrAliPay(APIDataHelper.INSTANCE.generateRequestBody(
                    Map.of("id", goldPackage, "type", "2"))).blockingFirst();
            StubBackend.server().wallet.orderPaid(StubBackend.server().wallet.lastOrder(mobile));
        }
        return mobile;
    }

    /** Buys the product for one entry of its price list. */
    public static void buy(String productId, String day, String price) {
        assertTrue(IspService.Companion.getIspServiceAPI().issueBuyOrRenewalProduct(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("product_id", productId, "pay_password", PAY_PASSWORD, "price", price, "day", day)))
                .blockingFirst().isSuccessful());
    }

    /** Equips an owned product of the kind cate. */
    public static void equip(String productId, String cate) {
        Integer adornId = IspService.Companion.getIspServiceAPI().issueGetCommodityAdornState(productId, cate)
                .blockingFirst().getData().getAdorn_id();
        assertTrue(IspService.Companion.getIspServiceAPI().issueEquipCommodity(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("id", String.valueOf(adornId), "cate_id", cate))).blockingFirst().isSuccessful());
    }

    /** The gold balance the backend keeps. */
    public static int gold() {
        return IncService.Companion.getIncServiceAPI().issueGetGoldRemain().blockingFirst().getData().getGold();
    }

    /** Opens the detail screen of the product as the commodity grid does, once its state has loaded. */
    public static IspCommodityDetailInfoActivity openDetail(String productId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IspCommodityDetailInfoActivity.class)
                .putExtra("id", productId).putExtra("userHouse", false);
        IspCommodityDetailInfoActivity detail = Robolectric.buildActivity(IspCommodityDetailInfoActivity.class, intent)
                .setup().visible().get();
        StubBackend.await("the detail", () -> anyShown(detail));
        return detail;
    }

    /** Ticks the price at position in the detail's price list. */
    public static void choosePrice(IspCommodityDetailInfoActivity detail, int position) {
        RecyclerView prices = detail.findViewById(R.id.rvPriceList);
        View root = detail.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        shadowOf(Looper.getMainLooper()).idle();
        prices.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shown(IspCommodityDetailInfoActivity detail, int id) {
        return detail.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean anyShown(IspCommodityDetailInfoActivity detail) {
        return shown(detail, R.id.buyActionBtn) || shown(detail, R.id.renewalActionBtn)
                || shown(detail, R.id.notEquippedBtn) || shown(detail, R.id.equippedActionBtn)
                || shown(detail, R.id.settingBtn);
    }
}
