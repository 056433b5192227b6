/*
 * Builds a vertical PopMenuController whose menu is a plain TextView and anchors it to the
 * user-centre bottom tab of the home screen, then shows it. The test checks that the menu gets a
 * rounded GradientDrawable background and sits first in its container, with an ImageView arrow
 * after it. It then checks the window's y against the tab's position to confirm the popup sits
 * directly above the tab, and that dismiss hides it.
 */
package com.elvedor.android.commonres.widget.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopMenuControllerTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aMenuOnABottomTabShowsAboveItWithTheArrowPointingDown() {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        View tab = activity.findViewById(com.elvedor.android.R.id.tab_user_center);
        TextView menu = new TextView(activity);
        menu.setText("创建群组");

        // as the contacts and messages tabs build their "+" menu
        PopMenuController controller = new PopMenuController.Builder(activity)
                .setView(menu)
                .setAnchorView(tab)
                .setOrientation(PopMenuController.VERTICAL)
                .setCornerRadius(10f)
                .setOutsideTouchable(true)
                .build();
        // The x offset is minus the controller's own width, which can be read before show.
        controller.show(-controller.getWidth(), 0);
        // Idling runs the popup's layout, so the content height and window parameters are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.isShowing());
        assertTrue(menu.isShown());
        // a menu view with no background of its own gets the rounded one
        assertTrue(menu.getBackground() instanceof GradientDrawable);
        // The container holds the menu and then the arrow; in the vertical layout the arrow
        // therefore comes below the menu.
        ViewGroup content = (ViewGroup) menu.getParent();
        assertSame(menu, content.getChildAt(0));
        assertTrue(content.getChildAt(1) instanceof ImageView);
        int[] tabAt = new int[2];
        tab.getLocationInWindow(tabAt);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        // For a tab whose top is at window y T and a container of height H, the window's y is T −
        // H, so the popup's bottom edge touches the tab's top.
        assertEquals(tabAt[1] - content.getHeight(), window.y);

        controller.dismiss();
        assertFalse(controller.isShowing());
    }
}
