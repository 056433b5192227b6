/*
 * Drives the group members screen and its blacklist and mute-list screens under Robolectric,
 * against the stub backend. Each test creates an owner, a group and named members through
 * TestOrgDetail, opens the group chat and walks detail, manage hub and members list by building
 * each activity from the intent its parent started. Every tap is followed by StubBackend.await
 * polling until the list or a backend answer shows the change. Results are then checked three
 * ways: through v1 HTTP calls, through the IM server's member sets and through the notice rows in
 * the still-open chat. The row and menu helpers idle the main looper before reading views, so
 * pending UI work has run when they look.
 */
package com.elvedor.android.org.ui.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.commonres.ui.dialog.CommonInputActionDialog;
import com.elvedor.android.im.ui.chat.IMChatActivity;
import com.elvedor.android.org.R;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.org.ui.TestOrgDetail;
import com.elvedor.android.org.ui.detail.OrgGroupDetailInfoActivity;
import com.elvedor.android.org.ui.dialog.InputShutupDayDialog;
import com.elvedor.android.usercenter.TestWallets;
import com.google.gson.JsonElement;
import com.hyphenate.chat.IMServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Issue 13: the owner acts on members from the members screen's menu, and lifts blocks and mutes from the lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // a screen tall enough to show every row
public class OrgGroupMembersManageActivityTest {

    /**
     * Runs once for the class; each test signs up its own accounts with StubBackend.newMobile
     * rather than sharing them.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // ARouter holds a process-wide instance, so it is torn down after every test to keep one
        // test's routing from reaching the next.
        ARouter.getInstance().destroy();
    }

    @Test
    public void theOwnerKicksBlocksMutesPromotesAndTitlesMembers() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "管理组");
        // Names must be distinct and none may end another member's displayed text, because row
        // matches on the end of a text; single distinct characters meet that.
        String kicked = TestOrgDetail.member(group, "甲");
        String blocked = TestOrgDetail.member(group, "乙");
        String muted = TestOrgDetail.member(group, "丙");
        String promoted = TestOrgDetail.member(group, "丁");
        IMChatActivity chat = TestOrgDetail.openChat(group);
        OrgGroupMembersManageActivity members = openMembers(chat);
        ViewGroup list = members.findViewById(R.id.rvGroupMembers);

        // Each menu action asks for confirmation in a CommonActionsDialog, so the click is
        // followed by confirm before anything is awaited.
        menu(list, "甲").findViewById(R.id.kickOutBtn).performClick();
        confirm(members);
        StubBackend.await("the kick", () -> !TestWallets.texts(list).contains("甲"));

        menu(list, "乙").findViewById(R.id.blacklistBtn).performClick();
        confirm(members);
        // A block is checked on the backend: the member list (type 1) must stop naming 乙.
        StubBackend.await("the block", () -> !names(owner, group, "1").contains("乙"));

        menu(list, "丙").findViewById(R.id.muteBtn).performClick();
        ((EditText) dialog(members, InputShutupDayDialog.class).findViewById(R.id.etDialogBody)).setText("3");
        dialog(members, InputShutupDayDialog.class).findViewById(R.id.confirmBtn).performClick();
        StubBackend.await("the mute", () -> TestWallets.texts(list).contains("3天"));
        assertEquals(1, TestOrgDetail.status(muted, group).get("is_shutup").getAsInt());

        // After the promotion 丁 moves to the managers header, which row also searches.
        menu(list, "丁").findViewById(R.id.setManagerBtn).performClick();
        confirm(members);
        StubBackend.await("the new manager", () -> names(owner, group, "2").contains("丁"));
        assertEquals("管理员", rank(owner, group, "丁"));
        menu(list, "丙").findViewById(R.id.rankBtn).performClick();
        ((EditText) dialog(members, CommonInputActionDialog.class).findViewById(R.id.etDialogBody)).setText("护 法");
        dialog(members, CommonInputActionDialog.class).findViewById(R.id.confirmBtn).performClick();
        StubBackend.await("the title", () -> "护法".equals(rank(owner, group, "丙")));
        // Both the kick and the block must also drop the account from the IM server's copy of the
        // group.
        assertFalse(IMServer.getInstance().getGroup(group).members.contains(TestOrgDetail.hxUser(kicked)));
        assertFalse(IMServer.getInstance().getGroup(group).members.contains(TestOrgDetail.hxUser(blocked)));

        // Expects 3 members to remain once the kick and the block are done.
        assertEquals(3, TestGroups.ok(TestOrgDetail.call(owner, "GET", "v1/group/detail?type=1&hx_group_id=" + group, null))
                .getAsJsonObject("data").get("member_count").getAsInt());
        // The blocked account must not get 10000 when it applies again, while the kicked one must
        // get it.
        assertTrue(TestOrgDetail.call(blocked, "POST", "v1/apply",
                Map.of("hx_group_id", group, "is_verify", "1", "verify", "再来")).get("code").getAsInt() != 10000);
        assertEquals(10000, TestOrgDetail.call(kicked, "POST", "v1/apply",
                Map.of("hx_group_id", group, "is_verify", "1", "verify", "再来")).get("code").getAsInt());
        // The kicked account's fresh application must not put it back in the full list (type 3).
        assertFalse(names(owner, group, "3").contains("甲"));
        assertEquals(1, isAdmin(promoted, group));
        // the open chat shows each change as a notice row
        List<String> notices = List.of("甲被踢出组织", "乙被踢出组织并且拉黑", "丙被禁言3天", "丁被设为管理员", "恭喜丙获得首领授予的护法头衔");
        // The order of the expected notices does not matter, since containsAll only checks that
        // each one is present.
        StubBackend.await("the notices in the chat", () -> TestWallets.texts(chat.findViewById(R.id.list)).containsAll(notices));
    }

    @Test
    public void theBlacklistAndTheMuteListLiftTheirEntries() throws Exception {
        String owner = StubBackend.newMobile();
        String group = TestOrgDetail.ownerWithGroup(owner, "名单组");
        String blocked = TestOrgDetail.member(group, "黑");
        String muted = TestOrgDetail.member(group, "静");
        // The block and the 2-day mute are set up over HTTP before any screen opens, so both list
        // screens have an entry on their first load.
        TestGroups.ok(TestOrgDetail.call(owner, "POST", "v1/block/member",
                Map.of("hx_group_id", group, "user_id", TestOrgDetail.userId(blocked), "hx_user", TestOrgDetail.hxUser(blocked))));
        TestGroups.ok(TestOrgDetail.call(owner, "POST", "v1/shut/up",
                Map.of("hx_group_id", group, "user_id", TestOrgDetail.userId(muted), "hx_user", TestOrgDetail.hxUser(muted), "day", "2")));
        OrgGroupMembersManageActivity members = openMembers(TestOrgDetail.openChat(group));

        members.findViewById(R.id.blackListLayout).performClick();
        // Robolectric records a started activity but does not launch it, so the blacklist screen
        // is built from the intent the members screen started for a result.
        OrgGroupBlackListMembersActivity blacklist = TestOrgDetail.build(OrgGroupBlackListMembersActivity.class,
                shadowOf(members).getNextStartedActivityForResult().intent);
        ViewGroup blockedRows = blacklist.findViewById(R.id.rvGroupMembers);
        StubBackend.await("the blacklist", () -> TestWallets.texts(blockedRows).contains("黑"));
        action(blockedRows, "黑");
        confirm(blacklist);
        StubBackend.await("the unblock", () -> !TestWallets.texts(blockedRows).contains("黑"));
        // Once unblocked, the account's application gets 10000 again.
        assertEquals(10000, TestOrgDetail.call(blocked, "POST", "v1/apply",
                Map.of("hx_group_id", group, "is_verify", "1", "verify", "再来")).get("code").getAsInt());

        members.findViewById(R.id.muteLayout).performClick();
        OrgGroupMuteListMembersActivity muteList = TestOrgDetail.build(OrgGroupMuteListMembersActivity.class,
                shadowOf(members).getNextStartedActivityForResult().intent);
        ViewGroup mutedRows = muteList.findViewById(R.id.rvGroupMembers);
        // The mute row is found by its "2天" remaining time, which comes from the day count sent
        // above.
        StubBackend.await("the mute list", () -> TestWallets.texts(mutedRows).contains("2天"));
        action(mutedRows, "静");
        confirm(muteList);
        StubBackend.await("the unmute", () -> !TestWallets.texts(mutedRows).contains("静"));
        assertEquals(0, TestOrgDetail.status(muted, group).get("is_shutup").getAsInt());
    }

    /** The members screen, opened from the chat's detail and its manage hub as the owner. */
    private static OrgGroupMembersManageActivity openMembers(IMChatActivity chat) throws InterruptedException {
        // Goes from the chat to its detail screen, then taps into the manage hub.
        OrgGroupDetailInfoActivity detail = TestOrgDetail.openDetail(chat);
        detail.findViewById(R.id.ll_group_manage).performClick();
        OrgGroupManageActivity manage = TestOrgDetail.build(OrgGroupManageActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent);
        // A non-empty group code is the sign that the manage hub has loaded its data.
        StubBackend.await("the manage view", () -> !com.elvedor.android.org.ui.TestOrgDetail.text(manage, R.id.tvGroupCode).isEmpty());
        manage.findViewById(R.id.ivMoreMembers).performClick();
        OrgGroupMembersManageActivity members = TestOrgDetail.started(manage, OrgGroupMembersManageActivity.class);
        // Counts the texts in the list, not its rows; more than two means the members have been
        // bound.
        StubBackend.await("the members", () -> TestWallets.texts(members.findViewById(R.id.rvGroupMembers)).size() > 2);
        return members;
    }

    /** Opens the menu of the row showing name and returns the menu's view. */
    private static View menu(ViewGroup list, String name) throws InterruptedException {
        // Rows are filled in asynchronously, so the test waits for the named row before tapping
        // its menu icon.
        StubBackend.await("the row of " + name, () -> row(list, name) != null);
        row(list, name).findViewById(R.id.iv_menu).performClick();
        // The popup is shown through the main looper, so the looper is idled before the latest
        // popup window is read.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    private static void action(ViewGroup list, String name) {
        // Does not wait for the row; callers await it first, and a missing row throws here.
        row(list, name).findViewById(R.id.actionBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row showing name, after a title if any (rows of the managers header included), or null. */
    private static View row(ViewGroup list, String name) {
        // Idling first lets pending adapter updates bind their rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        List<ViewGroup> lists = new ArrayList<>(List.of(list));
        // The managers list sits inside the members list as a header, so its rows are searched as
        // a second list.
        ViewGroup managers = list.findViewById(R.id.rvGroupManagers);
        if (managers != null) {
            lists.add(managers);
        }
        for (ViewGroup rows : lists) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // The header row that holds the managers list is skipped, so a match comes from
                // that list's own rows, not from the header as a whole.
                if (row.findViewById(R.id.rvGroupManagers) == null) {
                    for (String text : TestWallets.texts(row)) {
                        // a member with a title shows it as a badge before the name
                        if (text.endsWith(name)) {
                            return row;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void confirm(androidx.fragment.app.FragmentActivity activity) throws InterruptedException {
        // Waits for the confirmation dialog before TestWallets.confirm taps it, because the dialog
        // is shown after the click returns.
        TestOrgDetail.awaitDialog(activity, CommonActionsDialog.class);
        TestWallets.confirm(activity);
    }

    private static android.app.Dialog dialog(androidx.fragment.app.FragmentActivity activity, Class<? extends DialogFragment> type)
            throws InterruptedException {
        TestOrgDetail.awaitDialog(activity, type);
        // Returns the dialog of the first fragment of the given type that has one, and throws if
        // none has.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The names v1/group/member lists for type (1 members, 2 managers, 3 everyone), as the owner sees them. */
    private static List<String> names(String owner, String group, String type) {
        List<String> names = new ArrayList<>();
        for (JsonElement row : rows(owner, group, type)) {
            // Reads data.data[].user.nick_name from each row of the response.
            names.add(row.getAsJsonObject().getAsJsonObject("user").get("nick_name").getAsString());
        }
        return names;
    }

    private static String rank(String owner, String group, String name) {
        // Searches the everyone list (type 3) so that plain members and managers are both covered;
        // returns null when no row has the name.
        for (JsonElement row : rows(owner, group, "3")) {
            JsonObject member = row.getAsJsonObject();
            if (member.getAsJsonObject("user").get("nick_name").getAsString().equals(name)) {
                return member.get("rank").getAsString();
            }
        }
        return null;
    }

    private static com.google.gson.JsonArray rows(String owner, String group, String type) {
        try {
            // Only the first page of 50 rows is read, which is enough for these small groups.
            return TestGroups.ok(TestOrgDetail.call(owner, "POST", "v1/group/member",
                    Map.of("hx_group_id", group, "page", "1", "size", "50", "type", type))).getAsJsonObject("data").getAsJsonArray("data");
        } catch (IOException e) {
            // The checked IOException is rethrown as an AssertionError, so these helpers can be
            // called inside the lambdas passed to await.
            throw new AssertionError(e);
        }
    }

    /** The account's is_admin in the group, as it sees it in the manage view. */
    private static int isAdmin(String mobile, String group) throws IOException {
        // Asks for the detail with type=2, which is read here for is_admin, as opposed to the
        // type=1 detail that gives member_count.
        return TestGroups.ok(TestOrgDetail.call(mobile, "GET", "v1/group/detail?type=2&hx_group_id=" + group, null))
                .getAsJsonObject("data").get("is_admin").getAsInt();
    }
}
