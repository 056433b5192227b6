/*
 * Opens a two-wheel province and city picker from the activity's loaded province list. It attaches
 * a HometownWheelListener that keeps the city wheel in step and saves the choice. A click does
 * nothing while the list is null.
 */
package com.elvedor.android.usercenter.ui.profile

import android.view.View

import com.elvedor.android.commonres.ui.dialog.DoubleOptionsPickerDialog

import io.galvafen.library.mvp.util.UIUtils

class HometownPickerLauncher(private val activity: IncUserProfileActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        // The list must hold at least one province, because the city wheel is seeded from index 0.
        activity.incProvinceCityList?.let { incProvinceCitys ->

            val provinceSampleArray = incProvinceCitys.map { it.provinceName }.toTypedArray()
            // The right wheel starts with the cities of the first province
            val citySampleArray = incProvinceCitys[0].citys.map { it.citysName }.toTypedArray()

            DoubleOptionsPickerDialog.newInstance(
                provinceSampleArray, citySampleArray,
                UIUtils.getString(com.elvedor.android.commonres.R.string.common_cancel),
                UIUtils.getString(com.elvedor.android.commonres.R.string.common_ok),
                false, true, true
            ).apply {
                show(this@HometownPickerLauncher.activity.supportFragmentManager, "double_options")
                // The listener gets the dialog itself, so it can dismiss it and replace the right
                // wheel's values.
                setWheelDialogListener(HometownWheelListener(this, this@HometownPickerLauncher.activity, incProvinceCitys))
            }
        }
    }
}
