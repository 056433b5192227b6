/*
 * Opens a single-choice dialog over GENDER_SAMPLE and, for the chosen index, sends the matching
 * GENDER_SAMPLE_PARAM entry as sex, then shows and caches the GENDER_SAMPLE label.
 */
package com.elvedor.android.usercenter.ui.profile

import android.view.View
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.showSingleOptionDialog
import com.elvedor.android.usercenter.GENDER_SAMPLE
import com.elvedor.android.usercenter.GENDER_SAMPLE_PARAM
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

internal class GenderClickListener(private val activity: IncUserProfileActivity) : (View) -> Unit {

  override fun invoke(sender: View) {
    sender.showSingleOptionDialog(activity.supportFragmentManager, GENDER_SAMPLE) { pos ->
      activity.doModifyUserInfo(mapOf("sex" to GENDER_SAMPLE_PARAM[pos])) {
        activity.findViewById<UserCenterNormalRowView>(R.id.row_gender).updateItem(rightText = GENDER_SAMPLE[pos])
        val newUserInfo = AppAccount.incUserInfo
        if (newUserInfo != null) {
          newUserInfo.userCardInfo?.sex = GENDER_SAMPLE[pos]
          AppAccount.incUserInfo = newUserInfo
        }
      }
    }
  }

}
