/*
 * Tests the freeze notice and the system and upgrade notice screens under Robolectric. In the
 * freeze test the owner reports nothing; a member files a report, the stub backend moderates it
 * into a freeze, the chat input locks, and the owner pays the fine from the freeze notice with the
 * wallet, after which the group and the chat open again. The second test publishes a system notice
 * and opens the detail of both a system row and an upgrade row. Screens reached by a route are
 * taken with TestOrgDetail.routed, and those started by a row click with TestOrgDetail.started.
 */
package com.elvedor.android.org.ui.notification;

import static com.elvedor.android.org.ui.TestOrgDetail.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.im.ui.chat.IMChatActivity;
import com.elvedor.android.org.R;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.org.ui.TestOrgDetail;
import com.elvedor.android.org.ui.dialog.PayFineMsgDialog;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.OrgManageApi;

/** Issue 13: a frozen group's fine paid from its notice, and the system and upgrade notices. */
@RunWith(RobolectricTestRunner.class)
public class OrgNotificationScreensTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @Before
    public void coreServiceOnTheBackend() throws Exception {
        // Runs before each test, after the class-wide backend start.
        TestOrgDetail.coreServiceOnTheBackend();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void payingTheFineOfAFrozenGroupUnfreezesIt() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "冻结组");
        // The pay password and a 20.00 balance are set up before any screen opens, so the wallet
        // pays without a top-up.
        TestWallets.setPayPassword(owner, "135790");
        StubBackend.server().wallet.refundRedPacket(owner, "20.00", "红包退款");
        String member = TestOrgDetail.member(group, "举报人");
        TestGroups.ok(TestOrgDetail.call(member, "POST", "v1/report/group",
                Map.of("hx_group_id", group, "content", "违规", "image", "http://127.0.0.1/a.png")));
        // Freezes the group over the member's last report with a fine of "5".
        StubBackend.server().orgManage.moderate(StubBackend.server().orgManage.lastReport(group),
                OrgManageApi.FROZEN, "组织涉嫌违规已被冻结", "5");
        // Right after moderation the group reports is_frost as 2; the payment must bring it to 0.
        assertEquals(2, TestOrgDetail.status(owner, group).get("is_frost").getAsInt());
        IMChatActivity chat = TestOrgDetail.openChat(group);
        TextView inputStatus = chat.findViewById(R.id.tvInputStatus);
        // While frozen, the chat shows a status line in place of its input.
        StubBackend.await("the frozen chat", () -> inputStatus.isShown() && "组织已被冻结".equals(inputStatus.getText().toString()));

        ARouter.getInstance().build(ARouterPathConstants.PATH_ORG_FREEZE_NOTIFICATION).navigation();
        OrgFreezeNotificationsActivity notices = TestOrgDetail.routed(OrgFreezeNotificationsActivity.class);
        ViewGroup rows = notices.findViewById(R.id.rv_org_notifications);
        // The freeze notice row offers "缴纳罚金", which opens a routed prompt dialog.
        StubBackend.await("the freeze", () -> TestWallets.texts(rows).contains("缴纳罚金"));
        TestOrgDetail.clickRow(rows, "缴纳罚金");
        PayFineMsgDialog prompt = TestOrgDetail.awaitRouted(PayFineMsgDialog.class);
        prompt.findViewById(R.id.iv_action).performClick();
        OrgPayFineActivity payment = TestOrgDetail.started(prompt, OrgPayFineActivity.class);

        // The wallet option appears only after the payment screen has loaded, so it is awaited
        // before being chosen.
        StubBackend.await("the wallet", () -> payment.findViewById(R.id.ll_wallet).isShown());
        payment.findViewById(R.id.ll_wallet).performClick();
        payment.findViewById(R.id.paymentNow).performClick();
        TestWallets.enterPayPassword(payment, "135790");
        StubBackend.await("the payment", payment::isFinishing);
        assertEquals(0, TestOrgDetail.status(owner, group).get("is_frost").getAsInt());
        // The balance falls from 20.00 by the fine of 5 to 15.00.
        assertEquals("15.00", TestOrgDetail.call(owner, "GET", "v1/curr/money", null).getAsJsonObject("data").get("money").getAsString());
        // Unfreezing must restore the message input and hide the status line in the chat opened
        // earlier.
        StubBackend.await("the chat open again", () -> chat.findViewById(R.id.et_sendmessage).isShown() && !inputStatus.isShown());
    }

    @Test
    public void systemAndUpgradeNoticesOpenTheirDetail() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), TestOrgDetail.PASSWORD);
        // The notice body is HTML; the list is expected to show its text "今晚维护" in the row.
        StubBackend.server().orgManage.publish("sys", "维护通知", "<p>今晚维护</p>");

        ARouter.getInstance().build(ARouterPathConstants.PATH_SYSTEM_NOTIFICATION).navigation();
        OrgSystemNotificationsActivity system = TestOrgDetail.routed(OrgSystemNotificationsActivity.class);
        ViewGroup systemRows = system.findViewById(R.id.rv_sys_notifications);
        StubBackend.await("the notices", () -> TestWallets.texts(systemRows).contains("维护通知"));
        // The list also holds a welcome notice that the backend has before anything is published.
        assertTrue(TestWallets.texts(systemRows).contains("欢迎来到瞄语"));
        assertTrue(TestWallets.texts(systemRows).contains("今晚维护"));
        TestOrgDetail.clickRow(systemRows, "维护通知");
        OrgSysNotificationDetailActivity detail = TestOrgDetail.started(system, OrgSysNotificationDetailActivity.class);
        StubBackend.await("the notice", () -> text(detail, R.id.n_title).equals("维护通知"));
        assertTrue(text(detail, R.id.n_content).contains("今晚维护"));

        // The upgrade list shows a release that is on the stub backend without being published in
        // this test.
        ARouter.getInstance().build(ARouterPathConstants.PATH_UPGRADE_NOTIFICATION).navigation();
        OrgUpgradeNotificationsActivity upgrades = TestOrgDetail.routed(OrgUpgradeNotificationsActivity.class);
        ViewGroup upgradeRows = upgrades.findViewById(R.id.rv_upgrade_notifications);
        StubBackend.await("the releases", () -> TestWallets.texts(upgradeRows).contains("瞄语 1.0 发布"));
        TestOrgDetail.clickRow(upgradeRows, "瞄语 1.0 发布");
        OrgUpgradeNotificationDetailActivity release = TestOrgDetail.started(upgrades, OrgUpgradeNotificationDetailActivity.class);
        StubBackend.await("the release", () -> text(release, R.id.n_title).equals("瞄语 1.0 发布"));
    }
}
