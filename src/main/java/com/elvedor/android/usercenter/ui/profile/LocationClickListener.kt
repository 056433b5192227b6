/*
 * Lets the user pick a province and a city from the activity's incProvinceCityList in a two-wheel
 * dialog and saves the pair as one location string. The left wheel lists every province, and the
 * right wheel is refilled with the matching cities whenever the left wheel moves. Confirming sends
 * the string through doModifyUserInfo, whose block updates the location row and the cached account
 * info, while cancelling only closes the dialog.
 */
package com.elvedor.android.usercenter.ui.profile

import android.util.Pair
import android.view.View
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.ui.dialog.DoubleOptionsPickerDialog
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.views.UserCenterNormalRowView
import io.galvafen.library.mvp.util.UIUtils

internal class LocationClickListener(private val activity: IncUserProfileActivity) :
  (View) -> Unit {

  override fun invoke(sender: View) {
    activity.apply {

      // With no list loaded nothing happens; inside these apply blocks, map, first and this
      // resolve to the list, while supportFragmentManager and doModifyUserInfo resolve to the
      // activity.
      incProvinceCityList?.apply {

        val provinceData = map { province ->
          province.provinceName
        }
        // The list must hold at least one province, since its first entry seeds the right wheel.
        val cityData = this[0].let { province ->
          province.citys.map { city ->
            city.citysName
          }
        }

        val dialog = DoubleOptionsPickerDialog.newInstance(
          provinceData.toTypedArray(), cityData.toTypedArray(),
          UIUtils.getString(com.elvedor.android.commonres.R.string.common_cancel),
          UIUtils.getString(com.elvedor.android.commonres.R.string.common_ok),
          false, true, true
        )

        dialog.show(supportFragmentManager, "double_options")
        dialog.setWheelDialogListener(
          object : DoubleOptionsPickerDialog.OnWheelDialogListener {
            override fun onLeftWheelValueChanged(value: String) {
              // The value comes from the left wheel, which is built from these same names, so a
              // match exists; with duplicate names the first one wins.
              first { province -> province.provinceName == value }
                .apply {
                  val cityNames = citys.map { city -> city.citysName }
                  dialog.updateRightWheelValues(cityNames.toTypedArray())
                }
            }

            override fun onRightWheelValueChanged(value: String) = Unit

            override fun onClickLeft(selectedLeftVal: Pair<String, String>, selectedLeftPos: Pair<Int, Int>) {
              dialog.dismiss()
            }

            override fun onClickRight(selectedRightPair: Pair<String, String>, selectedRightPos: Pair<Int, Int>) {
              dialog.dismiss()
              // The pair holds the province and then the city, so P and C become "P-C".
              val selectedLocation = "${selectedRightPair.first}-${selectedRightPair.second}"
              doModifyUserInfo(mapOf("location" to selectedLocation)) {
                findViewById<UserCenterNormalRowView>(R.id.row_location).updateItem(rightText = selectedLocation)
                AppAccount.incUserInfo?.let { incUserInfo ->
                  incUserInfo.userCardInfo?.location = selectedLocation
                  AppAccount.incUserInfo = incUserInfo
                }
              }
            }
          })
      }
    }

  }

}
