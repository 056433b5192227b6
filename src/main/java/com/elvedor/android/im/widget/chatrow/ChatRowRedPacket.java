/*
 * Draws a red packet message as a chat row. It inflates the received or sent layout according to
 * the message's direction, and finds the greeting and state views. It then fills them from the
 * message's attributes. onSetUpView writes to the fields that onFindViewById sets, so the lookup
 * has to come first.
 */
package com.elvedor.android.im.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.chat.EMMessage;

/**
 * Row of a red packet: its greeting and whether it was opened or has expired.
 */
public class ChatRowRedPacket extends EaseChatRow {
    private TextView greetingView;
    private TextView stateView;

    public ChatRowRedPacket(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        // Any direction other than RECEIVE gets the sent layout. Both layouts must hold
        // tv_money_greeting and tv_red_packet_state, or the lookups below return null.
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE
                ? R.layout.im_row_received_red_packet : R.layout.im_row_sent_red_packet, this);
    }

    @Override
    protected void onFindViewById() {
        greetingView = findViewById(R.id.tv_money_greeting);
        stateView = findViewById(R.id.tv_red_packet_state);
    }

    @Override
    protected void onSetUpView() {
        // A message without a greeting attribute shows empty text.
        greetingView.setText(message.getStringAttribute("money_greeting", ""));
        // Opened is checked before expired, so a packet with both flags true shows the opened
        // text. Neither flag, or both missing, shows the open prompt.
        if (message.getBooleanAttribute("is_red_packet_opened", false)) {
            stateView.setText(R.string.chat_red_packet_opened);
        } else if (message.getBooleanAttribute("is_red_packet_expired", false)) {
            stateView.setText(R.string.chat_red_packet_expired);
        } else {
            stateView.setText(R.string.chat_red_packet_open);
        }
    }
}
