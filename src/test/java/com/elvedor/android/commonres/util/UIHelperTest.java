/*
 * Drives UIHelper's loading and status HUD dialogs over the home screen, both by calling UIHelper
 * directly and by posting events on BusProvider's bus. Each check reads ShadowDialog's latest
 * dialog and whether it is showing. UIHelper keeps the shown loading dialog between calls, because
 * a second show hands back the same instance. For that reason the teardown hides both HUDs before
 * the router is destroyed, so no HUD carries over into the next test.
 */
package com.elvedor.android.commonres.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.commonres.R;
import com.elvedor.android.commonres.ui.dialog.StatusView;
import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.commonsdk.event.CommonBusEvent;
import com.elvedor.android.commonsdk.event.StatusDialogType;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UIHelperTest {

    private MaterialMainActivity activity;

    @Before
    public void startHome() {
        activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
    }

    @After
    public void resetRouter() {
        // Closes any HUD the test left open, so the next test does not find it already showing.
        UIHelper.hideLoading();
        UIHelper.hideStatus();
        ARouter.getInstance().destroy();
    }

    @Test
    public void loadingShowsOnceUntilHiddenAndNeverOnTheApplication() {
        // (home's start may already have shown a dialog of its own, e.g. token expired when signed out)
        Dialog before = ShadowDialog.getLatestDialog();
        // When given the Application instead of an activity, UIHelper shows nothing, so the latest
        // dialog is still the one from before.
        UIHelper.showLoading(activity.getApplication(), null, null, false, 2000, null, true);
        assertSame(before, ShadowDialog.getLatestDialog());

        // as a screen does in doOnSubscribe of a request, then in success or dealError
        UIHelper.showLoading(activity, null, null, false, 2000, null, true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(find(loading.getWindow().getDecorView(), ProgressBar.class) != null);
        // A second show while the HUD is up, even with a message, reuses the shown dialog and does
        // not create another.
        UIHelper.showLoading(activity, "again", null, false, 2000, null, true);
        assertSame(loading, ShadowDialog.getLatestDialog());

        UIHelper.hideLoading();
        assertFalse(loading.isShowing());
    }

    @Test
    public void loadingEventsOnTheBusShowAndHideTheHud() {
        // The event is asserted on straight after the post with no looper idle, so the bus
        // delivers it to UIHelper on the calling thread.
        BusProvider.getInstance().post(new CommonBusEvent.ShowLoadingEvent(true));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        BusProvider.getInstance().post(new CommonBusEvent.ShowLoadingEvent(false));
        assertFalse(loading.isShowing());
    }

    @Test
    public void anUnknownErrorShowsAStatusHudOnTheCurrentScreenForTwoSeconds() {
        // Called with null, it shows a status HUD labelled with the unknown_error string.
        UIHelper.showUnknownError(null);
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        assertTrue(find(status.getWindow().getDecorView(), StatusView.class) != null);
        assertEquals(activity.getString(R.string.unknown_error), label(status));

        // 2100ms is just past the two-second display, and after it both the dialog and UIHelper's
        // status flag are down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(status.isShowing());
        assertFalse(UIHelper.INSTANCE.isStatusDialogShowing());
    }

    @Test
    public void aNewMessageReplacesTheShownStatus() {
        // A second message event closes the first status dialog and shows a new one with the new
        // text.
        BusProvider.getInstance().post(new CommonBusEvent.ShowMessageEvent(StatusDialogType.success, "已保存", null));
        Dialog first = ShadowDialog.getLatestDialog();
        BusProvider.getInstance().post(new CommonBusEvent.ShowMessageEvent(StatusDialogType.info, "请稍候", null));
        Dialog second = ShadowDialog.getLatestDialog();

        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("请稍候", label(second));
    }

    /**
     * Returns the text of the first TextView found depth-first, which is taken as the HUD's label.
     */
    private static String label(Dialog dialog) {
        return ((TextView) find(dialog.getWindow().getDecorView(), TextView.class)).getText().toString();
    }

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
