/*
 * Opens a single-choice dialog over WEIGHT_SAMPLE and sends the chosen entry as weight through
 * doModifyUserInfo; its block then shows the same string in the weight row and writes it into the
 * cached account info.
 */
package com.elvedor.android.usercenter.ui.profile

import android.view.View
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.showSingleOptionDialog
import com.elvedor.android.usercenter.WEIGHT_SAMPLE
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

internal class WeightClickListener(private val activity: IncUserProfileActivity) : (View) -> Unit {

  override fun invoke(sender: View) {
    sender.showSingleOptionDialog(activity.supportFragmentManager, WEIGHT_SAMPLE) { pos ->
      activity.doModifyUserInfo(mapOf("weight" to WEIGHT_SAMPLE[pos])) {
        activity.findViewById<UserCenterNormalRowView>(R.id.row_weight).updateItem(rightText = WEIGHT_SAMPLE[pos])
        val newUserInfo = AppAccount.incUserInfo
        // When userCardInfo is null, the cached object is reassigned unchanged.
        if (newUserInfo != null) {
          newUserInfo.userCardInfo?.weight = WEIGHT_SAMPLE[pos]
          AppAccount.incUserInfo = newUserInfo
        }
      }
    }
  }

}
