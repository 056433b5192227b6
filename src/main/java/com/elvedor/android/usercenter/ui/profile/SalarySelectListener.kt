/*
 * Sends the chosen salary to the activity's doModifyUserInfo under the "salary" key. Its trailing
 * lambda updates the monthly salary row and the cached account profile.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.usercenter.IncSampleData
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

class SalarySelectListener(private val owner: SalaryClickListener) :
    (Int) -> Unit {

    override fun invoke(i: Int) {
        // The value is read once from SALARY_SAMPLE, so the request, the row and the cache all use
        // the same string.
        val salary = IncSampleData.SALARY_SAMPLE[i]
        owner.activity.doModifyUserInfo(mapOf(Pair("salary", salary))) {
            owner.activity.findViewById<UserCenterNormalRowView>(R.id.row_monthly_salary)
                .updateItem(rightText = salary)

            val incUserInfo = AppAccount.incUserInfo
            incUserInfo?.let {

                // Salary is set only when the card info is non-null. The user info is written back
                // to AppAccount either way.
                it.userCardInfo?.run {
                    it.userCardInfo?.salary = salary
                }

                AppAccount.incUserInfo = it
            }
        }
    }
}
