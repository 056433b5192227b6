/*
 * Binds each emoji group as a row showing its name and a checkbox, and keeps a single-choice
 * selection. Checking a row replaces the selection, unchecking removes it, and the whole set is
 * then passed to chooseCallBack. Other rows only uncheck visually when the owner re-binds the list
 * after that callback.
 */
package com.elvedor.android.im.ui.expr

import android.content.Context
import android.widget.CheckBox
import com.elvedor.android.im.R
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

/**
 * 删除表情分组 Adapter
 */
class DelExprGroupAdapter(context: Context, data: MutableList<EaseEmojiconGroup>) : LQRAdapterForRecyclerView<EaseEmojiconGroup>(context, data, R.layout.im_rv_item_del_expr_group) {
    private var selectedFilters = linkedSetOf<EaseEmojiconGroup>()
    var chooseCallBack: ((Set<EaseEmojiconGroup>) -> Unit)? = null

    override fun convert(helper: LQRViewHolderForRecyclerView, item: EaseEmojiconGroup, position: Int) {
        helper.setText(R.id.tv_name, item.groupName ?: "")

        val cbChoose = helper.getView<CheckBox>(R.id.cb_expr)
        // The listener is detached before isChecked is set, so restoring state on a recycled view
        // does not fire the listener of the row previously bound there.
        cbChoose.setOnCheckedChangeListener(null)
        cbChoose.isChecked = selectedFilters.contains(item)
        cbChoose.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Clearing first keeps at most one group selected; for example, checking B while A
                // is selected leaves only {B}.
                selectedFilters.clear()
                selectedFilters.add(item)
            } else {
                selectedFilters.remove(item)
            }
            chooseCallBack?.invoke(selectedFilters)
        }
        // A tap anywhere on the row toggles the checkbox through performClick, which fires the
        // listener above.
        helper.itemView.setOnClickListener {
            if (cbChoose.isEnabled) {
                cbChoose.performClick()
            }
        }
    }
}
