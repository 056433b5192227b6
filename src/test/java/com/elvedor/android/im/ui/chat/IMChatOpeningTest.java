/*
 * Robolectric tests that open the group chat the way the app reaches it, starting from a group the
 * owner created on the shared backend and the member joined. Tests sign an account into IM through
 * the routed IMServiceAIDL provider. They open the chat by taking the intent that openEMGroup
 * starts and building that activity with Robolectric. Every controller built goes into screens, so
 * teardown can dismantle it before logging IM out and clearing the account and router. Messages
 * and logins arrive asynchronously, so checks wait through StubBackend.await instead of asserting
 * at once.
 */
package com.elvedor.android.im.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.aidl.IMServiceAIDL;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.im.easeui.controller.EaseUI;
import com.elvedor.android.im.api.IMService;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.ui.MaterialMainActivity;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Opening a group chat as IMServiceAIDL.openEMGroup does: its stored messages after signing in,
 * the IM tab's @-mark, the welcome line of a member who joined, and a removed member's send.
 */
@RunWith(RobolectricTestRunner.class)
public class IMChatOpeningTest {
    /**
     * Both accounts share this password, and signInAs and message log in with it to read tokens
     * and IM user names.
     */
    private static final String PASSWORD = "secret1";

    /**
     * These are new mobile numbers for each test, set in groupWithAMember: owner creates the group
     * and member is added to it.
     */
    private String owner;
    private String member;
    /**
     * The id TestGroups.create returns serves both as the IM conversation id and as the argument
     * to openEMGroup.
     */
    private String groupId;
    /**
     * Every controller built in a test, in build order; a test that tears a screen down itself
     * removes it from this list first, so closeScreens does not destroy it a second time.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    /** The signed-in owner's group, which one more member joins. */
    @Before
    public void groupWithAMember() throws Exception {
        // Each call replaces the service behind a companion's delegated property (Kotlin's
        // name$delegate backing field) with one that reaches the backend; this has to happen
        // before the account calls below.
        StubBackend.serviceOnTheBackend(CoreService.Companion, "coreServiceAPI$delegate", CoreService.class);
        StubBackend.serviceOnTheBackend(IMService.Companion, "imServiceAPI$delegate", IMService.class);
        owner = StubBackend.newMobile();
        member = StubBackend.newMobile();
        // The member is only registered, while the owner is signed in, so the group below is
        // created as the owner.
        TestAccounts.register(member, PASSWORD);
        TestAccounts.signedIn(owner, PASSWORD);
        groupId = TestGroups.create("开聊测试组");
        TestGroups.addMember(groupId, member, PASSWORD);
    }

    @After
    public void closeScreens() throws Exception {
        // Screens are paused, stopped and destroyed in that order, as Android closes an activity.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The test waits until no IM session remains, so the next test's sign-in does not start
        // from this account's session.
        EMClient.getInstance().logout(true, null);
        StubBackend.await("IM logout", () -> !EMClient.getInstance().isLoggedInBefore());
        AppAccount.INSTANCE.clear();
        // Destroying ARouter makes the next test's route lookups initialise afresh.
        ARouter.getInstance().destroy();
    }

    @Test
    public void aChatOpenedAfterSigningInShowsItsStoredMessages() throws Exception {
        for (String text : new String[]{"第一条", "第二条", "第三条"}) {
            IMServer.getInstance().send(message(member, text), true);
        }
        // At least four messages are needed: the three sent above plus at least one the group
        // already held.
        StubBackend.await("received", () -> conversation().getAllMsgCount() >= 4);
        // online, as a device signing in is: the IM login then opens the local store
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A freshly created capabilities object has no capabilities, so INTERNET is added before
        // it is attached to the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Signing in again after the messages exist means the chat must load them from the local
        // store, not from live delivery.
        signInAs(owner);
        ListView list = openChat().findViewById(R.id.list);

        // Equality with the conversation's full count shows all stored messages are listed, not
        // just a first page; the next assertion keeps this from passing on an empty conversation.
        StubBackend.await("every message listed", () -> list.getAdapter().getCount() == conversation().getAllMsgCount());
        assertTrue(list.getAdapter().getCount() >= 4);
    }

    @Test
    public void openingTheChatClearsItsMentionInTheImTab() throws Exception {
        signInAs(member);
        EMMessage mention = message(owner, "@成员 开会了");
        // The em_at_list attribute holds a JSON array of mentioned IM users, here only the
        // signed-in member, so the row should show the mark.
        mention.setAttribute("em_at_list", "[\"" + EMClient.getInstance().getCurrentUser() + "\"]");
        IMServer.getInstance().send(mention, true);
        Intent homeIntent = new Intent(RuntimeEnvironment.getApplication(), MaterialMainActivity.class);
        ActivityController<MaterialMainActivity> home = Robolectric.buildActivity(MaterialMainActivity.class, homeIntent).setup();
        screens.add(home);
        RecyclerView tab = home.get().findViewById(R.id.rvRecentMessage);
        StubBackend.await("the mark", () -> mentionedRow(tab) != null);

        // Clicking the row starts the chat through the application; Robolectric records the intent
        // instead of launching it, so it is built by hand.
        mentionedRow(tab).findViewById(R.id.ease_chat_list_item).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screens.add(Robolectric.buildActivity(IMChatActivity.class, chat).setup());
        // Pausing and resuming home acts as coming back to the IM tab, which is where the mark is
        // expected to go away.
        home.pause().resume();

        StubBackend.await("the mark gone", () -> mentionedRow(tab) == null);
    }

    @Test
    public void theJoinedMemberIsWelcomedByNickname() throws Exception {
        // A token is needed to read the member's nick_name from v1/user/info, because the welcome
        // text is built from that nickname.
        Token memberToken = TestAccounts.login(member, PASSWORD).getData();
        String nick = TestGroups.ok(TestGroups.call(memberToken.getToken(), "POST", "v1/user/info", Map.of()))
                .getAsJsonObject("data").get("nick_name").getAsString();

        // The owner is still signed in from setup, so the chat is opened as the owner.
        ListView list = openChat().findViewById(R.id.list);

        StubBackend.await("the welcome", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                EMMessage message = (EMMessage) list.getAdapter().getItem(i);
                // The text must match exactly, for example 欢迎 + nick + 加入组织 with no spaces added.
                if (("欢迎" + nick + "加入组织").equals(((EMTextMessageBody) message.getBody()).getMessage())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aRemovedMemberSendingInTheOldChatKeepsTheFailedMessage() throws Exception {
        // The owner's token is taken while the owner is still signed in, before signInAs switches
        // the account to the member.
        String ownerToken = TestGroups.ownToken();
        signInAs(member);
        IMChatActivity first = openChat();
        // Waiting for mSessionGroupInfo ensures the chat has loaded the group before it is closed
        // and the member removed.
        StubBackend.await("group synced", () -> ((IMChatFragment) first.getSupportFragmentManager()
                .findFragmentById(R.id.container)).mSessionGroupInfo != null);
        // The first chat is closed and removed from screens before the kick, so the member later
        // sends from a chat reopened after removal.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // The kick runs under the owner's token and names the member by the user_id read from a
        // fresh login.
        TestGroups.ok(TestGroups.call(ownerToken, "POST", "v1/kick/member", Map.of("hx_group_id", groupId,
                "user_id", TestAccounts.login(member, PASSWORD).getData().getUser_id())));

        IMChatActivity chat = openChat();
        ((TextView) chat.findViewById(R.id.et_sendmessage)).setText("还在吗");
        chat.findViewById(R.id.btn_send).performClick();

        // The refused message stays the conversation's last one, with its text and an extension
        // carrying the group name.
        EMMessage sent = conversation().getLastMessage();
        assertEquals("还在吗", ((EMTextMessageBody) sent.getBody()).getMessage());
        assertTrue(sent.getStringAttribute("IM_MESSAGE_ATTR_EXTENSION", "").contains("开聊测试组"));
        // Status turns FAIL asynchronously, once the backend refuses the send.
        StubBackend.await("refused", () -> sent.status() == EMMessage.Status.FAIL);
    }

    @Test
    public void closingTheSameChatOpenedOnTopKeepsTheOneBelowActive() throws Exception {
        openChat();
        ActivityController<?> below = screens.get(0);
        // Pausing and stopping the lower chat acts as it being covered by the chat opened next.
        below.pause().stop();
        openChat();
        // The upper controller is taken out of screens because this test destroys it itself.
        ActivityController<?> onTop = screens.remove(1);

        // back from the chat on top to the one below
        onTop.pause();
        // The lower chat restarts and resumes before the upper one stops and is destroyed, which
        // is Android's order when going back.
        below.restart().resume();
        onTop.stop().destroy();

        // Destroying the upper chat must not clear the active conversation id that the lower chat
        // set when it resumed.
        assertEquals(groupId, EaseUI.getInstance().getNotifier().getActiveConversationId());
    }

    // ------------------------------------------------------------------------------------------

    /** Signs the account in again as the sign-in screen does: app account, then IM through IMServiceAIDL. */
    private static void signInAs(String mobile) throws Exception {
        // The returned token carries the IM user and password that loginHX needs.
        Token token = TestGroups.signIn(mobile, PASSWORD);
        EMClient.getInstance().logout(true, null);
        StubBackend.await("IM logout", () -> !EMClient.getInstance().isLoggedInBefore());
        // A one-element array lets the lambda record the result; a failed login leaves it false,
        // so the await times out.
        boolean[] done = {false};
        service().loginHX(token.getHx_user(), token.getHx_pwd(), success -> {
            done[0] = success;
            // The callback is a Kotlin function type, so it has to return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        StubBackend.await("IM login", () -> done[0]);
    }

    private static IMServiceAIDL service() {
        return (IMServiceAIDL) ARouter.getInstance().build(ARouterPathConstants.PROVIDER_IM_SERVICE).navigation();
    }

    /** Opens the group chat through IMServiceAIDL.openEMGroup. */
    private IMChatActivity openChat() {
        service().openEMGroup(groupId);
        // getNextStartedActivity takes the intent openEMGroup started, and setup then runs create,
        // start and resume.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<IMChatActivity> screen = Robolectric.buildActivity(IMChatActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private EMConversation conversation() {
        // The true argument creates the conversation if it does not exist yet, so callers never
        // get null here.
        return EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat, true);
    }

    /** A group text message from the account mobile. */
    private EMMessage message(String mobile, String text) {
        // An outgoing text message is re-addressed: the chat type is set to group and the sender
        // to the given account's IM user, so the server delivers it as that account.
        EMMessage message = EMMessage.createTxtSendMessage(text, groupId);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom(TestAccounts.login(mobile, PASSWORD).getData().getHx_user());
        return message;
    }

    /** The IM tab's row showing "[有人@我]", or null. */
    private static View mentionedRow(RecyclerView tab) {
        // The RecyclerView only lays out child rows after a measure and layout pass; without it
        // getChildCount stays 0.
        tab.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tab.layout(0, 0, 1080, 1920);
        // Only rows currently laid out are checked, and the first one whose tv_mentioned is
        // visible is returned.
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i).findViewById(R.id.tv_mentioned).getVisibility() == View.VISIBLE) {
                return tab.getChildAt(i);
            }
        }
        return null;
    }
}
