/*
 * Handles a tap on the birthday row by opening a date picker. A comparison result of 1 only shows
 * a toast. Any other result formats the date as year-month-day and passes it to the activity's
 * doModifyUserInfo. The block handed to that call writes the same string into the birthday row and
 * into the cached account info.
 */
package com.elvedor.android.usercenter.ui.profile

import android.view.View
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.util.DateTimeUtils
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView
import io.galvafen.library.mvp.util.ToastHelper
import mirko.android.datetimepicker.date.DatePickerDialog

internal class BirthdayClickListener(val activity: IncUserProfileActivity) : (View) -> Unit {

  override fun invoke(sender: View) {
    DateTimeUtils.showDatePickerDialog(activity, activity.fragmentManager, "birthday",
      DatePickerDialog.OnDateSetListener { dialog, year, monthOfYear, dayOfMonth ->
        when (DateTimeUtils.compairDate(year, monthOfYear, dayOfMonth)) {
          1 -> {
            ToastHelper.toastMessage("生日不能大于当前日期")
          }
          else -> {
            // The picker counts months from zero, so a January pick arrives as monthOfYear 0 and
            // is written as wrapper(1); the year and day pass through unchanged.
            val selectDate =
              DateTimeUtils.wrapper(year) + "-" + DateTimeUtils.wrapper(monthOfYear + 1) + "-" + DateTimeUtils.wrapper(
                dayOfMonth)
            activity.doModifyUserInfo(mapOf("birthday" to selectDate)) {
              activity.findViewById<UserCenterNormalRowView>(R.id.row_birthday).updateItem(rightText = selectDate)
              val newUserInfo = AppAccount.incUserInfo
              if (newUserInfo != null) {
                newUserInfo.userCardInfo?.birthday = selectDate
                AppAccount.incUserInfo = newUserInfo
              }
            }
          }
        }
      })

  }
}
