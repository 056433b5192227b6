package com.elvedor.android.im.easeui.widget.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;

/**
 * Base of the emoji panel below the chat input: reports taps on an emoji, the delete key and a
 * group's add button to its listener.
 */
public abstract class EaseEmojiconMenuBase extends LinearLayout {
    protected EaseEmojiconMenuListener listener;

    public EaseEmojiconMenuBase(Context context) {
        super(context);
    }

    public EaseEmojiconMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EaseEmojiconMenuBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmojiconMenuListener(EaseEmojiconMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the groups shown (the default emoji group and the stored expression groups).
     */
    public abstract void refreshEmojiconGroup();

    public interface EaseEmojiconMenuListener {
        void onExpressionClicked(EaseEmojiconItem emojicon);

        void onDeleteImageClicked();

        void onExprAddClicked(EaseEmojiconGroup group);
    }
}
