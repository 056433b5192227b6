/*
 * Drives EaseRealmHelper's static writes and its callback-based queries for expression groups and
 * group info. Results are read by copying what each query hands to its lambda. The tests show that
 * groups come back ordered by the numeric id passed at creation and that deletes take effect on
 * re-query.
 */
package com.elvedor.android.im.easeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseGroupInfo;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The IM's Ease database (EaseRealmHelper) on the in-memory Realm replacement. */
@RunWith(RobolectricTestRunner.class)
public class EaseRealmHelperTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void expressionGroupsAreKeptSortedAndEdited() {
        // Group 9 is created before group 4, yet group 4 is listed first below, so order follows
        // the id, not insertion.
        EaseRealmHelper.createBigExpressionEmojiconGroup("later", 9, Collections.emptyList(), group -> null);
        EaseRealmHelper.createBigExpressionEmojiconGroup("first", 4,
                Collections.singletonList(EaseEmojiconItem.newBigExpressionInstance(1, 100L, "http://e/1.png")), group -> null);
        // The item added with time 200L ends up at index 0, ahead of the item created with the
        // group at time 100L.
        EaseRealmHelper.addEmojiconItemToGroup(4, 2, 200L, "http://e/2.png");

        List<EaseEmojiconGroup> groups = query();
        assertEquals("first", groups.get(0).getGroupName());
        assertEquals("later", groups.get(1).getGroupName());
        // newest expression first
        assertEquals("http://e/2.png", groups.get(0).getEmojiconList().get(0).getBigIconPath());
        assertEquals(2, groups.get(0).getEmojiconList().size());

        // The item is removed by its URL and the group by its id, leaving one group with its one
        // original item.
        EaseRealmHelper.deleteEmojiconItemFromGroup(4, "http://e/2.png");
        EaseRealmHelper.deleteEmojiconGroupByGroupId(9);
        groups = query();
        assertEquals(1, groups.size());
        assertEquals(1, groups.get(0).getEmojiconList().size());
    }

    @Test
    public void groupInfoIsUpdatedByItsPrimaryKey() {
        EaseGroupInfo info = new EaseGroupInfo();
        info.setHx_group_id("g1");
        info.setGroupname("Cats");
        EaseRealmHelper.saveOrUpdateEaseGroupInfo(info);
        EaseRealmHelper.updateEaseGroupName("g1", "Dogs");

        List<String> names = new ArrayList<>();
        // The lookup goes by hx group id, the primary key set above, and sees the rename.
        EaseRealmHelper.queryEaseGroupInfoById("g1", found -> {
            names.add(found.getGroupname());
            return null;
        });
        // An unknown id still invokes the callback, with null.
        EaseRealmHelper.queryEaseGroupInfoById("missing", found -> {
            assertNull(found);
            return null;
        });
        assertEquals(Collections.singletonList("Dogs"), names);
    }

    /**
     * The assertions right after the call need the callback to have run before
     * queryAllEmojiconGroups returned.
     */
    private static List<EaseEmojiconGroup> query() {
        List<EaseEmojiconGroup> result = new ArrayList<>();
        EaseRealmHelper.queryAllEmojiconGroups(groups -> {
            result.addAll(groups);
            return null;
        });
        return result;
    }
}
