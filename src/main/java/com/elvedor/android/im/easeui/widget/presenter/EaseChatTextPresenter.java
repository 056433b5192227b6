package com.elvedor.android.im.easeui.widget.presenter;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.ui.EaseShowNormalFileActivity;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRowText;
import com.hyphenate.chat.EMMessage;

/**
 * Presenter of text messages, and of the kinds the list draws as their digest: a file message
 * ("[文件]") opens EaseShowNormalFileActivity, which downloads and opens its attachment.
 */
public class EaseChatTextPresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new EaseChatRowText(cxt, message, position, adapter);
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        if (message.getType() == EMMessage.Type.FILE) {
            getContext().startActivity(new Intent(getContext(), EaseShowNormalFileActivity.class).putExtra("msg", message));
        }
    }
}
