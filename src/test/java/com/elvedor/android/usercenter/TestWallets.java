/*
 * Helpers for money-screen tests. setPayPassword asks the backend for a code and sends it with the
 * new pay password. texts gathers the strings of visible TextViews in a view tree. confirm and
 * enterPayPassword act on dialog fragments shown by an activity, and they idle the main looper
 * first so that a dialog shown just before is attached when the search runs.
 */
package com.elvedor.android.usercenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.commonres.ui.dialog.InputPayPasswordDialog;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.usercenter.api.IncService;
import com.elvedor.android.usercenter.api.OTPRequestInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helper for the money screens: a pay password set through IncService, shown texts, and their dialogs. */
public final class TestWallets {

    private TestWallets() {
    }

    /** Sets the signed-in account's pay password with the code the backend logged for it. */
    public static void setPayPassword(String mobile, String payPassword) {
        IncService api = IncService.Companion.getIncServiceAPI();
        api.issueSendOTP(APIDataHelper.INSTANCE.generateRequestBody(
                new OTPRequestInfo.ModifyPayPassword("", mobile).apiParameters())).blockingFirst();
        // The code is read back from the backend's log for this mobile, so the OTP request above
        // must finish first, which blockingFirst ensures.
        String code = StubBackend.server().lastCode(mobile, 5);
        // The body carries only the code and the new password, and the test fails unless the
        // backend reports success.
        assertTrue(api.issueModifyPayPassword(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("code", code, "password", payPassword))).blockingFirst().isSuccessful());
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts under a GONE or
        // INVISIBLE parent are left out even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons and edit fields count too, and an empty text is
        // added as an empty string.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Confirms the CommonActionsDialog the activity shows. */
    public static void confirm(FragmentActivity activity) {
        dialogOf(activity, CommonActionsDialog.class).findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the digits into the pay-password dialog the activity shows. */
    public static void enterPayPassword(FragmentActivity activity, String digits) {
        EditText password = dialogOf(activity, InputPayPasswordDialog.class).findViewById(R.id.et_pay_password);
        // Appending one character at a time gives one text change per digit, as typing does,
        // rather than a single change for the whole string.
        for (char digit : digits.toCharArray()) {
            password.append(String.valueOf(digit));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialogOf(FragmentActivity activity, Class<? extends DialogFragment> type) {
        // Idling first lets pending fragment transactions commit, so a dialog shown just before is
        // in the manager.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments whose dialog is not yet created are passed over, and the first match in
            // the manager's order is used; if none matches, the test fails.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }
}
