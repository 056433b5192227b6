/*
 * Robolectric tests of the home screen's organization tab and the group creation screens, run
 * against the stub backend. Each test signs an account in, opens the home screen on the ORG tab
 * and polls with StubBackend.await until the backend's answers show up in the views. Pages inside
 * the tab are found by their orgType argument, and a fixed 480x800 layout is forced so that list
 * rows exist before their texts are read. Activity starts are only recorded by the shadow
 * application; tests take them with nextStarted and build the activity themselves.
 */
package com.elvedor.android.org.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppConstants;
import com.elvedor.android.im.ui.chat.IMChatActivity;
import com.elvedor.android.org.R;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.ui.MaterialMainActivity;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.hyphenate.chat.IMServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrgContactFragmentTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // The backend is started once for the whole class, before any test.
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        // ARouter is a process-wide singleton, so destroying it after each test keeps routing
        // state from one test out of the next.
        ARouter.getInstance().destroy();
    }

    @Test
    public void aGroupCreatedFromThePlusMenuShowsUnderCreated() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        MaterialMainActivity home = openOrgTab();
        home.findViewById(R.id.ivToolbarRightBtn).performClick();
        // The toolbar button opens a popup; idling the main looper lets it show before the latest
        // popup window is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvCreateGroup).performClick();
        // The menu click only records an intent, so the activity is built from that intent with
        // its extras.
        OrgCreateGroupActivity create = Robolectric.buildActivity(OrgCreateGroupActivity.class, nextStarted()).setup().get();

        ((EditText) create.findViewById(R.id.etGroupName)).setText("周末读书会");
        ((CheckBox) create.findViewById(R.id.cbAgree)).setChecked(true);
        create.findViewById(R.id.tvSaveBtn).performClick();
        Intent[] success = new Intent[1];
        // Saving waits on the backend, so the poll repeats until a start is recorded; the
        // one-element array lets the lambda hand the intent out.
        StubBackend.await("the success screen", () -> (success[0] = nextStarted()) != null);
        String hxGroupId = success[0].getStringExtra("hx_group_id");
        assertEquals(OrgCreateGroupSuccessActivity.class.getName(), success[0].getComponent().getClassName());
        // A new group has only its creator as a member, so its IM group has one member.
        assertEquals(1, IMServer.getInstance().getGroup(hxGroupId).members.size());

        StubBackend.await("the created list", () -> tabTexts(home, "created").contains("周末读书会"));
        OrgCreateGroupSuccessActivity done = Robolectric.buildActivity(OrgCreateGroupSuccessActivity.class, success[0]).setup().get();
        done.findViewById(R.id.tv_open_org).performClick();
        // Opening the organization from the success screen finishes that screen.
        assertTrue(done.isFinishing());
    }

    @Test
    public void aOneCharacterNameCanNotBeSaved() {
        // No sign-in is needed, because only the form's local rules are checked.
        OrgCreateGroupActivity create = Robolectric.buildActivity(OrgCreateGroupActivity.class).setup().get();
        ((CheckBox) create.findViewById(R.id.cbAgree)).setChecked(true);
        EditText name = create.findViewById(R.id.etGroupName);
        // Save needs at least two characters and the agreement box checked: "书" keeps it off, "书会"
        // turns it on, and clearing the box turns it off again.
        name.setText("书");
        assertFalse(create.findViewById(R.id.tvSaveBtn).isEnabled());
        name.setText("书会");
        assertTrue(create.findViewById(R.id.tvSaveBtn).isEnabled());
        ((CheckBox) create.findViewById(R.id.cbAgree)).setChecked(false);
        assertFalse(create.findViewById(R.id.tvSaveBtn).isEnabled());
    }

    @Test
    public void aJoinedGroupShowsUnderJoinedAndOpensItsChatAndEmptyTabsOfferTheirWay() throws Exception {
        String owner = StubBackend.newMobile();
        String member = StubBackend.newMobile();
        TestAccounts.register(member, "secret1");
        TestAccounts.signedIn(owner, "secret1");
        String hxGroupId = TestGroups.create("登山队");
        // The member applies and the owner, still signed in, approves, so the member is in the
        // group before switching accounts.
        TestGroups.addMember(hxGroupId, member, "secret1");

        // Switching to the member makes the group appear under joined and leaves created empty.
        TestGroups.signIn(member, "secret1");
        MaterialMainActivity home = openOrgTab();
        StubBackend.await("the joined list", () -> tabTexts(home, "joined").contains("登山队"));
        TestOrgDetail.clickRow(tab(home, "joined").requireView().findViewById(R.id.rv_org_groups), "登山队");
        // The joined row routes to the chat screen with the group id passed as userId.
        assertEquals(hxGroupId, TestOrgDetail.awaitRouted(IMChatActivity.class).getIntent().getStringExtra("userId"));
        StubBackend.await("the empty created tab", () -> tabTexts(home, "created").contains("暂时还没有创建任何组织哦~"));
        // The empty view's button leads to group creation.
        tab(home, "created").requireView().findViewById(R.id.v_empty_button).performClick();
        assertEquals(OrgCreateGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The home screen opened on its ORG tab, laid out so the tab pages exist. */
    static MaterialMainActivity openOrgTab() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialMainActivity.class)
                .putExtra(AppConstants.CHOOSE_MAIN_TAB, "ORG");
        MaterialMainActivity home = Robolectric.buildActivity(MaterialMainActivity.class, intent).setup().visible().get();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("ORG") instanceof OrgContactFragment);
        // Tab pages exist only after layout, so each poll lays the window out before looking for
        // both pages.
        StubBackend.await("the tab pages", () -> {
            layout(home.getWindow().getDecorView());
            return tab(home, "created") != null && tab(home, "joined") != null;
        });
        return home;
    }

    static Fragment tab(MaterialMainActivity home, String orgType) {
        // Only pages whose view exists count, so a null result means the page is not built yet.
        for (Fragment page : home.getSupportFragmentManager().findFragmentByTag("ORG").getChildFragmentManager().getFragments()) {
            Bundle arguments = page.getArguments();
            if (arguments != null && orgType.equals(arguments.getString("orgType")) && page.getView() != null) {
                return page;
            }
        }
        return null;
    }

    /** The texts the tab shows (its list rows or its empty view). */
    static java.util.List<String> tabTexts(MaterialMainActivity home, String orgType) {
        // The window is laid out first so the page has a view, then the page itself so its rows
        // are bound.
        layout(home.getWindow().getDecorView());
        View view = tab(home, orgType).requireView();
        layout(view);
        return TestWallets.texts(view);
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // 480x800 is a fixed, exact size, so results do not depend on the device configuration.
        view.layout(0, 0, 480, 800);
    }

    /** The next activity the app started, or null. */
    static Intent nextStarted() {
        // Each call removes the intent it returns, so a second call yields the start after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
