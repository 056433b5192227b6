/*
 * Opens the group chat screen with the same extras the app uses, for a fresh owner and member
 * group made on the backend before each test. It drives sending, the bubble popup menu,
 * @-mentions, unread banners, a resent failure, history view and the input closing for muted,
 * warned or frozen groups. Sign-in goes through signInAs, which switches the IM user when needed
 * and empties the conversation, so counts start at zero. Each opened screen is recorded in screens
 * and torn down after the test, before both sign-outs and the router reset.
 */
package com.elvedor.android.im.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.im.api.IMService;
import com.elvedor.android.im.easeui.controller.EaseUI;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.ui.IncUserCardActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.IMServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.TestGroupStates;

/**
 * The group chat screen (IMChatActivity with the intent IMServiceAIDL.openEMGroup sends) on the
 * stand-in backend and IM server: sending, the bubble menu, @-mentions, a muted or frozen group.
 */
@RunWith(RobolectricTestRunner.class)
public class IMChatActivityTest {
    private static final String PASSWORD = "secret1";

    private String owner;
    private String member;
    private String groupId;
    /**
     * Every controller opened by a test, kept so that closeChats can tear each one down in order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    /** An owner's group with one more member; the app's services point at the backend. */
    @Before
    public void groupWithAMember() throws Exception {
        // Each call gets a companion object, the Kotlin-generated backing field of its lazy
        // service property and the service interface, so the screen's API calls reach the backend
        // started above.
        StubBackend.serviceOnTheBackend(CoreService.Companion, "coreServiceAPI$delegate", CoreService.class);
        StubBackend.serviceOnTheBackend(IMService.Companion, "imServiceAPI$delegate", IMService.class);
        owner = StubBackend.newMobile();
        member = StubBackend.newMobile();
        TestAccounts.register(member, PASSWORD);
        // The owner signs in last, so the group is created under the owner's account and the
        // member is then added to it.
        TestAccounts.signedIn(owner, PASSWORD);
        groupId = TestGroups.create("聊天测试组");
        TestGroups.addMember(groupId, member, PASSWORD);
    }

    @After
    public void closeChats() {
        for (ActivityController<?> screen : screens) {
            // pause, stop and destroy run in that order, so no screen lives on into the next test.
            screen.pause().stop().destroy();
        }
        // The logout is not awaited here; signInAs waits for a logout itself whenever it switches
        // users.
        EMClient.getInstance().logout(true, new NoCallBack());
        // signed out again, as later tests expect
        AppAccount.INSTANCE.clear();
        ARouter.getInstance().destroy();
    }

    @Test
    public void textIsSentAndAnEmojiIsTyped() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        send(chat, "大家好");
        // Exactly one message is expected, because signInAs emptied the conversation before the
        // chat opened.
        StubBackend.await("listed", () -> conversation().getAllMsgCount() == 1);
        assertEquals("大家好", text(conversation().getAllMessages().get(0)));
        assertEquals(1, ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount());

        chat.findViewById(R.id.btn_face_expr).performClick();
        // Idling one second lets the emoji panel lay out before its adapter is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView emojis = chat.findViewById(R.id.rvEmoji);
        StubBackend.await("emoji page", () -> emojis.getAdapter() != null && emojis.getAdapter().getItemCount() > 0);
        // Clicking the first emoji inserts its text code into the input rather than sending it.
        emojis.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("[微笑]", input(chat).getText().toString());
    }

    @Test
    public void anEmojiFromThePanelIsSentAfterTheText() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        send(chat, "早");
        chat.findViewById(R.id.btn_face_expr).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView emojis = chat.findViewById(R.id.rvEmoji);
        StubBackend.await("emoji page", () -> emojis.getAdapter() != null && emojis.getAdapter().getItemCount() > 0);
        emojis.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The send carries the emoji code typed into the input, so it is listed after the text
        // sent earlier.
        chat.findViewById(R.id.btn_send).performClick();

        ListView list = chat.findViewById(R.id.list);
        // At least two rows are required and the newest must be the emoji, so the row before it
        // must be the earlier text.
        StubBackend.await("both listed", () -> list.getAdapter().getCount() >= 2
                && "[微笑]".equals(text((EMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1))));
        assertEquals("早", text((EMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 2)));
    }

    @Test
    public void aReceivedMessageIsCopiedQuotedAndDeleted() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        receive("明天几点集合？");

        longPress(chat, 0);
        // Recall is hidden for a message received from someone else.
        assertEquals(View.GONE, popup().findViewById(R.id.menu_recall).getVisibility());
        popup().findViewById(R.id.menu_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明天几点集合？", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(chat, 0);
        popup().findViewById(R.id.menu_reply).performClick();
        // A reply puts the quoted text in square brackets, followed by a newline, into the input.
        assertEquals("[明天几点集合？]\n", input(chat).getText().toString());

        longPress(chat, 0);
        popup().findViewById(R.id.menu_delete).performClick();
        // Delete removes the message from both the stored conversation and the list adapter.
        assertEquals(0, conversation().getAllMsgCount());
        assertEquals(0, ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aSentMessageIsRecalledLeavingThePlaceholder() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        send(chat, "发错了");
        // The recall waits for SUCCESS, so the menu is built for a sent message.
        StubBackend.await("sent", () -> conversation().getAllMessages().get(0).status() == EMMessage.Status.SUCCESS);

        longPress(chat, 0);
        // Reply is hidden on one's own message, the mirror of recall being hidden on received
        // ones.
        assertEquals(View.GONE, popup().findViewById(R.id.menu_reply).getVisibility());
        popup().findViewById(R.id.menu_recall).performClick();

        // The recalled message is replaced in place by one placeholder carrying message_recall, so
        // the count stays at one.
        StubBackend.await("placeholder", () -> conversation().getAllMessages().size() == 1
                && conversation().getAllMessages().get(0).getBooleanAttribute("message_recall", false));
        TextView notice = row(chat, 0).findViewById(R.id.tv_notice);
        assertEquals("你撤回了一条消息", notice.getText().toString());
    }

    @Test
    public void aMessageOlderThanTwoMinutesOffersNoRecall() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        EMMessage old = EMMessage.createTxtSendMessage("三分钟前", groupId);
        old.setChatType(EMMessage.ChatType.GroupChat);
        old.setStatus(EMMessage.Status.SUCCESS);
        // 180,000 ms is three minutes, beyond the two-minute window in the test's name, so recall
        // is hidden but delete stays.
        old.setMsgTime(System.currentTimeMillis() - 180_000);
        EMClient.getInstance().chatManager().saveMessage(old);
        // The message is saved directly rather than sent, so the list is refreshed by hand to show
        // it.
        fragment(chat).messageList.refresh();

        longPress(chat, 0);
        assertEquals(View.GONE, popup().findViewById(R.id.menu_recall).getVisibility());
        assertEquals(View.VISIBLE, popup().findViewById(R.id.menu_delete).getVisibility());
    }

    @Test
    public void aPickedMemberIsMentionedInTheSentMessage() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        input(chat).setText("@");
        // The cursor sits after the typed @ when the picker result arrives.
        input(chat).setSelection(1);
        String memberHxUser = TestAccounts.login(member, PASSWORD).getData().getHx_user();
        // Request code 15 with an hx_user_id extra is handled as the member picker's result,
        // inserting the id and a space after the @.
        fragment(chat).onActivityResult(15, Activity.RESULT_OK, new Intent().putExtra("hx_user_id", memberHxUser));
        assertEquals("@" + memberHxUser + " ", input(chat).getText().toString());

        chat.findViewById(R.id.btn_send).performClick();

        EMMessage sent = conversation().getAllMessages().get(0);
        // The mention is sent as a JSON array of IM ids in em_at_list.
        assertEquals("[\"" + memberHxUser + "\"]", sent.getStringAttribute("em_at_list", null));
    }

    @Test
    public void aWholeGroupMuteClosesAMembersInput() throws Exception {
        // The group is muted before the chat opens, so the status check run on opening is what
        // closes the input.
        TestGroupStates.muteAll(StubBackend.server(), groupId, true);
        IMChatActivity chat = openChatAs(member);

        // A closed input shows the status label and hides the edit field.
        StubBackend.await("input closed", () -> inputStatus(chat).getVisibility() == View.VISIBLE);
        assertEquals("全体禁言中....", inputStatus(chat).getText().toString());
        assertEquals(View.GONE, input(chat).getVisibility());
    }

    @Test
    public void aMutedMembersInputIsClosed() throws Exception {
        // Only this member is silenced, which gives a different status text from the whole-group
        // mute.
        TestGroupStates.shutUp(StubBackend.server(), groupId, member);
        IMChatActivity chat = openChatAs(member);

        StubBackend.await("input closed", () -> inputStatus(chat).getVisibility() == View.VISIBLE);
        assertEquals("您被禁言中....", inputStatus(chat).getText().toString());
    }

    @Test
    public void aWarnedGroupShowsItsBanner() throws Exception {
        // With level 1 the group is only warned: a banner shows the text and the input stays open.
        TestGroupStates.frost(StubBackend.server(), groupId, 1, "本组织被举报，请注意言论", "", "");
        IMChatActivity chat = openChatAs(member);

        StubBackend.await("banner", () -> chat.findViewById(R.id.tv_warning) != null);
        assertEquals("本组织被举报，请注意言论", ((TextView) chat.findViewById(R.id.tv_warning)).getText().toString());
        assertEquals(View.VISIBLE, input(chat).getVisibility());
    }

    @Test
    public void aFrozenGroupClosesTheInputAndOffersToLeave() throws Exception {
        // With level 2 the input closes and a CommonActionsDialog opens as a child of the chat
        // fragment.
        TestGroupStates.frost(StubBackend.server(), groupId, 2, "组织违规已冻结", "r1", "20.00");
        IMChatActivity chat = openChatAs(member);

        StubBackend.await("freeze dialog", () -> !fragment(chat).getChildFragmentManager().getFragments().isEmpty());
        assertTrue(fragment(chat).getChildFragmentManager().getFragments().get(0) instanceof CommonActionsDialog);
        assertEquals("组织已被冻结", inputStatus(chat).getText().toString());
    }

    @Test
    public void aFailedMessageIsResentAfterConfirming() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        EMMessage failed = EMMessage.createTxtSendMessage("没发出去", groupId);
        failed.setChatType(EMMessage.ChatType.GroupChat);
        // A message saved as FAIL shows the resend marker on its row.
        failed.setStatus(EMMessage.Status.FAIL);
        EMClient.getInstance().chatManager().saveMessage(failed);

        View resend = row(chat, 0).findViewById(R.id.msg_status);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        StubBackend.await("resend dialog", () -> !fragment(chat).getChildFragmentManager().getFragments().isEmpty());
        // Confirming in the dialog resends the same object, whose status is then polled until
        // SUCCESS.
        fragment(chat).getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.confirmBtn).performClick();

        StubBackend.await("resent", () -> failed.status() == EMMessage.Status.SUCCESS);
    }

    @Test
    public void unreadMessagesShowTheBannerUntilTapped() throws Exception {
        // Both messages arrive before the chat opens, so the banner counts two unread messages.
        signInAs(owner);
        receive("第一条");
        receive("第二条");
        IMChatActivity chat = openChat();

        TextView banner = chat.findViewById(R.id.tvNewMsgCount);
        assertEquals("2条未读消息", banner.getText().toString());
        banner.performClick();
        // Tapping removes the banner view entirely and marks the conversation read.
        assertNull(chat.findViewById(R.id.tvNewMsgCount));
        assertEquals(0, conversation().getUnreadMsgCount());
    }

    @Test
    public void aMuteCommandFromTheGroupAddsItsNoticeRow() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        // A CMD carrying the mute action and group extras is delivered by the server as if the
        // member had sent it. The chat answers by adding one notice row.
        EMMessage command = EMMessage.createSendMessage(EMMessage.Type.CMD);
        command.addBody(new EMCmdMessageBody("refresh_mute_conversation_action"));
        command.setChatType(EMMessage.ChatType.GroupChat);
        command.setFrom(TestAccounts.login(member, PASSWORD).getData().getHx_user());
        command.setTo(groupId);
        command.setAttribute("message_extra_hx_group_id", groupId);
        command.setAttribute("message_extra_mute_conversation", true);
        IMServer.getInstance().send(command, true);

        StubBackend.await("notice row", () -> conversation().getAllMsgCount() == 1);
        assertEquals("已开启全体禁言", ((TextView) row(chat, 0).findViewById(R.id.tv_notice)).getText().toString());
    }

    @Test
    public void ownAvatarOpensOwnUserCard() throws Exception {
        IMChatActivity chat = openChatAs(owner);
        send(chat, "看我");

        row(chat, 0).findViewById(R.id.iv_userhead).performClick();

        Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncUserCardActivity.class.getName(), card.getComponent().getClassName());
        // Tapping one's own avatar opens the user card with self set to true.
        assertTrue(card.getBooleanExtra("self", false));
    }

    @Test
    public void aHistoryMessageOpensTheChatReadOnlyAtIt() throws Exception {
        signInAs(owner);
        receive("旧消息");
        String msgId = conversation().getAllMessages().get(0).getMsgId();
        // A newer message follows the one opened at, so the list must start at the older message
        // yet hold both.
        receive("新消息");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMChatHistoryActivity.class)
                .putExtra("userId", groupId)
                .putExtra("extra_chat_history_msg_id", msgId)
                .putExtra("chatType", 2);
        ActivityController<IMChatHistoryActivity> screen = Robolectric.buildActivity(IMChatHistoryActivity.class, intent).setup();
        screens.add(screen);
        IMChatHistoryActivity history = screen.get();

        // The history screen hides the input menu, so it is read-only.
        assertEquals(View.GONE, history.findViewById(R.id.input_menu).getVisibility());
        ListView list = history.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(msgId, ((EMMessage) list.getAdapter().getItem(0)).getMsgId());
    }

    // ------------------------------------------------------------------------------------------

    /** Signs the account in (app and IM) and opens its group chat as IMServiceAIDL.openEMGroup does. */
    private IMChatActivity openChatAs(String mobile) throws Exception {
        // The order matters: the conversation is emptied at sign-in, before the screen opens and
        // loads it.
        signInAs(mobile);
        return openChat();
    }

    private void signInAs(String mobile) throws Exception {
        Token token = TestGroups.signIn(mobile, PASSWORD);
        // The IM user is switched only when the signed-in one differs, and the logout completes
        // before the new login starts.
        if (!token.getHx_user().equals(EMClient.getInstance().getCurrentUser())) {
            EMClient.getInstance().logout(true, new NoCallBack());
            StubBackend.await("IM logout", () -> !EMClient.getInstance().isLoggedInBefore());
            EMClient.getInstance().login(token.getHx_user(), token.getHx_pwd(), new NoCallBack());
        }
        StubBackend.await("IM login", () -> token.getHx_user().equals(EMClient.getInstance().getCurrentUser()));
        // the group's welcome notices (created, joined) are left out of what these tests count
        shadowOf(Looper.getMainLooper()).idle();
        conversation().clearAllMessages();
    }

    private IMChatActivity openChat() throws Exception {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMChatActivity.class)
                .putExtra("userId", groupId)
                .putExtra("chatType", 2);
        ActivityController<IMChatActivity> screen = Robolectric.buildActivity(IMChatActivity.class, intent).setup();
        screens.add(screen);
        IMChatActivity chat = screen.get();
        // the group sync sets the title, then the status check (re)opens or closes the input
        StubBackend.await("group synced", () -> fragment(chat) != null && fragment(chat).smartToolBar != null
                && "聊天测试组".equals(fragment(chat).smartToolBar.getTvToolbarTitle().getText().toString()));
        // The deadline is fixed once, one second after the title appears, giving the status check
        // that time to run.
        long checked = System.currentTimeMillis() + 1000;
        StubBackend.await("status checked", () -> System.currentTimeMillis() > checked);
        return chat;
    }

    private static IMChatFragment fragment(IMChatActivity chat) {
        // The chat fragment lives in the container; the lookup returns null until it is attached.
        return (IMChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private EMConversation conversation() {
        return EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat);
    }

    /** A message from the member as it arrives in the group. */
    private void receive(String text) throws Exception {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(text));
        message.setChatType(EMMessage.ChatType.GroupChat);
        // The member is logged in at the backend only to read its IM id for the sender field.
        message.setFrom(TestAccounts.login(member, PASSWORD).getData().getHx_user());
        message.setTo(groupId);
        // Counting before the save lets the wait target exactly one new message, whatever the
        // conversation already holds.
        int count = conversation().getAllMsgCount();
        EMClient.getInstance().chatManager().saveMessage(message);
        StubBackend.await("received", () -> conversation().getAllMsgCount() == count + 1);
    }

    private static void send(IMChatActivity chat, String text) {
        input(chat).setText(text);
        // Sending is not awaited here; callers poll the conversation or list when they need the
        // result.
        chat.findViewById(R.id.btn_send).performClick();
    }

    private static EditText input(IMChatActivity chat) {
        return chat.findViewById(R.id.et_sendmessage);
    }

    private static TextView inputStatus(IMChatActivity chat) {
        return chat.findViewById(R.id.tvInputStatus);
    }

    private static String text(EMMessage message) {
        // The cast throws for any non-text body, so callers use it only on text messages.
        return ((EMTextMessageBody) message.getBody()).getMessage();
    }

    /** The row shown at position, after the list has taken the conversation's messages. */
    private static View row(IMChatActivity chat, int position) throws Exception {
        ListView list = chat.findViewById(R.id.list);
        // The refresh makes the list pick up messages saved directly to the conversation.
        fragment(chat).messageList.refresh();
        StubBackend.await("row " + position, () -> list.getChildCount() > position);
        // Subtracting the first visible position turns an adapter position into a child index. For
        // example, position 3 with the first visible at 1 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void longPress(IMChatActivity chat, int position) throws Exception {
        row(chat, position).findViewById(R.id.bubble).performLongClick();
    }

    private static View popup() {
        // The menu is the application's most recent popup window, so it must be read right after
        // the long press that opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Ignores success, error and progress, for calls whose outcome the tests poll or do not need.
     */
    private static class NoCallBack implements com.hyphenate.EMCallBack {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int code, String error) {
        }

        @Override
        public void onProgress(int progress, String status) {
        }
    }
}
