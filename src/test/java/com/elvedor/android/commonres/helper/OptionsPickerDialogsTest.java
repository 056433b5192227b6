/*
 * Opens the single, double and triple wheel pickers from TextViewExtensionKt on the home screen.
 * Each test finds the shown dialog by the tag its function uses, turns wheels by tapping rows
 * below their centre, and presses either the right (OK) or left (cancel) button. It then checks
 * what the callback added to picked. JUnit makes a new instance for each test, so picked starts
 * empty every time.
 */
package com.elvedor.android.commonres.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.commonres.R;
import com.elvedor.android.commonres.widget.WheelView;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class OptionsPickerDialogsTest {

    private MaterialMainActivity activity;
    private View anchor;
    private final List<String> picked = new ArrayList<>();

    @Before
    public void startHome() {
        activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        // The user-centre tab is only a view of the laid-out home screen for the extension
        // functions to be called on.
        anchor = activity.findViewById(com.elvedor.android.R.id.tab_user_center);
    }

    @After
    public void resetRouter() {
        // Destroys the ARouter singleton, whose state would otherwise carry over into the next
        // test.
        ARouter.getInstance().destroy();
    }

    @Test
    public void singleOptionReportsTheRowTurnedToOnOk() {
        // The callbacks are Kotlin functions returning Unit, so the Java lambdas must return
        // Unit.INSTANCE.
        TextViewExtensionKt.showSingleOptionDialog(anchor, fm(), new String[] {"男", "女", "保密"},
                pos -> { picked.add("" + pos); return Unit.INSTANCE; });
        Dialog dialog = shownDialog("single_options");
        assertEquals("确定", ((TextView) dialog.findViewById(R.id.tv_wheel_dialog_right)).getText().toString());

        // The wheel starts at index 0, so tapping two rows below the centre selects index 2, which
        // is reported as "2".
        tapRow(dialog.findViewById(R.id.WheelView_single), 2);
        dialog.findViewById(R.id.tv_wheel_dialog_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("2"), picked);
        // OK both reports the selection and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelOnAPickerClosesItWithoutAnAnswer() {
        TextViewExtensionKt.showDoubleOptionDialog(anchor, fm(), new String[] {"a", "b"}, new String[] {"c", "d"},
                (l, r) -> { picked.add(l + "," + r); return Unit.INSTANCE; });
        Dialog dialog = shownDialog("double_options");

        // The left button is cancel: the dialog closes and the callback never runs.
        dialog.findViewById(R.id.tv_wheel_dialog_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(picked.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void doubleOptionReportsEachWheelsRow() {
        TextViewExtensionKt.showDoubleOptionDialog(anchor, fm(),
                new String[] {"2023", "2024", "2025"}, new String[] {"1月", "2月", "3月", "4月"},
                (l, r) -> { picked.add(l + "," + r); return Unit.INSTANCE; });
        Dialog dialog = shownDialog("double_options");

        // Each wheel reports its own index, whatever the order of taps: right wheel 3 rows down
        // gives 3, left wheel 1 row down gives 1, so the result is "1,3".
        tapRow(dialog.findViewById(R.id.WheelView_right), 3);
        tapRow(dialog.findViewById(R.id.WheelView_left), 1);
        dialog.findViewById(R.id.tv_wheel_dialog_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("1,3"), picked);
    }

    @Test
    public void tripleOptionReportsEachWheelsRow() {
        TextViewExtensionKt.showTripleOptionDialog(anchor, fm(),
                new String[] {"上午", "下午"}, new String[] {"1", "2", "3"}, new String[] {"00", "15", "30", "45"},
                (l, m, r) -> { picked.add(l + "," + m + "," + r); return Unit.INSTANCE; });
        Dialog dialog = shownDialog("triple_options");

        // The middle wheel is never touched and stays at 0, which gives "1,0,3".
        tapRow(dialog.findViewById(R.id.WheelView_left), 1);
        tapRow(dialog.findViewById(R.id.WheelView_right), 3);
        dialog.findViewById(R.id.tv_wheel_dialog_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("1,0,3"), picked);
    }

    private FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    private Dialog shownDialog(String tag) {
        // Idling first commits the fragment transaction that show queued, so getDialog is non-null
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) fm().findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the row that many rows below the centre, as a finger does, and lets the wheel settle. */
    private static void tapRow(WheelView wheel, int rowsDown) {
        // Works out the tap position from the wheel height. For a 500 px wheel, a row is 100 px
        // and rowsDown 1 taps at y = 250 + 100 = 350.
        float rowHeight = wheel.getHeight() / 5f;
        float y = wheel.getHeight() / 2f + rowsDown * rowHeight;
        long now = SystemClock.uptimeMillis();
        // Both events share the down time, and the up comes 50 ms later at the same point, so the
        // wheel reads a short tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
        // the wheel scrolls as frames are drawn: draw its window after the snap time, then once more
        View root = wheel.getRootView();
        // The bitmap is sized to the root view so the whole window, wheel included, is drawn into
        // it.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 2; i++) {
            // Each idleFor moves the looper clock forward 400 ms before the draw, letting the
            // scroll animation advance to its next position.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            root.draw(frame);
        }
        // Runs any tasks the draws queued before the wheel's value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The wheel ends on rowsDown only if it started at index 0, which holds for every wheel
        // tapped in this class.
        assertEquals(rowsDown, wheel.getValue());
    }
}
