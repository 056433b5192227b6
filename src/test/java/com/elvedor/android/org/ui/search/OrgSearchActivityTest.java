/*
 * Tests finding a group by its code on the search screen and joining it in each join way:
 * directly, by cipher, by answered questions, by choosing among several ways, and by paying the
 * owner from the wallet. The public static helpers are also used by OrgJoinRequestsTest. Those
 * helpers create a group with an owner and a member account, search for it, tap join, and follow
 * the intents the screens start, building each activity by hand because Robolectric only records
 * them. Which account the API calls act as depends on the last sign-in; group() ends signed in as
 * the member, and tests switch to the owner with TestGroups.signIn.
 */
package com.elvedor.android.org.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.util.UIHelper;
import com.elvedor.android.org.R;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.org.api.OrgJoinWay;
import com.elvedor.android.org.api.OrgService;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.elvedor.android.usercenter.api.IncService;
import com.hyphenate.chat.IMServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrgSearchActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // the loading HUD is kept in a static: none may outlive its test
        UIHelper.hideLoading();
        ARouter.getInstance().destroy();
    }

    @Test
    public void aGroupFoundByItsCodeIsJoinedDirectly() throws Exception {
        Group group = group("直接加入组", new OrgJoinWay.Directly(true));
        OrgSearchActivity search = searchAndJoin(group);
        // A direct join needs no request screen; the search screen finishes when the join is done.
        StubBackend.await("the join", search::isFinishing);
        assertTrue(isMember(group));
    }

    @Test
    public void aMemberFindsItOpenNotJoin() throws Exception {
        Group group = group("已加入组", new OrgJoinWay.Directly(true));
        // For an account already in the group, the row hides its join button and shows an open
        // button.
        TestGroups.signIn(group.owner, "secret1");
        View row = searchRow(Robolectric.buildActivity(OrgSearchActivity.class).setup().get(), group.code);
        assertEquals(View.GONE, row.findViewById(R.id.tv_join_org).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_open_org).getVisibility());
    }

    @Test
    public void aWrongCipherIsRefusedTheRightOneJoins() throws Exception {
        Group group = group("暗号组", new OrgJoinWay.Cipher(true, "芝麻开门"));
        OrgRequestJoinGroupActivity request = request(searchAndJoin(group));
        EditText cipher = request.findViewById(R.id.et_group_verification);

        // Part of the cipher is refused with the toast "口令错误" and no membership.
        cipher.setText("芝麻");
        request.findViewById(R.id.tv_submit).performClick();
        StubBackend.await("the refusal", () -> "口令错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(isMember(group));

        Thread.sleep(600); // the submit button drops a second tap within 600 ms
        cipher.setText("芝麻开门");
        request.findViewById(R.id.tv_submit).performClick();
        StubBackend.await("the join", request::isFinishing);
        assertTrue(isMember(group));
    }

    @Test
    public void aSkippedQuestionIsRefusedAndTheAnswersSendAnApplication() throws Exception {
        // Two questions give two answer rows; only the second is filled first, which must be
        // refused with a toast and leave the screen open.
        Group group = group("问答组", new OrgJoinWay.Question(true, List.of("最喜欢的书？", "从哪里知道我们？")));
        OrgRequestJoinGroupActivity request = request(searchAndJoin(group));
        RecyclerView questions = request.findViewById(R.id.rvExtraQuestion);
        StubBackend.await("the questions", () -> {
            layout(questions);
            return questions.getChildCount() == 2;
        });
        answer(questions.getChildAt(1), "朋友介绍");
        request.findViewById(R.id.tv_submit).performClick();
        assertEquals("问题答案不能留空", ShadowToast.getTextOfLatestToast());
        assertFalse(request.isFinishing());

        Thread.sleep(600); // the submit button drops a second tap within 600 ms
        answer(questions.getChildAt(0), "红楼梦");
        request.findViewById(R.id.tv_submit).performClick();

        // Answered questions send an application rather than a membership; the owner's first
        // notification holds the answers keyed by question text.
        StubBackend.await("the application", request::isFinishing);
        assertFalse(isMember(group));
        TestGroups.signIn(group.owner, "secret1");
        assertEquals("红楼梦", OrgService.Companion.getOrgServiceAPI().issueGetGroupNotifications(1, 20)
                .blockingFirst().getPageableData().get(0).getQuestion().get("最喜欢的书？"));
    }

    @Test
    public void choosingAWayOfSeveralOpensItsRequest() throws Exception {
        // Two ways make the search screen open a chooser rather than a request; the question row
        // is hidden because that way is not set.
        Group group = group("多种方式组", new OrgJoinWay.Cipher(true, "口令"), new OrgJoinWay.Money(true, "1"));
        searchAndJoin(group);
        Intent choose = awaitStarted();
        assertEquals(OrgChooseJoinWayActivity.class.getName(), choose.getComponent().getClassName());
        OrgChooseJoinWayActivity ways = Robolectric.buildActivity(OrgChooseJoinWayActivity.class, choose).setup().get();
        assertEquals(View.GONE, ways.findViewById(R.id.rl_way_question).getVisibility());
        ways.findViewById(R.id.rl_way_cipher).performClick();
        Intent request = awaitStarted();
        // The chosen way reaches the request screen as the "orgJoinWay" serializable extra.
        assertTrue(request.getSerializableExtra("orgJoinWay") instanceof OrgJoinWay.Cipher);
    }

    @Test
    public void payingTheOwnerFromTheWalletJoins() throws Exception {
        Group group = group("付费组", new OrgJoinWay.Money(true, "5.5"));
        // Funds the member with 20.00 and sets a pay password before the request screen opens.
        StubBackend.server().wallet.refundRedPacket(group.member, "20.00", "退款");
        TestWallets.setPayPassword(group.member, "246810");
        OrgRequestJoinGroupActivity request = request(searchAndJoin(group));
        // The price "5.5" is shown with two decimals as "￥5.50元".
        assertEquals("￥5.50元", ((android.widget.TextView) request.findViewById(R.id.tv_pay_money)).getText().toString());
        request.findViewById(R.id.tvPayNow).performClick();
        Intent payIntent = shadowOf(request).getNextStartedActivityForResult().intent;
        OrgJoinWayPaymentActivity pay = Robolectric.buildActivity(OrgJoinWayPaymentActivity.class, payIntent).setup().get();

        pay.findViewById(R.id.cbWalletPay).performClick();
        pay.findViewById(R.id.paymentNow).performClick();
        TestWallets.enterPayPassword(pay, "246810");
        StubBackend.await("the payment", pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(isMember(group));
        // The member goes from 20.00 to 14.50 after paying 5.50, and the owner's balance reads
        // 5.50.
        assertEquals("14.50", balance());
        TestGroups.signIn(group.owner, "secret1");
        assertEquals("5.50", balance());
    }

    /** A group owned by a new account with the join way set, and a second signed-in account to join it. */
    public static Group group(String name, OrgJoinWay... ways) throws Exception {
        Group group = new Group();
        group.owner = StubBackend.newMobile();
        group.member = StubBackend.newMobile();
        TestAccounts.register(group.member, "secret1");
        TestAccounts.signedIn(group.owner, "secret1");
        group.hxGroupId = TestGroups.create(name);
        TestGroups.setJoinWay(group.hxGroupId, ways);
        group.code = TestGroups.code(group.hxGroupId);
        TestGroups.signIn(group.member, "secret1");
        return group;
    }

    /**
     * owner and member hold the accounts' mobile numbers; hxGroupId is the IM group id and code is
     * the searchable group code.
     */
    public static final class Group {
        public String owner;
        public String member;
        public String hxGroupId;
        public String code;
    }

    /** Opens the search screen, finds the group by its code and taps its join button. */
    public static OrgSearchActivity searchAndJoin(Group group) throws Exception {
        OrgSearchActivity search = Robolectric.buildActivity(OrgSearchActivity.class).setup().get();
        // Taps join on the only result; which screen follows depends on the group's join ways.
        searchRow(search, group.code).findViewById(R.id.tv_join_org).performClick();
        return search;
    }

    public static View searchRow(OrgSearchActivity search, String code) throws Exception {
        ((EditText) search.findViewById(R.id.et_query)).setText(code);
        RecyclerView results = search.findViewById(R.id.rv_org_search);
        StubBackend.await("the search result", () -> {
            layout(results);
            return results.getChildCount() == 1;
        });
        return results.getChildAt(0);
    }

    /** The request screen the search screen opened. */
    public static OrgRequestJoinGroupActivity request(OrgSearchActivity search) throws Exception {
        // Asserts that the started intent targets the request screen before building it.
        Intent next = awaitStarted();
        assertEquals(OrgRequestJoinGroupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OrgRequestJoinGroupActivity.class, next).setup().get();
    }

    /** Waits for the app to start an activity and returns its intent. */
    public static Intent awaitStarted() throws Exception {
        // A one-element array lets the lambda store the intent it polls; each poll removes the
        // intent it reads, so the intent is kept the moment it appears.
        Intent[] next = new Intent[1];
        StubBackend.await("an activity started", () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    public static void answer(View row, String text) {
        EditText answer = row.findViewById(R.id.et_answer);
        answer.requestFocus();
        answer.setText(text);
    }

    public static boolean isMember(Group group) {
        // Logs in as the member to learn its IM user, then checks the IM server's member set for
        // the group.
        String hxUser = TestAccounts.login(group.member, "secret1").getData().getHx_user();
        return IMServer.getInstance().getGroup(group.hxGroupId).members.contains(hxUser);
    }

    public static String balance() {
        // Reads the wallet balance of whichever account is signed in.
        return IncService.Companion.getIncServiceAPI().issueGetWalletRemain().blockingFirst().getData().getMoney();
    }

    public static void layout(View view) {
        // Measures at exactly 480 by 800 and lays out, so a RecyclerView creates its child rows
        // under Robolectric.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    public static Intent nextStarted() {
        // Returns and removes the application's next started-activity intent, or null when there
        // is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
