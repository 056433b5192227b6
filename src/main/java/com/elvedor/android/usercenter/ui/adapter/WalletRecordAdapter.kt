/*
 * Binds each WalletRecord to a row built from inc_rv_item_wallet_record. convert chooses the icon
 * from the record type and fills the name, time and remark text, in the same way as the gold
 * record list.
 */
package com.elvedor.android.usercenter.ui.adapter

import android.content.Context
import android.widget.ImageView
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.entity.WalletRecord
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

class WalletRecordAdapter(context: Context, data: List<WalletRecord>) :
    LQRAdapterForRecyclerView<WalletRecord>(context, data, R.layout.inc_rv_item_wallet_record) {


    override fun convert(helper: LQRViewHolderForRecyclerView, item: WalletRecord, position: Int) {
        val ivIcon = helper.getView(R.id.iv_icon) as ImageView
        // Types 1 to 4 have their own drawables, and type 5 reuses type 1's. A record with type 5
        // therefore shows the same icon as type 1, while type 6 clears the icon.
        when (item.type) {
            1 -> ivIcon.setImageResource(R.drawable.inc_wallet_record_type_1)
            2 -> ivIcon.setImageResource(R.drawable.inc_wallet_record_type_2)
            3 -> ivIcon.setImageResource(R.drawable.inc_wallet_record_type_3)
            4 -> ivIcon.setImageResource(R.drawable.inc_wallet_record_type_4)
            5 -> ivIcon.setImageResource(R.drawable.inc_wallet_record_type_1)
            else -> ivIcon.setImageDrawable(null)
        }
        // Null fields become empty strings, so a recycled row never shows the text of a previous
        // record.
        helper.setText(R.id.tv_name, item.name ?: "")
            .setText(R.id.tv_timestamp, item.create_time ?: "")
            .setText(R.id.tv_exchange, item.remark ?: "")
    }
}
