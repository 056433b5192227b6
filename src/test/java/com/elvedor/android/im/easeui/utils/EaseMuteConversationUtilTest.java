/*
 * Logs the IM client in with the account's IM credentials from the backend, then creates a group
 * on the IM server owned by that user. It sends the whole-group mute command through
 * EaseMuteConversationUtil and checks the local conversation: it must be muted, and its last
 * message must be a mute notice that adds no unread count. Latches turn the SDK's asynchronous
 * callbacks into waits of at most five seconds, and the router is reset after each test.
 */
package com.elvedor.android.im.easeui.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.IMServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A group owner mutes the whole group: the CMD goes out, the conversation is muted and shows a notice. */
@RunWith(RobolectricTestRunner.class)
public class EaseMuteConversationUtilTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void mutingTheGroupMutesTheConversationAndLeavesANotice() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret12");
        Token token = TestAccounts.login(mobile, "secret12").getData();
        CountDownLatch done = new CountDownLatch(1);
        // Login is asynchronous, and the latch only counts down on success, so a failed login
        // shows as the await returning false.
        EMClient.getInstance().login(token.getHx_user(), token.getHx_pwd(), callback(done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The group id includes the fresh mobile number, so each run gets a group no earlier run
        // created.
        IMServer.getInstance().createGroup("g-mute-" + mobile, "Cats", token.getHx_user());
        // IM start's group listener greets the new group first
        StubBackend.await("the group's welcome line",
                () -> EMClient.getInstance().chatManager().getAllConversations().get("g-mute-" + mobile) != null);
        // The short pause gives the notice a later time than the welcome line, so getLastMessage
        // below returns the notice.
        Thread.sleep(5);

        CountDownLatch sent = new CountDownLatch(1);
        // true turns muting on, and the callback's onSuccess releases the latch.
        EaseMuteConversationUtil.sendMuteConversationMessage("g-mute-" + mobile, true, callback(sent));
        assertTrue(sent.await(5, TimeUnit.SECONDS));

        EMConversation conversation = EMClient.getInstance().chatManager().getAllConversations().get("g-mute-" + mobile);
        assertTrue(EaseCommonUtils.isMutableConversation(conversation));
        EMMessage notice = conversation.getLastMessage();
        // The notice is recognised by its is_mute_conversation_msg attribute, which defaults to
        // false if absent.
        assertTrue(notice.getBooleanAttribute("is_mute_conversation_msg", false));
        // the notice adds no unread count (the group's welcome line from IM start does)
        assertFalse(notice.isUnread());
    }

    /**
     * Only onSuccess counts down; errors and progress are ignored, so a failure surfaces only as
     * the latch timing out.
     */
    private static EMCallBack callback(CountDownLatch latch) {
        return new EMCallBack() {
            @Override
            public void onSuccess() {
                latch.countDown();
            }

            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        };
    }
}
