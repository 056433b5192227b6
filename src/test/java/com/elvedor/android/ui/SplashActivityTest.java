/*
 * Tests the splash screen's start-up paths: refusing the privacy dialog, and accepting it to get
 * the permission requests and welcome pages. Two further paths are a signed-in start that logs
 * into IM and goes home, and a start with a token the backend rejects, which reaches sign-in
 * through the expiry dialog. The screen works on background schedulers, so the helpers poll by
 * sleeping and idling the main looper until a dialog or a started activity appears. They give up
 * after 60 rounds of 100 ms. The backend starts once per class, the core service is rebuilt before
 * each test, and ARouter is destroyed after each.
 */
package com.elvedor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.commonres.entity.HxUserInfo;
import com.elvedor.android.commonres.entity.IncUserInfo;
import com.elvedor.android.commonres.entity.Token;

import io.galvafen.library.mvp.Config;
import io.galvafen.library.mvp.arouter.ARouterUtils;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.ui.auth.IncSignInActivity;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    /** The foreground sync's service, if an earlier test class built it, is made again for the backend. */
    @Before
    public void syncOnTheBackend() throws Exception {
        // The service sits behind a Kotlin delegate field on CoreService.Companion; replacing that
        // field makes later accesses reach the backend this class started.
        StubBackend.serviceOnTheBackend(CoreService.Companion, "coreServiceAPI$delegate", CoreService.class);
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void refusingThePrivacyDialogFinishesTheAppAndItIsAskedAgainNextTime() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        CommonActionsDialog dialog = awaitPrivacyDialog(splash);
        // The cancel button refuses the privacy terms; idling then runs the refusal's handlers.
        dialog.getDialog().findViewById(R.id.cancelBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A second splash built after the refusal must show the dialog again, so refusing stores
        // no acceptance.
        assertTrue(splash.isFinishing());
        awaitPrivacyDialog(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void acceptingRequestsEachPermissionThenShowsTheWelcomePages() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Confirming accepts the terms, and idling lets the splash issue its first permission
        // request.
        awaitPrivacyDialog(splash).getDialog().findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Permissions are asked one at a time in this order, and each answer leads to the next
        // request; answerPermission fails if the order differs.
        answerPermission(splash, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(splash, Manifest.permission.READ_PHONE_STATE);
        answerPermission(splash, Manifest.permission.ACCESS_FINE_LOCATION);

        ShadowActivity.IntentForResult welcome = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull(welcome);
        assertEquals(WelcomeActivity.class.getName(), welcome.intent.getComponent().getClassName());
        // The welcome pages are started for a result with request code 100, and the answer below
        // is delivered with that intent.
        assertEquals(100, welcome.requestCode);

        // the welcome pages answer OK: an unauthenticated user is routed to sign-in
        shadowOf(splash).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IncSignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSignedInUserIsLoggedIntoIMAndGoesStraightToTheHomeScreen() throws Exception {
        // Both launch flags are set false, so this start is not treated as the first after install
        // or download; the test expects home with no privacy dialog or welcome pages.
        Config.putBoolean("config_launch_after_installed", false);
        Config.putBoolean("config_launch_after_download", false);
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret1");
        Token token = TestAccounts.login(mobile, "secret1").getData();
        // The token and a cached account carrying the IM credentials are stored directly, without
        // the sign-in screen; the splash must use them for the IM login.
        AppAccount.INSTANCE.setLoginToken(token);
        IncUserInfo account = new IncUserInfo();
        account.setHxUserInfo(new HxUserInfo(token.getHx_user(), token.getHx_pwd()));
        AppAccount.INSTANCE.setIncUserInfo(account);
        // With all three permissions already granted, the splash has no request to wait on.
        grantAll();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = awaitNextStarted(splash);
        assertEquals(MaterialMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The IM client's current user shows that the splash logged in with the stored IM user
        // name.
        assertEquals(token.getHx_user(), EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void aFreshStartShowsThePrivacyDialogAndNoExpiryDialog() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        awaitPrivacyDialog(splash);
        // the foreground sync's requests, sent with no token, have been answered by now
        Thread.sleep(500);
        // Idling delivers the answers' callbacks on the main thread before any dialogs are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        // An empty list shows that requests sent without a token raise no expiry dialog.
        assertEquals(List.of(), expiryDialogs());
    }

    @Test
    public void aStartWithATokenTheBackendNoLongerKnowsLeadsThroughTheExpiryDialogToSignIn() throws Exception {
        Config.putBoolean("config_launch_after_installed", false);
        Config.putBoolean("config_launch_after_download", false);
        // signedIn leaves a valid account and IM login; the token is then replaced with one the
        // backend does not know, so later authenticated requests are rejected.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        AppAccount.INSTANCE.setLoginToken(new Token("unknown", null, null, null));
        grantAll();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = awaitNextStarted(splash);
        // The home screen is built from the splash's intent and made visible, so its backend calls
        // run and can bring up the expiry dialog.
        Robolectric.buildActivity(MaterialMainActivity.class, home).setup().visible();

        // The first showing expiry dialog is confirmed; after a wait and an idle, every activity
        // started on the application is drained from the queue.
        StubBackend.await("the expiry dialog", () -> !expiryDialogs().isEmpty());
        ((AlertDialog) expiryDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next.getComponent().getClassName());
        }
        // Draining the whole queue makes the check exact: any further start, such as a second
        // sign-in screen, fails the list equality.
        assertEquals(List.of(IncSignInActivity.class.getName()), started);
    }

    @Test
    public void navigationByPathOpensTheRoutedScreen() {
        WelcomeActivity from = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // Navigating by the string path must resolve to the home activity, and the started intent
        // is recorded on the running welcome activity.
        ARouterUtils.navigationWithDefaultAnim("/iApp/Homepage", -1, null);

        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MaterialMainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The showing dialogs that tell the account expired. */
    private static List<Dialog> expiryDialogs() {
        // Filters every dialog Robolectric has seen shown down to those still showing whose
        // standard message view contains the expiry text; dialogs without that view are skipped.
        List<Dialog> expiry = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains("您的账户已过期")) {
                expiry.add(dialog);
            }
        }
        return expiry;
    }

    private static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Intent awaitNextStarted(Activity activity) throws InterruptedException {
        // Polls at most 60 times, 100 ms apart (about six seconds), idling the main looper each
        // round so posted work runs; it returns the first started intent.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("no activity was started");
    }

    private static CommonActionsDialog awaitPrivacyDialog(SplashActivity splash) throws InterruptedException {
        // the splash waits two seconds on a background scheduler before the dialog
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Each round scans the fragment manager and returns the first CommonActionsDialog
            // found, the type the privacy dialog uses.
            for (Fragment fragment : splash.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CommonActionsDialog) {
                    return (CommonActionsDialog) fragment;
                }
            }
        }
        throw new AssertionError("the privacy dialog did not show");
    }

    private static void answerPermission(Activity activity, String permission) {
        // Checks that the latest request asks for exactly this permission first, then grants it in
        // the application.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // as the system does when it answers: the activity may then ask again
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // Calling the callback directly delivers the grant, and idling lets the splash make its
        // next request or move on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }
}
