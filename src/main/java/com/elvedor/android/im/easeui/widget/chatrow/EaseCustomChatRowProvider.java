package com.elvedor.android.im.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.widget.presenter.EaseChatRowPresenter;
import com.hyphenate.chat.EMMessage;

/**
 * Lets the chat screen show its own kinds of rows: a type from 1 to the count for the messages it
 * draws itself (0 for the rest), and the presenter of each.
 */
public interface EaseCustomChatRowProvider {
    int getCustomChatRowTypeCount();

    int getCustomChatRowType(EMMessage message);

    EaseChatRowPresenter getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
