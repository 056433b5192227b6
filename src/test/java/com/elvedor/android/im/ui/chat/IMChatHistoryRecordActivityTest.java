/*
 * Robolectric tests for the group chat history screen, run against the stub backend. Before each
 * test a fresh account signs in and three received messages are stored in that account's IM
 * client, with the newest flagged as a recall notice. Each test opens the screen through its
 * ARouter route and acts through its views. Because loading and filtering finish later, it waits
 * on the adapter's data, which it reads through reflection. ARouter is destroyed after every test.
 */
package com.elvedor.android.im.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.widget.SmartTitleBar;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.galvafen.library.mvp.arouter.BundleHelper;

/**
 * The group chat history (/iIM/ChatHistory): newest first without notices, older pages on scrolling,
 * prefix search, clearing, and opening a message in the read-only chat.
 */
@RunWith(RobolectricTestRunner.class)
public class IMChatHistoryRecordActivityTest {
    /**
     * Used as both the route's "hx_group_id" extra and the conversation id, and expected back as
     * the "userId" extra of the opened chat.
     */
    private static final String GROUP = "110000000099999";

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @Before
    public void signedInWithHistory() throws Exception {
        // A new mobile each time gives every test its own account, so the messages saved below are
        // the only ones in the conversation before a test adds its own.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        // Ages are milliseconds after a point ten seconds ago, so the recall notice at 3000 is
        // newest; with it hidden, the list should hold "see you later" then "hello world".
        save("hello world", 1000, false);
        save("see you later", 2000, false);
        save("你撤回了一条消息", 3000, true);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void historyIsSearchedClearedAndOpened() throws Exception {
        IMChatHistoryRecordActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.rvGroupChatHistory);
        // The list fills after the screen opens, so this polls until the adapter reports at least
        // two rows.
        StubBackend.await("two messages", () -> list.getAdapter().getItemCount() >= 2);
        // newest first, the recall notice left out
        assertEquals("see you later", body(history, 0));
        assertEquals("hello world", body(history, 1));

        ((EditText) history.findViewById(R.id.etQuery)).setText("wor");
        // "wor" matches only "hello world"; requiring both that it is first and that exactly one
        // item remains shows the data was replaced, not merely reordered.
        StubBackend.await("filtered", () -> "hello world".equals(body(history, 0)) && dataSize(history) == 1);

        ((EditText) history.findViewById(R.id.etQuery)).setText("");
        StubBackend.await("all again", () -> dataSize(history) == 2);
        // Tapping the first row is expected to start the read-only chat for this group.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(IMChatHistoryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(GROUP, opened.getStringExtra("userId"));

        ((SmartTitleBar) history.findViewById(R.id.qmi_title_bar)).getTvToolbarRightBtn().performClick();
        // The confirmation shows as a fragment, so this polls the fragment manager until it
        // appears.
        StubBackend.await("clear dialog", () -> clearDialog(history) != null);
        CommonActionsDialog dialog = clearDialog(history);
        dialog.getView().findViewById(R.id.confirmBtn).performClick();
        // Confirming must empty the stored conversation and finish the history screen.
        assertEquals(0, conversation().getAllMsgCount());
        assertTrue(history.isFinishing());
    }

    @Test
    public void olderPagesLoadUntilTheFirstMessageAndStayAfterASearch() throws Exception {
        // Ages 4000 to 4044 make all 45 newer than the setup messages; only i == 10 is a notice,
        // leaving 44 visible plus the 2 older ones, 46 in all.
        for (int i = 0; i < 45; i++) {
            // a recall notice inside the second page
            save("第" + i + "条", 4000 + i, i == 10);
        }
        // as after signing in: only the newest message is loaded in memory
        EMClient.getInstance().chatManager().loadAllConversations();
        IMChatHistoryRecordActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.rvGroupChatHistory);
        // Only the first page is loaded at first.
        StubBackend.await("the first page", () -> dataSize(history) == 21);

        // pages of 20 as the list is scrolled to its end: 40, then the last 6 (without the recall notices)
        StubBackend.await("every message", () -> {
            // Each poll gives the list a fixed 1080x1920 size and lays it out, so the large scroll
            // actually reaches its end and asks for the next page.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            list.scrollBy(0, 100_000);
            return dataSize(history) == 46;
        });
        // Index 45 is the last of 46 rows, which is the oldest message.
        assertEquals("hello world", body(history, 45));

        // a search and its clearing keep the older pages
        ((EditText) history.findViewById(R.id.etQuery)).setText("hello");
        StubBackend.await("filtered", () -> dataSize(history) == 1);
        ((EditText) history.findViewById(R.id.etQuery)).setText("");
        // Waiting only for the size to leave 1, then asserting 46, checks that the restored list
        // keeps every page loaded before the search.
        StubBackend.await("the search cleared", () -> dataSize(history) != 1);

        assertEquals(46, dataSize(history));
    }

    /** Opens the group's history by its route. */
    private static IMChatHistoryRecordActivity openHistory() {
        // The route start is recorded on the application's shadow instead of running, so the
        // recorded intent is built into the activity and set up by hand.
        ARouter.getInstance().build(ARouterPathConstants.PATH_IM_CHAT_HISTORY)
                .with(new BundleHelper().putString("hx_group_id", GROUP).build())
                .navigation();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(IMChatHistoryRecordActivity.class, started).setup().get();
    }

    /**
     * Returns the first CommonActionsDialog among the screen's fragments, or null while none is
     * shown.
     */
    private static CommonActionsDialog clearDialog(IMChatHistoryRecordActivity history) {
        for (Object fragment : history.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommonActionsDialog) {
                return (CommonActionsDialog) fragment;
            }
        }
        return null;
    }

    private static EMConversation conversation() {
        return EMClient.getInstance().chatManager().getConversation(GROUP, EMConversation.EMConversationType.GroupChat);
    }

    /**
     * Stores a received group text message from a fixed sender with its time set by age. A notice
     * carries "message_recall" = true, which the screen is expected to hide.
     */
    private static void save(String text, long age, boolean recallNotice) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(text));
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom("hx-someone");
        message.setTo(GROUP);
        message.setMsgTime(System.currentTimeMillis() - 10_000 + age);
        if (recallNotice) {
            message.setAttribute("message_recall", true);
        }
        EMClient.getInstance().chatManager().saveMessage(message);
    }

    private static int dataSize(IMChatHistoryRecordActivity history) {
        return ((com.elvedor.android.im.ui.adapter.IMChatHistoryAdapter) getAdapter(history)).getData().size();
    }

    /**
     * Reads the private field "chatHistoryAdapter"; if the field is renamed, the test fails with
     * an AssertionError instead of a reflection exception.
     */
    private static Object getAdapter(IMChatHistoryRecordActivity history) {
        try {
            java.lang.reflect.Field field = IMChatHistoryRecordActivity.class.getDeclaredField("chatHistoryAdapter");
            field.setAccessible(true);
            return field.get(history);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Assumes a text body, which holds for every message this test saves.
     */
    private static String body(IMChatHistoryRecordActivity history, int position) {
        EMMessage message = ((com.elvedor.android.im.ui.adapter.IMChatHistoryAdapter) getAdapter(history))
                .getData().get(position);
        return ((EMTextMessageBody) message.getBody()).getMessage();
    }
}
