package com.elvedor.android.im.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The press-to-speak recorder view the input bar can be given; voice messages are not offered, so it
 * records nothing.
 */
public class EaseVoiceRecorderView extends RelativeLayout {

    public EaseVoiceRecorderView(Context context) {
        super(context);
    }

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
