/*
 * Renders a centered notice row with one line of text and no bubble. noticeText checks the
 * message's boolean flags in a fixed order: red packet, rank, role change, mute. The first flag
 * set decides the text, and with no flag set the plain text body is shown.
 */
package com.elvedor.android.im.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * A notice row in the middle of the chat (no avatar, no bubble): a recalled message, a red packet
 * taken, a rank given, a role changed, the whole group muted or unmuted.
 */
public class ChatRowNotice extends EaseChatRow {
    private TextView noticeView;

    public ChatRowNotice(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(R.layout.im_row_chat_notice, this);
    }

    @Override
    protected void onFindViewById() {
        noticeView = findViewById(R.id.tv_notice);
    }

    @Override
    protected void onSetUpView() {
        noticeView.setText(noticeText(message));
    }

    private CharSequence noticeText(EMMessage message) {
        // Absent string attributes default to "", so the comparisons below never meet null.
        if (message.getBooleanAttribute("is_open_money_msg", false)) {
            String sender = message.getStringAttribute("money_sender", "");
            String receiver = message.getStringAttribute("money_receiver", "");
            // On a received message the text names the receiver as the one who took your red
            // packet.
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                return context.getString(R.string.chat_notice_someone_took_your_red_packet, receiver);
            }
            String senderId = message.getStringAttribute("money_sender_id", "");
            // On a sent message, "you took your own red packet" applies when the sender id is the
            // current user or the sender and receiver names are equal; otherwise the text names
            // the sender whose packet you took.
            if (senderId.equals(EMClient.getInstance().getCurrentUser()) || sender.equals(receiver)) {
                return context.getString(R.string.chat_notice_you_took_your_red_packet);
            }
            return context.getString(R.string.chat_notice_you_took_red_packet_of, sender);
        }
        if (message.getBooleanAttribute("is_group_rank_msg", false)) {
            return context.getString(R.string.chat_notice_rank,
                    message.getStringAttribute("message_extra_user_group_nickname", ""),
                    message.getStringAttribute("extra_rank_content", ""));
        }
        // Nickname and change text are joined with no separator, so any spacing must come from the
        // attribute values.
        if (message.getBooleanAttribute("is_role_change_msg", false)) {
            return message.getStringAttribute("message_extra_user_group_nickname", "")
                    + message.getStringAttribute("message_extra_role_change_content", "");
        }
        if (message.getBooleanAttribute("is_mute_conversation_msg", false)) {
            // The "message_extra_mute_conversation" attribute picks the all-muted or all-unmuted
            // string; when absent it counts as unmuted.
            return context.getString(message.getBooleanAttribute("message_extra_mute_conversation", false)
                    ? R.string.chat_notice_mute_all_on : R.string.chat_notice_mute_all_off);
        }
        // With no flag set, the body is cast to a text body and its text shown.
        return ((EMTextMessageBody) message.getBody()).getMessage();
    }
}
