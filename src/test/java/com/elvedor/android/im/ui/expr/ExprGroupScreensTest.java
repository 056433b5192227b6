/*
 * Robolectric tests of the expression-group screens: creating, renaming, sorting and deleting
 * groups, saving a picture into a group, and deleting expressions from one. Each test runs under a
 * freshly signed-in account, so its groups start empty. Screens are opened by route through
 * ExprTesting.open and acted on through the toolbar button and confirm dialog. The test then waits
 * for the matching IMBusEvent seen by an Events recorder and compares local state (localNames,
 * localGroup) with the backend's (serverNames, serverExprs).
 */
package com.elvedor.android.im.ui.expr;

import static com.elvedor.android.im.ui.expr.ExprTesting.confirm;
import static com.elvedor.android.im.ui.expr.ExprTesting.createGroup;
import static com.elvedor.android.im.ui.expr.ExprTesting.localGroup;
import static com.elvedor.android.im.ui.expr.ExprTesting.localNames;
import static com.elvedor.android.im.ui.expr.ExprTesting.open;
import static com.elvedor.android.im.ui.expr.ExprTesting.row;
import static com.elvedor.android.im.ui.expr.ExprTesting.serverExprs;
import static com.elvedor.android.im.ui.expr.ExprTesting.serverNames;
import static com.elvedor.android.im.ui.expr.ExprTesting.tapToolbarButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.entity.ImExprs;
import com.elvedor.android.im.event.IMBusEvent;
import com.elvedor.android.usercenter.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The expression-group screens, signed in, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ExprGroupScreensTest {
    /**
     * A new recorder is made for each test and stopped afterwards, so has() only sees events
     * raised by the current test.
     */
    private ExprTesting.Events events;

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
        ExprTesting.forgetServices();
    }

    @Before
    public void signIn() throws Exception {
        // A new mobile number means no groups are left over from earlier tests.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        events = new ExprTesting.Events();
    }

    @After
    public void resetRouter() {
        events.stop();
        ARouter.getInstance().destroy();
    }

    @Test
    public void twoGroupsAreCreatedButNotAFiveCharacterNameOrATakenOne() throws Exception {
        CreateExprGroupActivity create = open("/iIM/CreateExprGroup", new Bundle());
        EditText name = create.findViewById(R.id.et_expr_group);
        name.setText("五个字名字");
        // The field keeps at most four characters, so a five-character name is cut to its first
        // four.
        assertEquals("五个字名", name.getText().toString());
        name.setText("");
        // An empty name leaves the create button disabled.
        assertFalse(create.findViewById(R.id.tvToolbarRightBtn).isEnabled());

        createGroup("搞笑");
        assertTrue(events.has(IMBusEvent.CREATE_EXPR_GROUP_ACTION.class));
        createGroup("可爱");

        create = open("/iIM/CreateExprGroup", new Bundle());
        ((EditText) create.findViewById(R.id.et_expr_group)).setText("搞笑");
        tapToolbarButton(create);
        // A name already used is refused with a toast, and the screen stays open for another name.
        assertEquals("您已创建同名分组（搞笑）", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        // Both lists keep creation order and hold no duplicate of 搞笑.
        assertEquals(List.of("搞笑", "可爱"), localNames());
        assertEquals(List.of("搞笑", "可爱"), serverNames());
    }

    @Test
    public void groupsAreRenamedAfterScrollingThroughThem() throws Exception {
        // Six groups are more than the 60-pixel-high list below can show at once.
        List<String> names = List.of("搞笑", "可爱", "日常", "动物", "美食", "旅行");
        for (String name : names) {
            createGroup(name);
        }
        RenameExprGroupActivity rename = open("/iIM/RenameExprGroup", new Bundle());
        RecyclerView list = rename.findViewById(R.id.rvRenameExprGroup);
        // on a list a row high, scrolling to the end and back shows other groups in recycled rows
        for (int dy : new int[] {100_000, -100_000}) {
            // Measure and layout run before each scroll so the list really is 60 pixels high; a
            // scroll of 100_000 stops at the end, and one of -100_000 stops at the start.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 60);
            list.scrollBy(0, dy);
        }
        // Before any name changes, the save button is disabled.
        assertFalse(rename.findViewById(R.id.tvToolbarRightBtn).isEnabled());
        ((EditText) row(list, 1).findViewById(R.id.et_name)).setText("萌");
        tapToolbarButton(rename);
        confirm(rename);

        // Renaming reaches the backend asynchronously, so the test waits for the event before
        // comparing.
        StubBackend.await("the renamed group", () -> events.has(IMBusEvent.RENAME_EXPR_GROUP_ACTION.class));
        assertEquals(List.of("搞笑", "萌", "日常", "动物", "美食", "旅行"), localNames());
        assertEquals(List.of("搞笑", "萌", "日常", "动物", "美食", "旅行"), serverNames());
    }

    @Test
    public void aGroupIsDraggedBelowTheNextAndTheOrderSaved() throws Exception {
        createGroup("搞笑");
        createGroup("可爱");
        createGroup("日常");
        SortExprGroupActivity sort = open("/iIM/SortExprGroup", new Bundle());
        RecyclerView list = sort.findViewById(R.id.rvSortExprGroup);
        View first = row(list, 0);
        View second = row(list, 1);

        // long-press the first row, drag it onto the second, let go
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // The target is three quarters down the second row, past its middle; for example, rows 100
        // high starting at 0 give y = 50 and to = 175.
        float to = second.getTop() + second.getHeight() * 0.75f;
        // Every event in the gesture shares the one down time, as a single touch sequence
        // requires.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling 800 ms lets the long-press delay pass, so the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + (to - y) * step / 4, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();

        tapToolbarButton(sort);
        confirm(sort);
        StubBackend.await("the saved order", () -> events.has(IMBusEvent.SORT_EXPR_GROUP_ACION.class));
        // The first group now sits after the one it was dragged onto, locally and on the backend.
        assertEquals(List.of("可爱", "搞笑", "日常"), localNames());
        assertEquals(List.of("可爱", "搞笑", "日常"), serverNames());
    }

    @Test
    public void theChosenGroupIsDeleted() throws Exception {
        createGroup("搞笑");
        createGroup("可爱");
        DelExprGroupActivity delete = open("/iIM/DelExprGroup", new Bundle());
        // Tapping the first row chooses 搞笑 for deletion.
        row(delete.findViewById(R.id.rvDelExprGroup), 0).performClick();
        tapToolbarButton(delete);
        confirm(delete);

        StubBackend.await("the deleted group", () -> events.has(IMBusEvent.DEL_EXPR_GROUP_ACTION.class));
        assertEquals(List.of("可爱"), localNames());
        assertEquals(List.of("可爱"), serverNames());
        // The screen's own list shrinks to the one remaining group.
        assertEquals(1, ((RecyclerView) delete.findViewById(R.id.rvDelExprGroup)).getAdapter().getItemCount());
        // nothing is left chosen, so the deleted group can't be sent again
        assertFalse(delete.findViewById(R.id.qmi_title_bar).findViewById(R.id.tvToolbarRightBtn).isEnabled());
    }

    @Test
    public void aPictureIsSavedIntoTheChosenGroup() throws Exception {
        createGroup("搞笑");
        createGroup("可爱");
        File picture = ExprTesting.pictureFile("saved.png", 7);
        // Index 1 is the second group created, 可爱, as the checks below show.
        ExprTesting.saveInto(1, picture);
        assertTrue(events.has(IMBusEvent.REFRESH_BIG_EXPR_ACTION.class));

        EaseEmojiconGroup group = localGroup("可爱");
        assertEquals(1, group.getEmojiconList().size());
        // The local big-icon path is the backend's image URL, and downloading it must give the
        // saved file's exact bytes.
        String url = group.getEmojiconList().get(0).getBigIconPath();
        List<ImExprs> onServer = serverExprs(group.getId());
        assertEquals(1, onServer.size());
        assertEquals(url, onServer.get(0).getImage());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        // The group that was not chosen stays empty.
        assertTrue(localGroup("搞笑").getEmojiconList().isEmpty());
    }

    @Test
    public void expressionsPickedFromAGroupAreDeleted() throws Exception {
        createGroup("搞笑");
        for (int i = 1; i <= 3; i++) {
            ExprTesting.saveInto(0, ExprTesting.pictureFile("expr" + i + ".png", i));
        }
        // The id is read before deleting so the backend's expressions can be checked afterwards.
        int groupId = localGroup("搞笑").getId();

        // the emoji panel's "delete expressions": pick the group, then the expressions
        ChooseExprGroupActivity choose = open("/iIM/DelExprs", new Bundle());
        row(choose.findViewById(R.id.rvChooseExprGroup), 0).performClick();
        tapToolbarButton(choose);
        // Confirming the group starts the delete screen and closes the chooser; ExprTesting.start
        // builds the recorded intent.
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertTrue(choose.isFinishing());
        DelExprsActivity delete = (DelExprsActivity) ExprTesting.start(next);
        RecyclerView list = delete.findViewById(R.id.rvDelExprItems);
        assertEquals(3, list.getAdapter().getItemCount());

        ((CheckBox) delete.findViewById(R.id.cb_all)).performClick();
        // Select-all picks all three expressions; tapping the first row then deselects it, giving
        // 2 and unchecking select-all.
        assertEquals("选中表情（3）", ((TextView) delete.findViewById(R.id.tv_select_count)).getText().toString());
        row(list, 0).performClick();
        assertEquals("选中表情（2）", ((TextView) delete.findViewById(R.id.tv_select_count)).getText().toString());
        assertFalse(((CheckBox) delete.findViewById(R.id.cb_all)).isChecked());
        // The deselected first item is the one expected to survive the delete.
        String kept = ((EaseEmojiconItem) ((DelExprGroupItemsAdapter) list.getAdapter()).getData().get(0)).getBigIconPath();
        delete.findViewById(R.id.tvDelBtn).performClick();
        confirm(delete);

        StubBackend.await("the deleted expressions", () -> events.has(IMBusEvent.DEL_EXPRS_ACTION.class));
        List<EaseEmojiconItem> left = localGroup("搞笑").getEmojiconList();
        assertEquals(1, left.size());
        assertEquals(kept, left.get(0).getBigIconPath());
        assertEquals(1, serverExprs(groupId).size());
        assertEquals(kept, serverExprs(groupId).get(0).getImage());
        // The screen's list also drops the two deleted expressions, leaving the kept one.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
