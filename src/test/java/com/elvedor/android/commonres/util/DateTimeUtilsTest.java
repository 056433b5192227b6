/*
 * Shows the date and the 24-hour time pickers that DateTimeUtils puts up over the home screen,
 * then sets each picker and presses its positive button. The test checks what the listener
 * receives, which the listener records as a string in set. After each show the main looper is
 * idled, so the queued work that puts up the dialog runs before ShadowDialog is asked for the
 * latest one. The dialog's views are found by searching its decor view for the picker type.
 */
package com.elvedor.android.commonres.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    private MaterialMainActivity activity;
    /**
     * Holds one string for each listener call in the order the calls came, so a test can compare
     * the whole sequence at once.
     */
    private final List<String> set = new ArrayList<>();

    @Before
    public void startHome() {
        activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void datePickerOpensOnTodayAndReportsThePickedDateWithAZeroBasedMonth() {
        // as the birthday row of the profile screen calls it
        DateTimeUtils.showDatePickerDialog(activity, activity.getFragmentManager(), "birthday",
                (dialog, year, month, day) -> set.add(year + "-" + month + "-" + day
                        + " " + DateTimeUtils.compairDate(year, month, day)));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = findDatePicker(dialog);
        // The picker opens on the date held in DateTimeUtils' static year, month and day fields,
        // so these three lines check that it starts on those values.
        assertEquals(DateTimeUtils.year, picker.getYear());
        assertEquals(DateTimeUtils.month, picker.getMonth());
        assertEquals(DateTimeUtils.day, picker.getDayOfMonth());

        // Months are zero-based here, so 0 is January.
        picker.updateDate(1990, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The month arrives as the picker's zero-based 0, not as 1, and compairDate gives -1 for
        // this past date.
        assertEquals(List.of("1990-0-5 -1"), set);
    }

    @Test
    public void timePickerIn24hCannotBeCancelledAndReportsTheHourOfDay() {
        // a finger, not a keyboard: no field of the picker holds the focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        DateTimeUtils.showTimePickerDialog24h(activity, activity.getFragmentManager(), "time",
                (dialog, hourOfDay, minute) -> set.add(hourOfDay + ":" + DateTimeUtils.wrapper(minute)));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A back press does not close the dialog, which shows that it was made non-cancelable.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        TimePicker picker = findTimePicker(dialog);
        assertTrue(picker.is24HourView());
        // In the 24-hour view, 21 is taken as the hour of day with no AM/PM split, and wrapper
        // pads the minute 5 to "05".
        picker.setHour(21);
        picker.setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("21:05"), set);
    }

    private static DatePicker findDatePicker(AlertDialog dialog) {
        return (DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class);
    }

    private static TimePicker findTimePicker(AlertDialog dialog) {
        return (TimePicker) find(dialog.getWindow().getDecorView(), TimePicker.class);
    }

    /**
     * Searches the tree depth-first in child order and returns the first view of the type, or null
     * when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
