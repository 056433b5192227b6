/*
 * Checks how an open home screen answers a TokenInvalidEvent posted on the app bus. The event
 * brings up an alert dialog that Back does not close, and a repeated event while it shows adds no
 * second dialog. Its positive button finishes the screen.
 */
package com.elvedor.android.commonres.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.commonsdk.event.CommonBusEvent;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseMVPActivityTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void tokenInvalidEventShowsANonCancelableDialogThatSignsOut() {
        MaterialMainActivity home = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();

        BusProvider.getInstance().post(new CommonBusEvent.TokenInvalidEvent());
        // Delivering the event and building the dialog both happen on the main looper, so nothing
        // shows until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // The cast fails the test if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("您的账户已过期"));

        dialog.onBackPressed();
        assertTrue("Back does not close it", dialog.isShowing());
        // a second event while it shows adds no second dialog
        BusProvider.getInstance().post(new CommonBusEvent.TokenInvalidEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // A reference comparison: the latest dialog is still the same object, so the second event
        // created no new one.
        assertTrue(dialog == ShadowDialog.getLatestDialog());

        // Checked false first so that the true below can only come from the click.
        assertFalse(home.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
