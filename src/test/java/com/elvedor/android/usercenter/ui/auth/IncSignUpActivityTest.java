/*
 * Tests sign-up. In the first test, a new number reaches the sign-up screen through sign-in's
 * link, takes a type 1 SMS code from the stub server, a password and the privacy checkbox, and
 * ends signed in. In the second, a number that is already registered gets a refusal and no code.
 * typeInto reaches an EditText nested inside a compound input view.
 */
package com.elvedor.android.usercenter.ui.auth;

import static com.elvedor.android.usercenter.ui.auth.IncSignInActivityTest.clickSpan;
import static com.elvedor.android.usercenter.ui.auth.IncSignInActivityTest.openSignIn;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncSignUpActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void signingUpWithTheLoggedCodeCreatesTheAccountAndSignsIn() throws Exception {
        IncSignInActivity signIn = openSignIn();
        clickSpan(signIn.findViewById(R.id.tv_multi_action), "注册账号");
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        IncSignUpActivity signUp = Robolectric.buildActivity(IncSignUpActivity.class, intent).setup().get();
        // The number is unregistered, so the server may issue a sign-up code for it.
        String mobile = StubBackend.newMobile();

        typeInto(signUp, R.id.mobileNumberView, R.id.et_input, mobile);
        signUp.findViewById(R.id.inputSMSCodeView).findViewById(R.id.tv_send_sms_code).performClick();
        StubBackend.await("the sign-up code", () -> StubBackend.server().lastCode(mobile, 1) != null
                && "验证码已发送至您的手机".equals(ShadowToast.getTextOfLatestToast()));
        typeInto(signUp, R.id.inputSMSCodeView, R.id.et_input_sms_code, StubBackend.server().lastCode(mobile, 1));
        typeInto(signUp, R.id.passwordView, R.id.et_input, "secret1");
        // The register button must stay disabled until the privacy box is ticked, so the gate is
        // checked before the click.
        assertFalse(signUp.findViewById(R.id.tv_register_now).isEnabled());
        signUp.findViewById(R.id.cbRegisterPrivacy).performClick();
        signUp.findViewById(R.id.tv_register_now).performClick();

        // registered, then signed in with the same number and password
        StubBackend.await("the stored sign-in", () -> mobile.equals(AppAccount.INSTANCE.getLoginMobileNumber()));
        assertNotNull(AppAccount.INSTANCE.getLoginToken().getToken());
        IncSignInActivityTest.awaitSignedInToHome();
    }

    @Test
    public void aRegisteredNumberGetsNoSignUpCode() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret1");
        // Built directly rather than through sign-in, because only the code request is under test.
        IncSignUpActivity signUp = Robolectric.buildActivity(IncSignUpActivity.class).setup().get();

        typeInto(signUp, R.id.mobileNumberView, R.id.et_input, mobile);
        signUp.findViewById(R.id.inputSMSCodeView).findViewById(R.id.tv_send_sms_code).performClick();

        StubBackend.await("the refusal", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // No type 1 code may exist for the number, which shows the server refused before issuing
        // one.
        assertNull(StubBackend.server().lastCode(mobile, 1));
    }

    /**
     * Looks up the inner id inside the outer view, because inner ids such as et_input repeat
     * across the input views.
     */
    static void typeInto(Activity activity, int viewId, int editTextId, String text) {
        ((EditText) activity.findViewById(viewId).findViewById(editTextId)).setText(text);
    }
}
