/*
 * Covers the colorful nickname settings screen. In the first test it is reached from an equipped
 * product's detail screen. The test picks a swatch and checks the preview colour, confirms, and
 * then checks the stored colour and the user-center name colour. A second test sends a hex value
 * typed by hand. Both tests first buy and equip product 601 in category "6" through TestShop,
 * because the screen sets the colour of an owned, equipped nickname.
 */
package com.elvedor.android.shop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.UserActiveStoreUtil;
import com.elvedor.android.commonres.app.AppConstants;
import com.elvedor.android.shop.R;
import com.elvedor.android.shop.TestShop;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IspColorfulNicknameActivityTest {

    /**
     * One backend serves the whole class; each test uses a freshly signed-in shopper.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Drops the router singleton between tests so no routing state leaks.
        ARouter.getInstance().destroy();
    }

    @Test
    public void theChosenColourIsSetAndColoursTheNameInTheUserCenter() throws Exception {
        TestShop.shopper("2");
        TestShop.buy("601", "30天", "150");
        TestShop.equip("601", "6");
        IspCommodityDetailInfoActivity detail = TestShop.openDetail("601");
        detail.findViewById(R.id.settingBtn).performClick();
        // Robolectric only records the launch intent; the activity is not created, so it is built
        // from this intent below.
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals(IspColorfulNicknameActivity.class.getName(), settings.getComponent().getClassName());

        IspColorfulNicknameActivity nickname = Robolectric.buildActivity(IspColorfulNicknameActivity.class, settings)
                .setup().visible().get();
        RecyclerView swatches = nickname.findViewById(R.id.rvColorfulNickname);
        // Idling the main looper lets the adapter bind rows; before that no view holder exists at
        // position 3.
        shadowOf(Looper.getMainLooper()).idle();
        swatches.findViewHolderForAdapterPosition(3).itemView.performClick(); // #1AAC19
        TextView preview = nickname.findViewById(R.id.tv_colorful_content);
        // The preview changes on click alone, before anything is sent to the backend.
        assertEquals(Color.parseColor("#1AAC19"), preview.getCurrentTextColor());

        nickname.findViewById(R.id.actionBtn).performClick();
        // The screen finishes only after the set request succeeds, so finishing marks the round
        // trip as done.
        StubBackend.await("the colour set", nickname::isFinishing);
        assertTrue(ShadowToast.showedToast("彩色昵称设置成功"));
        assertEquals(Activity.RESULT_OK, shadowOf(nickname).getResultCode());
        // The confirmed colour is written to the local store in the same hex form as chosen.
        assertEquals("#1AAC19", UserActiveStoreUtil.getActiveColorfulNickString());

        Intent home = new Intent(RuntimeEnvironment.getApplication(), MaterialMainActivity.class)
                .putExtra(AppConstants.CHOOSE_MAIN_TAB, "USER_CENTER");
        // CHOOSE_MAIN_TAB "USER_CENTER" opens the user-center tab, whose name view shows the
        // stored colour.
        MaterialMainActivity main = Robolectric.buildActivity(MaterialMainActivity.class, home).setup().get();
        TextView name = main.findViewById(R.id.tv_user_name);
        // The name starts as the placeholder "-" until the card loads; both that and an empty text
        // are waited out.
        StubBackend.await("the card", () -> !name.getText().toString().equals("-") && name.length() > 0);
        assertEquals(Color.parseColor("#1AAC19"), name.getCurrentTextColor());
    }

    @Test
    public void aTypedColourIsSentToo() throws Exception {
        TestShop.shopper("2");
        TestShop.buy("601", "30天", "150");
        TestShop.equip("601", "6");
        // Opened with a bare intent and no extras, not through the detail screen.
        IspColorfulNicknameActivity nickname = Robolectric.buildActivity(IspColorfulNicknameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IspColorfulNicknameActivity.class)).setup().get();
        ((TextView) nickname.findViewById(R.id.etOtherColorRGB)).setText("#12ab34");
        nickname.findViewById(R.id.actionBtn).performClick();
        StubBackend.await("the colour set", nickname::isFinishing);
        assertTrue(UserActiveStoreUtil.getActiveColorfulNickString().equalsIgnoreCase("#12AB34"));
    }
}
