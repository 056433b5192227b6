/*
 * Builds the pages and tab labels of a paged emoji panel from a list of emoji groups.
 * setEmojiTabData fills the list, and getCount, getViewForPage and getViewForTab all index into it
 * by position. Each page inflates a fresh grid whose column count, cell list and delete button
 * depend on whether the group type is NORMAL. Add, delete and grid clicks are passed to
 * emojiconPagerViewListener.
 */
package com.elvedor.android.im.easeui.widget.emojicon

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.elvedor.android.commonres.util.CommonGridItemDecoration
import com.elvedor.android.im.easeui.R
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem
import com.elvedor.android.im.easeui.domain.EaseEmojiconType

import io.galvafen.library.mvp.util.UIUtils
import io.library.android.indicator.IndicatorViewPager
import io.library.android.recyclerview.LQRRecyclerView

/**
 * Emoji3区第一级Tab 标签适配
 */
class EmojiPagerTabAdapter(val context: Context, val emojiconColumns: Int,
                           val bigEmojiconColumns: Int) : IndicatorViewPager.IndicatorViewPagerAdapter() {

    val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Each page's grid adapter gets a copy of this listener when the page is built, but the add
     * and delete clicks read this field when they fire.
     */
    var emojiconPagerViewListener: EaseEmojiconPagerViewListener? = null

    private val groupEntities: MutableList<EaseEmojiconGroup> = mutableListOf()

    /**
     * Only swaps the list. Nothing here notifies the pager, so the caller has to trigger a
     * refresh.
     */
    fun setEmojiTabData(newData: List<EaseEmojiconGroup>) {
        groupEntities.clear()
        groupEntities.addAll(newData)
    }

    /**
     * Ignores the argument and always passes false, so looping stays off.
     */
    override fun setLoop(loop: Boolean) {
        super.setLoop(false)
    }

    override fun getViewForPage(position: Int, convertView: View?, container: ViewGroup?): View {
        val view = layoutInflater.inflate(R.layout.ease_chat_emoji_tab_fragment, container, false)
        var emojiconList: MutableList<EaseEmojiconItem>
        // Position must be within groupEntities, or this throws.
        val groupEntity = groupEntities[position]
        val recyclerView = view.findViewById<LQRRecyclerView>(R.id.rvEmoji)
        val mAdapter = EaseEmojiTabAdapter(context)
        mAdapter.emojiconPagerViewListener = emojiconPagerViewListener
        // The lambda captures this page's group, so an add click reports the group the page was
        // built for.
        mAdapter.exprAddClick = {
            emojiconPagerViewListener?.onExprAddClicked(groupEntity)
        }
        recyclerView.adapter = mAdapter
        // Grid spacing is 7dp, drawn in the chat input area color.
        val gridItemDecoration = CommonGridItemDecoration(UIUtils.dip2Px(7), UIUtils.getColor(R.color.bg_chat_input_area))
        recyclerView.removeItemDecoration(gridItemDecoration)
        recyclerView.addItemDecoration(gridItemDecoration)

        // A NORMAL group gets emojiconColumns, and every other type, BIG_EXPRESSION included, gets
        // bigEmojiconColumns.
        recyclerView.setColumn(if (EaseEmojiconType.NORMAL.name == groupEntity.type) emojiconColumns else bigEmojiconColumns)
        recyclerView.notifyRecyclerViewChanged()
        emojiconList = mutableListOf()
        if (EaseEmojiconType.NORMAL.name == groupEntity.type) {
            // A NORMAL group of 20 emojis yields 22 cells: its items followed by two empty
            // placeholders.
            emojiconList.addAll(groupEntity.emojiconList)
            //长度不⾜补位的空格
            emojiconList.add(EaseEmojiconItem.newEmptyNormalEmojiconItem())
            emojiconList.add(EaseEmojiconItem.newEmptyNormalEmojiconItem())
        } else if (EaseEmojiconType.BIG_EXPRESSION.name == groupEntity.type) {
            //添加按钮显示
            if (groupEntity.emojiconList != null && !groupEntity.emojiconList.isEmpty()) {
                // The add button always comes first, so an empty or null list still shows one add
                // cell. Types other than NORMAL and BIG_EXPRESSION leave the grid empty.
                emojiconList.add(EaseEmojiconItem.newAddBtnInstance())
                emojiconList.addAll(groupEntity.emojiconList)
            } else {
                emojiconList.add(EaseEmojiconItem.newAddBtnInstance())
            }
        }
        mAdapter.setData(emojiconList)

        //根据类型显示隐藏删除按钮
        val layout1 = view.findViewById<FrameLayout>(R.id.ivDeleteEmoji)
        // Only NORMAL pages show the delete button.
        if (EaseEmojiconType.NORMAL.name == groupEntity.type) {
            layout1.visibility = View.VISIBLE
        } else {
            layout1.visibility = View.GONE
        }
        layout1.setOnClickListener {
            emojiconPagerViewListener?.onDeleteImageClicked()
        }
        return view
    }

    override fun getViewForTab(position: Int, convertView: View?, container: ViewGroup?): View {
        // Reuses convertView when it is given. The layout root must be a TextView, or the cast
        // below throws.
        val tabItemView: View = convertView ?: layoutInflater.inflate(R.layout.ease_selection_emoji_pager_tab, container, false)
        val tvTabName = tabItemView as TextView
        tvTabName.text = getPageTitle(position)
        changeTextViewStyle(tvTabName)
        return tabItemView
    }

    private fun changeTextViewStyle(textView: TextView) {
        textView.setPadding(UIUtils.dip2Px(3), UIUtils.dip2Px(5), UIUtils.dip2Px(3), UIUtils.dip2Px(5))
        // The width is the measured text width plus 15dp; the horizontal padding is 3dp per side.
        textView.width = getTextWidth(textView) + UIUtils.dip2Px(15)
    }

    override fun getCount(): Int {
        return groupEntities.size
    }

    private fun getTextWidth(text: TextView?): Int {
        if (text == null) {
            return 0
        }
        val bounds = Rect()
        val string = text.text.toString()
        text.paint.getTextBounds(string, 0, string.length, bounds)
        // Gives the right edge of the drawn text; for example, left 2 and width 40 give 42.
        return bounds.left + bounds.width()
    }

    private fun getPageTitle(position: Int): CharSequence {
        val groupEntity = groupEntities[position]
        return groupEntity.groupName
    }

    /**
     * Reports every page as changed, so pages are not kept across data updates.
     */
    override fun getItemPosition(`object`: Any?): Int {
        return PagerAdapter.POSITION_NONE
    }

}
