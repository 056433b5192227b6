package com.elvedor.android.im.easeui.widget.chatrow;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.utils.AutolinkSpan;
import com.elvedor.android.im.easeui.utils.EaseCommonUtils;
import com.elvedor.android.im.easeui.utils.EaseSmileUtils;
import com.elvedor.android.im.easeui.utils.EaseUserUtils;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * Row of a text message: its text with the small emojis drawn and its web addresses as tappable
 * AutolinkSpans, in the sender's bubble.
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
        Spannable spannable = EaseSmileUtils.getSmiledText(context, text);
        if (Linkify.addLinks(spannable, Linkify.WEB_URLS)) {
            for (URLSpan link : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                int start = spannable.getSpanStart(link);
                int end = spannable.getSpanEnd(link);
                spannable.removeSpan(link);
                spannable.setSpan(new AutolinkSpan(link.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            // a long press still opens the bubble's menu, and the click that ends it opens no link
            contentView.setOnLongClickListener(v -> {
                v.setTag(R.id.long_click, true);
                return bubbleLayout.performLongClick();
            });
        }
        contentView.setText(spannable, TextView.BufferType.SPANNABLE);
        EaseUserUtils.setUserChatBubble(bubbleLayout, contentView, message);
    }
}
