package com.elvedor.android.commonres.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.library.android.indicator.FixedIndicatorView;
import io.library.android.indicator.slidebar.ScrollBar;

/**
 * Tab indicator bar drawn with a drawable under the selected tab, as wide as that tab's text
 * (not the whole tab); while pages scroll its width moves towards the next tab's text width.
 */
public class RoundTextWidthColorBar implements ScrollBar {

    private final FixedIndicatorView indicatorView;
    private final View slideView;
    private final int height;
    private int position;
    private float positionOffset;

    /**
     * @param context     may be null (a fragment's activity): the indicator's context is used then
     * @param drawableRes the bar's drawable, e.g. a rounded shape
     * @param height      the bar's height in px
     */
    public RoundTextWidthColorBar(Context context, int drawableRes, FixedIndicatorView indicatorView, int height) {
        this.indicatorView = indicatorView;
        this.height = height;
        slideView = new View(context != null ? context : indicatorView.getContext());
        slideView.setBackgroundResource(drawableRes);
    }

    @Override
    public View getSlideView() {
        return slideView;
    }

    @Override
    public int getWidth(int tabWidth) {
        int width = textWidth(position, tabWidth);
        if (positionOffset > 0 && position + 1 < indicatorView.getChildCount()) {
            int nextWidth = textWidth(position + 1, tabWidth);
            width += Math.round((nextWidth - width) * positionOffset);
        }
        return width;
    }

    @Override
    public int getHeight(int tabHeight) {
        return height;
    }

    @Override
    public Gravity getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
    }

    /** The width of the text of the tab at this position, or tabWidth if it shows no text. */
    private int textWidth(int position, int tabWidth) {
        TextView textView = findTextView(indicatorView.getItemView(position));
        if (textView == null || textView.getText() == null) {
            return tabWidth;
        }
        return Math.round(textView.getPaint().measureText(textView.getText().toString()));
    }

    /** The view itself if it is a TextView, else the first TextView inside it. */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView textView = findTextView(group.getChildAt(i));
                if (textView != null) {
                    return textView;
                }
            }
        }
        return null;
    }
}
