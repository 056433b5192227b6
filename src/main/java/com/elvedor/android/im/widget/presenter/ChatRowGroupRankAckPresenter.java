/*
 * Builds the row for a rank-ack message as a ChatRowNotice, the same row the role-change, mute and
 * recall presenters create.
 */
package com.elvedor.android.im.widget.presenter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.elvedor.android.im.easeui.widget.presenter.EaseChatRowPresenter;
import com.elvedor.android.im.widget.chatrow.ChatRowNotice;
import com.hyphenate.chat.EMMessage;

/**
 * Presenter of the chat row of a rank given to a member.
 */
public class ChatRowGroupRankAckPresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        // A new row is made for each call, bound to the given message and position.
        return new ChatRowNotice(cxt, message, position, adapter);
    }
}
