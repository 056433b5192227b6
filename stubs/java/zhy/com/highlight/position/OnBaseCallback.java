// Stand-in for the Highlight guide-overlay library (zhy.com.highlight; not served): the members this app uses.
package zhy.com.highlight.position;

import android.graphics.RectF;

import zhy.com.highlight.HighLight;

/**
 * Places a highlight's tip view: subclasses fill in the tip's margins from the highlighted view's
 * rectangle; {@link #offset} is a distance they may add.
 */
public abstract class OnBaseCallback implements HighLight.OnPosCallback {
    protected float offset;

    public OnBaseCallback() {
    }

    public OnBaseCallback(float offset) {
        this.offset = offset;
    }

    @Override
    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
        getPosition(rightMargin, bottomMargin, rectF, marginInfo);
    }

    /**
     * @param rightMargin  the distance from the highlighted view's right edge to the anchor's
     * @param bottomMargin the distance from its bottom edge to the anchor's
     * @param rectF        the highlighted view's rectangle in the anchor
     * @param marginInfo   the tip's margins in the anchor, to fill in
     */
    public abstract void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo);
}
