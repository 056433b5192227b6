package com.elvedor.android.im.ui.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.im.api.IMService;
import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.entity.ImExprGroup;
import com.elvedor.android.im.entity.ImExprs;

import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper for the expression screens: opening them through their routes, their toolbar button
 * and confirm dialogs, the groups as the device (Ease Realm) and the backend keep them, and the bus
 * events they post.
 */
public final class ExprTesting {

    private ExprTesting() {
    }

    /**
     * Call from @BeforeClass: the IM and upload services are built once, by the first app that uses
     * them; they are built again so that they talk to the stand-in backend.
     */
    public static void forgetServices() throws Exception {
        StubBackend.forgetService("com.elvedor.android.im.api.IMService$Companion", "imServiceAPI$delegate", IMService.class);
        StubBackend.forgetService("com.elvedor.android.commonres.app.service.CoreService$Companion", "coreServiceAPI$delegate",
                com.elvedor.android.commonres.app.service.CoreService.class);
    }

    /** Navigates to the route as the app does and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(String path, Bundle extras) {
        ARouter.getInstance().build(path).with(extras).navigation(RuntimeEnvironment.getApplication());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (T) start(next);
    }

    /** Starts the screen an intent names. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the screen's toolbar text button. */
    public static void tapToolbarButton(Activity screen) {
        View button = screen.findViewById(R.id.qmi_title_bar).findViewById(R.id.tvToolbarRightBtn);
        assertTrue("the toolbar button is enabled", button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the CommonActionsDialog the screen shows. */
    public static void confirm(FragmentActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        dialog.findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at position of a list that has been laid out. */
    public static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    /** Creates a group through the create screen and waits for it to close. */
    public static void createGroup(String name) throws InterruptedException {
        CreateExprGroupActivity create = open("/iIM/CreateExprGroup", new Bundle());
        ((android.widget.EditText) create.findViewById(com.elvedor.android.im.R.id.et_expr_group)).setText(name);
        tapToolbarButton(create);
        StubBackend.await("the created group " + name, create::isFinishing);
    }

    /** Saves the picture into the group at that row, as "add to expressions" does (/iIM/DelExprs with newBigExprPath). */
    public static void saveInto(int groupRow, File picture) throws InterruptedException {
        Bundle extras = new Bundle();
        extras.putString("newBigExprPath", picture.getAbsolutePath());
        ChooseExprGroupActivity choose = open("/iIM/DelExprs", extras);
        chooseAndSave(choose, groupRow);
    }

    /** Picks the group at that row on the group chooser and waits until the picture is saved. */
    public static void chooseAndSave(ChooseExprGroupActivity choose, int groupRow) throws InterruptedException {
        row(choose.findViewById(com.elvedor.android.im.R.id.rvChooseExprGroup), groupRow).performClick();
        tapToolbarButton(choose);
        StubBackend.await("the saved expression", choose::isFinishing);
    }

    /** The group names on the device, in their sort order. */
    public static List<String> localNames() {
        List<String> names = new ArrayList<>();
        EaseRealmHelper.queryAllEmojiconGroups(groups -> {
            for (EaseEmojiconGroup group : groups) {
                names.add(group.getGroupName());
            }
            return kotlin.Unit.INSTANCE;
        });
        return names;
    }

    /** The device's group with this name. */
    public static EaseEmojiconGroup localGroup(String name) {
        List<EaseEmojiconGroup> found = new ArrayList<>();
        EaseRealmHelper.queryAllEmojiconGroups(groups -> {
            for (EaseEmojiconGroup group : groups) {
                if (group.getGroupName().equals(name)) {
                    found.add(group);
                }
            }
            return kotlin.Unit.INSTANCE;
        });
        assertEquals("one group named " + name, 1, found.size());
        return found.get(0);
    }

    /** The backend's groups for the signed-in user, in their sort order. */
    public static List<ImExprGroup> serverGroups() {
        return IMService.Companion.getImServiceAPI().issueGetExprGroups(1, 100).blockingFirst().getPageableData();
    }

    public static List<String> serverNames() {
        List<String> names = new ArrayList<>();
        for (ImExprGroup group : serverGroups()) {
            names.add(group.getName());
        }
        return names;
    }

    /** The backend's expressions in a group, newest first. */
    public static List<ImExprs> serverExprs(int groupId) {
        return IMService.Companion.getImServiceAPI().issueGetExprsByGroupId(String.valueOf(groupId), 1, 100)
                .blockingFirst().getPageableData();
    }

    /** A small picture file (a PNG-like byte pattern, each file different) in the app's cache. */
    public static File pictureFile(String name, int seed) throws IOException {
        byte[] bytes = new byte[512];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * seed);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Records the bus events posted while it is registered. */
    public static final class Events {
        final List<Object> posted = new CopyOnWriteArrayList<>();

        public Events() {
            BusProvider.getInstance().register(this);
        }

        @Subscribe
        public void on(Object event) {
            posted.add(event);
        }

        public boolean has(Class<?> type) {
            for (Object event : posted) {
                if (type.isInstance(event)) {
                    return true;
                }
            }
            return false;
        }

        public void stop() {
            BusProvider.getInstance().unregister(this);
        }
    }
}
