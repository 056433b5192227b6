/*
 * Callback contract between the emoji pager and its host: paging events report group and in-group
 * page positions, while the others report a tapped emoji, a press of the delete key, or the add
 * button of a given group.
 */
package com.elvedor.android.im.easeui.widget.emojicon;

import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;

public interface EaseEmojiconPagerViewListener {
    void onPagerViewInited(int groupMaxSize, int firstGroupPageSize);

    /**
     * 当前分组变化
     */
    void onGroupPositionChanged(int oldGroupPosition, int newGroupPosition);

    /**
     * 页码切换
     */
    void onGroupPagePostionChangedTo(int position);

    /**
     * 当前分组内的页码
     */
    void onGroupInnerPagePostionChanged(int groupPosition, int position);

    void onGroupMaxPageSizeChanged(int maxSize);

    /**
     * emoji grid item 的点击事件
     */
    void onExpressionClicked(EaseEmojiconItem emojicon);

    /**
     * 删除按钮点击
     */
    void onDeleteImageClicked();

    /**
     * 表情添加按钮
     */
    void onExprAddClicked(EaseEmojiconGroup group);

}
