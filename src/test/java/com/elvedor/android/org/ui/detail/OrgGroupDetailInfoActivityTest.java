/*
 * Drives the group detail screen and the screens it opens under Robolectric against a stub
 * backend, checking what an owner and a member each see and what their actions leave on the
 * backend or in the chat SDK. Each test makes fresh accounts and a group through TestOrgDetail,
 * signs in as the account under test and opens screens the way the app routes them. Backend
 * replies arrive asynchronously, so the tests poll with StubBackend.await before asserting.
 * Screens opened for a result are built by hand from the intent Robolectric recorded, and their
 * result goes back with returnResult so the opener updates.
 */
package com.elvedor.android.org.ui.detail;

import static com.elvedor.android.org.ui.TestOrgDetail.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.im.easeui.utils.EaseCommonUtils;
import com.elvedor.android.org.R;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.org.ui.TestOrgDetail;
import com.elvedor.android.org.ui.rpleader.OrgGroupRPLeaderRecordActivity;
import com.elvedor.android.usercenter.TestWallets;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Issue 12: the group detail as a member sees it, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class OrgGroupDetailInfoActivityTest {

    /**
     * Started once for the whole class; each test gets new mobiles from newMobile, so tests do not
     * share accounts or groups.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    /**
     * Runs before every test because each test gets its own Application, and CoreService's
     * Retrofit service has to be rebuilt for it, as the helper describes.
     */
    @Before
    public void coreServiceOnTheBackend() throws Exception {
        TestOrgDetail.coreServiceOnTheBackend();
    }

    /**
     * Tears the router down after each test, so one test's routing does not carry over into the
     * next.
     */
    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    /**
     * The owner opens the detail from the chat toolbar, as a user would, and sees "1人" plus the
     * dissolve and manage entries. After one member is added, that member sees "2人", the same
     * group code, the plain exit entry and neither owner entry.
     */
    @Test
    public void theDetailShowsTheGroupWithTheOwnersOrTheMembersActions() throws Exception {
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "喵星人");
        OrgGroupDetailInfoActivity owner = TestOrgDetail.openDetail(TestOrgDetail.openChat(group));
        assertEquals("喵星人", text(owner, R.id.tvGroupName));
        assertEquals("1人", text(owner, R.id.tvMemberCountValue));
        assertEquals(View.VISIBLE, owner.findViewById(R.id.tvExitAndDelGroup).getVisibility());
        assertEquals(View.VISIBLE, owner.findViewById(R.id.ll_group_manage).getVisibility());

        // member() registers and adds the account while the owner is still signed in; signInAs
        // then switches the session, so the second detail is loaded as the member.
        TestOrgDetail.signInAs(TestOrgDetail.member(group, "小明"));
        OrgGroupDetailInfoActivity member = TestOrgDetail.openDetail(group);
        assertEquals("2人", text(member, R.id.tvMemberCountValue));
        // The owner's screen is still loaded from before the switch, so its code can be compared
        // with the member's.
        assertEquals(text(owner, R.id.tvGroupCode), text(member, R.id.tvGroupCode));
        assertEquals(View.VISIBLE, member.findViewById(R.id.tvExitGroup).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.tvExitAndDelGroup).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.ll_group_manage).getVisibility());
    }

    @Test
    public void myGroupNicknameShowsInTheDetailAndTheMembersList() throws Exception {
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "昵称组");
        TestOrgDetail.signInAs(TestOrgDetail.member(group, "小红"));
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);

        detail.findViewById(R.id.ll_group_nickname).performClick();
        // The click only records an intent for a result, so the test builds the edit screen from
        // that intent itself and later hands back the result.
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        OrgGroupNicknameEditActivity edit = TestOrgDetail.build(OrgGroupNicknameEditActivity.class, request.intent);
        ((EditText) edit.findViewById(R.id.et_group_nickname_edit)).setText("喵喵\n队长");
        // The typed text holds a line break, and the detail is expected to show it without one:
        // "喵喵\n队长" reads back as "喵喵队长".
        edit.findViewById(R.id.tvSaveNow).performClick();
        // The save goes to the backend asynchronously, and the screen finishes once it is done, so
        // its result is ready to pass back only after this.
        StubBackend.await("the save", edit::isFinishing);
        TestOrgDetail.returnResult(detail, request.intent, edit);
        assertEquals("喵喵队长", text(detail, R.id.tvGroupNickname));

        detail.findViewById(R.id.ivMoreMembers).performClick();
        OrgGroupMembersActivity members = TestOrgDetail.started(detail, OrgGroupMembersActivity.class);
        // The list loads its own data, so finding the nickname there shows it was stored on the
        // server and not only passed back in the result.
        StubBackend.await("the nickname in the list",
                () -> TestWallets.texts(members.findViewById(R.id.rvGroupMembers)).contains("喵喵队长"));
        // A second, freshly loaded detail shows the nickname too.
        assertEquals("喵喵队长", text(TestOrgDetail.openDetail(group), R.id.tvGroupNickname));
    }

    /**
     * The owner stays signed in and opens the member list in pick mode (pickAtUser true).
     * Filtering by name and clicking a row must finish the list with RESULT_OK and the member's IM
     * user id.
     */
    @Test
    public void membersAreSearchedAndPickedForTheChatsMention() throws Exception {
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "成员组");
        TestOrgDetail.member(group, "阿猫");
        String dog = TestOrgDetail.member(group, "阿狗");
        ARouter.getInstance().build(ARouterPathConstants.PATH_ORG_MEMBERS)
                .withString("hx_group_id", group).withBoolean("pickAtUser", true).navigation();
        OrgGroupMembersActivity members = TestOrgDetail.routed(OrgGroupMembersActivity.class);
        ViewGroup list = members.findViewById(R.id.rvGroupMembers);
        // Both names must be loaded before filtering; otherwise the missing "阿猫" checked below
        // would prove nothing.
        StubBackend.await("both members", () -> TestWallets.texts(list).containsAll(List.of("阿猫", "阿狗")));

        ((EditText) members.findViewById(R.id.etQuery)).setText("阿狗");
        StubBackend.await("the filtered list", () -> !TestWallets.texts(list).contains("阿猫"));
        TestOrgDetail.clickRow(list, "阿狗");

        assertTrue(members.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
        // The result carries the hx_user from the member's login, not its mobile or user_id.
        assertEquals(TestOrgDetail.hxUser(dog), shadowOf(members).getResultIntent().getStringExtra("hx_user_id"));
    }

    /**
     * The stub records 2.50 from one member and 8.00 plus 1.00 from the other. The board must sum
     * per sender: 8.00 + 1.00 = 9.00 ranks first and 2.50 second, so the rows read "1", "发出9.00元",
     * "2", "发出2.50元".
     */
    @Test
    public void theLeaderBoardRanksTheRedPacketsSent() throws Exception {
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "红包组");
        String generous = TestOrgDetail.member(group, "大方");
        String thrifty = TestOrgDetail.member(group, "小气");
        StubBackend.server().orgManage.redPacketSent(group, thrifty, "2.50");
        StubBackend.server().orgManage.redPacketSent(group, generous, "8.00");
        StubBackend.server().orgManage.redPacketSent(group, generous, "1.00");

        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);
        // The detail's own top-5 strip must already show the summed 9.00 before the full board is
        // opened.
        StubBackend.await("the top 5", () -> TestWallets.texts(detail.findViewById(R.id.rvRPLeaderBoard)).contains("发出9.00元"));
        ARouter.getInstance().build(ARouterPathConstants.PATH_ORG_RP_LEADER_RECORD).withString("hx_group_id", group).navigation();
        OrgGroupRPLeaderRecordActivity board = TestOrgDetail.routed(OrgGroupRPLeaderRecordActivity.class);
        View rows = board.findViewById(R.id.rvRPLeader);
        StubBackend.await("the board", () -> TestWallets.texts(rows).contains("小气"));
        List<String> texts = TestWallets.texts(rows);
        // The texts come out in row order, so "大方" before "小气" means the larger total ranks
        // higher.
        assertTrue(texts.toString(), texts.indexOf("大方") < texts.indexOf("小气"));
        assertTrue(texts.containsAll(List.of("1", "发出9.00元", "2", "发出2.50元")));
    }

    @Test
    public void sharingShowsTheGroupsCodeAndCopiesIt() throws Exception {
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "分享组");
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);
        detail.findViewById(R.id.ivToolbarRightBtn).performClick();
        // The toolbar button opens a menu dialog, which is the latest dialog here, and its share
        // entry starts the share screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvShareGroup).performClick();

        OrgGroupShareActivity share = TestOrgDetail.started(detail, OrgGroupShareActivity.class);
        String code = text(detail, R.id.tvGroupCode);
        StubBackend.await("the share text", () -> text(share, R.id.tv_group_share).contains("群号：" + code));
        assertTrue(text(share, R.id.tv_group_share).contains("群名：分享组"));
        share.findViewById(R.id.tvCopyNow).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the share text shown, code and name included.
        assertEquals(text(share, R.id.tv_group_share), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Submitting checks the reason first, then that at least one picture is attached, and shows a
     * toast for whichever is missing. After the upload, the report is kept on the backend with a
     * link to the picture.
     */
    @Test
    public void aReportNeedsAReasonAndAPictureAndIsKept() throws Exception {
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "举报组");
        TestOrgDetail.signInAs(TestOrgDetail.member(group, "路人"));
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);
        detail.findViewById(R.id.ivToolbarRightBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvReportGroup).performClick();
        OrgGroupReportActivity report = TestOrgDetail.started(detail, OrgGroupReportActivity.class);

        report.findViewById(R.id.tvSubmitNow).performClick();
        assertEquals("请详细填写您举报的原因", ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.et_group_report)).setText("发广告");
        Thread.sleep(700); // past the button's guard against double clicks (600 ms)
        report.findViewById(R.id.tvSubmitNow).performClick();
        assertEquals("至少需要上传1张举报图片！", ShadowToast.getTextOfLatestToast());

        // Both permissions are granted before the add row is clicked, since the picker start is
        // expected straight after that click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the upload and the link it leaves are checked, so the file holds four arbitrary
        // bytes.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        report.findViewById(R.id.ll_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's answer is faked with a file Uri; the label changing to "1/5" shows the
        // picture was taken, out of five places.
        shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        StubBackend.await("the picture", () -> text(report, R.id.tv_pic_count).equals("1/5"));

        // The same wait past the click guard, as this is the third click on the submit button.
        Thread.sleep(700);
        report.findViewById(R.id.tvSubmitNow).performClick();
        StubBackend.await("the report", report::isFinishing);
        String reportId = StubBackend.server().orgManage.lastReport(group);
        // The kept report's images hold a v1/file?id= link, so the picture was uploaded before the
        // report was sent.
        assertTrue(StubBackend.server().orgManage.reportImages(reportId).contains("v1/file?id="));
    }

    @Test
    public void aMemberExitsTheGroup() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "退出组");
        TestOrgDetail.signInAs(TestOrgDetail.member(group, "过客"));
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);

        detail.findViewById(R.id.tvExitGroup).performClick();
        TestWallets.confirm(detail);
        StubBackend.await("the exit", detail::isFinishing);
        // Read with the owner's token: the count drops from 2 back to 1 once the member's exit
        // reaches the backend.
        assertEquals(1, TestGroups.ok(TestOrgDetail.call(owner, "GET", "v1/group/detail?type=1&hx_group_id=" + group, null))
                .getAsJsonObject("data").get("member_count").getAsInt());
    }

    @Test
    public void theOwnerDissolvesTheGroup() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "解散组");
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);

        detail.findViewById(R.id.tvExitAndDelGroup).performClick();
        TestWallets.confirm(detail);
        StubBackend.await("the dissolve", detail::isFinishing);
        // The envelope is read without TestGroups.ok and its msg is checked, because the group is
        // gone once it is dissolved.
        assertEquals("该组织不存在或已解散", TestOrgDetail.call(owner, "GET", "v1/group/detail?type=1&hx_group_id=" + group, null)
                .get("msg").getAsString());
    }

    @Test
    public void thePinSwitchPinsAndUnpinsTheGroupsConversation() throws Exception {
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "置顶组");
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);
        SwitchButton pin = detail.findViewById(R.id.switchConversationTop);
        // The last argument asks the SDK to create the conversation if it is missing, so the pin
        // flag can be read before any message exists.
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(group, EMConversation.EMConversationType.GroupChat, true);
        assertFalse(EaseCommonUtils.isTopConversation(conversation));

        // The flag is asserted right after the switch, with no wait, so the switch writes it
        // locally on the same thread.
        pin.setChecked(true);
        assertTrue(EaseCommonUtils.isTopConversation(conversation));
        // A newly opened detail reads the pinned state back into its switch. The first screen's
        // switch is then turned off to clear the flag.
        assertTrue(((SwitchButton) TestOrgDetail.openDetail(group).findViewById(R.id.switchConversationTop)).isChecked());

        pin.setChecked(false);
        assertFalse(EaseCommonUtils.isTopConversation(conversation));
    }
}
