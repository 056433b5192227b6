/*
 * Sends the chosen career to the activity's doModifyUserInfo under the "profession" key. Its
 * trailing lambda updates the career row and the cached account profile.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.usercenter.IncSampleData
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

class CareerSelectListener(private val owner: CareerClickListener) :
    (Int) -> Unit {

    override fun invoke(i: Int) {
        // The index i is looked up in CAREER_SAMPLE again, so it must be within that list's
        // bounds.
        owner.activity.doModifyUserInfo(mapOf(Pair("profession", IncSampleData.CAREER_SAMPLE[i]))) {
            owner.activity.findViewById<UserCenterNormalRowView>(R.id.row_career)
                .updateItem(rightText = IncSampleData.CAREER_SAMPLE[i])

            val incUserInfo = AppAccount.incUserInfo
            incUserInfo?.let {

                // The profession is written only when the card info is non-null. The user info
                // object is still stored back in AppAccount in either case.
                it.userCardInfo?.run {
                    it.userCardInfo?.profession = IncSampleData.CAREER_SAMPLE[i]
                }

                AppAccount.incUserInfo = it
            }
        }
    }
}
