/*
 * A GridView that takes the full height of all its rows instead of scrolling them.
 */
package com.elvedor.android.im.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class EaseExpandGridView extends GridView {

    public EaseExpandGridView(Context context) {
        super(context);
    }

    public EaseExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// Shifting by two keeps the size clear of the MeasureSpec mode bits; AT_MOST lets the rows set
	// the height.
	int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
	super.onMeasure(widthMeasureSpec, expandSpec);
    }
    
}
