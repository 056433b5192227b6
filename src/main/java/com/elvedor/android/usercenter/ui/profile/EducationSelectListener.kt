/*
 * Sends the chosen education level to the activity's doModifyUserInfo under the "education" key.
 * Its trailing lambda updates the education row and the cached account profile.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.usercenter.IncSampleData
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

class EducationSelectListener(private val owner: EducationClickListener) :
    (Int) -> Unit {

    override fun invoke(i: Int) {

        // The index i is looked up in EDUCATION_SAMPLE again, so it must be within that list's
        // bounds.
        owner.activity.doModifyUserInfo(mapOf(Pair("education", IncSampleData.EDUCATION_SAMPLE[i]))) {
            owner.activity.findViewById<UserCenterNormalRowView>(R.id.row_education)
                .updateItem(rightText = IncSampleData.EDUCATION_SAMPLE[i])

            val incUserInfo = AppAccount.incUserInfo
            incUserInfo?.let {

                // Education is set only when the card info exists. The user info object is then
                // written back to AppAccount regardless.
                it.userCardInfo?.run {
                    it.userCardInfo?.education = IncSampleData.EDUCATION_SAMPLE[i]
                }

                AppAccount.incUserInfo = it
            }
        }
    }
}
