/*
 * Lottie animation view used as a looping loading indicator. init sets it to repeat forever from
 * the start, and the window attach and detach hooks start and cancel playback, so the animation
 * runs only while the view is attached.
 */
package com.elvedor.android.commonres.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

/**
 *
 * 继承该控件，自动播放动画，关闭时自动取消动画
 *
 */
public class ICustomLottieLoadingView extends LottieAnimationView {
    public ICustomLottieLoadingView(Context context) {
        super(context);
        init();
    }

    public ICustomLottieLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setAnimation("");
        enableMergePathsForKitKatAndAbove(true);
        setRepeatCount(LottieDrawable.INFINITE);
        setProgress(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        playAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before super stops the animation while the view is still attached.
        cancelAnimation();
        super.onDetachedFromWindow();
    }
}
