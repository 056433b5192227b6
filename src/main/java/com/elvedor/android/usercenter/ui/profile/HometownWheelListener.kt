/*
 * Handles the province and city picker's events. Cancel dismisses the dialog, and changing the
 * province refills the city wheel. Confirming saves the pair as one hometown string through the
 * activity's doModifyUserInfo. That call's lambda updates the hometown row and the cached account
 * profile.
 */
package com.elvedor.android.usercenter.ui.profile

import android.util.Pair

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.ui.dialog.DoubleOptionsPickerDialog
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.entity.IncProvinceCityInfo
import com.elvedor.android.usercenter.views.UserCenterNormalRowView

class HometownWheelListener(private val dialogFragment: DoubleOptionsPickerDialog,
                            private val activity: IncUserProfileActivity,
                            private val incProvinceCitys: List<IncProvinceCityInfo>)
    : DoubleOptionsPickerDialog.OnWheelDialogListener {
    override fun onClickLeft(valuePair: Pair<String, String>, posPair: Pair<Int, Int>) {
        dialogFragment.dismiss()
    }

    override fun onLeftWheelValueChanged(value: String) {

        // Provinces are matched by name, and the first match refills the city wheel. If no
        // province has that name, NoSuchElementException is thrown.
        incProvinceCitys.forEach {

            if (it.provinceName == value) {
                dialogFragment.updateRightWheelValues(it.citys.map { it.citysName }.toTypedArray())
                return
            }
        }

        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override fun onClickRight(valuePair: Pair<String, String>, posPair: Pair<Int, Int>) {
        dialogFragment.dismiss()

        val province = valuePair.first
        val city = valuePair.second

        // For example, province "A" and city "B" give the stored text "A-B".
        val home = "$province-$city"
        activity.doModifyUserInfo(mapOf("home" to home)) {
            activity.findViewById<UserCenterNormalRowView>(R.id.row_hometown).updateItem(rightText = home)

            val incUserInfo = AppAccount.incUserInfo
            incUserInfo?.let {

                // Home is written only when the card info exists. The object is then stored back
                // in AppAccount.
                it.userCardInfo?.run {
                    it.userCardInfo?.home = home
                }

                AppAccount.incUserInfo = it
            }
        }
    }

    /**
     * City changes need no handling here, because the city is read from valuePair on confirm.
     */
    override fun onRightWheelValueChanged(value: String) {

    }

}
