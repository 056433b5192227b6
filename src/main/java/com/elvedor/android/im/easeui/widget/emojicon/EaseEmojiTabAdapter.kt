/*
 * Adapts emoji items into one tab of a recycler grid, starting from an empty list. Each item's
 * type string selects its row layout. NORMAL items show a drawable resource, BIG_EXPRESSION items
 * show a named image loaded by Glide, and an ADD item shows a button that calls exprAddClick. Taps
 * on a usable NORMAL or BIG_EXPRESSION item are passed to emojiconPagerViewListener, which callers
 * must assign.
 */
package com.elvedor.android.im.easeui.widget.emojicon

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elvedor.android.im.easeui.R
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem
import com.elvedor.android.im.easeui.domain.EaseEmojiconType
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import java.io.File

class EaseEmojiTabAdapter(context: Context) : LQRAdapterForRecyclerView<EaseEmojiconItem>(context, arrayListOf()) {

    /**
     * The layout resource id itself serves as the view type. A null or unrecognised type yields
     * -1.
     */
    override fun getItemViewType(position: Int): Int {
        if (getItem(position).type == null) return -1
        return when {
            getItem(position).type == EaseEmojiconType.NORMAL.name  -> R.layout.ease_row_expression
            getItem(position).type == EaseEmojiconType.BIG_EXPRESSION.name  -> R.layout.ease_row_big_expression
            getItem(position).type == EaseEmojiconType.ADD.name  -> R.layout.ease_row_expr_add_big_expression
            else -> -1
        }
    }

    override fun convert(helper: LQRViewHolderForRecyclerView, item: EaseEmojiconItem, position: Int) {
        if (EaseEmojiconType.ADD.name == item.type) {
            // itemCount counts every item, this tile included. For example, 100 expressions plus
            // this tile gives 101, which hides the button, while 99 plus the tile gives 100, which
            // shows it.
            if (itemCount >= 101) {
                helper.setViewVisibility(R.id.ivExprAdd, View.GONE)
            } else {
                helper.setViewVisibility(R.id.ivExprAdd, View.VISIBLE)
            }
            // The click handler is reattached on every bind. A null exprAddClick makes the click
            // do nothing.
            helper.getView<ImageView>(R.id.ivExprAdd).setOnClickListener {
                exprAddClick?.invoke()
            }
        } else {
            val expressionImage = helper.getView<ImageView>(R.id.iv_expression)
            // Every expression image is forced to a 60 dp square, which replaces the layout's own
            // params.
            expressionImage.layoutParams = LinearLayout.LayoutParams(UIUtils.dip2Px(60), UIUtils.dip2Px(60))
            val emojiconType = item.type
            val expressionUrl = item.bigIconPath
            if (emojiconType == EaseEmojiconType.NORMAL.name) {
                // Only a positive icon is treated as a resource id. Otherwise the image is
                // cleared, so a recycled view does not keep the previous emoji.
                if (item.icon > 0) {
                    expressionImage.setImageResource(item.icon)
                } else {
                    expressionImage.setImageDrawable(null)
                }
            } else if (emojiconType == EaseEmojiconType.BIG_EXPRESSION.name) {
                val textView = helper.getView<TextView>(R.id.tv_name)
                if (textView != null && item.name != null) {
                    textView.text = item.name
                }
                if (expressionUrl != null) {
                    // Any path starting with "http", https included, is loaded as a URL.
                    // Everything else is loaded as a local file path.
                    if (expressionUrl.startsWith("http")) {
                        //网络图
                        Glide.with(helper.context).
                                load(expressionUrl).
                                apply(RequestOptions.placeholderOf(R.drawable.common_circle_image_loading)).
                                into(expressionImage)
                    } else {
                        Glide.with(helper.context).
                                load(File(expressionUrl)).
                                apply(RequestOptions.placeholderOf(R.drawable.common_circle_image_loading)).
                                into(expressionImage)
                    }
                }
            }
            // Items of any other type are ignored on click, as are NORMAL items without an icon
            // and BIG_EXPRESSION items without a path.
            helper.itemView.setOnClickListener {
                when {
                    item.type == EaseEmojiconType.NORMAL.name -> {
                        if (item.icon > 0) {
                            emojiconPagerViewListener?.onExpressionClicked(item)
                        }
                    }
                    item.type == EaseEmojiconType.BIG_EXPRESSION.name -> {
                        if (item.bigIconPath != null) {
                            emojiconPagerViewListener?.onExpressionClicked(item)
                        }
                    }
                }
            }
        }
    }

    /**
     * 表情页的监听事件
     */
    var emojiconPagerViewListener: EaseEmojiconPagerViewListener? = null


    /**
     * Called when the ADD tile's button is clicked. It takes no arguments.
     */
    var exprAddClick: (() -> Unit)? = null
}
