/*
 * Draws a big expression row by reusing the text row's construction and binding but swapping in
 * picture layouts and an image-only bubble. The image source comes from the message's
 * "em_expression_path" attribute.
 */
package com.elvedor.android.im.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvedor.android.im.easeui.R;
import com.hyphenate.chat.EMMessage;

import java.io.File;

/**
 * Row of a big expression: the image at the message's "em_expression_path" (an address or a file).
 */
public class EaseChatRowBigExpression extends EaseChatRowText {
    private ImageView imageView;

    public EaseChatRowBigExpression(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    /**
     * The layout is chosen by direction, so received and sent expressions sit on opposite sides.
     */
    @Override
    protected void onInflateView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE
                ? R.layout.ease_row_received_bigexpression : R.layout.ease_row_sent_bigexpression, this);
    }

    @Override
    protected void onFindViewById() {
        imageView = findViewById(R.id.image);
    }

    /**
     * Replaces the text row's onSetUpView entirely, so no text, emoji or link handling runs here.
     * A missing attribute shows the default drawable. A value starting with "http", which includes
     * "https", is loaded by Glide as an address. Anything else is loaded as a local file path,
     * with the default drawable shown while loading.
     */
    @Override
    protected void onSetUpView() {
        String path = message.getStringAttribute("em_expression_path", null);
        if (path == null) {
            imageView.setImageResource(R.drawable.ease_default_expression);
        } else if (path.startsWith("http")) {
            Glide.with(context).load(path).placeholder(R.drawable.ease_default_expression).into(imageView);
        } else {
            Glide.with(context).load(new File(path)).placeholder(R.drawable.ease_default_expression).into(imageView);
        }
    }
}
