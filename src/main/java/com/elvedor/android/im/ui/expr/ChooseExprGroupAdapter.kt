/*
 * Binds each expression group as a name plus a checkbox and keeps at most one group in
 * selectedFilters. Each check change is reported through chooseCallBack, and the host must redraw
 * the list for other rows to reflect it.
 */
package com.elvedor.android.im.ui.expr

import android.content.Context
import android.widget.CheckBox

import com.elvedor.android.im.R
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup

import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

class ChooseExprGroupAdapter(context: Context, data: MutableList<EaseEmojiconGroup>)
    : LQRAdapterForRecyclerView<EaseEmojiconGroup>(context, data, R.layout.im_rv_item_choose_expr_group) {

    // 当前选定的表情组
    var selectedFilters: MutableSet<EaseEmojiconGroup> = mutableSetOf()
    /**
     * Receives the row's group whether it was checked or unchecked.
     */
    var chooseCallBack: ((EaseEmojiconGroup) -> Unit)? = null

    override fun convert(helper: LQRViewHolderForRecyclerView, item: EaseEmojiconGroup, position: Int) {
        helper.setText(R.id.tv_name, item.groupName ?: "")

        val cbExpr = helper.getView<CheckBox>(R.id.cb_expr)
        // Detached first so that setting the recycled checkbox's state does not fire the previous
        // row's listener.
        cbExpr.setOnCheckedChangeListener(null)
        cbExpr.isChecked = selectedFilters.contains(item)
        cbExpr.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Clearing before adding keeps the set at one element at most.
                selectedFilters.clear()
                selectedFilters.add(item)
            } else {
                selectedFilters.remove(item)
            }
            chooseCallBack?.invoke(item)
        }

        helper.itemView.setOnClickListener {
            // Routes row taps through the checkbox, so the same listener and callback run.
            if (cbExpr.isEnabled) cbExpr.performClick()
        }
    }

}
