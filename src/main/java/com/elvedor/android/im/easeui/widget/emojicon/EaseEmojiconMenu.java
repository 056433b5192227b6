/*
 * Emoji input panel that inflates its own layout, reads its column counts from XML attributes, and
 * fills a tab bar linked to a ViewPager with emoji groups. refreshEmojiconGroup loads stored
 * groups through an asynchronous callback, puts a built-in default group in front, and passes the
 * list to initEmojiconGroups, which builds the adapter once and afterwards only replaces its data.
 * Clicks inside the pages reach the inherited listener through an inner bridge class. A button
 * opens a popup of group-management entries that route to other screens; whether the create entry
 * shows depends on the group count from the last refresh.
 */
package com.elvedor.android.im.easeui.widget.emojicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.elvedor.android.commonres.widget.pop.PopMenuController;
import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.elvedor.android.im.easeui.R;
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup;
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem;
import com.elvedor.android.im.easeui.model.EaseDefaultEmojiconDatas;
import com.elvedor.android.im.easeui.widget.EmojiTabTransitionListener;

import io.galvafen.library.mvp.arouter.ARouterUtils;
import io.galvafen.library.mvp.util.UIUtils;
import io.library.android.indicator.IndicatorViewPager;
import io.library.android.indicator.ScrollIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * emoji menu grid view
 */
public class EaseEmojiconMenu extends EaseEmojiconMenuBase {
    /**
     * Columns per page for regular emoji, 7 when the attribute is not set.
     */
    private int emojiconColumns;

    private ImageView ivAddExprMenu;

    /**
     * 是否显示新建分组菜单
     */
    private boolean showCreateExprGroupMenu = true;

    /**
     * Null until the first non-empty group list arrives, then created once and reused on every
     * later refresh.
     */
    private EmojiPagerTabAdapter emojiPagerTabAdapter;

    private Context mContext;

    public EaseEmojiconMenu(Context context) {
        super(context);
        init(context, null);
    }

    public EaseEmojiconMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EaseEmojiconMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Read from the bigEmojiconRows attribute (default 4) and passed to the adapter as its third
     * argument.
     */
    private int bigEmojiconColumns;

    private ViewPager emoji_viewpager;

    private ScrollIndicatorView tab_bar;

    /**
     * Called by all three constructors; inflating with this view as root attaches the layout's
     * children, so the findViewById calls below can find them.
     */
    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.ease_widget_emojicon, this);
        // get EaseEmojiconMenu attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EaseEmojiconMenu);
        emojiconColumns = ta.getInt(R.styleable.EaseEmojiconMenu_emojiconColumns, 7);
        bigEmojiconColumns = ta.getInt(R.styleable.EaseEmojiconMenu_bigEmojiconRows, 4);
        // The TypedArray must be recycled once its values are read.
        ta.recycle();

        emoji_viewpager = findViewById(R.id.emoji_viewpager);
        tab_bar = findViewById(R.id.tab_bar);
        ivAddExprMenu = findViewById(R.id.ivAddExpr);
        // The method reference passes the clicked icon, which becomes the popup's anchor.
        ivAddExprMenu.setOnClickListener(this::showExprMorePopMenu);
    }

    @Override
    public void refreshEmojiconGroup() {
        // The groups arrive in a callback, and returning null satisfies its return type. The
        // default group is always at index 0, so stored groups start at tab 1; for example, 3
        // stored groups give 4 tabs.
        EaseRealmHelper.queryAllEmojiconGroups(result -> {
            List<EaseEmojiconGroup> easeEmojiconGroups = new ArrayList<>();
            EaseEmojiconGroup easeEmojiconGroup = EaseEmojiconGroup.newNormalEmojiconGroup("默认", Arrays.asList(EaseDefaultEmojiconDatas.getData()));
            easeEmojiconGroups.add(easeEmojiconGroup);
            easeEmojiconGroups.addAll(result);
            initEmojiconGroups(easeEmojiconGroups);
            return null;
        });
    }

    /**
     * Bridges adapter events to the host: paging callbacks are ignored, and click events are
     * forwarded only when a listener is set.
     */
    private class EmojiconPagerViewListener implements EaseEmojiconPagerViewListener {

        @Override
        public void onPagerViewInited(int groupMaxPageSize, int firstGroupPageSize) {
        }

        @Override
        public void onGroupPagePostionChangedTo(int position) {
        }

        @Override
        public void onGroupInnerPagePostionChanged(int oldPosition, int newPosition) {
        }

        @Override
        public void onGroupMaxPageSizeChanged(int maxSize) {

        }

        @Override
        public void onGroupPositionChanged(int oldGroupPosition, int newGroupPosition) {
        }

        @Override
        public void onDeleteImageClicked() {
            if (listener != null) {
                listener.onDeleteImageClicked();
            }
        }

        @Override
        public void onExpressionClicked(EaseEmojiconItem emojicon) {
            if (listener != null) {
                listener.onExpressionClicked(emojicon);
            }
        }

        @Override
        public void onExprAddClicked(EaseEmojiconGroup group) {
            if (listener != null) {
                listener.onExprAddClicked(group);
            }
        }
    }

    /**
     * A null or empty list returns at once, leaving the previous tabs and the create-menu flag
     * unchanged.
     */
    private void initEmojiconGroups(List<EaseEmojiconGroup> easeEmojiconGroups) {
        if (easeEmojiconGroups == null || easeEmojiconGroups.size() == 0)
            return;
        //已有10个分组时，隐藏新建分组菜单
        if (10 == easeEmojiconGroups.size()) {
            // Only a count of exactly 10 hides the create entry; any other count turns it back on.
            showCreateExprGroupMenu = false;
        } else {
            showCreateExprGroupMenu = true;
        }
        // Keeps every group page alive beside the current one: with 4 groups the limit is 3, and
        // with 1 group it is 0.
        emoji_viewpager.setOffscreenPageLimit(easeEmojiconGroups.size() - 1);
        if (emojiPagerTabAdapter == null) {
            // IndicatorViewPager links the tab bar to the pager, so selecting a tab and swiping
            // stay in step.
            IndicatorViewPager tabBarPager = new IndicatorViewPager(tab_bar, emoji_viewpager);
            tabBarPager.setClickIndicatorAnim(false);
            tabBarPager.setIndicatorOnTransitionListener(new EmojiTabTransitionListener()
                    .setColor(UIUtils.getColor(R.color.common_white_full), UIUtils.getColor(R.color.bg_chat_input_area)));
            emojiPagerTabAdapter = new EmojiPagerTabAdapter(mContext, emojiconColumns, bigEmojiconColumns);
            emojiPagerTabAdapter.setEmojiconPagerViewListener(new EmojiconPagerViewListener());
            emojiPagerTabAdapter.setEmojiTabData(easeEmojiconGroups);
            tabBarPager.setAdapter(emojiPagerTabAdapter);
        }
        // Runs on every call, including the first, so a refresh only swaps the data and redraws.
        emojiPagerTabAdapter.setEmojiTabData(easeEmojiconGroups);
        emojiPagerTabAdapter.notifyDataSetChanged();
    }

    /**
     * 表情更多管理
     */
    private void showExprMorePopMenu(View clickView) {
        // Inflated fresh on each click, so the create entry's visibility matches the flag at the
        // moment of the click.
        View rootView = View.inflate(mContext, R.layout.ease_menu_chat_expr, null);
        if (showCreateExprGroupMenu) {
            rootView.findViewById(R.id.tvCreateExprGroup).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.tvCreateExprGroup).setVisibility(View.GONE);
        }
        PopMenuController popMenu = new PopMenuController.Builder(mContext)
                .setView(rootView)
                .setAnchorView(clickView)
                .setOrientation(LinearLayout.HORIZONTAL)
                .setCornerRadius(10f)
                .setOutsideTouchable(true)
                .build();
        popMenu.show();

        // Each entry first dismisses the popup and then opens its route; an id not matched here
        // does nothing.
        View.OnClickListener onClickListener = v -> {
            popMenu.dismiss();
            int id = v.getId();
            if (id == R.id.tvCreateExprGroup) {
                ARouterUtils.navigationWithDefaultAnim("/iIM/CreateExprGroup", -1, null);
            } else if (id == R.id.tvSortExprGroup) {
                ARouterUtils.navigationWithDefaultAnim("/iIM/SortExprGroup", -1, null);
            } else if (id == R.id.tvRenameExprGroup) {
                ARouterUtils.navigationWithDefaultAnim("/iIM/RenameExprGroup", -1, null);
            } else if (id == R.id.tvDelExprGroup) {
                ARouterUtils.navigationWithDefaultAnim("/iIM/DelExprGroup", -1, null);
            } else if (id == R.id.tvDelExprs) {
                ARouterUtils.navigationWithDefaultAnim("/iIM/DelExprs", -1, null);
            }
        };
        // One shared listener serves all five entries and tells them apart by view id.
        rootView.findViewById(R.id.tvCreateExprGroup).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.tvSortExprGroup).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.tvRenameExprGroup).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.tvDelExprGroup).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.tvDelExprs).setOnClickListener(onClickListener);

    }

}
