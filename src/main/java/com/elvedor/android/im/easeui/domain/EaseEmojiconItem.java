package com.elvedor.android.im.easeui.domain;

import io.realm.RealmObject;

/**
 * One item of the emoji panel (stored in the Ease Realm for big expressions): a small emoji (icon
 * and text), a big expression (image address and creation time), or the "add" cell.
 */
public class EaseEmojiconItem extends RealmObject {
    private int id;
    /** An EaseEmojiconType name. */
    private String type;
    private String bigIconPath;
    private long createTimestamp;
    /** Drawable of a small emoji. */
    private int icon;
    private String name;
    /** The text a small emoji stands for in a message. */
    private String emojiText;

    public EaseEmojiconItem() {
    }

    public static EaseEmojiconItem newBigExpressionInstance(int id, long createTimestamp, String url) {
        EaseEmojiconItem item = new EaseEmojiconItem();
        item.id = id;
        item.type = EaseEmojiconType.BIG_EXPRESSION.name();
        item.createTimestamp = createTimestamp;
        item.bigIconPath = url;
        return item;
    }

    /** A blank cell that pads a page of small emojis. */
    public static EaseEmojiconItem newEmptyNormalEmojiconItem() {
        EaseEmojiconItem item = new EaseEmojiconItem();
        item.type = EaseEmojiconType.NORMAL.name();
        return item;
    }

    public static EaseEmojiconItem newAddBtnInstance() {
        EaseEmojiconItem item = new EaseEmojiconItem();
        item.type = EaseEmojiconType.ADD.name();
        return item;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBigIconPath() {
        return bigIconPath;
    }

    public void setBigIconPath(String bigIconPath) {
        this.bigIconPath = bigIconPath;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmojiText() {
        return emojiText;
    }

    public void setEmojiText(String emojiText) {
        this.emojiText = emojiText;
    }
}
