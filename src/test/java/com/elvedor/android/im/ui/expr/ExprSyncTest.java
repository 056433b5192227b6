/*
 * Checks that expression groups stored on the backend reach the device at sign-in. An account is
 * registered, two groups and one expression are created through the API with its token, and then
 * the app's sign-in screen is driven. After that, the device's Realm groups are compared with what
 * was created. createOnServer creates one group and returns its backend id.
 */
package com.elvedor.android.im.ui.expr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.ui.auth.IncSignInActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Signing in brings the account's expression groups, kept by the backend, onto the device. */
@RunWith(RobolectricTestRunner.class)
public class ExprSyncTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
        ExprTesting.forgetServices();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void signingInBringsTheGroupsAndTheirExpressions() throws Exception {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, "secret1");
        // what the account saved on another device
        String token = TestAccounts.login(mobile, "secret1").getData().getToken();
        // The groups are created in this order, which the assertion below expects back on the
        // device.
        createOnServer(token, "搞笑");
        int cute = createOnServer(token, "可爱");
        String url = StubBackend.server().getApiBaseUrl() + "/v1/file?id=elsewhere";
        // The expression goes only into the second group, by its numeric id, with an image URL on
        // the test backend.
        TestGroups.call(token, "POST", "v1/create/face", Map.of("id", String.valueOf(cute), "image", url));

        // The sign-in screen is reached through its route, and the intent it starts is then built
        // into a real activity.
        ARouter.getInstance().build("/iInc/SignIn").navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IncSignInActivity signIn = Robolectric.buildActivity(IncSignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.et_login_phone)).setText(mobile);
        ((EditText) signIn.findViewById(R.id.et_login_password)).setText("secret1");
        signIn.findViewById(R.id.tv_login_now).performClick();

        // Waiting for the count first keeps the order assertion from running on a list that is
        // still being filled.
        StubBackend.await("the synced groups", () -> ExprTesting.localNames().size() == 2);
        assertEquals(List.of("搞笑", "可爱"), ExprTesting.localNames());
        List<String> urls = new ArrayList<>();
        for (EaseEmojiconItem item : ExprTesting.localGroup("可爱").getEmojiconList()) {
            urls.add(item.getBigIconPath());
        }
        assertEquals(List.of(url), urls);
    }

    private static int createOnServer(String token, String name) throws Exception {
        JsonObject reply = TestGroups.call(token, "POST", "v1/create/group", Map.of("name", name));
        // Any reply code other than 10000 fails the test before data.id is read.
        assertEquals(10000, reply.get("code").getAsInt());
        return reply.getAsJsonObject("data").get("id").getAsInt();
    }
}
