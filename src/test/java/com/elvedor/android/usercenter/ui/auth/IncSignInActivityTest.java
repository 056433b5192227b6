/*
 * Covers sign-in by password and by SMS code, and the refusal of a wrong password or a wrong code,
 * against the stub backend. Each test registers a fresh number, opens sign-in by its router path
 * and types straight into the fields. Success is judged from the account stored in AppAccount and
 * then from awaitSignedInToHome, which drains started intents until the home screen appears and
 * compares the IM user. The static helpers are package-level so the forget-password and sign-up
 * tests can reuse them.
 */
package com.elvedor.android.usercenter.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.ui.MaterialMainActivity;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncSignInActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void passwordSignInLogsIntoIMAndOpensHome() throws Exception {
        String mobile = StubBackend.newMobile();
        // Only registered, not signed in, so any token stored later comes from the sign-in under
        // test.
        TestAccounts.register(mobile, "secret1");
        IncSignInActivity signIn = openSignIn();

        type(signIn, R.id.et_login_phone, mobile);
        type(signIn, R.id.et_login_password, "secret1");
        signIn.findViewById(R.id.tv_login_now).performClick();

        // Sign-in completes asynchronously; the stored number matching this test's number shows
        // that the account was saved.
        StubBackend.await("the stored sign-in", () -> mobile.equals(AppAccount.INSTANCE.getLoginMobileNumber()));
        assertNotNull(AppAccount.INSTANCE.getLoginToken().getToken());
        // then the card and wallet, the IM login, and once that succeeded the cached account and home
        awaitSignedInToHome();
        // The sign-in screen closes itself once home has opened.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void smsCodeSignInStoresTheToken() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret1");
        IncSignInActivity signIn = openSignIn();

        // Switches the screen to code mode, so the SMS field and the send button are the ones in
        // use.
        signIn.findViewById(R.id.loginWithSMS).performClick();
        type(signIn, R.id.et_login_phone, mobile);
        signIn.findViewById(R.id.tv_send_sms_code).performClick();
        // Type 2 is the code type this login flow queries; the toast check makes sure the send
        // request also completed on the client.
        StubBackend.await("the login code", () -> StubBackend.server().lastCode(mobile, 2) != null
                && "验证码已发送至您的手机".equals(ShadowToast.getTextOfLatestToast()));
        type(signIn, R.id.et_login_sms, StubBackend.server().lastCode(mobile, 2));
        signIn.findViewById(R.id.tv_login_now).performClick();

        StubBackend.await("the stored sign-in", () -> mobile.equals(AppAccount.INSTANCE.getLoginMobileNumber()));
        assertNotNull(AppAccount.INSTANCE.getLoginToken().getToken());
        // After one successful use the server must no longer hold the code.
        assertNull("the code is used up", StubBackend.server().lastCode(mobile, 2));
        awaitSignedInToHome();
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret1");
        IncSignInActivity signIn = openSignIn();

        type(signIn, R.id.et_login_phone, mobile);
        type(signIn, R.id.et_login_password, "secret2");
        signIn.findViewById(R.id.tv_login_now).performClick();

        StubBackend.await("the refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in must leave no token at all, not merely an empty one.
        assertNull(AppAccount.INSTANCE.getLoginToken());
    }

    @Test
    public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret1");
        IncSignInActivity signIn = openSignIn();

        signIn.findViewById(R.id.loginWithSMS).performClick();
        type(signIn, R.id.et_login_phone, mobile);
        signIn.findViewById(R.id.tv_send_sms_code).performClick();
        StubBackend.await("the login code", () -> StubBackend.server().lastCode(mobile, 2) != null
                && "验证码已发送至您的手机".equals(ShadowToast.getTextOfLatestToast()));
        // Types whichever of 000000 and 111111 differs from the issued code, so the code is wrong
        // even if the server happened to pick 000000.
        type(signIn, R.id.et_login_sms, "000000".equals(StubBackend.server().lastCode(mobile, 2)) ? "111111" : "000000");
        signIn.findViewById(R.id.tv_login_now).performClick();

        StubBackend.await("the refusal", () -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppAccount.INSTANCE.getLoginToken());
    }

    /** Opens sign-in by its route, as the splash screen and the sign-out paths do. */
    static IncSignInActivity openSignIn() {
        // navigation() without a context starts the activity from the application, so the intent
        // is read from the application's shadow.
        ARouter.getInstance().build(ARouterPathConstants.PATH_INC_SIGNIN).navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncSignInActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and it is built from the
        // routed intent so any extras the route adds arrive too.
        return Robolectric.buildActivity(IncSignInActivity.class, intent).setup().get();
    }

    /** The sign-in flows end with the IM login: logged in as the account's IM user, it is cached and home opens. */
    static void awaitSignedInToHome() throws InterruptedException {
        // The home intent need not be the next one started, so each poll drains the queue and
        // succeeds only on MaterialMainActivity.
        StubBackend.await("the home screen", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (MaterialMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        assertNotNull(AppAccount.INSTANCE.getIncUserInfo());
        // The IM client's current user must equal the hx_user saved with the account, which shows
        // the IM login used this account.
        assertEquals(AppAccount.INSTANCE.getIncUserInfo().getHxUserInfo().getHx_user(), EMClient.getInstance().getCurrentUser());
    }

    static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    /** Clicks the link labelled label in the text view, as a tap on it does. */
    static void clickSpan(TextView view, String label) {
        // The view's text must be a Spanned; a plain string makes this cast throw and the test
        // fail.
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // A link is matched by the exact text its span covers, for example 忘记密码 or 注册账号 in the
            // multi-action view.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                span.onClick(view);
                return;
            }
        }
        // Reached only when no span covers exactly the label.
        throw new AssertionError("no link " + label);
    }
}
