/*
 * Walks password recovery end to end: the forget-password link on sign-in, the SMS code, the new
 * password, and then a sign-in that uses it. It reuses the typing, link-clicking and sign-in
 * helpers from the sign-in and sign-up tests. The SMS code is read straight from the stub server.
 */
package com.elvedor.android.usercenter.ui.auth;

import static com.elvedor.android.usercenter.ui.auth.IncSignInActivityTest.clickSpan;
import static com.elvedor.android.usercenter.ui.auth.IncSignInActivityTest.openSignIn;
import static com.elvedor.android.usercenter.ui.auth.IncSignInActivityTest.type;
import static com.elvedor.android.usercenter.ui.auth.IncSignUpActivityTest.typeInto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
public class IncForgetPasswordActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aRecoveredPasswordSignsIn() throws Exception {
        String mobile = StubBackend.newMobile();
        // The account must exist before it can be recovered, so it is registered but not signed
        // in.
        TestAccounts.register(mobile, "secret1");
        IncSignInActivity signIn = openSignIn();
        clickSpan(signIn.findViewById(R.id.tv_multi_action), "忘记密码");
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        // The screen is built from the intent the link recorded, so it gets whatever extras
        // sign-in put on it.
        IncForgetPasswordActivity forget = Robolectric.buildActivity(IncForgetPasswordActivity.class, intent).setup().get();

        typeInto(forget, R.id.mobileNumberView, R.id.et_input, mobile);
        forget.findViewById(R.id.inputSMSCodeView).findViewById(R.id.tv_send_sms_code).performClick();
        // Waits both for a code filed under type 3, which this flow queries, and for the sent
        // toast, so the code typed next is the one just issued.
        StubBackend.await("the recovery code", () -> StubBackend.server().lastCode(mobile, 3) != null
                && "验证码已发送至您的手机".equals(ShadowToast.getTextOfLatestToast()));
        typeInto(forget, R.id.inputSMSCodeView, R.id.et_input_sms_code, StubBackend.server().lastCode(mobile, 3));
        typeInto(forget, R.id.passwordView, R.id.et_input, "renewed2");
        typeInto(forget, R.id.confirmPasswordView, R.id.et_input, "renewed2");
        forget.findViewById(R.id.confirmNow).performClick();
        // The screen finishing marks that the reset request came back successfully.
        StubBackend.await("the reset", forget::isFinishing);
        assertEquals("重置密码成功！请使用新密码重新登录", ShadowToast.getTextOfLatestToast());

        // The first sign-in activity is still usable, so the new password goes into it; this
        // sign-in succeeds only if the reset stored renewed2.
        type(signIn, R.id.et_login_phone, mobile);
        type(signIn, R.id.et_login_password, "renewed2");
        signIn.findViewById(R.id.tv_login_now).performClick();
        StubBackend.await("the stored sign-in", () -> mobile.equals(AppAccount.INSTANCE.getLoginMobileNumber()));
        assertNotNull(AppAccount.INSTANCE.getLoginToken().getToken());
        IncSignInActivityTest.awaitSignedInToHome();
    }
}
