/*
 * Tests three help screens against the stub backend. The about screen shows the local version and
 * the server's text. The recommend screen copies the server's text to the clipboard and shows a
 * dialog. The feedback screen enables submit only while there is text and finishes after sending.
 * Server texts arrive asynchronously, so each test polls with StubBackend.await, and open builds
 * each screen from an explicit intent.
 */
package com.elvedor.android.usercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncHelpScreensTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aboutUsShowsTheServersTextAndTheLocalVersion() throws Exception {
        IncAboutUsActivity about = open(IncAboutUsActivity.class);

        // The version line is local, so it is checked at once, before any backend answer.
        assertEquals("版本号：1.0.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
        TextView text = about.findViewById(R.id.tv_app_about);
        // Only the start of the server's text is matched.
        StubBackend.await("the about text", () -> text.getText().toString().startsWith("瞄语是一款以群聊为中心"));
    }

    @Test
    public void recommendUsCopiesTheServersTextToTheClipboard() throws Exception {
        IncRecommendUsActivity recommend = open(IncRecommendUsActivity.class);
        TextView text = recommend.findViewById(R.id.tv_recommend_tips);
        StubBackend.await("the recommend text", () -> text.getText().toString().contains("下载瞄语"));

        // Copying fills the primary clip, and the clip's first item must equal the text shown on
        // screen.
        recommend.findViewById(R.id.tv_copy).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The loop ORs over every fragment, so any CommonActionsDialog among them counts as shown.
        boolean dialogShown = false;
        for (Fragment fragment : recommend.getSupportFragmentManager().getFragments()) {
            dialogShown |= fragment instanceof CommonActionsDialog;
        }
        assertTrue(dialogShown);
    }

    @Test
    public void feedbackIsSentOnlyWithText() throws Exception {
        // Feedback is sent by a signed-in account, so one is registered and signed in first.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncFeedbackActivity feedback = open(IncFeedbackActivity.class);
        TextView submit = feedback.findViewById(R.id.tv_submit);
        EditText text = feedback.findViewById(R.id.et_feed_back);
        // Submit starts disabled and follows the field: enabled with text, disabled again once it
        // is cleared.
        assertFalse(submit.isEnabled());

        text.setText("希望增加夜间模式");
        assertTrue(submit.isEnabled());
        text.setText("");
        assertFalse(submit.isEnabled());

        text.setText("希望增加夜间模式");
        submit.performClick();
        // The screen finishes once the backend accepts the feedback, and the latest toast must
        // carry the confirmation text.
        StubBackend.await("the feedback sent", feedback::isFinishing);
        assertEquals("我们已经收到您的建议，请勿重复提交！", ShadowToast.getTextOfLatestToast());
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // An explicit intent for the class gives the activity a starting intent without going
        // through the router.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }
}
