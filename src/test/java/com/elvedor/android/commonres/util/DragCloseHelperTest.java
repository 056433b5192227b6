/*
 * Builds a preview frame that holds a photo view on the home screen and sets DragCloseHelper on
 * them in share-element mode. Synthetic down, move and up events then play two drags. A short drag
 * must report start and then cancel and spring the photo back to where it was. A long drag must
 * report start and then close, passing along the share-element flag. The listener writes each
 * callback into told, so the order of the callbacks is checked as well.
 */
package com.elvedor.android.commonres.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragCloseHelperTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    /**
     * The helper's callbacks in the order they arrived, as short words.
     */
    private final List<String> told = new ArrayList<>();

    @Test
    public void aLongVerticalDragClosesAndAShortOneGoesBack() {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        FrameLayout preview = new FrameLayout(activity);
        View photo = new View(activity);
        preview.addView(photo);
        activity.addContentView(preview, new FrameLayout.LayoutParams(400, 800));
        DragCloseHelper helper = new DragCloseHelper(activity);
        // Share-element mode is on, and the close callback reports the flag back, which gives
        // "close true".
        helper.setShareElementMode(true);
        helper.setDragCloseViews(preview, photo);
        helper.setDragCloseListener(new DragCloseHelper.DragCloseListener() {
            // Returning false leaves the gesture to the helper, so it handles the drag.
            @Override public boolean intercept() { return false; }
            @Override public void dragStart() { told.add("start"); }
            @Override public void dragging(float percent) { }
            @Override public void dragCancel() { told.add("cancel"); }
            @Override public void dragClose(boolean isShareElementMode) { told.add("close " + isShareElementMode); }
        });

        // the close distance is 120dp
        drag(helper, 40);
        // Idling for a second lets the return animation finish, so the photo's translation is back
        // at 0 before the next drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, photo.getTranslationY(), 0f);
        // 300px goes past the close distance, while the earlier 40px fell short of it.
        drag(helper, 300);

        assertEquals(List.of("start", "cancel", "start", "close true"), told);
    }

    /**
     * Plays one straight-down drag at x=100, with each event 10ms after the last. DOWN is not
     * consumed, and MOVE and UP are; an assert fails if the helper answers otherwise.
     */
    private static void drag(DragCloseHelper helper, float dy) {
        long now = SystemClock.uptimeMillis();
        assertTrue(!helper.handleEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        assertTrue(helper.handleEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 100 + dy, 0)));
        assertTrue(helper.handleEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 100 + dy, 0)));
    }
}
