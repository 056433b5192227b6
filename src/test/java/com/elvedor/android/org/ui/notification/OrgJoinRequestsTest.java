/*
 * Tests the join-request path for groups whose join way is Verify, from the applicant's request to
 * the owner's decision and back. An application is sent either through the request screen or
 * straight through OrgService. The owner then signs in, opens the managers' inbox through its
 * ARouter path and approves or denies from the first row's detail. Each next screen is built from
 * the intent the previous one started, since Robolectric does not launch it. The group setup and
 * the search helpers come from OrgSearchActivityTest, which leaves the member account signed in.
 */
package com.elvedor.android.org.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.util.UIHelper;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.org.R;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.org.api.OrgService;
import com.elvedor.android.org.ui.search.OrgRequestJoinGroupActivity;
import com.elvedor.android.org.ui.search.OrgSearchActivityTest;
import com.elvedor.android.usercenter.TestWallets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OrgJoinRequestsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // the loading HUD is kept in a static: none may outlive its test
        UIHelper.hideLoading();
        // Also drops the router's process-wide instance, so routes resolve afresh in the next
        // test.
        ARouter.getInstance().destroy();
    }

    @Test
    public void aVerifyRequestTheOwnerApprovesAddsTheMember() throws Exception {
        // Verify(true) makes the search screen's join button open the request screen with a
        // verification field.
        OrgSearchActivityTest.Group group = OrgSearchActivityTest.group("验证组", new com.elvedor.android.org.api.OrgJoinWay.Verify(true));
        OrgRequestJoinGroupActivity request = OrgSearchActivityTest.request(OrgSearchActivityTest.searchAndJoin(group));
        ((EditText) request.findViewById(R.id.et_group_verification)).setText("我是小王");
        request.findViewById(R.id.tv_submit).performClick();
        // The request screen finishing is the sign that the application was sent.
        StubBackend.await("the application", request::isFinishing);

        // Switches the session to the owner so the inbox lists the pending application.
        TestGroups.signIn(group.owner, "secret1");
        OrgNotificationDetailForManagersActivity detail = openManagersDetail("待审核");
        StubBackend.await("the verify message", () -> TestWallets.texts(detail.getWindow().getDecorView()).contains("我是小王"));
        detail.findViewById(R.id.tv_accept).performClick();
        StubBackend.await("the approval", detail::isFinishing);
        // An approval finishes the detail screen with RESULT_OK and puts the applicant in the IM
        // group.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(OrgSearchActivityTest.isMember(group));
    }

    @Test
    public void aDeniedApplicantSeesTheReason() throws Exception {
        OrgSearchActivityTest.Group group = OrgSearchActivityTest.group("拒绝组", new com.elvedor.android.org.api.OrgJoinWay.Verify(true));
        // Sent through the API as the signed-in account, which group() leaves as the member.
        assertTrue(OrgService.Companion.getOrgServiceAPI().issueApplyJoinGroup(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("hx_group_id", group.hxGroupId, "is_verify", "1", "verify", "让我进去"))).blockingFirst().isSuccessful());

        TestGroups.signIn(group.owner, "secret1");
        OrgNotificationDetailForManagersActivity detail = openManagersDetail("待审核");
        // The detail fills in asynchronously, so the test waits for the deny button to exist.
        StubBackend.await("the pending view", () -> detail.findViewById(R.id.tv_deny) != null);
        detail.findViewById(R.id.tv_deny).performClick();
        // Denying opens a dialog that takes a reason and a checkbox before it is confirmed.
        View dialog = dialogView(detail);
        ((EditText) dialog.findViewById(R.id.etDialogBody)).setText("人数已满");
        ((CheckBox) dialog.findViewById(R.id.cb_check)).setChecked(true);
        dialog.findViewById(R.id.confirmBtn).performClick();
        StubBackend.await("the denial", detail::isFinishing);
        assertFalse(OrgSearchActivityTest.isMember(group));

        // Switches to the applicant, whose own inbox must show the row as "已拒绝".
        TestGroups.signIn(group.member, "secret1");
        OrgNotificationsForApplierActivity mine = (OrgNotificationsForApplierActivity) open(ARouterPathConstants.PATH_ORG_APPLIER_NOTIFICATION);
        RecyclerView list = mine.findViewById(R.id.rv_org_notifications);
        StubBackend.await("the denied row", () -> {
            OrgSearchActivityTest.layout(list);
            return TestWallets.texts(list).contains("已拒绝");
        });
        list.getChildAt(0).performClick();
        Intent next = shadowOf(mine).getNextStartedActivityForResult().intent;
        OrgNotificationDetailForApplierActivity own = Robolectric.buildActivity(OrgNotificationDetailForApplierActivity.class, next).setup().get();
        // The applicant's detail shows the reason after the "被拒理由：" label.
        StubBackend.await("the reason", () -> TestWallets.texts(own.getWindow().getDecorView()).contains("被拒理由：人数已满"));
    }

    /** Opens the managers' inbox at its route and the first row's detail, whose state shows as stateText. */
    static OrgNotificationDetailForManagersActivity openManagersDetail(String stateText) throws Exception {
        // Opens the inbox the way the app does, through its ARouter path.
        OrgNotificationsForManagersActivity inbox = (OrgNotificationsForManagersActivity) open(ARouterPathConstants.PATH_ORG_NOTIFICATION);
        RecyclerView list = inbox.findViewById(R.id.rv_org_notifications);
        StubBackend.await("the request row", () -> {
            // RecyclerView adds no child rows under Robolectric until it is measured and laid out,
            // so every poll lays the list out again.
            OrgSearchActivityTest.layout(list);
            return TestWallets.texts(list).contains(stateText);
        });
        // The row asked for is assumed to be the first one; the tests here have only one
        // application.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(inbox).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(OrgNotificationDetailForManagersActivity.class, next).setup().get();
    }

    /** Starts the activity at an ARouter path as the app does and builds it from the intent. */
    static FragmentActivity open(String path) throws Exception {
        // ARouter's navigation records a started activity, and its class is read from the intent's
        // component; asSubclass throws ClassCastException if that class is not a FragmentActivity.
        ARouter.getInstance().build(path).navigation();
        Intent intent = OrgSearchActivityTest.nextStarted();
        Class<? extends FragmentActivity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(FragmentActivity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static View dialogView(FragmentActivity activity) {
        // Idles the main looper so a dialog shown by the last click is attached, then returns the
        // decor view of the first DialogFragment that has a dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog shown");
    }
}
