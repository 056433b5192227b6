package com.elvedor.android.im.easeui.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.elvedor.android.commonres.ui.BaseMVPFragment;
import com.elvedor.android.commonres.util.WechatImagePicker;
import com.elvedor.android.commonres.widget.SmartTitleBar;
import com.elvedor.android.im.easeui.EaseConstant;
import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.domain.EaseGroupInfo;
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo;
import com.elvedor.android.im.easeui.model.EaseAtMessageHelper;
import com.elvedor.android.im.easeui.utils.EaseCommonUtils;
import com.elvedor.android.im.easeui.utils.EaseUserUtils;
import com.elvedor.android.im.easeui.widget.EaseChatInputMenu;
import com.elvedor.android.im.easeui.widget.EaseChatMessageList;
import com.elvedor.android.im.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.elvedor.android.imagepicker.WechatConfigrationBuilder;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.qingmei2.rximagepicker.core.RxImagePicker;
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration;
import com.qingmei2.rximagepicker_extension.MimeType;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.galvafen.library.klog.KLog;
import io.galvafen.library.mvp.ui.mvp.IPresenter;
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent;
import io.galvafen.library.mvp.util.FileUtils;
import io.galvafen.library.mvp.util.MainLooper;
import io.galvafen.library.mvp.util.RxLifecycleUtils;
import io.reactivex.functions.Consumer;
import kotlin.Unit;

/**
 * Base of the chat screen (arguments "userId" and "chatType", 1 single or 2 group): the message
 * list of the conversation, the input bar with the emoji panel, sending (stamped by the helper),
 * pictures from the image picker or EaseTakePhotoActivity, the expression panel's "+" (a picked
 * picture for saveBigExpression), @-mentions, and the messages arriving while it is open. A message
 * id under "extra_chat_history_msg_id" (see getLoadChatHistoryMsgId) opens the list at that message.
 */
public class EaseChatFragment extends BaseMVPFragment<IPresenter> {
    private static final int REQUEST_CODE_CAMERA = 2;

    public String toChatUsername;
    public int chatType;
    public SmartTitleBar smartToolBar;
    public EaseChatInputMenu inputMenu;
    public EaseChatMessageList messageList;
    public EMConversation conversation;
    public ViewGroup topLayout;
    public ViewGroup newMsgLayout;
    public EaseGroupInfo mSessionGroupInfo;
    /** The message whose bubble was long-pressed last. */
    public EMMessage contextMenuMessage;
    public ClipboardManager clipboard;
    /** The host activity, for the chat screen's helpers in other packages. */
    public Context mHostContext;

    private EaseChatFragmentHelper chatFragmentHelper;
    /** Group nicknames inserted as @-mentions, by IM user id. */
    private final Map<String, String> atUsers = new LinkedHashMap<>();

    @Override
    public int getLayoutResourceId() {
        return R.layout.ease_fragment_chat;
    }

    @Override
    public void setupFragmentComponent(AppComponent appComponent) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mHostContext = context;
    }

    @Override
    public void initView(View view) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        toChatUsername = args.getString(EaseConstant.EXTRA_USER_ID);
        chatType = args.getInt(EaseConstant.EXTRA_CHAT_TYPE, EaseConstant.CHATTYPE_SINGLE);
        topLayout = view.findViewById(R.id.layout_top);
        newMsgLayout = view.findViewById(R.id.layout_new_msg);
        messageList = view.findViewById(R.id.message_list);
        inputMenu = view.findViewById(R.id.input_menu);
        clipboard = (ClipboardManager) mHostContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void initListener() {
    }

    @Override
    public void initData() {
        setUpView();
    }

    /**
     * Opens the conversation: the stored group info, title, its first page of stored messages, input
     * bar, list (at the history message, or the newest one after the unread banner, read and its
     * @-mark cleared), then the input state.
     */
    public void setUpView() {
        if (chatType == EaseConstant.CHATTYPE_GROUP) {
            // The stored group info stamps messages until the group's details sync replaces it.
            EaseRealmHelper.queryEaseGroupInfoById(toChatUsername, info -> {
                mSessionGroupInfo = info;
                return Unit.INSTANCE;
            });
        }
        smartToolBar = getSmartToolBar();
        if (smartToolBar != null) {
            smartToolBar.setTitle(conversationTitle());
        }
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                EaseCommonUtils.getConversationType(chatType), true);
        List<EMMessage> loaded = conversation.getAllMessages();
        if (loaded.size() < EaseConstant.CHAT_PAGE_SIZE) {
            conversation.loadMoreMsgFromDB(loaded.isEmpty() ? null : loaded.get(0).getMsgId(),
                    EaseConstant.CHAT_PAGE_SIZE - loaded.size());
        }
        inputMenu.init();
        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                sendTextMessage(content);
            }

            @Override
            public void onBigExpressionClicked(EaseEmojiconItem emojicon) {
                sendBigExpressionMessage(emojicon.getBigIconPath());
            }

            @Override
            public void onExprAddClicked(EaseEmojiconGroup group) {
                pickImage(path -> saveBigExpression(group.getId(), path));
            }

            @Override
            public void onOpenModeRedPacket() {
                EaseChatFragment.this.onOpenModeRedPacket();
            }

            @Override
            public void onOpenModeGallery() {
                pickImage(EaseChatFragment.this::sendImageMessage);
            }

            @Override
            public void onOpenModeCamera() {
                startActivityForResult(new Intent(mHostContext, EaseTakePhotoActivity.class), REQUEST_CODE_CAMERA);
            }
        });
        messageList.init(toChatUsername, chatType,
                chatFragmentHelper != null ? chatFragmentHelper.onSetCustomChatRowProvider() : null);
        messageList.setItemClickListener(new MessageListItemClicks());
        String historyMsgId = getLoadChatHistoryMsgId();
        if (historyMsgId != null) {
            seekToHistoryMessage(historyMsgId);
        } else {
            getUnreadMsgCount();
            conversation.markAllMessagesAsRead();
            if (chatType == EaseConstant.CHATTYPE_GROUP) {
                EaseAtMessageHelper.get().removeAtMeGroup(toChatUsername);
            }
            messageList.refreshSelectLast();
        }
        checkConversationMutable();
    }

    private String conversationTitle() {
        if (chatType == EaseConstant.CHATTYPE_GROUP) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(toChatUsername);
            if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
                return group.getGroupName();
            }
        }
        return toChatUsername == null ? "" : toChatUsername;
    }

    /** Loads the stored messages from the newest back to msgId and shows it. */
    private void seekToHistoryMessage(String msgId) {
        List<EMMessage> loaded = conversation.getAllMessages();
        while (indexOf(loaded, msgId) < 0) {
            String firstId = loaded.isEmpty() ? null : loaded.get(0).getMsgId();
            if (conversation.loadMoreMsgFromDB(firstId, EaseConstant.CHAT_PAGE_SIZE).isEmpty()) {
                break;
            }
            loaded = conversation.getAllMessages();
        }
        messageList.refreshSeekTo(Math.max(0, indexOf(loaded, msgId)));
    }

    private static int indexOf(List<EMMessage> messages, String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        if (messageList != null) {
            messageList.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    public void setChatFragmentHelper(EaseChatFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    /** Sends the typed text; names still @-mentioned in it go along under "em_at_list". */
    protected void sendTextMessage(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        List<String> mentioned = new ArrayList<>();
        for (Map.Entry<String, String> at : atUsers.entrySet()) {
            if (content.contains("@" + at.getValue())) {
                mentioned.add(at.getKey());
            }
        }
        atUsers.clear();
        if (!mentioned.isEmpty()) {
            message.setAttribute(EaseConstant.MESSAGE_ATTR_AT_MSG, new JSONArray(mentioned).toString());
        }
        sendMessage(message);
    }

    /** Sends a big expression of the emoji panel (its image address or file). */
    protected void sendBigExpressionMessage(String path) {
        sendMessage(EaseCommonUtils.createExpressionMessage(toChatUsername,
                getString(R.string.dynamic_expression), path));
    }

    /** Sends the picture at imagePath as an image message. */
    protected void sendImageMessage(String imagePath) {
        sendMessage(EMMessage.createImageSendMessage(imagePath, false, toChatUsername));
    }

    /** Picks one picture with the app's image picker and hands over its file path. */
    private void pickImage(Consumer<String> onPicked) {
        RxImagePicker.create(WechatImagePicker.class)
                .openGallery(requireActivity(), (ICustomPickerConfiguration) new WechatConfigrationBuilder(
                        EnumSet.of(MimeType.JPEG, MimeType.PNG), false).maxSelectable(1).build())
                .as(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(result -> {
                    String path = FileUtils.getPath(mHostContext, result.getUri());
                    if (path != null) {
                        onPicked.accept(path);
                    }
                }, KLog::e);
    }

    /** The picture EaseTakePhotoActivity took is sent. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK && data != null
                && data.getBooleanExtra("take_photo", false)) {
            sendImageMessage(data.getStringExtra("path"));
        }
    }

    /**
     * Sends the message to this conversation, stamped by the helper; the list shows it at once and
     * again when it is sent or has failed.
     */
    public void sendMessage(EMMessage message) {
        if (message == null) {
            return;
        }
        if (chatType == EaseConstant.CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        if (chatFragmentHelper != null) {
            chatFragmentHelper.onSetMessageAttributes(message);
        }
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                MainLooper.runOnUiThread(EaseChatFragment.this::refreshList);
            }

            @Override
            public void onError(int code, String error) {
                MainLooper.runOnUiThread(EaseChatFragment.this::refreshList);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        messageList.refreshSelectLast();
    }

    private void refreshList() {
        if (messageList != null && isAdded()) {
            messageList.refresh();
        }
    }

    /** Puts "@nickname " into the input for the group member username (without "@" when typed). */
    public void inputAtUsername(String username, boolean autoAddAtSymbol) {
        if (username == null || chatType != EaseConstant.CHATTYPE_GROUP) {
            return;
        }
        String nick = username;
        EaseGroupUserInfo user = EaseUserUtils.getUserInfo(toChatUsername, username);
        if (user != null && !TextUtils.isEmpty(user.getUserGroupNickname())) {
            nick = user.getUserGroupNickname();
        }
        atUsers.put(username, nick);
        inputMenu.insertText(autoAddAtSymbol ? "@" + nick + " " : nick + " ");
    }

    public void inputAtUsername(String username) {
        inputAtUsername(username, true);
    }

    /** Sets the input bar by the conversation's mute state; nothing to do here. */
    public void checkConversationMutable() {
    }

    /** Command messages received while the chat is open, on the main thread. */
    public void onCmdMessageReceived(List<EMMessage> messages) {
    }

    /** The input bar's red packet button. */
    public void onOpenModeRedPacket() {
    }

    /** Keeps the big expression at bigExprPath in the expression group exprGroupId. */
    public void saveBigExpression(int exprGroupId, String bigExprPath) {
    }

    /** The message id to open the list at (read-only history), or null for the live chat. */
    public String getLoadChatHistoryMsgId() {
        return null;
    }

    /** The unread count when the chat opens (before it is marked read). */
    public int getUnreadMsgCount() {
        return conversation.getUnreadMsgCount();
    }

    /** Hears the SDK (on its thread) and hands over to the main thread. */
    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            MainLooper.runOnUiThread(() -> {
                boolean mine = false;
                for (EMMessage message : messages) {
                    if (toChatUsername != null && toChatUsername.equals(message.conversationId())) {
                        mine = true;
                    }
                }
                if (mine && conversation != null && isAdded()) {
                    conversation.markAllMessagesAsRead();
                    messageList.refreshSelectLast();
                }
            });
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            MainLooper.runOnUiThread(() -> {
                if (isAdded()) {
                    EaseChatFragment.this.onCmdMessageReceived(messages);
                }
            });
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
            MainLooper.runOnUiThread(EaseChatFragment.this::refreshList);
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
            MainLooper.runOnUiThread(EaseChatFragment.this::refreshList);
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
            MainLooper.runOnUiThread(EaseChatFragment.this::refreshList);
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            MainLooper.runOnUiThread(EaseChatFragment.this::refreshList);
        }
    };

    private class MessageListItemClicks implements EaseChatMessageList.MessageListItemClickListener {
        @Override
        public boolean onBubbleClick(EMMessage message) {
            return chatFragmentHelper != null && chatFragmentHelper.onMessageBubbleClick(message);
        }

        @Override
        public void onBubbleLongClick(EMMessage message, View bubble) {
            contextMenuMessage = message;
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onMessageBubbleLongClick(message, bubble);
            }
        }

        @Override
        public boolean onResendClick(EMMessage message) {
            return chatFragmentHelper != null && chatFragmentHelper.onResendClick(message);
        }

        @Override
        public void onUserAvatarClick(EMMessage message) {
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onAvatarClick(message);
            }
        }

        @Override
        public void onUserAvatarLongClick(EMMessage message) {
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onAvatarLongClick(message);
            }
        }
    }

    /**
     * What the chat screen adds to the base: the attributes of each outgoing message, its own rows,
     * and the taps on avatars, bubbles and the resend button (true when it handled them).
     */
    public interface EaseChatFragmentHelper {
        void onSetMessageAttributes(EMMessage message);

        EaseCustomChatRowProvider onSetCustomChatRowProvider();

        void onAvatarClick(EMMessage message);

        void onAvatarLongClick(EMMessage message);

        boolean onResendClick(EMMessage message);

        boolean onMessageBubbleClick(EMMessage message);

        void onMessageBubbleLongClick(EMMessage message, View view);
    }
}
