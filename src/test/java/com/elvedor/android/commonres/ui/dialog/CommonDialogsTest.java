/*
 * Tests CommonActionsDialog, CommonInputActionDialog and InputPayPasswordDialog. Each dialog is
 * set up through its Companion.generate builder lambda, shown on the home screen under the tag
 * "dialog", and then driven by clicks or typed text. calls records which callback ran and with
 * what argument, and it starts empty in each test's new instance. ARouter is destroyed after each
 * test.
 */
package com.elvedor.android.commonres.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.commonres.R;
import com.elvedor.android.ui.MaterialMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogsTest {

    private MaterialMainActivity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startHome() {
        activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void actionsDialogShowsItsTextsAndRunsTheClickedButtonsCallback() {
        // generate passes a builder to the lambda; the lambda sets texts and callbacks, and the
        // dialog it returns from d.create() is the one generate gives back.
        CommonActionsDialog shown = CommonActionsDialog.Companion.generate(d -> {
            d.setTitle("下线通知");
            d.setContent("同一帐号已在其他设备登录");
            d.setCancelBtnLabel("取消", () -> { calls.add("cancel"); return Unit.INSTANCE; });
            d.setNeutralBtnLabel("稍后", () -> { calls.add("neutral"); return Unit.INSTANCE; });
            d.setConfirmBtnLabel("确定", () -> { calls.add("confirm"); return Unit.INSTANCE; });
            return d.create();
        });
        Dialog dialog = show(shown);

        assertEquals("下线通知", text(dialog, R.id.tvDialogTitle));
        assertEquals("同一帐号已在其他设备登录", text(dialog, R.id.tvDialogBody));
        assertEquals("取消", text(dialog, R.id.cancelBtn));
        assertEquals("稍后", text(dialog, R.id.neutralBtn));
        // Only the neutral button is clicked. calls equal to exactly ["neutral"] shows the cancel
        // and confirm callbacks did not run.
        dialog.findViewById(R.id.neutralBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("neutral"), calls);
        // A button click both runs its callback and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void actionsDialogHidesWhatHasNoTextAndConfirmCloses() {
        Dialog dialog = show(CommonActionsDialog.Companion.generate(d -> {
            d.setContent("只有内容");
            d.setConfirmBtnLabel("确定", () -> { calls.add("confirm"); return Unit.INSTANCE; });
            return d.create();
        }));

        // With no title set, the title and its titleSplit divider are gone; without labels, the
        // cancel and neutral buttons are gone too.
        assertEquals(View.GONE, dialog.findViewById(R.id.tvDialogTitle).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.titleSplit).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancelBtn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.neutralBtn).getVisibility());
        dialog.findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("confirm"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputDialogHandsOverTheTypedTextCappedAtItsLength() {
        // as SetRankMenuItemClick does for a member's rank
        Dialog dialog = show(CommonInputActionDialog.Companion.generate(d -> {
            d.setTitle("设置头衔");
            d.setContentHint("请输入头衔，最多6个字");
            d.setPreContent("老大");
            // Sets the length limit of 6 that the typed text is checked against below.
            d.setContentLength(6);
            // A null callback with a label still shows the cancel button, as asserted below.
            d.setCancelBtnLabel("取消", null);
            d.setConfirmBtnLabel("确定", text -> { calls.add(text); return Unit.INSTANCE; });
            return d.create();
        }));
        EditText input = dialog.findViewById(R.id.etDialogBody);
        assertEquals("老大", input.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancelBtn).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.confirmBtn).getVisibility());

        // Types eight characters; confirm hands over only the first six, so the length of 6 set
        // above bounds the result.
        input.setText("一二三四五六七八");
        dialog.findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("一二三四五六"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputDialogPassesEmptyInputOnAndCancelReportsNothing() {
        Dialog dialog = show(CommonInputActionDialog.Companion.generate(d -> {
            d.setConfirmBtnLabel("确定", text -> { calls.add("[" + text + "]"); return Unit.INSTANCE; });
            return d.create();
        }));
        // no cancel label: the cancel button and its line are gone
        assertEquals(View.GONE, dialog.findViewById(R.id.cancelBtn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.split_line).getVisibility());

        // Confirm pressed with the field still empty.
        dialog.findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the dialog refuses nothing: the caller gets the empty text
        assertEquals(List.of("[]"), calls);
    }

    @Test
    public void payPasswordDialogReportsTheSixthDigitAndIgnoresBack() {
        InputPayPasswordDialog shown = InputPayPasswordDialog.Companion.generate(d -> {
            d.setCompleteCallBack(pwd -> { calls.add(pwd); return Unit.INSTANCE; });
            return d.create();
        });
        Dialog dialog = show(shown);
        // Back is ignored: the dialog stays open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        EditText password = dialog.findViewById(R.id.et_pay_password);
        // Appends digits one at a time, as a keyboard would. calls ends with the single entry
        // "123456", so the callback runs once at the sixth digit and the seventh adds nothing.
        for (char digit : "1234567".toCharArray()) {
            password.append(String.valueOf(digit));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("123456"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void payPasswordDialogClosesOnItsDismissIconWithoutAPassword() {
        Dialog dialog = show(InputPayPasswordDialog.Companion.generate(d -> {
            d.setCompleteCallBack(pwd -> { calls.add(pwd); return Unit.INSTANCE; });
            return d.create();
        }));
        ((EditText) dialog.findViewById(R.id.et_pay_password)).setText("123");
        // Three digits are entered, fewer than six, before the dismiss icon is pressed.
        dialog.findViewById(R.id.ivDismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.isEmpty());
        assertFalse(dialog.isShowing());
        // The fragment itself is removed from the manager, not only its dialog hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    private Dialog show(androidx.fragment.app.DialogFragment fragment) {
        // Every test uses the same "dialog" tag; idling commits the show transaction so getDialog
        // returns the created dialog.
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Buttons are TextViews too, so button labels are read the same way as the title and body.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
