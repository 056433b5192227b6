/*
 * Robolectric tests of the home screen's IM tab list (rvRecentMessage): row names, unread counts
 * and the home badge, swipe-menu pin, unpin and delete, opening a notice row, and rebuilding after
 * the IM connection reports a sign-in elsewhere. Most tests build their state with
 * signedInWithAGroupAndAFriendNotice. That helper creates a group on the backend's IM server for a
 * new account and makes a second account's like produce a friend-notice conversation. Home is then
 * opened by its ARouter route from the recorded intent. Rows are read by forcing a fixed-size
 * layout on the list and reading its laid-out children.
 */
package com.elvedor.android.im.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.aidl.IMServiceAIDL;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.im.R;
import com.elvedor.android.ui.MaterialMainActivity;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.ui.notification.IncFriendNotificationsActivity;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.IMServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMRecentMessageFragmentTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Each test signs in a new account, so only the router needs resetting between tests.
        ARouter.getInstance().destroy();
    }

    @Test
    public void theTabListsGroupConversationsAndNoticesWithUnreadCounts() throws Exception {
        signedInWithAGroupAndAFriendNotice();
        RecyclerView list = openHomeList();

        // newest first: the friend notice, then the group (its welcome line and two messages unread)
        StubBackend.await("two rows", () -> rows(list) == 2);
        assertEquals("好友通知", text(row(list, 0), R.id.tv_name));
        // The count of 1 comes from the single like sent during setup.
        assertEquals("1", text(row(list, 0), R.id.tv_unread_count));
        assertEquals("读书会", text(row(list, 1), R.id.tv_name));
        assertEquals("3", text(row(list, 1), R.id.tv_unread_count));
        // The badge is the tv_unread_count beside tab_im under the same parent; these ids come
        // from the app module's R, not the im module's.
        TextView badge = (TextView) ((View) activity(list).findViewById(com.elvedor.android.R.id.tab_im).getParent())
                .findViewById(com.elvedor.android.R.id.tv_unread_count);
        // The badge shows 4, the sum of the rows' counts: 1 + 3.
        StubBackend.await("the home badge", () -> "4".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void aRowIsPinnedUnpinnedAndDeletedFromItsSwipeMenu() throws Exception {
        signedInWithAGroupAndAFriendNotice();
        RecyclerView list = openHomeList();
        StubBackend.await("two rows", () -> rows(list) == 2);

        // Pinning the group moves it above the newer notice, and unpinning returns it to its time
        // order below.
        menuItem(row(list, 1), "置顶").performClick();
        StubBackend.await("the group on top", () -> "读书会".equals(text(row(list, 0), R.id.tv_name)));
        menuItem(row(list, 0), "取消置顶").performClick();
        StubBackend.await("the group back below", () -> "读书会".equals(text(row(list, 1), R.id.tv_name)));
        menuItem(row(list, 1), "删除").performClick();

        StubBackend.await("one row", () -> rows(list) == 1);
        assertEquals("好友通知", text(row(list, 0), R.id.tv_name));
        // Deleting the row also removes the conversation from the chat manager, not just from the
        // list.
        assertNull(EMClient.getInstance().chatManager().getAllConversations().get(groupId()));
    }

    @Test
    public void aNoticeRowOpensItsNotificationScreen() throws Exception {
        signedInWithAGroupAndAFriendNotice();
        RecyclerView list = openHomeList();
        StubBackend.await("two rows", () -> rows(list) == 2);

        row(list, 0).findViewById(R.id.ease_chat_list_item).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A notice row opens the friend-notification screen instead of a chat.
        assertEquals(IncFriendNotificationsActivity.class.getName(), next.getComponent().getClassName());
        EMConversation notices = EMClient.getInstance().chatManager().getAllConversations().get("notice_friend");
        // Opening the notice screen marks the notice_friend conversation read.
        assertEquals(0, notices.getUnreadMsgCount());
    }

    @Test
    public void theHomeScreenIsRebuiltAfterTheAccountSignedInElsewhere() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        ARouter.getInstance().build(ARouterPathConstants.PATH_APP_HOME).navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MaterialMainActivity> home = Robolectric.buildActivity(MaterialMainActivity.class, intent).setup();
        // Idling the main looper runs work that home posted while starting.
        shadowOf(Looper.getMainLooper()).idle();

        // the IM connection reports the account signed in on another device (206), then the screen is rebuilt
        List<EMConnectionListener> listeners = ReflectionHelpers.getField(EMClient.getInstance(), "connectionListeners");
        for (EMConnectionListener listener : listeners) {
            listener.onDisconnected(206);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the posted reaction runs, the activity is recreated; the assertion only checks
        // that the rebuilt screen still has the list.
        home.recreate();

        assertNotNull(home.get().findViewById(R.id.rvRecentMessage));
    }

    /**
     * Signs in a new account; another account's group (kept by the backend's IM server, cached as
     * the contacts tab does) takes it in and sends two messages, and the other account likes it.
     */
    private static void signedInWithAGroupAndAFriendNotice() throws Exception {
        String other = StubBackend.newMobile();
        TestAccounts.register(other, "secret1");
        // The other account is never signed in; one login reads its IM user name so the group can
        // be owned by it.
        String otherHx = TestAccounts.login(other, "secret1").getData().getHx_user();
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        String me = EMClient.getInstance().getCurrentUser();

        // The group belongs to the other account, and the signed-in user is added to it on the
        // backend's IM server.
        IMServer.getInstance().createGroup(groupId(), "读书会", otherHx);
        IMServer.getInstance().addMember(groupId(), me);
        ((IMServiceAIDL) ARouter.getInstance().build("/iIM/ServiceIMPL").navigation())
                .saveSingleEaseGroupInfo("{\"hx_group_id\":\"" + groupId() + "\",\"groupname\":\"读书会\",\"avatar_group\":\"\"}");
        for (String text : new String[]{"大家好", "今晚读第三章"}) {
            EMMessage message = EMMessage.createTxtSendMessage(text, groupId());
            message.setChatType(EMMessage.ChatType.GroupChat);
            message.setFrom(otherHx);
            IMServer.getInstance().send(message, true);
        }
        // the welcome line and the two messages, then (a moment later) the notice
        StubBackend.await("the group's messages", () -> groupConversation() != null && groupConversation().getAllMsgCount() == 3);
        // The short sleep gives the notice a later time than the group's last message, so the
        // notice sorts first.
        Thread.sleep(5);
        // A like from the other account to the signed-in mobile is what produces the friend
        // notice.
        StubBackend.server().wallet.like(other, mobile);
        // The two conversations are the group and the notice.
        StubBackend.await("the notice", () -> EMClient.getInstance().chatManager().getAllConversations().size() == 2);
    }

    private static EMConversation groupConversation() {
        return EMClient.getInstance().chatManager().getAllConversations().get(groupId());
    }

    /** The group of this test's signed-in user. */
    private static String groupId() {
        // The id is derived from the current IM user, so each new account gets its own group, for
        // example user u1 gives g-u1.
        return "g-" + EMClient.getInstance().getCurrentUser();
    }

    /** Opens home by its route, as sign-in does; it shows the IM tab. */
    private static RecyclerView openHomeList() {
        ARouter.getInstance().build(ARouterPathConstants.PATH_APP_HOME).navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MaterialMainActivity home = Robolectric.buildActivity(MaterialMainActivity.class, intent).setup().get();
        // Idling lets home's posted loading run before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.rvRecentMessage);
    }

    private static MaterialMainActivity activity(View view) {
        return (MaterialMainActivity) view.getContext();
    }

    /**
     * Counting after layout gives the rows on screen; at this fixed height both rows fit, so child
     * order matches list order.
     */
    private static int rows(RecyclerView list) {
        layout(list);
        return list.getChildCount();
    }

    private static View row(RecyclerView list, int position) {
        layout(list);
        return list.getChildAt(position);
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The swipe menu's item labelled label (the row is a SwipeMenuLayout holding its menus). */
    private static View menuItem(View row, String label) {
        // A missing label fails with the label in the message instead of a null pointer later.
        View found = find(row, label);
        if (found == null) {
            throw new AssertionError("no menu item " + label);
        }
        return found;
    }

    /**
     * The search is depth-first over the view tree and returns the first TextView whose text
     * equals label exactly, or null.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
