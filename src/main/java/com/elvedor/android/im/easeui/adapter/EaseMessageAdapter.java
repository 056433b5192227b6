/*
 * Feeds the chat's ListView with the conversation's loaded messages and builds one row per
 * message. refresh swaps in conversation.getAllMessages() on the main thread, and the list then
 * asks for counts, types and views. getItemViewType and createChatRowPresenter make the same
 * choice in the same order: the custom provider first, then image, then big expression, then text.
 * The presenter is stored in the row view's tag, so a recycled row keeps its presenter and only
 * rebinds. The row provider has to be set before the adapter is attached, because ListView reads
 * getViewTypeCount once when it gets the adapter.
 */
package com.elvedor.android.im.easeui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.widget.EaseChatMessageList.MessageListItemClickListener;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.elvedor.android.im.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.elvedor.android.im.easeui.widget.presenter.EaseChatBigExpressionPresenter;
import com.elvedor.android.im.easeui.widget.presenter.EaseChatImagePresenter;
import com.elvedor.android.im.easeui.widget.presenter.EaseChatRowPresenter;
import com.elvedor.android.im.easeui.widget.presenter.EaseChatTextPresenter;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import io.galvafen.library.mvp.util.MainLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the message list: the conversation's loaded messages, oldest first, each drawn by the
 * presenter of its kind (the chat screen's own kinds first).
 */
public class EaseMessageAdapter extends BaseAdapter {
    /**
     * Built-in view types run from 0 to 5. Custom provider types are numbered from
     * MESSAGE_TYPE_COUNT upward, so both ranges must stay contiguous.
     */
    private static final int MESSAGE_TYPE_SENT_TXT = 0;
    private static final int MESSAGE_TYPE_RECV_TXT = 1;
    private static final int MESSAGE_TYPE_SENT_EXPRESSION = 2;
    private static final int MESSAGE_TYPE_RECV_EXPRESSION = 3;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 4;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
    private static final int MESSAGE_TYPE_COUNT = 6;

    private final Context context;
    private final EMConversation conversation;
    /**
     * Stays empty until the first refresh, so a new list shows no rows.
     */
    private List<EMMessage> messages = new ArrayList<>();
    private MessageListItemClickListener itemClickListener;
    private EaseCustomChatRowProvider customRowProvider;

    public EaseMessageAdapter(Context context, EMConversation conversation) {
        this.context = context;
        this.conversation = conversation;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setCustomChatRowProvider(EaseCustomChatRowProvider rowProvider) {
        this.customRowProvider = rowProvider;
    }

    /**
     * Takes the conversation's loaded messages again and redraws, on the main thread: the chat
     * calls this from the IM SDK's callbacks too.
     */
    public void refresh() {
        // notifyDataSetChanged must run on the UI thread. Posting the reassignment along with it
        // also keeps the list from changing under a layout pass.
        MainLooper.runOnUiThread(() -> {
            messages = conversation.getAllMessages();
            notifyDataSetChanged();
        });
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        // A position out of range gives null rather than throwing.
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Counts only the custom types the provider declares. A provider type above that count
        // would give a view type out of range.
        int custom = customRowProvider == null ? 0 : customRowProvider.getCustomChatRowTypeCount();
        return MESSAGE_TYPE_COUNT + custom;
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage message = getItem(position);
        // A provider type of 0 or less means "not custom". Types 1 and 2 map to view types 6 and
        // 7, which is MESSAGE_TYPE_COUNT plus the type minus one.
        if (customRowProvider != null && customRowProvider.getCustomChatRowType(message) > 0) {
            return MESSAGE_TYPE_COUNT + customRowProvider.getCustomChatRowType(message) - 1;
        }
        boolean received = message.direct() == EMMessage.Direct.RECEIVE;
        // Images are checked before the big-expression attribute, so an image that carries that
        // flag still gets an image row.
        if (message.getType() == EMMessage.Type.IMAGE) {
            return received ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
        }
        if (message.getBooleanAttribute("em_is_big_expression", false)) {
            return received ? MESSAGE_TYPE_RECV_EXPRESSION : MESSAGE_TYPE_SENT_EXPRESSION;
        }
        return received ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EMMessage message = getItem(position);
        EaseChatRowPresenter presenter;
        // ListView only hands back a convertView of the same view type. Its tagged presenter
        // therefore fits this message's kind.
        if (convertView == null) {
            presenter = createChatRowPresenter(message, position);
            convertView = presenter.createChatRow(context, message, position, this);
            convertView.setTag(presenter);
        } else {
            presenter = (EaseChatRowPresenter) convertView.getTag();
        }
        // Runs for both new and recycled rows, so every row shows the current message and
        // listener.
        presenter.setup(message, position, itemClickListener);
        return convertView;
    }

    private EaseChatRowPresenter createChatRowPresenter(EMMessage message, int position) {
        if (customRowProvider != null) {
            EaseChatRowPresenter presenter = customRowProvider.getCustomChatRow(message, position, this);
            if (presenter != null) {
                return presenter;
            }
        }
        if (message.getType() == EMMessage.Type.IMAGE) {
            return new EaseChatImagePresenter();
        }
        if (message.getBooleanAttribute("em_is_big_expression", false)) {
            return new EaseChatBigExpressionPresenter();
        }
        return new EaseChatTextPresenter();
    }
}
