/*
 * Checks that items bought and equipped on the stub backend only reach the app's local stores
 * after the app comes to the foreground. Each test signs in a fresh shopper through TestShop and
 * buys and equips through the app's own service APIs. It then launches MaterialMainActivity, or
 * posts the foreground event directly, and polls with StubBackend.await until the stores or the IM
 * user info show the items. The backend is started once for the class, and the router singleton is
 * torn down after every test.
 */
package com.elvedor.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.ApiRPSkinData;
import com.elvedor.android.commonres.UserActiveStoreUtil;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.commonsdk.event.CommonBusEvent;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.elvedor.android.im.easeui.domain.EaseUserCommodityInfo;
import com.elvedor.android.shop.api.IspService;
import com.hyphenate.chat.EMClient;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kotlin.Unit;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActiveItemsSyncTest {

    /**
     * Runs once per class, so all tests share one backend; each stays separate by signing in a
     * fresh mobile.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Drops the ARouter singleton after each test so routing state does not carry into the
        // next activity launch.
        ARouter.getInstance().destroy();
    }

    @Test
    public void comingToTheForegroundFetchesTheEquippedItems() throws Exception {
        // Package "2" gives 300 gold; the two purchases below cost 100 + 150, leaving 50.
        TestShop.shopper("2");
        TestShop.buy("101", "30天", "100");
        // Category "1" is used for the avatar box and "6" for the colorful nickname, matching the
        // other tests.
        TestShop.equip("101", "1");
        TestShop.buy("601", "30天", "150");
        TestShop.equip("601", "6");
        // Equipping through the API alone does not fill the local store; it stays empty until a
        // foreground sync runs.
        assertEquals("", UserActiveStoreUtil.getActiveAvatarBox());

        // the first screen brings the app to the foreground
        Robolectric.buildActivity(MaterialMainActivity.class).setup().visible();
        // The fetch is asynchronous, so the condition is polled rather than asserted once.
        StubBackend.await("the avatar box", () -> UserActiveStoreUtil.getActiveAvatarBox().endsWith("avatar_box_101_pendant.png"));
        StubBackend.await("the colorful nick", () -> UserActiveStoreUtil.getActiveColorfulNickString().equals("#FF0000"));

        // taken off elsewhere: the next time the app comes back it is cleared here too
        Integer adornId = IspService.Companion.getIspServiceAPI().issueGetCommodityAdornState("101", "1")
                .blockingFirst().getData().getAdorn_id();
        // Takes the box off on the server only, using the adorn id looked up just above, as
        // another device would.
        IspService.Companion.getIspServiceAPI().issueUnsetEquipCommodity(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("id", String.valueOf(adornId), "cate_id", "1"))).blockingFirst();
        // Posting the event stands in for the app returning to the foreground, without building a
        // new activity.
        BusProvider.getInstance().post(new CommonBusEvent.AppComeForegroundEvent());
        StubBackend.await("the avatar box cleared", () -> UserActiveStoreUtil.getActiveAvatarBox().isEmpty());
    }

    @Test
    public void theBoughtRedPacketSkinsAreListedForTheComposer() throws Exception {
        TestShop.shopper("2");
        TestShop.buy("401", "永久", "200");
        TestShop.buy("101", "7天", "30");

        // Asks for category "4", page 1 with up to 100 rows; the avatar box bought as well must
        // not appear, so the size is exactly 1.
        List<ApiRPSkinData> skins = CoreService.Companion.getCoreServiceAPI().issueGetBoughtRpSkins("4", 1, 100)
                .blockingFirst().getPageableData();
        assertEquals(1, skins.size());
        assertEquals("锦鲤红包", skins.get(0).getProduct().getName());
        assertTrue(skins.get(0).getProduct().getSend_image().endsWith("rp_skin_401_send.png"));
    }

    @Test
    public void theEquippedAvatarBoxAndBubbleReachTheIMUserInfo() throws Exception {
        TestShop.shopper("2");
        // The IM user is the one signed in by shopper, so the IM records are keyed by that name.
        String me = EMClient.getInstance().getCurrentUser();
        // Before any purchase the record exists with an empty box; a null record here would throw.
        assertEquals("", commodityInfo(me).getAvatar_box());
        TestShop.buy("101", "30天", "100");
        TestShop.equip("101", "1");
        TestShop.buy("201", "30天", "120");
        TestShop.equip("201", "2");

        // the first screen brings the app to the foreground
        Robolectric.buildActivity(MaterialMainActivity.class).setup().visible();

        // String.valueOf turns a not-yet-written null field into "null", so the poll returns false
        // instead of throwing.
        StubBackend.await("the avatar box in IM", () -> String.valueOf(commodityInfo(me).getAvatar_box()).endsWith("avatar_box_101_pendant.png"));
        StubBackend.await("the bubble in IM", () -> String.valueOf(commodityInfo(me).getChat_send_bubble_image()).endsWith("bubble_201_send.png"));
    }

    /** The IM user info the chat rows read for hxUser. */
    private static EaseUserCommodityInfo commodityInfo(String hxUser) {
        // A one-slot array lets the lambda hand back its result, since captured locals must be
        // effectively final; the value is only set if the callback runs before the query call
        // returns.
        EaseUserCommodityInfo[] out = {null};
        EaseRealmHelper.queryUserCommodityInfo(hxUser, info -> {
            out[0] = info;
            // The callback is a Kotlin function returning Unit, so Java must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        return out[0];
    }
}
