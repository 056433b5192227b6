/*
 * Creates a CommonPopupWindow at wrap-content size around a view with a minimum size of 120×40,
 * and checks that its width and height are known right after create, before any show. It then
 * shows the popup as a drop-down on the IM tab and dismisses it.
 */
package com.elvedor.android.commonres.widget.popwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonPopupWindowTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aWrapContentPopupKnowsItsSizeBeforeItIsShown() {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        View menu = new View(activity);
        menu.setMinimumWidth(120);
        menu.setMinimumHeight(40);

        CommonPopupWindow popup = new CommonPopupWindow.Builder(activity)
                .setView(menu)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .create();

        // as the chat and member screens place their context menus
        assertEquals(120, popup.getWidth());
        assertEquals(40, popup.getHeight());
        View anchor = activity.findViewById(com.elvedor.android.R.id.tab_im);
        // The x offset is −60, half the width, and the y offset moves the popup up by the anchor's
        // measured height. Together they place the popup's top at the anchor's top, centred on the
        // anchor's left edge.
        popup.showAsDropDown(anchor, -popup.getWidth() / 2, -anchor.getMeasuredHeight());
        assertTrue(popup.isShowing());
        popup.dismiss();
        assertFalse(popup.isShowing());
    }
}
