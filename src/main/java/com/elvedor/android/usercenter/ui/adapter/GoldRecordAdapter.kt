/*
 * Binds each GoldRecord to a row built from inc_rv_item_gold_record. convert picks the row's icon
 * from the record type and fills the name, time and remark text.
 */
package com.elvedor.android.usercenter.ui.adapter

import android.content.Context
import android.widget.ImageView
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.entity.GoldRecord
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

class GoldRecordAdapter(context: Context, data: List<GoldRecord>) :
    LQRAdapterForRecyclerView<GoldRecord>(context, data, R.layout.inc_rv_item_gold_record) {

    override fun convert(helper: LQRViewHolderForRecyclerView, item: GoldRecord, position: Int) {
        val ivIcon = helper.getView(R.id.iv_icon) as ImageView
        // Types 1 to 4 each have their own drawable. Any other type, for example 0 or 7, clears
        // the icon, so a recycled row does not keep the previous record's image.
        when (item.type) {
            1 -> ivIcon.setImageResource(R.drawable.inc_gold_record_type_1)
            2 -> ivIcon.setImageResource(R.drawable.inc_gold_record_type_2)
            3 -> ivIcon.setImageResource(R.drawable.inc_gold_record_type_3)
            4 -> ivIcon.setImageResource(R.drawable.inc_gold_record_type_4)
            else -> ivIcon.setImageDrawable(null)
        }
        // Null fields become empty strings. This also overwrites text left on the reused view by
        // an earlier binding.
        helper.setText(R.id.tv_name, item.name ?: "")
            .setText(R.id.tv_timestamp, item.create_time ?: "")
            .setText(R.id.tv_exchange, item.remark ?: "")
    }
}
