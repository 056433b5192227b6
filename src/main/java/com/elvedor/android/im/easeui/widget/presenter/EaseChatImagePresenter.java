/*
 * Ties image messages to EaseChatRowImage and handles the bubble tap the screen leaves to the row:
 * it opens EaseShowBigImageActivity with exactly one of two extras, a local path or a remote
 * address.
 */
package com.elvedor.android.im.easeui.widget.presenter;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.elvedor.android.im.easeui.ui.EaseShowBigImageActivity;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRow;
import com.elvedor.android.im.easeui.widget.chatrow.EaseChatRowImage;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;

import java.io.File;

/**
 * Presenter of image messages: a tap on the picture opens it in EaseShowBigImageActivity.
 */
public class EaseChatImagePresenter extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        // The context kept by createChatRow is the one onBubbleClick later starts the activity
        // from.
        return new EaseChatRowImage(cxt, message, position, adapter);
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        EMImageMessageBody body = (EMImageMessageBody) message.getBody();
        Intent intent = new Intent(getContext(), EaseShowBigImageActivity.class);
        // Same existence rule as EaseChatRowImage, so the viewer opens the source the row shows:
        // "imagePath" for an existing local file, otherwise "imageUrl".
        if (body.getLocalUrl() != null && new File(body.getLocalUrl()).exists()) {
            intent.putExtra("imagePath", body.getLocalUrl());
        } else {
            intent.putExtra("imageUrl", body.getRemoteUrl());
        }
        getContext().startActivity(intent);
    }
}
