/*
 * Robolectric tests that drive the settings screen and the screens it opens against a stub
 * backend, then check the result by logging in again, reading the stored account, toasts, started
 * intents or Config. Most tests sign in a fresh mobile number, open settings, tap a row, and build
 * the target activity from the intent that tap started, filling its fields through helpers.
 * sendCode waits until the backend has logged a code of the given type and the app has shown a
 * toast, then types that code. Dialogs are found either as the topmost showing Dialog or as a
 * CommonActionsDialog fragment.
 */
package com.elvedor.android.usercenter.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.ui.auth.IncSignInActivity;
import com.hyphenate.chat.EMClient;

import io.galvafen.library.mvp.Config;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncSettingsActivityTest {

    /**
     * Runs once for the whole class. The tests share this backend, and each one takes its own
     * number from newMobile.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // Torn down after each test so that no router state carries into the next one.
        ARouter.getInstance().destroy();
    }

    @Test
    public void changingTheLoginPasswordTakesTheCodeSentToTheOwnNumber() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        IncModifyLoginPasswordActivity modify = openFromSettings(R.id.rowLoginPassword, IncModifyLoginPasswordActivity.class);

        // lastCode is looked up by number and type, so this type has to match the code this screen
        // sends.
        sendCode(modify, R.id.inputSMSCodeView, mobile, 4);
        typeInto(modify, R.id.passwordView, R.id.et_input, "renewed2");
        typeInto(modify, R.id.confirmPasswordView, R.id.et_input, "renewed2");
        modify.findViewById(R.id.okBtn).performClick();
        // Finishing the screen is taken as the sign that the change went through.
        StubBackend.await("the change", modify::isFinishing);

        // Checked on the server by logging in again: the old password must now fail.
        assertFalse(TestAccounts.login(mobile, "secret1").isSuccessful());
        assertTrue(TestAccounts.login(mobile, "renewed2").isSuccessful());
    }

    @Test
    public void changingTheMobileNumberTakesTwoStepsAndTheStoredNumberFollows() throws Exception {
        String mobile = StubBackend.newMobile();
        String newMobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        IncModifyMobileNumberActivity modify = openFromSettings(R.id.rowMobileNumber, IncModifyMobileNumberActivity.class);
        View newMobileView = modify.findViewById(R.id.newMobileView);
        // The new-number field stays hidden until step one has verified the old number.
        assertEquals(View.GONE, newMobileView.getVisibility());

        // Step one uses code type 6 on the old number, and step two uses type 7 on the new one.
        sendCode(modify, R.id.inputSMSCodeView, mobile, 6);
        modify.findViewById(R.id.nextStepBtn).performClick();
        StubBackend.await("the old number verified", () -> newMobileView.getVisibility() == View.VISIBLE);

        typeInto(modify, R.id.newMobileView, R.id.et_input, newMobile);
        sendCode(modify, R.id.inputNewMobileSMSCodeView, newMobile, 7);
        Thread.sleep(600); // the button takes one click in 600 ms
        modify.findViewById(R.id.nextStepBtn).performClick();
        StubBackend.await("the change", modify::isFinishing);

        // Both the stored login number and the cached user info must follow the change.
        assertEquals(newMobile, AppAccount.INSTANCE.getLoginMobileNumber());
        assertEquals(newMobile, AppAccount.INSTANCE.getIncUserInfo().getMobile_number());
        // The password is untouched, so it now works with the new number.
        assertTrue(TestAccounts.login(newMobile, "secret1").isSuccessful());
    }

    @Test
    public void theLostPhoneTipsComeFromTheServer() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncModifyMobileNumberActivity modify = openFromSettings(R.id.rowMobileNumber, IncModifyMobileNumberActivity.class);
        modify.findViewById(R.id.oldPhoneLost).performClick();
        // Built from the intent that the lost-phone link started, so any extras carry over.
        IncPhoneLostTipsActivity tips = Robolectric.buildActivity(IncPhoneLostTipsActivity.class,
                shadowOf(modify).getNextStartedActivity()).setup().get();

        TextView text = tips.findViewById(R.id.tv_lost_phone_tips);
        // The tips text arrives asynchronously, so the test waits for it to contain the phrase
        // instead of asserting once.
        StubBackend.await("the tips", () -> text.getText().toString().contains("补办原号码的手机卡"));
    }

    @Test
    public void settingThePayPasswordTakesTheCodeSentToTheOwnNumber() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.signedIn(mobile, "secret1");
        IncModifyPayPasswordActivity modify = openFromSettings(R.id.rowPayPassword, IncModifyPayPasswordActivity.class);

        sendCode(modify, R.id.inputSMSCodeView, mobile, 5);
        typeInto(modify, R.id.passwordView, R.id.et_input, "135790");
        typeInto(modify, R.id.confirmPasswordView, R.id.et_input, "135790");
        modify.findViewById(R.id.okBtn).performClick();

        StubBackend.await("the change", modify::isFinishing);
        assertEquals("支付密码设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingOutLogsOutOfIMClearsTheAccountAndOpensSignIn() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        // Precondition: signing in also logged the IM client in, otherwise the wait below would
        // prove nothing.
        assertTrue(EMClient.getInstance().isLoggedInBefore());
        IncSettingsActivity settings = openSettings();

        settings.findViewById(R.id.logoutNow).performClick();
        confirm(settings);

        // The IM logout is asynchronous, so the test waits for it before checking the account.
        StubBackend.await("the IM logout", () -> !EMClient.getInstance().isLoggedInBefore());
        assertFalse(AppAccount.INSTANCE.isAuthenticated());
        assertNull(AppAccount.INSTANCE.getLoginToken());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(IncSignInActivity.class.getName(), next.getComponent().getClassName());
        // Checks the bit, not equality, so other flags on the intent do not matter.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void anExpiredTokenLeadsThroughTheDialogToSignIn() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        // Replaces the stored token with one the backend refuses, so the next request fails as
        // expired.
        AppAccount.INSTANCE.setLoginToken(new Token("expired", null, null, null));
        IncModifyLoginPasswordActivity modify = openFromSettings(R.id.rowLoginPassword, IncModifyLoginPasswordActivity.class);

        // Tapped directly rather than through sendCode, because no code will ever be logged for
        // this request.
        modify.findViewById(R.id.inputSMSCodeView).findViewById(R.id.tv_send_sms_code).performClick();
        // The foreground sync's requests fail too and may reach settings or this screen first,
        // and the send button's loading dialog comes between: the expiry dialog on top counts.
        StubBackend.await("the expiry dialog", () -> topDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) topDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("您的账户已过期，请重新登录", message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so that the sign-in activity is started before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Read from the application's shadow rather than the screen's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncSignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(modify.isFinishing());
    }

    @Test
    public void theChatSwitchesAreKeptInConfig() {
        IncSettingsActivity settings = openSettings();
        settings.findViewById(R.id.switchChatSoundNotify).performClick();
        settings.findViewById(R.id.switchChatMicMode).performClick();

        // Config is read with a default of true, so false proves the switch wrote the value.
        // Vibrate was not tapped and still reads true.
        assertFalse(Config.getBoolean("config_chat_sound_notify", true));
        assertTrue(Config.getBoolean("config_chat_vibrate_notify", true));
        // the switch is on for the earpiece, i.e. with the speaker off
        assertFalse(Config.getBoolean("config_chat_open_speaker", true));
    }

    @Test
    public void clearingTheCacheDeletesItsFilesAndKeepsTheSignIn() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        // A 2048-byte file in the app's cache dir that the clear must remove.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        // Granted before the screen is built, so the permission is already held when the row is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IncSettingsActivity settings = openSettings();

        settings.findViewById(R.id.rowClearCache).performClick();
        confirm(settings);

        assertFalse(cached.exists());
        // Only the prefix is checked, because the size that follows depends on what the cache
        // held.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已清空 "));
        // Clearing the cache must not sign the user out.
        assertTrue(AppAccount.INSTANCE.isAuthenticated());
        assertNotNull(AppAccount.INSTANCE.getLoginToken());
    }

    private static IncSettingsActivity openSettings() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(IncSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IncSettingsActivity.class)).setup().get();
    }

    /** Opens settings, taps the row and opens the screen it starts. */
    private static <T extends Activity> T openFromSettings(int rowId, Class<T> screen) {
        IncSettingsActivity settings = openSettings();
        settings.findViewById(rowId).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Fails early if the row started a different screen than expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Built from that same intent, so the extras set by settings reach the screen.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Taps the send button of the code field, waits for the app to hear back, then types the code the backend logged. */
    private static void sendCode(Activity activity, int codeViewId, String mobile, int type) throws InterruptedException {
        // Cleared so that the wait below sees a toast from this send, not one left from an earlier
        // step.
        ShadowToast.reset();
        activity.findViewById(codeViewId).findViewById(R.id.tv_send_sms_code).performClick();
        // Waits on both conditions: the backend logged the code, and the app showed a toast, which
        // is taken as the sign it got the reply.
        StubBackend.await("the code of type " + type, () -> StubBackend.server().lastCode(mobile, type) != null
                && ShadowToast.getTextOfLatestToast() != null);
        typeInto(activity, codeViewId, R.id.et_input_sms_code, StubBackend.server().lastCode(mobile, type));
    }

    /**
     * The fields are compound views, so the EditText is looked up inside the outer view.
     */
    private static void typeInto(Activity activity, int viewId, int editTextId, String text) {
        ((EditText) activity.findViewById(viewId).findViewById(editTextId)).setText(text);
    }

    /** The last shown dialog that still shows. */
    private static Dialog topDialog() {
        // Dialogs in shown order. Dismissed ones stay in the list, so each one's isShowing is
        // checked.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from newest to oldest. For example, if a loading dialog was shown and then the
        // expiry dialog, the expiry dialog is returned while it shows. A dismissed loading dialog
        // is skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        // No shown dialog is still showing.
        return null;
    }

    /** Taps OK in the confirmation dialog on top. */
    private static void confirm(FragmentActivity activity) {
        // Idled first, because the dialog fragment is added through a transaction posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommonActionsDialog) {
                ((CommonActionsDialog) fragment).getDialog().findViewById(com.elvedor.android.R.id.confirmBtn).performClick();
                // Idled again so that the work the confirm click posts has run before the caller
                // asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No CommonActionsDialog was among the activity's fragments.
        throw new AssertionError("no confirmation dialog");
    }
}
