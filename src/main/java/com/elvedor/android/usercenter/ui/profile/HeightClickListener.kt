/*
 * Opens a single-choice dialog over HEIGHT_SAMPLE and sends the chosen entry as height through
 * doModifyUserInfo, whose block then puts the same string in the height row and the cached account
 * info.
 */
package com.elvedor.android.usercenter.ui.profile

import android.view.View
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.showSingleOptionDialog
import com.elvedor.android.usercenter.HEIGHT_SAMPLE
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

internal class HeightClickListener(private val activity: IncUserProfileActivity) : (View) -> Unit {

  override fun invoke(sender: View) {
    sender.showSingleOptionDialog(activity.supportFragmentManager, HEIGHT_SAMPLE) { pos ->
      activity.doModifyUserInfo(mapOf("height" to HEIGHT_SAMPLE[pos])) {
        activity.findViewById<UserCenterNormalRowView>(R.id.row_height).updateItem(rightText = HEIGHT_SAMPLE[pos])
        val newUserInfo = AppAccount.incUserInfo
        // If no account info is cached the row still changes but nothing is stored; otherwise the
        // object is mutated and assigned back through the property.
        if (newUserInfo != null) {
          newUserInfo.userCardInfo?.height = HEIGHT_SAMPLE[pos]
          AppAccount.incUserInfo = newUserInfo
        }
      }
    }
  }

}
