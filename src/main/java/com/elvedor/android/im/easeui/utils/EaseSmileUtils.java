package com.elvedor.android.im.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.Spannable.Factory;
import android.text.style.ImageSpan;

import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.model.EaseDefaultEmojiconDatas;

/**
 * Shows the small emojis of a text: every emoji text ("[微笑]") of the default group becomes an image
 * span with its drawable.
 */
public class EaseSmileUtils {
    private static final Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * Adds an image span over each emoji text not covered yet; true when any was added.
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        boolean hasChanges = false;
        String text = spannable.toString();
        for (EaseEmojiconItem emoji : EaseDefaultEmojiconDatas.getData()) {
            String code = emoji.getEmojiText();
            int start = text.indexOf(code);
            while (start >= 0) {
                int end = start + code.length();
                if (spannable.getSpans(start, end, ImageSpan.class).length == 0) {
                    spannable.setSpan(new ImageSpan(context, emoji.getIcon()), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    hasChanges = true;
                }
                start = text.indexOf(code, end);
            }
        }
        return hasChanges;
    }

    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable);
        return spannable;
    }
}
