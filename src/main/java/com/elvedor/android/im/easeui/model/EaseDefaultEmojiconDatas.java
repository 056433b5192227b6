/*
 * Builds the default group's small emojis once, when the class loads, by pairing emojis[i] with
 * icons[i]. Every call to getData returns that same array.
 */
package com.elvedor.android.im.easeui.model;

import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.domain.EaseEmojiconType;

/**
 * The built-in small emojis of the panel's default group: the text each stands for in a message and
 * its drawable.
 */
public class EaseDefaultEmojiconDatas {

    /**
     * Needs at least as many entries as icons, since createData sizes the array by icons.length
     * and indexes this array with the same i.
     */
    private static final String[] emojis = new String[]{
            "[微笑]", "[大笑]", "[害羞]", "[流泪]", "[生气]", "[惊讶]", "[得意]", "[可爱]",
            "[再见]", "[点赞]", "[握手]", "[爱心]", "[玫瑰]", "[蛋糕]", "[礼物]", "[太阳]"
    };

    private static final int[] icons = new int[]{
            R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3, R.drawable.ee_4,
            R.drawable.ee_5, R.drawable.ee_6, R.drawable.ee_7, R.drawable.ee_8,
            R.drawable.ee_9, R.drawable.ee_10, R.drawable.ee_11, R.drawable.ee_12,
            R.drawable.ee_13, R.drawable.ee_14, R.drawable.ee_15, R.drawable.ee_16
    };

    /**
     * Static fields initialise in text order, so this line must stay below both arrays. Moved
     * above them, createData would read null arrays.
     */
    private static final EaseEmojiconItem[] DATA = createData();

    private static EaseEmojiconItem[] createData() {
        EaseEmojiconItem[] items = new EaseEmojiconItem[icons.length];
        for (int i = 0; i < icons.length; i++) {
            EaseEmojiconItem item = new EaseEmojiconItem();
            item.setType(EaseEmojiconType.NORMAL.name());
            item.setIcon(icons[i]);
            item.setEmojiText(emojis[i]);
            items[i] = item;
        }
        return items;
    }

    /**
     * Returns the shared array itself, not a copy, so a caller's change to it is seen by every
     * other caller.
     */
    public static EaseEmojiconItem[] getData() {
        return DATA;
    }
}
