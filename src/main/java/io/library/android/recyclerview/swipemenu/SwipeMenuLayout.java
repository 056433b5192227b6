/*
 * Hosts a row's content view plus two horizontal strips of menu buttons laid out just beyond its
 * left and right edges, and reveals them by changing its own scroll offset rather than moving
 * children. bindMenus rebuilds the buttons and one Horizontal helper per side, which every scroll,
 * open, close and hit test consults; a side without items has a null helper and cannot be scrolled
 * to. Touch handling follows a sideways drag, scrolls with the finger, then settle picks an
 * animated open or close that the OverScroller drives through computeScroll.
 */
package io.library.android.recyclerview.swipemenu;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.library.android.recyclerview.OnItemMenuClickListener;

/**
 * A list row that holds the item's content view with its left and right swipe menus beside it,
 * and slides sideways under the user's finger to show a menu.
 */
public class SwipeMenuLayout extends FrameLayout {

    /**
     * Milliseconds for every animated open and close.
     */
    private static final int ANIMATION_DURATION = 200;

    private final LinearLayout mLeftMenuView;
    private final LinearLayout mRightMenuView;
    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mFlingVelocity;
    private final int mMaxFlingVelocity;

    private View mContentView;
    private Horizontal mLeftHorizontal;
    private Horizontal mRightHorizontal;
    /** The side the running open or close animation belongs to. */
    private Horizontal mAnimatingHorizontal;
    private OnItemMenuClickListener mMenuClickListener;

    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    public SwipeMenuLayout(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // A fling needs four times the platform's minimum fling speed, so slower releases fall
        // back to the half-shown rule in settle.
        mFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        // Caps the velocity computed on release.
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        mLeftMenuView = new LinearLayout(context);
        mLeftMenuView.setOrientation(LinearLayout.HORIZONTAL);
        mRightMenuView = new LinearLayout(context);
        mRightMenuView.setOrientation(LinearLayout.HORIZONTAL);
        // The menus are added first; setContentView later inserts the content at index 0, so it
        // comes before both menus among the children.
        addView(mLeftMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mRightMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the row's content in this layout; the layout takes over the content's size and
     * margins in the list.
     */
    public void setContentView(View contentView) {
        // The copy keeps the content's width and height and, when the params carry them, its
        // margins.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            setLayoutParams(new MarginLayoutParams((MarginLayoutParams) params));
        } else if (params != null) {
            setLayoutParams(new MarginLayoutParams(params));
        } else {
            // Content with no params yet gives a full-width, height-wrapping row.
            setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // The content fills the row's height unless the row wraps its height, in which case the
        // content wraps too, since it then decides the row's height.
        int height = getLayoutParams().height == LayoutParams.WRAP_CONTENT
                ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        mContentView = contentView;
        addView(contentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Closes the row at once and rebuilds its menus: the creator fills them for the row at this
     * position, and a click on a menu item goes to the listener with the row's adapter position.
     */
    public void bindMenus(SwipeMenuCreator creator, int position, OnItemMenuClickListener listener) {
        // Stopping the animation and resetting the offset before rebinding means a reused row
        // never shows a menu left over from its previous position.
        mScroller.abortAnimation();
        scrollTo(0, 0);
        mMenuClickListener = listener;
        SwipeMenu leftMenu = new SwipeMenu(SwipeMenu.LEFT_DIRECTION);
        SwipeMenu rightMenu = new SwipeMenu(SwipeMenu.RIGHT_DIRECTION);
        creator.onCreateMenu(leftMenu, rightMenu, position);
        // A side gets a Horizontal only if the creator added items to it; null disables scrolling
        // to that side.
        mLeftHorizontal = fillMenuView(mLeftMenuView, leftMenu) ? new LeftHorizontal(mLeftMenuView) : null;
        mRightHorizontal = fillMenuView(mRightMenuView, rightMenu) ? new RightHorizontal(mRightMenuView) : null;
    }

    private boolean fillMenuView(LinearLayout menuView, SwipeMenu menu) {
        menuView.removeAllViews();
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getText());
            button.setTextColor(item.getTextColor());
            button.setTextSize(item.getTextSize());
            button.setBackgroundColor(item.getBackgroundColor());
            // Direction and index are copied into finals so each listener keeps its own values;
            // the adapter position is looked up at click time because the row may have moved since
            // binding.
            final int direction = menu.getDirection();
            final int menuPosition = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuClickListener != null) {
                        mMenuClickListener.onItemClick(new SwipeMenuBridge(SwipeMenuLayout.this, direction, menuPosition),
                                getAdapterPosition());
                    }
                }
            });
            // Item width and height may be pixels or LayoutParams constants; buttons are centred
            // vertically in the strip.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.getWidth(), item.getHeight());
            params.gravity = Gravity.CENTER_VERTICAL;
            menuView.addView(button, params);
        }
        return !items.isEmpty();
    }

    private int getAdapterPosition() {
        ViewParent parent = getParent();
        if (parent instanceof RecyclerView) {
            // Gives NO_POSITION when the row is not a direct child of a RecyclerView.
            return ((RecyclerView) parent).getChildAdapterPosition(this);
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * True while a menu shows, even partly.
     */
    public boolean isMenuOpen() {
        return getScrollX() != 0;
    }

    /**
     * Slides an open menu closed.
     */
    public void smoothCloseMenu() {
        // Uses the side the current offset shows; at offset 0 there is nothing to close.
        Horizontal horizontal = currentHorizontal();
        if (horizontal == null) {
            return;
        }
        mScroller.abortAnimation();
        // For a right menu at offset 80, the scroller runs from -80 to 0, and computeScroll maps
        // |currX| back to offsets 80 down to 0.
        horizontal.autoCloseMenu(mScroller, getScrollX(), ANIMATION_DURATION);
        mAnimatingHorizontal = horizontal;
        // Starts the frame loop that calls computeScroll.
        postInvalidateOnAnimation();
    }

    private void smoothOpenMenu(Horizontal horizontal) {
        mScroller.abortAnimation();
        horizontal.autoOpenMenu(mScroller, getScrollX(), ANIMATION_DURATION);
        mAnimatingHorizontal = horizontal;
        postInvalidateOnAnimation();
    }

    /** The side that the current scroll offset shows, or null when closed. */
    private Horizontal currentHorizontal() {
        int scrollX = getScrollX();
        return scrollX < 0 ? mLeftHorizontal : scrollX > 0 ? mRightHorizontal : null;
    }

    private boolean hasMenus() {
        return mLeftHorizontal != null || mRightHorizontal != null;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Keeps the offset within the range of the side it reaches; 0 without a menu there.
        Horizontal horizontal = x < 0 ? mLeftHorizontal : mRightHorizontal;
        // E.g. x = -50 with no left menu scrolls to 0, and x = 300 on a 120-pixel right menu
        // clamps to 120. checkXY returns the helper's one shared Checker, so its values must be
        // read before the next call.
        super.scrollTo(horizontal == null ? 0 : horizontal.checkXY(x, y).x, y);
    }

    @Override
    public void computeScroll() {
        // mAnimatingHorizontal stays set after an animation ends; computeScrollOffset then returns
        // false, so nothing moves.
        if (mAnimatingHorizontal != null && mScroller.computeScrollOffset()) {
            int distance = Math.abs(mScroller.getCurrX());
            // The scroller tracks a magnitude, and multiplying by -direction puts it on the right
            // side: direction 1 for the left menu gives negative offsets, -1 for the right menu
            // positive ones.
            scrollTo(-distance * mAnimatingHorizontal.getDirection(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The menus take the content's measured height so their buttons match the row; without
        // content the layout's own height is used.
        int height = mContentView != null ? mContentView.getMeasuredHeight() : getMeasuredHeight();
        // An unspecified width lets each strip be as wide as its buttons need.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mLeftMenuView.measure(unspecified, exactHeight);
        mRightMenuView.measure(unspecified, exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        if (mContentView != null) {
            // The content fills the row width, so at offset 0 only the content shows.
            mContentView.layout(0, 0, width, mContentView.getMeasuredHeight());
        }
        // The menus sit just outside the row and come into view as it scrolls.
        int leftWidth = mLeftMenuView.getMeasuredWidth();
        // E.g. a 120-wide left menu spans -120 to 0 and is fully in view at offset -120.
        mLeftMenuView.layout(-leftWidth, 0, 0, mLeftMenuView.getMeasuredHeight());
        mRightMenuView.layout(width, 0, width + mRightMenuView.getMeasuredWidth(), mRightMenuView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Rows without menus behave as a plain FrameLayout.
        if (!hasMenus()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                mDragging = false;
                // A touch during an animation freezes the row where it is, so the finger takes
                // over from there.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // With a menu fully open, a touch on the content is taken here (a tap closes the
                // menu) while a touch on a menu item reaches the item.
                Horizontal horizontal = currentHorizontal();
                return horizontal != null && horizontal.isMenuOpen(getScrollX())
                        && horizontal.isClickOnContentView(getWidth(), ev.getX());
            case MotionEvent.ACTION_MOVE:
                // Once a sideways drag starts, returning true sends the rest of the gesture to
                // this layout's onTouchEvent.
                return startDragIfNeeded(ev);
            default:
                return false;
        }
    }

    /** Starts a drag once the finger has moved sideways more than the touch slop. */
    private boolean startDragIfNeeded(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // The move must pass the slop and be more horizontal than vertical, so vertical list
        // scrolling is left to the list.
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            // Restarting mLastX here keeps the slop distance from jumping the row.
            mLastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                // Keeps the parent from taking the rest of the gesture for its own scrolling.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!hasMenus()) {
            return super.onTouchEvent(ev);
        }
        // The tracker lives from the first event of a gesture until endTouch recycles it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                if (mDragging) {
                    // dx is the finger's leftward movement: moving 10 pixels left scrolls the row
                    // 10 to the right, toward the right menu.
                    int dx = (int) (mLastX - ev.getX());
                    scrollBy(dx, 0);
                    // Subtracting the truncated int rather than assigning ev.getX() keeps the
                    // fractional movement for the next event.
                    mLastX -= dx;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Pixels per second, capped at the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    settle(mVelocityTracker.getXVelocity());
                } else if (isMenuOpen()) {
                    smoothCloseMenu();
                } else if (isClickable()) {
                    performClick();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // A cancelled drag settles by position only.
                    settle(0);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    /**
     * After a drag: a fling opens or closes the menu in its direction, otherwise the menu opens
     * when more than half of it shows.
     */
    private void settle(float xVelocity) {
        Horizontal horizontal = currentHorizontal();
        if (horizontal == null) {
            return;
        }
        boolean open;
        // For a right menu (direction -1) a leftward fling has negative velocity, so the product
        // is positive and the menu opens.
        if (Math.abs(xVelocity) > mFlingVelocity) {
            open = xVelocity * horizontal.getDirection() > 0;
        } else {
            // E.g. a 120-pixel menu opens at offset 61 or more and closes at 60 or less.
            open = Math.abs(getScrollX()) > horizontal.getMenuView().getWidth() / 2;
        }
        if (open) {
            smoothOpenMenu(horizontal);
        } else {
            smoothCloseMenu();
        }
    }

    /**
     * Clears the drag state and recycles the tracker so the next gesture starts fresh.
     */
    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
