package io.library.android;

import android.graphics.Color;

/**
 * A colour that runs in equal steps from a start colour to an end colour, each ARGB channel
 * interpolated linearly.
 */
public class ColorGradient {

    private final int mStartColor;
    private final int mEndColor;
    private final int mSteps;

    /**
     * @param startColor the colour at step 0
     * @param endColor   the colour at step {@code steps}
     * @param steps      the number of steps (at least 1)
     */
    public ColorGradient(int startColor, int endColor, int steps) {
        mStartColor = startColor;
        mEndColor = endColor;
        mSteps = Math.max(steps, 1);
    }

    /**
     * The colour at this step; steps outside 0..steps are clamped.
     */
    public int getColor(int step) {
        float fraction = Math.min(Math.max(step, 0), mSteps) / (float) mSteps;
        return Color.argb(
                mix(Color.alpha(mStartColor), Color.alpha(mEndColor), fraction),
                mix(Color.red(mStartColor), Color.red(mEndColor), fraction),
                mix(Color.green(mStartColor), Color.green(mEndColor), fraction),
                mix(Color.blue(mStartColor), Color.blue(mEndColor), fraction));
    }

    private static int mix(int start, int end, float fraction) {
        return Math.round(start + (end - start) * fraction);
    }
}
