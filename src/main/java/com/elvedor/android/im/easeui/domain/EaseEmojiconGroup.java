package com.elvedor.android.im.easeui.domain;

import java.util.List;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A tab of the emoji panel: the built-in small emojis, or a big expression group of the user's
 * (stored in the Ease Realm by its server id, ordered by sortId).
 */
public class EaseEmojiconGroup extends RealmObject {
    @PrimaryKey
    private int id;
    private String groupName;
    private int sortId;
    /** An EaseEmojiconType name. */
    private String type;
    private RealmList<EaseEmojiconItem> emojiconList = new RealmList<>();

    public EaseEmojiconGroup() {
    }

    /** A new big expression group; it sorts by its id, so later groups come last. */
    public static EaseEmojiconGroup newBigExpressionEmojiconGroup(String name, int id, List<EaseEmojiconItem> items) {
        return createBigExprGroupWithExistId(name, items, id, id);
    }

    public static EaseEmojiconGroup createBigExprGroupWithExistId(String name, List<EaseEmojiconItem> items, int sortId, int id) {
        EaseEmojiconGroup group = new EaseEmojiconGroup();
        group.id = id;
        group.groupName = name;
        group.sortId = sortId;
        group.type = EaseEmojiconType.BIG_EXPRESSION.name();
        group.emojiconList.addAll(items);
        return group;
    }

    public static EaseEmojiconGroup newNormalEmojiconGroup(String name, List<EaseEmojiconItem> items) {
        EaseEmojiconGroup group = new EaseEmojiconGroup();
        group.groupName = name;
        group.type = EaseEmojiconType.NORMAL.name();
        group.emojiconList.addAll(items);
        return group;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RealmList<EaseEmojiconItem> getEmojiconList() {
        return emojiconList;
    }

    public void setEmojiconList(RealmList<EaseEmojiconItem> emojiconList) {
        this.emojiconList = emojiconList;
    }
}
