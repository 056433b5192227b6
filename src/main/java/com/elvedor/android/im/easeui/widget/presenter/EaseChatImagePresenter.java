package com.elvedor.android.im.easeui.widget.presenter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRowImage;
import com.hyphenate.chat.EMMessage;

/**
 * Presenter of image messages.
 */
public class EaseChatImagePresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRowImage(cxt, message, position, adapter);
    }
}
