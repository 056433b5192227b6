/*
 * Draws an image message's picture in a direction-specific layout, with Glide loading either the
 * local file or the remote address.
 */
package com.elvedor.android.im.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvedor.android.im.easeui.R;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;

import java.io.File;

/**
 * Row of an image message: the local file when it is there, the served image otherwise.
 */
public class EaseChatRowImage extends EaseChatRow {
    private ImageView imageView;

    public EaseChatRowImage(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE
                ? R.layout.ease_row_received_picture : R.layout.ease_row_sent_picture, this);
    }

    @Override
    protected void onFindViewById() {
        imageView = findViewById(R.id.image);
    }

    @Override
    protected void onSetUpView() {
        EMImageMessageBody body = (EMImageMessageBody) message.getBody();
        String local = body.getLocalUrl();
        // The local file is used only when its path is non-null and the file exists; otherwise the
        // remote URL string is handed to Glide.
        Object source = local != null && new File(local).exists() ? new File(local) : body.getRemoteUrl();
        // The default image shows as a placeholder until the load finishes.
        Glide.with(context).load(source).placeholder(R.drawable.ease_default_image).into(imageView);
    }
}
