/*
 * Robolectric tests of what the group chat shows besides plain text: pictures, files, links, the
 * expression tab's "+" and avatar boxes, run against the stub backend. Each test signs an account
 * in and usually creates a group through TestGroups before opening IMChatActivity with openChat.
 * openChat records every controller so closeChats can tear them down, then logs out of IM, clears
 * AppAccount and destroys ARouter. Pickers and the camera are not run as real apps: their intents
 * are read from the activity shadow and results are fed back with receiveResult. The tests poll
 * with StubBackend.await until the conversation or the views reach the expected state, and find a
 * message's list row with row().
 */
package com.elvedor.android.im.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.UploadFileUtil;
import com.elvedor.android.commonres.UploadType;
import com.elvedor.android.commonres.aidl.IMServiceAIDL;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.component.webview.mvp.ui.base.BaseWebActivity;
import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.elvedor.android.im.easeui.ui.EaseShowBigImageActivity;
import com.elvedor.android.im.easeui.ui.EaseShowNormalFileActivity;
import com.elvedor.android.im.easeui.utils.AutolinkSpan;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRowImage;
import com.elvedor.android.im.ui.expr.ExprTesting;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.shop.TestShop;
import com.elvedor.android.shop.ui.IspCommodityDetailInfoActivity;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * What the group chat joins beyond text: pictures from the gallery and the camera, the big picture,
 * file messages, links, the expression tab's "+", and the sender's avatar box.
 */
@RunWith(RobolectricTestRunner.class)
public class IMChatMediaTest {
    /**
     * The one password for every account here; signInAs depends on members having been registered
     * with it.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Every chat screen opened during a test, kept so each can be taken through pause, stop and
     * destroy afterwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
        ExprTesting.forgetServices();
    }

    @After
    public void closeChats() {
        for (ActivityController<?> screen : screens) {
            // Lifecycle steps run in the order a real screen would leave.
            screen.pause().stop().destroy();
        }
        // Resetting IM, the app account and ARouter clears shared singletons so the next test
        // starts signed out.
        EMClient.getInstance().logout(true, null);
        AppAccount.INSTANCE.clear();
        ARouter.getInstance().destroy();
    }

    @Test
    public void picturesFromTheGalleryAndTheCameraReachTheMemberWhoOpensThemBig() throws Exception {
        // The member is only registered; the second fresh mobile is the signed-in sender that
        // creates the group and adds the member.
        String member = StubBackend.newMobile();
        TestAccounts.register(member, PASSWORD);
        TestAccounts.signedIn(StubBackend.newMobile(), PASSWORD);
        // Granted before the gallery and camera buttons are tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String groupId = TestGroups.create("相册组");
        TestGroups.addMember(groupId, member, PASSWORD);
        IMChatActivity chat = openChat(groupId);

        File picture = picture("gallery.png");
        chat.findViewById(R.id.btn_set_mode_gallery).performClick();
        // The gallery button asks for ACTION_GET_CONTENT; the file URI is returned as if a picker
        // had chosen it.
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        chat.findViewById(R.id.btn_set_mode_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        // The camera intent is run as a real activity; tapping the first child of the camera view
        // takes the shot, and its result code and intent are passed back to the chat.
        Activity takePhoto = ExprTesting.start(camera.intent);
        ((ViewGroup) takePhoto.findViewById(R.id.cameraview)).getChildAt(0).performClick(); // the shutter
        shadowOf(chat).receiveResult(camera.intent, shadowOf(takePhoto).getResultCode(), shadowOf(takePhoto).getResultIntent());
        // Both pictures are sent, so polling waits for two image messages and for the second, the
        // camera photo, to reach SUCCESS.
        StubBackend.await("both pictures sent", () -> images(groupId).size() == 2
                && images(groupId).get(1).status() == EMMessage.Status.SUCCESS);
        // The camera photo's local path, later compared with what the member's big view is given.
        String photo = ((EMImageMessageBody) images(groupId).get(1).getBody()).getLocalUrl();

        // the member signs in: both arrive as image rows, and a tap opens the picture big
        signInAs(member);
        StubBackend.await("both pictures received", () -> images(groupId).size() == 2);
        IMChatActivity memberChat = openChat(groupId);
        View first = row(memberChat, images(groupId).get(0));
        View second = row(memberChat, images(groupId).get(1));
        assertTrue(first instanceof EaseChatRowImage && second instanceof EaseChatRowImage);
        first.findViewById(R.id.bubble).performClick();
        Intent big = shadowOf(memberChat).getNextStartedActivity();
        assertEquals(EaseShowBigImageActivity.class.getName(), big.getComponent().getClassName());
        // The gallery picture's big view must receive the original file's path as "imagePath".
        assertEquals(picture.getPath(), big.getStringExtra("imagePath"));
        second.findViewById(R.id.bubble).performClick();
        assertEquals(photo, shadowOf(memberChat).getNextStartedActivity().getStringExtra("imagePath"));
    }

    @Test
    public void aFileMessageOpensItsAttachmentFetchedFromItsAddress() throws Exception {
        String member = StubBackend.newMobile();
        TestAccounts.register(member, PASSWORD);
        TestAccounts.signedIn(StubBackend.newMobile(), PASSWORD);
        String groupId = TestGroups.create("文件组");
        TestGroups.addMember(groupId, member, PASSWORD);
        IMChatActivity chat = openChat(groupId);

        // the member's file, served at an http address, to be fetched into the downloads folder
        File plan = new File(chat.getCacheDir(), "plan.txt");
        // Known UTF-8 text is uploaded so the file fetched later can be compared byte for byte.
        Files.write(plan.toPath(), "周六九点集合".getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the upload callback hand the served address back out of the
        // lambda.
        String[] url = {null};
        UploadFileUtil.doUploadFile(chat, plan, UploadType.GROUP_REPORT, served -> {
            url[0] = served;
            return Unit.INSTANCE;
        });
        StubBackend.await("uploaded", () -> url[0] != null);
        // The local path points to a file not yet written; with only the remote address set,
        // opening the message has to fetch it.
        EMFileMessageBody body = new EMFileMessageBody(new File(chat.getFilesDir(), "downloads/plan.txt"));
        body.setRemoteUrl(url[0]);
        EMMessage file = EMMessage.createSendMessage(EMMessage.Type.FILE);
        file.addBody(body);
        file.setChatType(EMMessage.ChatType.GroupChat);
        // The message is sent as coming from the member's IM user, looked up by logging that
        // member in.
        file.setFrom(TestAccounts.login(member, PASSWORD).getData().getHx_user());
        file.setTo(groupId);
        IMServer.getInstance().send(file, true);

        View row = row(chat, file);
        // A file row shows the fixed label "[文件]" instead of the file name.
        assertEquals("[文件]", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
        row.findViewById(R.id.bubble).performClick();
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(EaseShowNormalFileActivity.class.getName(), show.getComponent().getClassName());
        Activity viewer = ExprTesting.start(show);
        // The file viewer is expected to finish once the download is done, which is why its
        // finishing is the wait condition.
        StubBackend.await("downloaded", viewer::isFinishing);

        // The viewer then hands the file on with ACTION_VIEW, and the downloaded bytes must match
        // what was uploaded.
        assertEquals(Intent.ACTION_VIEW, shadowOf(viewer).getNextStartedActivity().getAction());
        assertEquals("周六九点集合", new String(Files.readAllBytes(new File(body.getLocalUrl()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aTappedLinkInATextMessageOpensTheWebBrowser() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), PASSWORD);
        String groupId = TestGroups.create("链接组");
        IMChatActivity chat = openChat(groupId);
        ((TextView) chat.findViewById(R.id.et_sendmessage)).setText("报名看 https://example.com/event 哦");
        chat.findViewById(R.id.btn_send).performClick();

        // The sent text is the conversation's last message; its row must hold exactly one
        // AutolinkSpan, for the one address.
        TextView text = row(chat, conversation(groupId).getLastMessage()).findViewById(R.id.tv_chatcontent);
        AutolinkSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), AutolinkSpan.class);
        assertEquals(1, links.length);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        links[0].onClick(text); // as LinkMovementMethod does for a tap on it

        // The browser is started on the application's shadow, not the chat's.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/event", web.getStringExtra("param_web_url"));
    }

    @Test
    public void thePlusOfAnExpressionTabSavesAPickedPictureIntoIt() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), PASSWORD);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The expression group exists before the chat opens, so its tab is there when the panel is
        // shown.
        ExprTesting.createGroup("搞笑");
        IMChatActivity chat = openChat(TestGroups.create("表情组"));
        chat.findViewById(R.id.btn_face_expr).performClick();
        // Running the main looper's queued work lets the expression panel lay out its tab,
        // including the "+" cell.
        shadowOf(Looper.getMainLooper()).idle();

        File picture = picture("expr.png");
        chat.findViewById(R.id.ivExprAdd).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Polls until the picked picture is saved as the group's only expression; its big icon
        // path is a URL whose content must match the file's bytes.
        StubBackend.await("saved into 搞笑", () -> ExprTesting.localGroup("搞笑").getEmojiconList().size() == 1);
        String url = ExprTesting.localGroup("搞笑").getEmojiconList().get(0).getBigIconPath();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        // Two items in the grid that holds "+" means the "+" cell plus the one saved picture.
        StubBackend.await("shown in the tab after its +", () -> gridOf(chat.findViewById(R.id.ivExprAdd)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void theSendersEquippedAvatarBoxIsShownOverTheAvatar() throws Exception {
        TestShop.shopper("2");
        TestShop.buy("101", "30天", "100");
        IspCommodityDetailInfoActivity detail = TestShop.openDetail("101");
        // Equipping the bought item should reach the IM-side user record, polled until its avatar
        // box ends with the item's pendant file name.
        detail.findViewById(R.id.notEquippedBtn).performClick();
        String me = EMClient.getInstance().getCurrentUser();
        StubBackend.await("the avatar box in IM", () -> avatarBox(me).endsWith("avatar_box_101_pendant.png"));

        String groupId = TestGroups.create("头像框组");
        IMChatActivity chat = openChat(groupId);
        ((TextView) chat.findViewById(R.id.et_sendmessage)).setText("新头像框");
        chat.findViewById(R.id.btn_send).performClick();

        ImageView box = row(chat, conversation(groupId).getLastMessage()).findViewById(R.id.iv_avatar_box);
        // The sender's own message row must show the box over the avatar once its image is loaded.
        StubBackend.await("the box drawn", () -> box.getVisibility() == View.VISIBLE && box.getDrawable() != null);
    }

    // ------------------------------------------------------------------------------------------

    /** Opens the group chat as IMServiceAIDL.openEMGroup does, once the group is synced. */
    private IMChatActivity openChat(String groupId) throws Exception {
        // The extras match what the doc comment says openEMGroup passes; the wait below returns
        // only once the chat fragment has its group info.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMChatActivity.class)
                .putExtra("userId", groupId)
                .putExtra("chatType", 2);
        ActivityController<IMChatActivity> screen = Robolectric.buildActivity(IMChatActivity.class, intent).setup();
        screens.add(screen);
        IMChatActivity chat = screen.get();
        StubBackend.await("group synced", () -> fragment(chat) != null && fragment(chat).mSessionGroupInfo != null);
        return chat;
    }

    /** Makes the account the signed-in one, in the app and in IM. */
    private static void signInAs(String mobile) throws Exception {
        // The app token supplies the IM user and password. The current IM user is logged out
        // before the login service signs in as the member, and polling continues until the client
        // reports that user.
        Token token = TestGroups.signIn(mobile, PASSWORD);
        EMClient.getInstance().logout(true, null);
        ((IMServiceAIDL) ARouter.getInstance().build("/iIM/ServiceIMPL").navigation())
                .loginHX(token.getHx_user(), token.getHx_pwd(), success -> Unit.INSTANCE);
        StubBackend.await("IM login", () -> token.getHx_user().equals(EMClient.getInstance().getCurrentUser()));
    }

    private static IMChatFragment fragment(IMChatActivity chat) {
        return (IMChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static EMConversation conversation(String groupId) {
        return EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat);
    }

    /**
     * Keeps only image messages, in the order getAllMessages returns them, so index 0 is the first
     * picture sent.
     */
    private static List<EMMessage> images(String groupId) {
        List<EMMessage> images = new ArrayList<>();
        for (EMMessage message : conversation(groupId).getAllMessages()) {
            if (message.getType() == EMMessage.Type.IMAGE) {
                images.add(message);
            }
        }
        return images;
    }

    /** The list row of the message, once the list shows it. */
    private static View row(IMChatActivity chat, EMMessage message) throws Exception {
        ListView list = chat.findViewById(R.id.list);
        // After the list is refreshed, each poll runs queued main-looper work. Child i sits at
        // adapter position firstVisible + i, so only rows on screen can match. Messages are
        // compared by id.
        fragment(chat).messageList.refresh();
        View[] row = {null};
        StubBackend.await("the row", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((EMMessage) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getMsgId().equals(message.getMsgId())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /**
     * Walks up the parents from the cell to the nearest RecyclerView, which the cell is assumed to
     * sit inside.
     */
    private static RecyclerView gridOf(View cell) {
        View view = cell;
        while (!(view instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return (RecyclerView) view;
    }

    private static String avatarBox(String hxUser) {
        // Starts as "" so the caller's endsWith check just fails if the query callback has not run
        // before this returns; String.valueOf turns a null box into "null".
        String[] box = {""};
        EaseRealmHelper.queryUserCommodityInfo(hxUser, info -> {
            box[0] = String.valueOf(info.getAvatar_box());
            return Unit.INSTANCE;
        });
        return box[0];
    }

    /** A small blue PNG in the app's cache. */
    private static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 60x40 picture filled blue and saved as a PNG in the cache directory, giving the picker
        // and upload tests a real image file.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
