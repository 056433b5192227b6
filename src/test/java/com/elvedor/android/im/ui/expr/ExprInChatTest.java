/*
 * Drives one group chat end to end. It signs in a user and makes a group with a friend in it, plus
 * one local expression group. It stores a picture message from the friend, saves that picture into
 * the expression group from the message's long-press menu, sends it back from the emoji panel and
 * opens the sent bubble. The helpers bubble, bigExpressionPage and grids find views by walking
 * what the chat has laid out. StubBackend is started once in @BeforeClass because every account,
 * group and upload call in the test goes to it.
 */
package com.elvedor.android.im.ui.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.ui.EaseShowBigExprActivity;
import com.elvedor.android.im.ui.chat.IMChatActivity;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Expressions in a group chat: a received picture saved into a group, then sent as a big expression. */
@RunWith(RobolectricTestRunner.class)
public class ExprInChatTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
        ExprTesting.forgetServices();
    }

    @After
    public void resetRouter() {
        // ARouter.getInstance() is a process-wide singleton, so it is torn down after every test
        // rather than carried into the next one.
        ARouter.getInstance().destroy();
    }

    @Test
    public void aReceivedPictureIsSavedIntoAGroupAndSentAsABigExpression() throws Exception {
        String friend = StubBackend.newMobile();
        TestAccounts.register(friend, "secret1");
        // The friend's Hyphenate user name is kept because the received picture message below must
        // come from it.
        String friendHx = TestAccounts.login(friend, "secret1").getData().getHx_user();
        // The chat below runs as this second, freshly signed-in account, not as the friend.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String groupId = TestGroups.create("喵喵组");
        TestGroups.addMember(groupId, friend, "secret1");
        ExprTesting.createGroup("搞笑");
        // the group's welcome notices (created, joined) are left out of what this test counts
        shadowOf(Looper.getMainLooper()).idle();
        // The conversation is created here (third argument true) and emptied, so the adapter count
        // awaited below reaches 1 only when the picture alone has arrived.
        EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat, true)
                .clearAllMessages();

        // the friend's picture in the group chat
        File picture = ExprTesting.pictureFile("from-friend.png", 5);
        EMMessage received = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
        received.addBody(new EMImageMessageBody(picture));
        received.setChatType(EMMessage.ChatType.GroupChat);
        received.setFrom(friendHx);
        received.setTo(groupId);
        EMClient.getInstance().chatManager().saveMessage(received);

        IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                IMChatActivity.class).putExtra("userId", groupId).putExtra("chatType", 2)).setup().get();
        ListView messages = chat.findViewById(R.id.list);
        // The adapter is filled asynchronously, so it is polled until it exists and holds exactly
        // the one picture row.
        StubBackend.await("the picture in the chat", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);

        // long-press it, save it as an expression, pick the group
        bubble(messages, 0).performLongClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.menu_saveExpr).performClick();
        StubBackend.await("the add sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvAddToExpr).performClick();
        // The add sheet starts the group chooser through the chat, so the started intent is taken
        // from the chat's shadow and built as a real activity.
        ChooseExprGroupActivity choose = (ChooseExprGroupActivity) ExprTesting.start(shadowOf(chat).getNextStartedActivity());
        // Row 0 is the only expression group on the device here, the one createGroup made above.
        ExprTesting.chooseAndSave(choose, 0);
        // The saved expression's big icon path is a URL served by the backend, not the local
        // picture file.
        String url = ExprTesting.localGroup("搞笑").getEmojiconList().get(0).getBigIconPath();
        // Downloading that URL and comparing its bytes with the picture file checks that the
        // upload kept the file as it was.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }

        // the panel's "搞笑" tab has it (after the add cell); a tap sends it
        chat.findViewById(R.id.btn_face_expr).performClick();
        // Idling lets the panel build its pages before bigExpressionPage searches them.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView page = bigExpressionPage(chat.findViewById(R.id.emoji_viewpager), url);
        page.findViewHolderForAdapterPosition(1).itemView.performClick();

        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(groupId, EMConversation.EMConversationType.GroupChat);
        // A big expression goes out as a TXT message, and waiting for SUCCESS as well keeps the
        // attribute checks from reading a message that is still being sent.
        StubBackend.await("the sent big expression", () -> conversation.getLastMessage().getType() == EMMessage.Type.TXT
                && conversation.getLastMessage().status() == EMMessage.Status.SUCCESS);
        EMMessage sent = conversation.getLastMessage();
        assertTrue(sent.getBooleanAttribute("em_is_big_expression", false));
        assertEquals(url, sent.getStringAttribute("em_expression_path", null));

        // its bubble opens the big-expression viewer
        StubBackend.await("its row", () -> messages.getAdapter().getItem(messages.getAdapter().getCount() - 1) == sent);
        bubble(messages, messages.getAdapter().getCount() - 1).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(EaseShowBigExprActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("bigExpr"));
    }

    /** The bubble of the message row at position, laid out. */
    private static View bubble(ListView messages, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // ListView keeps child views only for visible rows, indexed from the first visible one, so
        // position is shifted by getFirstVisiblePosition(); a row off screen gives null and the
        // next line throws.
        View row = messages.getChildAt(position - messages.getFirstVisiblePosition());
        return row.findViewById(R.id.bubble);
    }

    /** The emoji panel page (a grid of the stored groups') that holds the big expression url. */
    private static RecyclerView bigExpressionPage(View panel, String url) {
        for (RecyclerView grid : grids(panel)) {
            if (grid.getAdapter() == null) {
                continue;
            }
            // Each page grid is cast to the LQR adapter and its items to EaseEmojiconItem, so a
            // grid with any other adapter or item type fails with ClassCastException.
            List<?> items = ((io.library.android.adapter.LQRAdapterForRecyclerView<?>) grid.getAdapter()).getData();
            for (Object item : items) {
                if (url.equals(((EaseEmojiconItem) item).getBigIconPath())) {
                    return grid;
                }
            }
        }
        // Reaching here means no grid with an adapter held an item whose big icon path equals url.
        throw new AssertionError("no panel page shows " + url);
    }

    private static List<RecyclerView> grids(View view) {
        List<RecyclerView> found = new java.util.ArrayList<>();
        // A RecyclerView is collected without looking inside it; other view groups are walked
        // depth-first in child order.
        if (view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(grids(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
