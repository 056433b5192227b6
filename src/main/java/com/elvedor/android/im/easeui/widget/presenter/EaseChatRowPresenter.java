package com.elvedor.android.im.easeui.widget.presenter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.widget.EaseChatMessageList.MessageListItemClickListener;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

/**
 * Makes and binds the row of one kind of message, and does what a tap on its bubble or its resend
 * button means when the chat screen leaves it to the row.
 */
public abstract class EaseChatRowPresenter implements EaseChatRow.EaseChatRowActionCallback {
    private EaseChatRow chatRow;
    private Context context;
    private BaseAdapter adapter;

    public EaseChatRow createChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        this.context = cxt;
        this.adapter = adapter;
        chatRow = onCreateChatRow(cxt, message, position, adapter);
        return chatRow;
    }

    public void setup(EMMessage message, int position, MessageListItemClickListener itemClickListener) {
        chatRow.setUpView(message, position, itemClickListener, this);
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            handleReceiveMessage(message);
        }
    }

    @Override
    public void onResendClick(EMMessage message) {
        message.setStatus(EMMessage.Status.CREATE);
        EMClient.getInstance().chatManager().sendMessage(message);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBubbleClick(EMMessage message) {
    }

    protected abstract EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter);

    /** Called each time a received message is bound to the row. */
    protected void handleReceiveMessage(EMMessage message) {
    }

    public EaseChatRow getChatRow() {
        return chatRow;
    }

    public Context getContext() {
        return context;
    }

    protected BaseAdapter getAdapter() {
        return adapter;
    }
}
