package com.elvedor.android.commonres.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drag-to-close for a full-screen preview: fed the screen's touch events, it lets a vertical drag
 * move the child view (shrinking it and fading the parent's background) and closes once the drag
 * has gone far enough, else puts the view back.
 */
public class DragCloseHelper {

    /** How far (dp) the view must be dragged vertically for a release to close. */
    private static final int CLOSE_DISTANCE_DP = 120;
    /** The child's scale when dragged the whole close distance. */
    private static final float MIN_SCALE = 0.6f;
    private static final long ANIMATION_DURATION = 200;

    /**
     * Told about a drag. intercept() is asked on every event: true keeps the helper out of it
     * (e.g. while the picture is zoomed).
     */
    public interface DragCloseListener {
        boolean intercept();

        void dragStart();

        /** @param percent 1 at rest, falling to 0 as the drag nears the close distance */
        void dragging(float percent);

        /** The drag was let go short of the close distance; the view is back in place. */
        void dragCancel();

        /**
         * The drag closed: in share-element mode the view is left where it was dropped and the
         * screen should close now (its exit transition takes the view back); otherwise the view
         * has already been animated off the screen.
         */
        void dragClose(boolean isShareElementMode);
    }

    private final int touchSlop;
    private final float closeDistance;
    private boolean shareElementMode;
    private View parentView;
    private View childView;
    private DragCloseListener listener;

    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;

    public DragCloseHelper(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        closeDistance = CLOSE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setShareElementMode(boolean shareElementMode) {
        this.shareElementMode = shareElementMode;
    }

    /**
     * @param parentView the container whose background fades while dragging
     * @param childView  the view that follows the finger
     */
    public void setDragCloseViews(View parentView, View childView) {
        this.parentView = parentView;
        this.childView = childView;
    }

    public void setDragCloseListener(DragCloseListener listener) {
        this.listener = listener;
    }

    /**
     * Feed every touch event of the screen here first (e.g. from dispatchTouchEvent); true means
     * the helper used the event and it must not go on to the views.
     */
    public boolean handleEvent(MotionEvent event) {
        if (parentView == null || childView == null) {
            return false;
        }
        if (!dragging && listener != null && listener.intercept()) {
            tracking = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                downX = event.getRawX();
                downY = event.getRawY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger (pinch zoom) is left to the views.
                if (dragging) {
                    release(false);
                }
                tracking = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging) {
                    if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
                        return false;
                    }
                    dragging = true;
                    // A put-back still running ends here (and reports its dragCancel).
                    childView.animate().cancel();
                    cancelChildTouch(event);
                    if (listener != null) {
                        listener.dragStart();
                    }
                }
                moveTo(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (!dragging) {
                    return false;
                }
                release(event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(childView.getTranslationY()) >= closeDistance);
                return true;
            default:
                return dragging;
        }
    }

    private void moveTo(float dx, float dy) {
        float percent = 1 - Math.min(1f, Math.abs(dy) / closeDistance);
        childView.setTranslationX(dx);
        childView.setTranslationY(dy);
        float scale = MIN_SCALE + (1 - MIN_SCALE) * percent;
        childView.setScaleX(scale);
        childView.setScaleY(scale);
        setBackgroundAlpha(percent);
        if (listener != null) {
            listener.dragging(percent);
        }
    }

    private void release(boolean close) {
        dragging = false;
        if (!close) {
            childView.animate().translationX(0).translationY(0).scaleX(1).scaleY(1)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            childView.animate().setListener(null);
                            if (listener != null) {
                                listener.dragCancel();
                            }
                        }
                    });
            setBackgroundAlpha(1);
            return;
        }
        if (shareElementMode) {
            if (listener != null) {
                listener.dragClose(true);
            }
            return;
        }
        float exitY = Math.signum(childView.getTranslationY()) * parentView.getHeight();
        childView.animate().translationY(exitY).alpha(0)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        childView.animate().setListener(null);
                        if (listener != null) {
                            listener.dragClose(false);
                        }
                    }
                });
        setBackgroundAlpha(0);
    }

    /** Tells the child its gesture is over, since the rest of the gesture goes to the drag. */
    private void cancelChildTouch(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        childView.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void setBackgroundAlpha(float percent) {
        Drawable background = parentView.getBackground();
        if (background != null) {
            background.mutate().setAlpha(Math.round(255 * percent));
        }
    }
}
