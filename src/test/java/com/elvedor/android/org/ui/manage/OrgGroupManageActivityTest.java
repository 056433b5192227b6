/*
 * Drives the owner's management hub, reached from the group detail, and the settings screens it
 * opens. Each test checks that a change lands on the backend, on the hub, on the detail or in the
 * IM SDK's local data. Settings screens are built from the intents the hub records for results;
 * they are filled in and saved, awaited until they finish, then have their results handed back.
 * The edit helper does this for plain text settings. Changing the group code is paid for through
 * the stub wallet: the first change is free, and a later one asks for the pay password and leads
 * to a gold recharge when gold is short. Backend lookups go through TestOrgDetail.call with the
 * owner's token.
 */
package com.elvedor.android.org.ui.manage;

import static com.elvedor.android.org.ui.TestOrgDetail.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.org.R;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.org.ui.TestOrgDetail;
import com.elvedor.android.org.ui.detail.OrgGroupDetailInfoActivity;
import com.elvedor.android.org.ui.dialog.GoldLackMsgDialog;
import com.elvedor.android.org.ui.search.OrgSearchActivityTest;
import com.elvedor.android.usercenter.TestWallets;
import com.elvedor.android.usercenter.api.IncService;
import com.elvedor.android.usercenter.ui.gold.IncGoldRechargeActivity;
import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMTextMessageBody;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import kotlin.Unit;

/** Issue 13: the owner's management hub and the settings screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class OrgGroupManageActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    /**
     * Rebuilds CoreService's Retrofit service for this test's Application, which the avatar upload
     * and the gold balance use.
     */
    @Before
    public void coreServiceOnTheBackend() throws Exception {
        TestOrgDetail.coreServiceOnTheBackend();
    }

    /**
     * Tears the router down after each test, so routing in one test does not leak into the next.
     */
    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    /**
     * Goes through the hub as a user would: four text settings are edited, the join way is
     * switched to a cipher, and backing out returns the hub's result to the detail. The detail
     * then shows the new name, introduction and announcement, and the backend holds the cipher.
     */
    @Test
    public void theOwnersSettingsShowOnTheDetailPage() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "旧名字");
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);
        detail.findViewById(R.id.ll_group_manage).performClick();
        // The hub opens for a result, and that request is kept so its result can be handed back to
        // the detail at the end.
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        OrgGroupManageActivity manage = TestOrgDetail.build(OrgGroupManageActivity.class, request.intent);
        StubBackend.await("the manage view", () -> !text(manage, R.id.tvGroupCode).isEmpty());

        edit(manage, R.id.ll_group_name, OrgChangeGroupNameActivity.class, R.id.et_group_name, "新名字", R.id.tvSaveNow);
        edit(manage, R.id.ll_group_nickname_format, OrgGroupNicknameFormatEditActivity.class, R.id.et_group_nickname_format, "部门-昵称", R.id.tvSaveNow);
        edit(manage, R.id.ll_group_introduction, OrgGroupIntroductionEditActivity.class, R.id.et_group_introduction, "爱猫人士", R.id.tvSaveNow);
        edit(manage, R.id.ll_group_announcement, OrgGroupAnnouncementEditActivity.class, R.id.et_group_announcement, "周末聚会", R.id.tvPublishNow);
        // After the nickname format's result comes back, the hub row shows the format that was
        // saved.
        assertEquals("部门-昵称", text(manage, R.id.tvGroupNicknameFormat));

        manage.findViewById(R.id.ll_group_join_way).performClick();
        ShadowActivity.IntentForResult wayRequest = shadowOf(manage).getNextStartedActivityForResult();
        OrgGroupSetJoinWayActivity way = TestOrgDetail.build(OrgGroupSetJoinWayActivity.class, wayRequest.intent);
        // Waits for the loaded join way, in which need-verify is ticked, before the cipher option
        // is chosen over it.
        StubBackend.await("the join way", () -> ((CheckBox) way.findViewById(R.id.cb_need_verify)).isChecked());
        ((CheckBox) way.findViewById(R.id.cb_need_cipher)).setChecked(true);
        ((EditText) way.findViewById(R.id.etCipherCode)).setText("芝麻开门");
        way.findViewById(R.id.tvToolbarRightBtn).performClick();
        StubBackend.await("the saved join way", way::isFinishing);
        TestOrgDetail.returnResult(manage, wayRequest.intent, way);
        // The hub's row now describes the cipher way that was just saved.
        assertEquals("需要填写正确的组织暗号", text(manage, R.id.tvGroupJoinWay));

        // onBackPressed finishes the hub with its result. The detail picks up the new name
        // asynchronously, so the name is awaited rather than read at once.
        manage.onBackPressed();
        TestOrgDetail.returnResult(detail, request.intent, manage);
        StubBackend.await("the new name on the detail", () -> text(detail, R.id.tvGroupName).equals("新名字"));
        assertEquals("爱猫人士", text(detail, R.id.tvGroupIntroduction));
        assertEquals("周末聚会", text(detail, R.id.tv_group_announcement));
        // The cipher is read from v1/look/way, so it must have been stored on the backend, not
        // only shown.
        assertEquals("芝麻开门", TestGroups.ok(TestOrgDetail.call(owner, "GET", "v1/look/way?hx_group_id=" + group, null))
                .getAsJsonObject("data").get("cipher").getAsString());
    }

    /**
     * Saving the format screen with nothing typed must store an empty nick_format, read back
     * through the type=2 detail as "" and not as a missing or null value.
     */
    @Test
    public void anUntouchedNicknameFormatIsSavedEmpty() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "昵称组");
        OrgGroupManageActivity manage = openManage(group);

        manage.findViewById(R.id.ll_group_nickname_format).performClick();
        ShadowActivity.IntentForResult formatRequest = shadowOf(manage).getNextStartedActivityForResult();
        OrgGroupNicknameFormatEditActivity format = TestOrgDetail.build(OrgGroupNicknameFormatEditActivity.class, formatRequest.intent);
        format.findViewById(R.id.tvSaveNow).performClick();
        StubBackend.await("the saved format", format::isFinishing);
        TestOrgDetail.returnResult(manage, formatRequest.intent, format);
        assertEquals("", TestGroups.ok(TestOrgDetail.call(owner, "GET", "v1/group/detail?type=2&hx_group_id=" + group, null))
                .getAsJsonObject("data").get("nick_format").getAsString());
    }

    /**
     * The first row's menu adds a second row. "B" is typed into the second row before "A" goes
     * into the first, and the saved list is still ["A","B"], so the order follows the rows, not
     * the order of typing.
     */
    @Test
    public void theQuestionsAreSavedInRowOrder() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "问答组");
        OrgGroupManageActivity manage = openManage(group);
        manage.findViewById(R.id.ll_group_join_way).performClick();
        OrgGroupSetJoinWayActivity way = TestOrgDetail.build(OrgGroupSetJoinWayActivity.class,
                shadowOf(manage).getNextStartedActivityForResult().intent);
        StubBackend.await("the join way", () -> ((CheckBox) way.findViewById(R.id.cb_need_verify)).isChecked());
        ((CheckBox) way.findViewById(R.id.cb_need_question)).setChecked(true);
        RecyclerView questions = way.findViewById(R.id.rvExtraQuestion);
        // Lays the list out so getChildAt finds its rows. It runs again after the add so that the
        // new second row exists as a child.
        OrgSearchActivityTest.layout(questions);
        questions.getChildAt(0).findViewById(R.id.ivActionMenu).performClick(); // 添加
        OrgSearchActivityTest.layout(questions);
        type(questions.getChildAt(1), "B");
        type(questions.getChildAt(0), "A");
        way.findViewById(R.id.tvToolbarRightBtn).performClick();
        StubBackend.await("the saved join way", way::isFinishing);
        assertEquals("[\"A\",\"B\"]", TestGroups.ok(TestOrgDetail.call(owner, "GET", "v1/look/way?hx_group_id=" + group, null))
                .getAsJsonObject("data").get("question").toString());
    }

    /**
     * Picks an image through the faked picker and polls the backend until the group's avatar_group
     * is a v1/file?id= link. That shows the file was uploaded and then the link saved, both off
     * the test thread.
     */
    @Test
    public void theNewAvatarIsUploadedAndSaved() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "头像组");
        OrgGroupManageActivity manage = openManage(group);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {9, 8, 7});
        }

        manage.findViewById(R.id.iv_group_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the avatar records the picker intent, and the test answers it with RESULT_OK
        // and the cache file's Uri.
        ShadowActivity.IntentForResult picker = shadowOf(manage).getNextStartedActivityForResult();
        shadowOf(manage).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        StubBackend.await("the saved avatar", () -> avatar(owner, group).contains("v1/file?id="));
    }

    /**
     * The first code change is free and finishes at once with a new code. The second asks for
     * confirmation and the pay password, then routes to the gold-lack prompt and from there to
     * recharge. After gold is bought, the same screen retries, finishes, and leaves a balance of
     * 10 and a code unlike the free one.
     */
    @Test
    public void theCodeChangesFreeOnceThenForGoldAndAsksForGoldWhenShort() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "代码组");
        // Set beforehand because the paid change asks for this password.
        TestWallets.setPayPassword(owner, "135790");
        OrgGroupManageActivity manage = openManage(group);
        String oldCode = text(manage, R.id.tvGroupCode);

        manage.findViewById(R.id.ll_change_group_code).performClick();
        ShadowActivity.IntentForResult freeRequest = shadowOf(manage).getNextStartedActivityForResult();
        OrgChangeGroupCodeActivity free = TestOrgDetail.build(OrgChangeGroupCodeActivity.class, freeRequest.intent);
        free.findViewById(R.id.tvRandomNow).performClick();
        StubBackend.await("the free code", free::isFinishing);
        TestOrgDetail.returnResult(manage, freeRequest.intent, free);
        String freeCode = text(manage, R.id.tvGroupCode);
        assertNotEquals(oldCode, freeCode);

        manage.findViewById(R.id.ll_change_group_code).performClick();
        OrgChangeGroupCodeActivity paid = TestOrgDetail.build(OrgChangeGroupCodeActivity.class,
                shadowOf(manage).getNextStartedActivityForResult().intent);
        paid.findViewById(R.id.tvRandomNow).performClick();
        TestOrgDetail.awaitDialog(paid, CommonActionsDialog.class);
        TestWallets.confirm(paid);
        TestWallets.enterPayPassword(paid, "135790");
        // The gold-lack prompt is awaited as a routed activity, not as a fragment of the paid
        // screen.
        GoldLackMsgDialog prompt = TestOrgDetail.awaitRouted(GoldLackMsgDialog.class);
        prompt.findViewById(R.id.iv_action).performClick();
        TestOrgDetail.awaitRouted(IncGoldRechargeActivity.class);

        // Gold is bought straight through IncService, not through the recharge screen. The stub
        // wallet then marks the owner's latest order paid, so the gold reaches the account without
        // a payment app.
        IncService.Companion.getIncServiceAPI().issueBuyGoldWithWxOrAliPay(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("id", "1", "type", "2"))).blockingFirst();
        StubBackend.server().wallet.orderPaid(StubBackend.server().wallet.lastOrder(owner));
        Thread.sleep(700); // the button drops clicks closer than 600 ms to the last one
        paid.findViewById(R.id.tvRandomNow).performClick();
        TestOrgDetail.awaitDialog(paid, CommonActionsDialog.class);
        TestWallets.confirm(paid);
        TestWallets.enterPayPassword(paid, "135790");
        StubBackend.await("the paid code", paid::isFinishing);
        assertEquals(10, (int) IncService.Companion.getIncServiceAPI().issueGetGoldRemain().blockingFirst().getData().getGold());
        // The paid screen's "result" extra holds the code it switched to, which must differ from
        // the free one.
        assertNotEquals(freeCode, shadowOf(paid).getResultIntent().getStringExtra("result"));
    }

    /**
     * Switching mute-all on asks for confirmation; switching it off needs none here. The member's
     * v1/check/group reply must report is_mutable 1, then 0.
     */
    @Test
    public void muteAllIsReadBackByTheChatsStatusCheck() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "禁言组");
        String member = TestOrgDetail.member(group, "话痨");
        OrgGroupManageActivity manage = openManage(group);

        ((SwitchButton) manage.findViewById(R.id.switchConversationMute)).setChecked(true);
        TestWallets.confirm(manage);
        // Polled as the member, because that member's check is what the chat reads.
        StubBackend.await("mute-all on", () -> status(member, group) == 1);
        ((SwitchButton) manage.findViewById(R.id.switchConversationMute)).setChecked(false);
        StubBackend.await("mute-all off", () -> status(member, group) == 0);
    }

    /** Opens a settings screen from the hub, types text, saves and hands the result back. */
    @Test
    public void theNewNameAndThePublishedAnnouncementReachIM() throws Exception {
        // A rename must reach the IM SDK's local group info. An announcement published with
        // cb_check ticked must appear as the conversation's last message, a text beginning "@ALL
        // ".
        String group = TestOrgDetail.ownerWithGroup(StubBackend.newMobile(), "旧名字");
        OrgGroupManageActivity manage = openManage(group);

        edit(manage, R.id.ll_group_name, OrgChangeGroupNameActivity.class, R.id.et_group_name, "新名字", R.id.tvSaveNow);
        String[] name = {null};
        // The callback's value is asserted right after the call, so here it has run by the time
        // the query returns. The name stays null when no group info is stored.
        EaseRealmHelper.queryEaseGroupInfoById(group, info -> {
            name[0] = info == null ? null : info.getGroupname();
            return Unit.INSTANCE;
        });
        assertEquals("新名字", name[0]);

        manage.findViewById(R.id.ll_group_announcement).performClick();
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        OrgGroupAnnouncementEditActivity announcement = TestOrgDetail.build(OrgGroupAnnouncementEditActivity.class, request.intent);
        ((EditText) announcement.findViewById(R.id.et_group_announcement)).setText("周末聚会");
        ((CheckBox) announcement.findViewById(R.id.cb_check)).setChecked(true);
        announcement.findViewById(R.id.tvPublishNow).performClick();
        StubBackend.await("the publish", announcement::isFinishing);
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(group, EMConversation.EMConversationType.GroupChat, true);
        // Polled until the last message exists; its body is read as a text message and must carry
        // the "@ALL " prefix.
        StubBackend.await("the announcement message", () -> conversation.getLastMessage() != null
                && ((EMTextMessageBody) conversation.getLastMessage().getBody()).getMessage().startsWith("@ALL "));
    }

    /**
     * Opens the screen behind one hub row for a result, types into one field, clicks the given
     * save button and waits for the screen to finish. It then hands the result back so the hub
     * updates. The save must finish the screen, or the await does not see it end.
     */
    private static <T extends Activity> void edit(OrgGroupManageActivity manage, int row, Class<T> type, int field, String text, int save)
            throws InterruptedException {
        manage.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        T screen = TestOrgDetail.build(type, request.intent);
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(save).performClick();
        StubBackend.await("the save of " + type.getSimpleName(), screen::isFinishing);
        TestOrgDetail.returnResult(manage, request.intent, screen);
    }

    private static void type(View row, String text) {
        EditText field = row.findViewById(R.id.et_question_content);
        // Focus is given first, so the row's field is typed into the way a user would.
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Opens the hub from a freshly loaded detail for tests that do not need the detail's result,
     * and waits until the group code shows that the hub has loaded.
     */
    private static OrgGroupManageActivity openManage(String group) throws InterruptedException {
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(group);
        detail.findViewById(R.id.ll_group_manage).performClick();
        OrgGroupManageActivity manage = TestOrgDetail.build(OrgGroupManageActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent);
        StubBackend.await("the manage view", () -> !text(manage, R.id.tvGroupCode).isEmpty());
        return manage;
    }

    /**
     * Reads avatar_group from the type=2 detail, with the IOException wrapped in an AssertionError
     * so the read can sit inside an await condition.
     */
    private static String avatar(String owner, String group) {
        try {
            return TestGroups.ok(TestOrgDetail.call(owner, "GET", "v1/group/detail?type=2&hx_group_id=" + group, null))
                    .getAsJsonObject("data").get("avatar_group").getAsString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads is_mutable from the member's status, 1 with mute-all on and 0 with it off, wrapping
     * IOException the same way for use in await.
     */
    private static int status(String member, String group) {
        try {
            return TestOrgDetail.status(member, group).get("is_mutable").getAsInt();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
