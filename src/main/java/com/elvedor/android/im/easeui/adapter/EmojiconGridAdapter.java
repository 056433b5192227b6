/*
 * Builds grid cells for a list of emoji items, using the big-expression row layout or the normal
 * row layout depending on the type given at construction. Each cell shows the item's name when the
 * layout has a name view, plus either a fixed delete drawable or the item's own icon.
 */
package com.elvedor.android.im.easeui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.domain.EaseEmojiconType;

import java.util.List;

public class EmojiconGridAdapter extends ArrayAdapter<EaseEmojiconItem> {


    private EaseEmojiconType emojiconType;


    public EmojiconGridAdapter(Context context, int textViewResourceId, List<EaseEmojiconItem> objects, EaseEmojiconType emojiconType) {
        super(context, textViewResourceId, objects);
        this.emojiconType = emojiconType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. The layout choice depends only on emojiconType,
        // which the shown code sets only in the constructor, so a reused view always has the
        // matching layout.
        if (convertView == null) {
            if (emojiconType == EaseEmojiconType.BIG_EXPRESSION) {
                convertView = View.inflate(getContext(), R.layout.ease_row_big_expression, null);
            } else {
                convertView = View.inflate(getContext(), R.layout.ease_row_expression, null);
            }
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        // findViewById returns null when the inflated layout has no tv_name view, which is why
        // textView is null-checked below.
        TextView textView = (TextView) convertView.findViewById(R.id.tv_name);

        EaseEmojiconItem emojicon = getItem(position);
        // 显示表情名称
        if (textView != null && emojicon.getName() != null) {
            textView.setText(emojicon.getName());
        }
        // The delete marker is checked first, so it wins over any icon the item has. An icon of 0
        // means no resource, and the ImageView is then left as it was.
        if ("em_delete_delete_expression".equals(emojicon.getEmojiText())) {
            imageView.setImageResource(R.drawable.ic_ease_delete_expression);
        } else if (emojicon.getIcon() != 0) {
            imageView.setImageResource(emojicon.getIcon());
        }

        return convertView;
    }

}
