package com.elvedor.android.org.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.aidl.IMServiceAIDL;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.im.ui.chat.IMChatActivity;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.org.ui.detail.OrgGroupDetailInfoActivity;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;

/**
 * Test helper for the group detail and management screens: an owner signed in with a group, members
 * added to it, signing in as another of these accounts, the backend's answers for one of them, and the
 * screens opened as the app opens them.
 */
public final class TestOrgDetail {
    public static final String PASSWORD = "secret1";

    private TestOrgDetail() {
    }

    /**
     * CoreService's Retrofit service (uploads, wallet balance) is made once per run, for the
     * Application of the test that first used it; it is made again for this test's Application, as
     * CoreService makes it (see AppPaymentActivityTest).
     */
    public static void coreServiceOnTheBackend() throws Exception {
        StubBackend.serviceOnTheBackend(CoreService.Companion, "coreServiceAPI$delegate", CoreService.class);
    }

    /** A new account, signed in, owning a new group named name; returns the group's hx_group_id. */
    public static String ownerWithGroup(String ownerMobile, String name) throws IOException {
        TestAccounts.signedIn(ownerMobile, PASSWORD);
        return TestGroups.create(name);
    }

    /** A new account named nick, made a member of the signed-in owner's group; returns its mobile. */
    public static String member(String hxGroupId, String nick) throws IOException {
        String mobile = StubBackend.newMobile();
        TestAccounts.register(mobile, PASSWORD);
        TestGroups.ok(call(mobile, "POST", "v1/modify/base", Map.of("nick_name", nick)));
        TestGroups.addMember(hxGroupId, mobile, PASSWORD);
        return mobile;
    }

    /** Signs in as the registered account, as TestAccounts.signedIn leaves it. */
    public static void signInAs(String mobile) {
        TestGroups.signIn(mobile, PASSWORD);
    }

    public static String userId(String mobile) {
        return TestAccounts.login(mobile, PASSWORD).getData().getUser_id();
    }

    public static String hxUser(String mobile) {
        return TestAccounts.login(mobile, PASSWORD).getData().getHx_user();
    }

    /** The backend's envelope for a call made as the account (body null for GET). */
    public static JsonObject call(String mobile, String method, String path, Map<String, String> body) throws IOException {
        return TestGroups.call(TestAccounts.login(mobile, PASSWORD).getData().getToken(), method, path, body);
    }

    /** The group's v1/check/group status as the account sees it. */
    public static JsonObject status(String mobile, String hxGroupId) throws IOException {
        return TestGroups.ok(call(mobile, "POST", "v1/check/group", Map.of("hx_group_id", hxGroupId))).getAsJsonObject("data");
    }

    /** The signed-in account's chat of the group, opened through IMServiceAIDL.openEMGroup. */
    public static IMChatActivity openChat(String hxGroupId) throws InterruptedException {
        ((IMServiceAIDL) ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()).openEMGroup(hxGroupId);
        return awaitRouted(IMChatActivity.class);
    }

    /** The detail screen, opened from the chat's toolbar. */
    public static OrgGroupDetailInfoActivity openDetail(IMChatActivity chat) throws InterruptedException {
        StubBackend.await("the chat's toolbar", () -> chat.findViewById(com.elvedor.android.R.id.ivToolbarRightBtn) != null);
        chat.findViewById(com.elvedor.android.R.id.ivToolbarRightBtn).performClick();
        OrgGroupDetailInfoActivity detail = awaitRouted(OrgGroupDetailInfoActivity.class);
        StubBackend.await("the detail", () -> !text(detail, com.elvedor.android.org.R.id.tvGroupCode).isEmpty());
        return detail;
    }

    /** The detail screen, opened as the chat's toolbar opens it. */
    public static OrgGroupDetailInfoActivity openDetail(String hxGroupId) throws InterruptedException {
        ARouter.getInstance().build(ARouterPathConstants.PATH_ORG_DETAIL_INFO).withString("hx_group_id", hxGroupId).navigation();
        OrgGroupDetailInfoActivity detail = routed(OrgGroupDetailInfoActivity.class);
        StubBackend.await("the detail", () -> !text(detail, com.elvedor.android.org.R.id.tvGroupCode).isEmpty());
        return detail;
    }

    /** The activity of this type the router started from the application (others started before it are passed over). */
    public static <T extends Activity> T routed(Class<T> type) {
        return build(type, next(type, shadowOf(RuntimeEnvironment.getApplication())::getNextStartedActivity));
    }

    /** The activity of this type that from started (others started before it are passed over). */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        return build(type, next(type, shadowOf(from)::getNextStartedActivity));
    }

    /** Waits for the router to start an activity of this type from the application. */
    public static <T extends Activity> T awaitRouted(Class<T> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        StubBackend.await("the start of " + type.getSimpleName(), () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return build(type, found[0]);
    }

    /** Waits until the activity shows a dialog fragment of this type. */
    public static void awaitDialog(FragmentActivity activity, Class<? extends DialogFragment> type) throws InterruptedException {
        StubBackend.await("a " + type.getSimpleName(), () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    return true;
                }
            }
            return false;
        });
    }

    private static Intent next(Class<?> type, java.util.function.Supplier<Intent> queue) {
        Intent intent;
        while ((intent = queue.get()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getName() + " started");
    }

    public static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Hands the result the finished screen set back to the screen that opened it for a result. */
    public static void returnResult(Activity opener, Intent request, Activity finished) {
        shadowOf(opener).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the list row showing text. */
    public static void clickRow(ViewGroup list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (TestWallets.texts(row).contains(text)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row showing " + text + " in " + TestWallets.texts(list));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
