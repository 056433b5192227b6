/*
 * Checks the IM provider that the router returns for the IM service path, end to end against a
 * backend started once per class. One account is only registered so that its IM id can later be
 * added as a member. A second account is signed in and creates a group through the provider's
 * callback. Its messages are then blocked and unblocked, and the member sends one message in each
 * phase. Only the message sent after unblocking may reach the local conversation. Each test ends
 * signed out of the IM client and the app, with a fresh router.
 */
package com.elvedor.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.aidl.IMServiceAIDL;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.IMServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/** The IM side other areas reach at /iIM/ServiceIMPL: an IM group made by the app, its messages blocked. */
@RunWith(RobolectricTestRunner.class)
public class IMServiceImplTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void signOut() throws Exception {
        // Logout finishes asynchronously, so the next line polls until the client reports no
        // earlier login before the account and router are reset.
        EMClient.getInstance().logout(true, null);
        StubBackend.await("IM logout", () -> !EMClient.getInstance().isLoggedInBefore());
        AppAccount.INSTANCE.clear();
        ARouter.getInstance().destroy();
    }

    @Test
    public void aCreatedGroupsMessagesAreBlockedAndUnblocked() throws Exception {
        // The first account is logged in at the backend only to read its IM user id. The IM client
        // runs as the second account, so that account owns the group.
        String other = StubBackend.newMobile();
        TestAccounts.register(other, "secret1");
        String otherHx = TestAccounts.login(other, "secret1").getData().getHx_user();
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        String me = EMClient.getInstance().getCurrentUser();
        IMServiceAIDL im = (IMServiceAIDL) ARouter.getInstance().build(ARouterPathConstants.PROVIDER_IM_SERVICE).navigation();

        AtomicReference<String> created = new AtomicReference<>();
        // createEMGroup reports the id through a Kotlin lambda, which must return Unit. The
        // AtomicReference carries the id out of that callback, possibly from another thread, for
        // the await below.
        im.createEMGroup("读书会", groupId -> {
            created.set(groupId);
            return Unit.INSTANCE;
        });
        StubBackend.await("the group", () -> created.get() != null);
        String groupId = created.get();
        EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
        assertEquals("读书会", group.getGroupName());
        assertEquals(me, group.getOwner());
        IMServer.getInstance().addMember(groupId, otherHx);

        im.blockEmGroupMessage(groupId);
        // The block is confirmed on the server's blocked set for the current user before anything
        // is sent to the group.
        StubBackend.await("blocked", () -> IMServer.getInstance().getGroup(groupId).blocked.contains(me));
        IMServer.getInstance().send(message(otherHx, groupId, "屏蔽时"), true);
        im.unblockEmGroupMessage(groupId);
        // The second message waits for an empty blocked set, so it cannot be dropped by a block
        // that has not yet been lifted.
        StubBackend.await("unblocked", () -> IMServer.getInstance().getGroup(groupId).blocked.isEmpty());
        IMServer.getInstance().send(message(otherHx, groupId, "恢复后"), true);

        // The true flag creates the conversation if it is absent, so the lookup does not depend on
        // any message having arrived.
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(groupId, EMConversation.EMConversationType.GroupChat, true);
        // the owner's welcome line for the new member may come before or after it
        StubBackend.await("the later message", () -> texts(conversation).contains("恢复后"));
        assertFalse(texts(conversation).contains("屏蔽时"));
    }

    /**
     * Returns each message's text in conversation order, with null for non-text bodies, so notice
     * lines do not break the contains checks.
     */
    private static List<String> texts(EMConversation conversation) {
        List<String> texts = new ArrayList<>();
        for (EMMessage message : conversation.getAllMessages()) {
            texts.add(text(message));
        }
        return texts;
    }

    /**
     * The sender is overwritten with the member's IM id, so the server delivers the message as the
     * member's, not the signed-in user's.
     */
    private static EMMessage message(String from, String groupId, String text) {
        EMMessage message = EMMessage.createTxtSendMessage(text, groupId);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom(from);
        return message;
    }

    private static String text(EMMessage message) {
        return message.getBody() instanceof EMTextMessageBody ? ((EMTextMessageBody) message.getBody()).getMessage() : null;
    }
}
