/*
 * Binds each emoji group to a row with an EditText and reports every text change through
 * textChangeCallBack, tagged with the row's bound position. Each row keeps its current watcher in
 * the EditText tag. On rebind it removes that watcher, fills in the text and then attaches a fresh
 * one.
 */
package com.elvedor.android.im.ui.expr

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.elvedor.android.im.R
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

/**
 * @desc 修改表情分组名称的Adapter
 */
class RenameExprGroupAdapter(
    context: Context,
    data: List<EaseEmojiconGroup>
) : LQRAdapterForRecyclerView<EaseEmojiconGroup>(
    context,
    data,
    R.layout.im_rv_item_rename_expr_group
) {

  /**
   * Each watcher captures this value when its row binds, so rows bound before assignment report
   * nothing until they are bound again.
   */
  var textChangeCallBack: ((Int, CharSequence) -> Unit)? = null

  override fun convert(
      helper: LQRViewHolderForRecyclerView,
      item: EaseEmojiconGroup,
      position: Int
  ) {
    val etName = helper.getView<EditText>(R.id.et_name)
    etName.run {
      // A recycled row first drops the watcher of the group it showed before.
      (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
      // The text is set before the new watcher is attached, so filling the row does not fire the
      // callback or count as a change.
      setText(item.groupName)
      hint = item.groupName
      // 通过 TextWatcher 把 EditText 的内容变化回传给 textChangeCallBack
      addTextChangedListener(
          SelfTextWatcher(
              position, textChangeCallBack
          ).also { tag = it }
      )
    }
  }

  /**
   * The position is fixed at bind time and is valid only until the row is rebound.
   */
  private class SelfTextWatcher(
      val adapterPosition: Int,
      val textChangeCallBack: ((Int, CharSequence) -> Unit)? = null
  ) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
      // Passes the field's full current text, not just the changed span.
      textChangeCallBack?.invoke(adapterPosition, s)
    }
  }
}
