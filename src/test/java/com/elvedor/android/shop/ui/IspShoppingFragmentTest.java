/*
 * Opens the main activity on the shopping tab and checks the category strip, the commodity grid it
 * fills, and the owned-items category. It also checks the detail launch from a grid cell. Lists
 * are read through texts, which idles the main looper and lays the RecyclerView out at 480 by
 * 1600. Without that layout no rows would exist to read or click. The shopper first buys the red
 * packet skin 401, so the owned list has one entry.
 */
package com.elvedor.android.shop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppConstants;
import com.elvedor.android.shop.R;
import com.elvedor.android.shop.TestShop;
import com.elvedor.android.ui.MaterialMainActivity;
import com.elvedor.android.usercenter.TestWallets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IspShoppingFragmentTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // One backend for the class; the shopper is a fresh account.
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Drops the router singleton after the test.
        ARouter.getInstance().destroy();
    }

    @Test
    public void theShoppingTabBrowsesTheCategoriesAndTheOwnedItems() throws Exception {
        TestShop.shopper("2");
        TestShop.buy("401", "永久", "200");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialMainActivity.class)
                .putExtra(AppConstants.CHOOSE_MAIN_TAB, "SHOPPING");
        MaterialMainActivity home = Robolectric.buildActivity(MaterialMainActivity.class, intent).setup().visible().get();
        // The tab is looked up under the same "SHOPPING" tag passed as CHOOSE_MAIN_TAB.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("SHOPPING") instanceof IspShoppingFragment);

        RecyclerView categories = home.findViewById(R.id.rvCategory);
        RecyclerView commodities = home.findViewById(R.id.rvCommodity);
        // Waits for all nine categories; the grid then shows the first category's items.
        StubBackend.await("the categories", () -> categories.getAdapter().getItemCount() == 9);
        StubBackend.await("the recommended", () -> texts(commodities).equals(List.of("星光头像框", "糖果气泡", "彩色昵称")));
        assertEquals(List.of("推荐", "新品", "特惠", "头像框", "聊天气泡", "名片皮肤", "红包皮肤", "彩色昵称", "仓库"), texts(categories));

        click(categories, 4); // 聊天气泡
        StubBackend.await("the chat bubbles", () -> texts(commodities).equals(List.of("糖果气泡", "夜空气泡")));

        click(categories, 8); // 仓库: what the user owns, with its expiry
        // The owned entry contributes both its name and its expiry text "永久" to the collected
        // texts.
        StubBackend.await("the owned items", () -> texts(commodities).equals(List.of("锦鲤红包", "永久")));

        click(commodities, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(IspCommodityDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        // The grid passes the product id and userHouse true, unlike TestShop.openDetail, which
        // passes false.
        assertEquals("401", detail.getStringExtra("id"));
        assertTrue(detail.getBooleanExtra("userHouse", false));
    }

    private static List<String> texts(RecyclerView list) {
        // Idling first lets pending adapter updates apply before the forced layout.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        // A fixed 480 by 1600 layout makes the list create and bind rows for its visible
        // positions.
        list.layout(0, 0, 480, 1600);
        return TestWallets.texts(list);
    }

    private static void click(RecyclerView list, int position) {
        // Laying out first ensures the view holder exists; an unlaid position yields null and the
        // click would throw.
        texts(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
