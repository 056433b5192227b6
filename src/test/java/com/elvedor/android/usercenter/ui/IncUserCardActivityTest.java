/*
 * Tests the user card screen, opened through ARouter as other screens open it. The own card hides
 * the like button and shows the own QQ number. Another user's contacts stay hidden until both
 * users like each other. The stored login token is switched so that some calls run as the other
 * user, then restored before a card opens. openCard builds the activity from the intent navigation
 * started, and rightText reads a card item's right-hand text.
 */
package com.elvedor.android.usercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.api.IncService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IncUserCardActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void theOwnCardShowsTheOwnContactsAndNoLikeButton() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        // The own QQ number is set through the API before the card opens, so the card has to load
        // it from the backend.
        call(IncService.Companion.getIncServiceAPI().issueModifyQQNumber(body("qq", "10001")));

        IncUserCardActivity card = openCard(ARouter.getInstance().build(ARouterPathConstants.PATH_INC_USER_CARD)
                .withBoolean("self", true));

        assertEquals(View.GONE, card.findViewById(R.id.tv_like_now).getVisibility());
        StubBackend.await("the own card", () -> "10001".equals(rightText(card, R.id.uci_qq)));
        // The default name is the fixed prefix plus the mobile from index 7 on; for an 11-digit
        // mobile that is its last four digits.
        assertEquals("瞄语用户" + mobile.substring(7), ((TextView) card.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void anotherUsersContactsShowOnceBothLikeEachOther() throws Exception {
        String other = StubBackend.newMobile();
        TestAccounts.register(other, "secret1");
        // The other user is registered and logged in but not signed in, so its token is only kept
        // for switching.
        Token otherToken = TestAccounts.login(other, "secret1").getData();
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        Token ownToken = AppAccount.INSTANCE.getLoginToken();
        // The own id is read now, while the own account is cached, for the other user's like
        // further down.
        String ownId = AppAccount.INSTANCE.getIncUserInfo().getUser_id();
        // The other user's QQ number is set while its token is stored, and the own token is
        // restored before the card opens.
        AppAccount.INSTANCE.setLoginToken(otherToken);
        call(IncService.Companion.getIncServiceAPI().issueModifyQQNumber(body("qq", "20002")));
        AppAccount.INSTANCE.setLoginToken(ownToken);

        IncUserCardActivity card = openCard(ARouter.getInstance().build(ARouterPathConstants.PATH_INC_USER_CARD)
                .withString("other_user_id", otherToken.getUser_id()).withBoolean("fromChat", true));
        TextView like = card.findViewById(R.id.tv_like_now);
        StubBackend.await("the card", () -> ("瞄语用户" + other.substring(7)).equals(
                ((TextView) card.findViewById(R.id.tv_user_name)).getText().toString()));
        // Before any like, the QQ row shows the hidden-until-mutual text instead of the number.
        StubBackend.await("the like status", () -> "双方相互喜欢后可见".equals(rightText(card, R.id.uci_qq)));

        like.performClick();
        // After the like, the button shows the liked text and is disabled, yet the QQ row stays
        // hidden because only one side has liked.
        StubBackend.await("the like", () -> "已喜欢".equals(like.getText().toString()));
        assertFalse(like.isEnabled());
        assertEquals("双方相互喜欢后可见", rightText(card, R.id.uci_qq));

        AppAccount.INSTANCE.setLoginToken(otherToken);
        // The other user's like is sent with its own token, which makes the like mutual.
        call(IncService.Companion.getIncServiceAPI().issueLikeSomebody(body("id", ownId)));
        AppAccount.INSTANCE.setLoginToken(ownToken);
        // A new card instance loads the status again; it must now show the number and the row's
        // action icon.
        IncUserCardActivity again = openCard(ARouter.getInstance().build(ARouterPathConstants.PATH_INC_USER_CARD)
                .withString("other_user_id", otherToken.getUser_id()));
        StubBackend.await("the contacts", () -> "20002".equals(rightText(again, R.id.uci_qq)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.uci_qq).findViewById(R.id.ivActionIcon).getVisibility());
    }

    /** Navigates as the chat and notification screens do and starts the screen ARouter asked for. */
    private static IncUserCardActivity openCard(com.alibaba.android.arouter.facade.Postcard postcard) {
        // Navigating with the application context records the started intent on the application's
        // shadow, where it is taken and checked to be the card.
        postcard.navigation(RuntimeEnvironment.getApplication());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncUserCardActivity.class.getName(), next.getComponent().getClassName());
        IncUserCardActivity card = Robolectric.buildActivity(IncUserCardActivity.class, next).setup().get();
        // Idling runs the card's first posted work before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    private static String rightText(IncUserCardActivity card, int itemId) {
        return ((TextView) card.findViewById(itemId).findViewById(R.id.tv_right)).getText().toString();
    }

    private static okhttp3.RequestBody body(String key, String value) {
        return APIDataHelper.INSTANCE.generateRequestBody(Map.of(key, value));
    }

    /**
     * blockingFirst waits for the first response, and the test fails unless it reports success.
     */
    private static void call(io.reactivex.Observable<com.elvedor.android.commonsdk.api.APIResponse> request) {
        assertTrue(request.blockingFirst().isSuccessful());
    }
}
