package com.elvedor.android.im.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.utils.EaseCommonUtils;
import com.elvedor.android.im.easeui.utils.EaseSmileUtils;
import com.elvedor.android.im.easeui.utils.EaseUserUtils;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * Row of a text message: its text with the small emojis drawn, in the sender's bubble.
 */
public class EaseChatRowText extends EaseChatRow {
    protected TextView contentView;

    public EaseChatRowText(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE
                ? R.layout.ease_row_received_message : R.layout.ease_row_sent_message, this);
    }

    @Override
    protected void onFindViewById() {
        contentView = findViewById(R.id.tv_chatcontent);
    }

    @Override
    protected void onSetUpView() {
        // a kind of message this list has no row for shows its digest
        String text = message.getBody() instanceof EMTextMessageBody
                ? ((EMTextMessageBody) message.getBody()).getMessage()
                : EaseCommonUtils.getMessageDigest(message, context);
        contentView.setText(EaseSmileUtils.getSmiledText(context, text), TextView.BufferType.SPANNABLE);
        EaseUserUtils.setUserChatBubble(bubbleLayout, contentView, message);
    }
}
