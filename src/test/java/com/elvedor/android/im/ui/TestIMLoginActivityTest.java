/*
 * Each test registers a fresh backend account and types its IM user and password from the login
 * token into the test login screen. A correct password must start the test main screen and leave
 * the IM client signed in as that user. A wrong password must show "login failed", leave the
 * client signed out and keep the login screen open.
 */
package com.elvedor.android.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.im.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The IM test login screen signs in to the IM stand-in with an account the backend handed out. */
@RunWith(RobolectricTestRunner.class)
public class TestIMLoginActivityTest {
    /**
     * Filled before each test from the backend login; it carries the IM user id and password typed
     * into the screen.
     */
    private Token token;

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @Before
    public void account() {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret12");
        token = TestAccounts.login(mobile, "secret12").getData();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void theBackendsImAccountSignsInAndOpensTheMainScreen() throws Exception {
        TestIMLoginActivity login = signIn(token.getHx_user(), token.getHx_pwd());

        // Peek leaves the started intent queued, so the next line can still take it.
        StubBackend.await("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TestIMMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token.getHx_user(), EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        TestIMLoginActivity login = signIn(token.getHx_user(), "wrong");

        StubBackend.await("refusal", () -> "login failed".equals(ShadowToast.getTextOfLatestToast()));
        // Checked after the toast, so the refused login has already completed.
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        assertFalse(login.isFinishing());
    }

    private static TestIMLoginActivity signIn(String user, String password) {
        // setup brings the screen to resumed before typing. The click starts a login that
        // completes asynchronously, so callers wait for its outcome.
        TestIMLoginActivity login = Robolectric.buildActivity(TestIMLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }
}
