/*
 * Tints the text background of each emoji tab during indicator transitions, taking the color from
 * a 100-step gradient built in setColor.
 */
package com.elvedor.android.im.easeui.widget;

import android.view.View;
import android.widget.TextView;

import com.elvedor.android.im.easeui.R;

import io.library.android.ColorGradient;
import io.library.android.indicator.Indicator;

public class EmojiTabTransitionListener implements Indicator.OnTransitionListener {

    private ColorGradient gradient;

    public final EmojiTabTransitionListener setColor(int startColor, int endColor) {
        // The end color is passed first; until setColor is called, onTransition changes no colors.
        gradient = new ColorGradient(endColor, startColor, 100);
        return this;
    }

    /**
     * Each tab must contain an emoji_tab_text TextView; position is not used here.
     */
    public TextView getTextView(View tab, int position) {
        return (TextView) tab.findViewById(R.id.emoji_tab_text);
    }

    @Override
    public void onTransition(View tab, int position, float positionOffset) {
        TextView text = getTextView(tab, position);
        if (gradient != null) {
            // The offset is scaled to the 100 gradient steps, so 0.25 picks step 25.
            text.setBackgroundColor(gradient.getColor((int) (positionOffset * 100)));
        }
    }
}
