/*
 * Opens the /iOrg/PayFineDialog route with a scale-in transition, passing the builder's report id
 * and fine amount, and navigates from the fragment's mHostContext.
 */
package com.elvedor.android.im.ui.chat

import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonsdk.helper.BundleHelper
import com.elvedor.android.im.R

internal class OrgFreezePayClick(private val builder: OrgFreezePayDialogBuilder) : () -> Unit {

    override fun invoke() {
        // With a null reportId the tap does nothing.
        builder.reportId?.also {
            // A null or non-numeric fineCash becomes 0.0; for example, "12.5" gives 12.5 and "abc"
            // gives 0.0.
            val appPayMoney = builder.fineCash?.toDoubleOrNull() ?: 0.0
            ARouter.getInstance()
                .build("/iOrg/PayFineDialog")
                .withTransition(R.anim.common_dialog_scale_in, 0)
                .with(
                    BundleHelper()
                        .putString("report_id", it)
                        .putDouble("app_pay_money", appPayMoney)
                        .build()
                )
                .navigation(builder.fragment.mHostContext)
        }
    }

}
