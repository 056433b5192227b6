package com.elvedor.android.im.easeui.widget.presenter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.chat.EMMessage;

/**
 * Presenter of text messages.
 */
public class EaseChatTextPresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRowText(cxt, message, position, adapter);
    }
}
