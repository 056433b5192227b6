/*
 * Binds each emoticon group to one row of the sort list, showing only the group's name. The
 * activity reorders and swaps the adapter's data list directly.
 */
package com.elvedor.android.im.ui.expr

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.elvedor.android.im.R
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

class SortExprGroupAdapter(context: Context, data: MutableList<EaseEmojiconGroup>)
    : LQRAdapterForRecyclerView<EaseEmojiconGroup>(context, data, R.layout.im_rv_item_sort_expr_group) {

    override fun convert(helper: LQRViewHolderForRecyclerView, item: EaseEmojiconGroup, position: Int) {
        // Forces every row to the full display width and a height of 45 dp. A null groupName shows
        // as empty text.
        helper.getView<FrameLayout>(R.id.flItemExprGroup).layoutParams = LinearLayout.LayoutParams(UIUtils.getDisplayWidth(), UIUtils.dip2Px(45)) as ViewGroup.LayoutParams
        helper.setText(R.id.tv_name, item.groupName ?: "")
    }
}
