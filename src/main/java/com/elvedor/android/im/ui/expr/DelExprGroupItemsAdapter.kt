/*
 * Binds emoji items as image rows with checkboxes for multi-choice deletion. selectedFilters is
 * public and can be filled or emptied in one call. chooseCallBack carries no data, so the owner
 * reads selectedFilters after each change. Images load from a URL or from a local file, depending
 * on the stored path.
 */
package com.elvedor.android.im.ui.expr

import android.content.Context
import android.widget.CheckBox
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elvedor.android.im.R
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import java.io.File

/**
 * 删除分组内表情 Adapter
 */
class DelExprGroupItemsAdapter(context: Context, data: MutableList<EaseEmojiconItem>) : LQRAdapterForRecyclerView<EaseEmojiconItem>(context, data, R.layout.im_rv_item_del_expr_group_items) {
    /**
     * A list rather than a set, so contains and remove depend on EaseEmojiconItem equality.
     */
    var selectedFilters = mutableListOf<EaseEmojiconItem>()
    var chooseCallBack: (() -> Unit)? = null

    /**
     * Re-binds every row so all checkboxes show unchecked. It does not invoke chooseCallBack, so
     * the caller must update its own state.
     */
    fun clearChooseAll() {
        selectedFilters.clear()
        notifyDataSetChanged()
    }
    /**
     * Selects every current item and re-binds the rows. chooseCallBack is not invoked here either.
     */
    fun setChooseAll() {
        selectedFilters.clear()
        selectedFilters.addAll(data)
        notifyDataSetChanged()
    }
    override fun convert(helper: LQRViewHolderForRecyclerView, item: EaseEmojiconItem, position: Int) {
        val cbChoose = helper.getView<CheckBox>(R.id.cb_expr)
        // The listener is detached so that setting the restored check state on a recycled view
        // does not add or remove items.
        cbChoose.setOnCheckedChangeListener(null)
        cbChoose.isChecked = selectedFilters.contains(item)
        cbChoose.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedFilters.add(item)
            } else {
                selectedFilters.remove(item)
            }
            chooseCallBack?.invoke()
        }

        val ivEmoji = helper.getView<ImageView>(R.id.iv_emoji)
        // Paths starting with "http" load as URLs and anything else as a local file; a null path
        // skips loading.
        item.bigIconPath?.let {
            if (it.startsWith("http")) {
                Glide.with(helper.context).load(it).apply(RequestOptions.placeholderOf(R.drawable.common_circle_image_loading)).into(ivEmoji)
            } else {
                Glide.with(helper.context).load(File(it)).apply(RequestOptions.placeholderOf(R.drawable.common_circle_image_loading)).into(ivEmoji)
            }
        }
        // A row tap toggles the checkbox, which updates selectedFilters through its listener.
        helper.itemView.setOnClickListener {
            if (cbChoose.isEnabled) {
                cbChoose.performClick()
            }
        }
    }
}
