package io.library.android.indicator.transition;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.library.android.ColorGradient;
import io.library.android.indicator.Indicator;

/**
 * Styles a tab's text by how much the tab is selected: its size (sp) and colour run from the
 * unselected to the selected values.
 */
public class OnTransitionTextListener implements Indicator.OnTransitionListener {

    private final float mSelectSize;
    private final float mUnSelectSize;
    private final ColorGradient mGradient;

    /**
     * @param selectSize    text size of the selected tab, in sp
     * @param unSelectSize  text size of the other tabs, in sp
     * @param selectColor   text colour of the selected tab
     * @param unSelectColor text colour of the other tabs
     */
    public OnTransitionTextListener(float selectSize, float unSelectSize, int selectColor, int unSelectColor) {
        mSelectSize = selectSize;
        mUnSelectSize = unSelectSize;
        mGradient = new ColorGradient(unSelectColor, selectColor, 100);
    }

    @Override
    public void onTransition(View view, int position, float selectPercent) {
        TextView textView = findTextView(view);
        if (textView == null) {
            return;
        }
        textView.setTextColor(mGradient.getColor((int) (selectPercent * 100)));
        textView.setTextSize(mUnSelectSize + (mSelectSize - mUnSelectSize) * selectPercent);
    }

    /** The tab itself if it is a TextView, else the first TextView inside it. */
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
