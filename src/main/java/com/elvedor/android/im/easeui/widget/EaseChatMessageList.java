package com.elvedor.android.im.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvedor.android.im.easeui.EaseConstant;
import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.adapter.EaseMessageAdapter;
import com.elvedor.android.im.easeui.utils.EaseCommonUtils;
import com.elvedor.android.im.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * The chat screen's message list: the conversation's loaded messages, oldest at the top; pulling
 * down loads older ones from the local store.
 */
public class EaseChatMessageList extends RelativeLayout {
    protected ListView listView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected EMConversation conversation;
    protected EaseMessageAdapter messageAdapter;

    public EaseChatMessageList(Context context) {
        super(context);
        init(context);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ease_chat_message_list, this);
        swipeRefreshLayout = findViewById(R.id.chat_swipe_layout);
        listView = findViewById(R.id.list);
    }

    /**
     * Shows the conversation with toChatUsername; chatType is 1 (single chat) or 2 (group).
     */
    public void init(String toChatUsername, int chatType, EaseCustomChatRowProvider customChatRowProvider) {
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                EaseCommonUtils.getConversationType(chatType), true);
        messageAdapter = new EaseMessageAdapter(getContext(), conversation);
        messageAdapter.setCustomChatRowProvider(customChatRowProvider);
        listView.setAdapter(messageAdapter);
        swipeRefreshLayout.setOnRefreshListener(this::loadMoreMessages);
        refreshSelectLast();
    }

    private void loadMoreMessages() {
        List<EMMessage> loaded = conversation.getAllMessages();
        String firstId = loaded.isEmpty() ? null : loaded.get(0).getMsgId();
        List<EMMessage> older = conversation.loadMoreMsgFromDB(firstId, EaseConstant.CHAT_PAGE_SIZE);
        swipeRefreshLayout.setRefreshing(false);
        if (!older.isEmpty()) {
            refreshSeekTo(older.size() - 1);
        }
    }

    /** Redraws with the conversation's messages, keeping the position. */
    public void refresh() {
        if (messageAdapter != null) {
            messageAdapter.refresh();
        }
    }

    /** Redraws and shows the newest message. */
    public void refreshSelectLast() {
        refresh();
        if (messageAdapter != null && messageAdapter.getCount() > 0) {
            listView.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /** Redraws and shows the message at position. */
    public void refreshSeekTo(int position) {
        refresh();
        if (position >= 0 && messageAdapter != null && position < messageAdapter.getCount()) {
            listView.setSelection(position);
        }
    }

    /**
     * Shows the first of the newest count messages (the first unread one), loading older messages
     * when fewer are loaded.
     */
    public void seekToNewMsgTopPosition(int count) {
        List<EMMessage> loaded = conversation.getAllMessages();
        if (loaded.size() < count) {
            String firstId = loaded.isEmpty() ? null : loaded.get(0).getMsgId();
            conversation.loadMoreMsgFromDB(firstId, count - loaded.size());
        }
        refresh();
        refreshSeekTo(Math.max(0, messageAdapter.getCount() - count));
    }

    public EMMessage getItem(int position) {
        return messageAdapter.getItem(position);
    }

    public ListView getListView() {
        return listView;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        if (messageAdapter != null) {
            messageAdapter.setItemClickListener(listener);
        }
    }

    /**
     * What the rows report: a bubble tap or resend tap is theirs to handle when this returns false.
     */
    public interface MessageListItemClickListener {
        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(EMMessage message, View bubble);

        boolean onResendClick(EMMessage message);

        void onUserAvatarClick(EMMessage message);

        void onUserAvatarLongClick(EMMessage message);
    }
}
